/*
 * Background thread that unpacks server.zip into the files directory, creating the mysql, php,
 * phpmyadmin, lighttpd and msmtp trees. It then marks them executable, restores saved configs
 * during an update, fills path placeholders and sets final modes on the config files. It runs
 * alongside the binary-extraction thread and reads the activity's isBackup and tmpDir fields.
 * Success is reported to dismissHandler with code 10; any exception logs an HTML error and sends
 * code 1 instead.
 */
package com.prirovio.serverweb;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import com.prirovio.serverweb.utils.SystemUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class CheckData$3 extends Thread {

    final CheckData activity;

    CheckData$3(CheckData checkData) {
        this.activity = checkData;
    }

    @Override
    public void run() {
        try {
            AssetManager am = App.getContext().getAssets();
            ZipInputStream zis = new ZipInputStream(am.open("server.zip"));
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
            // Marks the binary directory, busybox and the binary named by App.version executable
            // before this thread's busybox calls below use them.
            SystemUtils.runAndWait("chmod 777", App.getFilesPath() + "binary");
            SystemUtils.runAndWait("chmod 777", App.getFilesPath() + "binary/busybox");
            SystemUtils.runAndWait("chmod 777", App.getFilesPath() + "binary/" + App.version);
            // Each tree gets a recursive 777 twice: first through the bundled binary/busybox, then
            // through the system chmod.
            SystemUtils.runAndWait(App.getFilesPath() + "binary/busybox chmod -R 777", App.getFilesPath() + "mysql");
            SystemUtils.runAndWait(App.getFilesPath() + "binary/busybox chmod -R 777", App.getFilesPath() + "php");
            SystemUtils.runAndWait(App.getFilesPath() + "binary/busybox chmod -R 777", App.getFilesPath() + "phpmyadmin");
            SystemUtils.runAndWait(App.getFilesPath() + "binary/busybox chmod -R 777", App.getFilesPath() + "lighttpd");
            SystemUtils.runAndWait(App.getFilesPath() + "binary/busybox chmod -R 777", App.getFilesPath() + "msmtp");
            SystemUtils.runAndWait("chmod -R 777", App.getFilesPath() + "mysql");
            SystemUtils.runAndWait("chmod -R 777", App.getFilesPath() + "php");
            SystemUtils.runAndWait("chmod -R 777", App.getFilesPath() + "phpmyadmin");
            SystemUtils.runAndWait("chmod -R 777", App.getFilesPath() + "lighttpd");
            SystemUtils.runAndWait("chmod -R 777", App.getFilesPath() + "msmtp");
            // Update path only. TaskBackup copied php.ini, my.cnf and msmtprc into tmpDir before
            // the cleanup, and each copy that exists is moved back over the freshly extracted
            // default. For example, tmp/php.ini goes into php/.
            if (this.activity.isBackup) {
                File backupMy = new File(this.activity.tmpDir + "my.cnf");
                File backupPhp = new File(this.activity.tmpDir + "php.ini");
                File backupMsmtp = new File(this.activity.tmpDir + "msmtprc");
                if (backupPhp.exists()) {
                    SystemUtils.runAndWait("mv", this.activity.tmpDir + "php.ini " + App.getFilesPath() + "php/");
                }
                if (backupMy.exists()) {
                    SystemUtils.runAndWait("mv", this.activity.tmpDir + "my.cnf " + App.getFilesPath() + "mysql/");
                }
                if (backupMsmtp.exists()) {
                    SystemUtils.runAndWait("mv", this.activity.tmpDir + "msmtprc " + App.getFilesPath() + "msmtp/etc/");
                }
                // The extracted lighttpd.conf is kept and rewritten instead. Its port comes from
                // the porthttp preference, defaulting to 8080, and its document root is set to the
                // web root.
                File lighttpd = new File(App.getFilesPath() + "lighttpd/lighttpd.conf");
                SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(this.activity);
                String portHttp = sh.getString("porthttp", "8080");
                this.activity.configureServerFile(lighttpd, portHttp, App.getWebRootPath());
            }
            // Runs after the restore, so placeholder tokens in both fresh and restored files are
            // replaced with this device's paths.
            this.activity.configureFiles();
            // Final modes are 755 for my.cnf, 705 for config.inc.php, 777 for tmp and 600 for
            // msmtprc. They come after the recursive 777 above, which would otherwise override
            // them.
            SystemUtils.runAndWait(App.getFilesPath() + "binary/busybox chmod 755", App.getFilesPath() + "mysql/my.cnf");
            SystemUtils.runAndWait(App.getFilesPath() + "binary/busybox chmod 705", App.getFilesPath() + "phpmyadmin/config.inc.php");
            SystemUtils.runAndWait(App.getFilesPath() + "binary/busybox chmod 777", App.getFilesPath() + "tmp");
            SystemUtils.runAndWait(App.getFilesPath() + "binary/busybox chmod 600", App.getFilesPath() + "msmtp/etc/msmtprc");
            SystemUtils.runAndWait("chmod 755", App.getFilesPath() + "mysql/my.cnf");
            SystemUtils.runAndWait("chmod 705", App.getFilesPath() + "phpmyadmin/config.inc.php");
            SystemUtils.runAndWait("chmod 777", App.getFilesPath() + "tmp");
            SystemUtils.runAndWait("chmod 600", App.getFilesPath() + "msmtp/etc/msmtprc");
            // Code 10 is sent only from here; the binary-extraction thread reports failures only.
            this.activity.dismissHandler.sendEmptyMessage(10);
        } catch (Exception e) {
            this.activity.appendLog("<br>Oops error when config server<br> Message: " + e.getMessage() + "<br>Cause: " + e.getCause() + "<br>Please sent this screenshot to support@app.example");
            this.activity.dismissHandler.sendEmptyMessage(1);
        }
    }
}
