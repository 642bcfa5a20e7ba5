/*
 * Registers itself in its constructor for changes on the owner's URI and its descendants, and
 * refreshes the owner's table on each change, delivered through the owner handler. unregister
 * stops further refreshes through the enabled flag, and a refresh that throws unregisters the
 * observer before rethrowing.
 */
package com.torviren.quavero.database;

import android.database.ContentObserver;

class UriContentObserver extends ContentObserver
{
    final ObserverHandler owner;
    private boolean enabled = true;

    public UriContentObserver(ObserverHandler owner)
    {
        super(owner);
        this.owner = owner;
        owner.service.getContentResolver().registerContentObserver(owner.uri, true, this);
    }

    @Override
    public void onChange(boolean selfChange)
    {
        if (enabled)
        {
            try
            {
                owner.table.refresh();
            } catch (Throwable t)
            {
                unregister();
                throw t;
            }
        }
    }

    final void unregister()
    {
        owner.service.getContentResolver().unregisterContentObserver(this);
        enabled = false;
    }
}
