package com.torviren.quavero.database;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ContactsHandler extends Handler {

    final ContactsTable table;

    ContactsHandler(ContactsTable table, Looper looper) {
        super(looper);
        this.table = table;
    }

    @Override
    public void handleMessage(Message message) {

        // Message 1 notifies the table's cursors and message 2 starts the table's threads. Any other what
        // value is ignored.
        switch (message.what) {
            case 1:
                table.notifyChange();
                break;
            case 2:
                table.startThreads();
                break;
        }
    }
}
