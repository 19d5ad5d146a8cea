/*
 * Background thread that unpacks a processor-specific asset archive into the app's files
 * directory. It picks the ARM archive when the Abi check reports ARM and the Intel archive
 * otherwise. Each entry name is appended to App.getFilesPath(), so the archive's relative layout
 * is kept. It sends no success message. On any exception it writes an HTML error to the log and
 * sends code 1, so the progress dialog closes without starting the server.
 */
package com.prirovio.serverweb;

import android.content.res.AssetManager;

import com.prirovio.serverweb.utils.Abi;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class CheckData$2 extends Thread {

    final CheckData activity;

    CheckData$2(CheckData checkData) {
        this.activity = checkData;
    }

    @Override
    public void run() {
        try {
            InputStream is;
            AssetManager am = App.getContext().getAssets();
            if (new Abi().isARM()) {
                is = am.open("arm.zip");
            } else {
                is = am.open("intel.zip");
            }
            ZipInputStream zis = new ZipInputStream(is);
            for (ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
                String fullPathFile = App.getFilesPath() + ze.getName();
                File newFile = new File(fullPathFile);
                if (ze.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    FileOutputStream fos = new FileOutputStream(fullPathFile);
                    BufferedOutputStream dest = new BufferedOutputStream(fos, 8192);
                    byte[] data = new byte[8192];
                    while (true) {
                        // A result of -1 marks the end of the current entry only; closeEntry then
                        // moves the stream on to the next entry.
                        int count = zis.read(data, 0, 8192);
                        if (count == -1) {
                            break;
                        }
                        dest.write(data, 0, count);
                    }
                    dest.flush();
                    dest.close();
                }
                zis.closeEntry();
            }
            zis.close();
        } catch (Exception e) {
            this.activity.appendLog("<br>Oops error when config arm or intel<br> Message: " + e.getMessage() + "<br>Cause: " + e.getCause() + "<br>Please sent this screenshot to support@app.example");
            this.activity.dismissHandler.sendEmptyMessage(1);
        }
    }
}
