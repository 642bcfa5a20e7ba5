// Stand-in for the Google Drive Android API (Play services, not served here): names a file of the
// local Drive folder; its title is kept beside it in "<name>.title".
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DriveId {
    final File file;

    DriveId(File file) {
        this.file = file;
    }

    File titleFile() {
        return new File(file.getPath() + ".title");
    }

    String readTitle() throws IOException {
        InputStream in = new FileInputStream(titleFile());
        try {
            byte[] bytes = new byte[(int) titleFile().length()];
            int read = 0;
            while (read < bytes.length) {
                read += in.read(bytes, read, bytes.length - read);
            }
            return new String(bytes, "UTF-8");
        } finally {
            in.close();
        }
    }

    void writeTitle(String title) throws IOException {
        OutputStream out = new FileOutputStream(titleFile());
        try {
            out.write(title.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
