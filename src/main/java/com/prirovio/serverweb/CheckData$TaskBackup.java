/*
 * Prepares an update in the background. It stops both servers, saves the config files and the
 * MySQL data, then wipes the app data except what cleanAppData keeps. Back on the UI thread it
 * changes the progress message and starts both extraction threads. Because isBackup is set, the
 * server-extraction thread then restores the configs saved in tmpDir.
 */
package com.prirovio.serverweb;

import android.os.AsyncTask;

import com.prirovio.serverweb.utils.SystemUtils;

import java.io.File;

public class CheckData$TaskBackup extends AsyncTask {
    final CheckData activity;

    public CheckData$TaskBackup(CheckData checkData) {
        this.activity = checkData;
    }

    /**
     * The cast holds because CheckData calls execute with a File array, which AsyncTask passes
     * through unchanged as this params array.
     */
    @Override
    protected Object doInBackground(Object... files) {
        return runBackup((File[])files);
    }
    @Override
    protected void onPreExecute() {
    }
    @Override
    protected void onProgressUpdate(Object... progress) {
        onBackupProgress((Long[])progress);
    }
    @Override
    protected void onPostExecute(Object result) {
        onBackupFinished((Boolean)result);
    }

    protected Boolean runBackup(File... params) {
        SystemUtils.stopLighttpd();
        SystemUtils.stopMysqld();
        // If a mysql/data directory exists under this fixed package path, its configs are copied
        // to the www conf path as backup_latest_* files. The data directory is then renamed to
        // files/mysql/data, which cleanBinaryDir keeps.
        String suDpPath = "/data/data/com.prirovio.serverweb/";
        String dataDp = App.getFilesPath() + "mysql/data";
        File suDp = new File(suDpPath + "mysql/data");
        File dp = new File(dataDp);
        String newDataPath = App.getWwwConfPath();
        File newDp = new File(newDataPath);
        if (!newDp.exists()) {
            newDp.mkdirs();
        }
        if (suDp.exists()) {
            File suLighttpd = new File(suDpPath + "lighttpd/lighttpd.conf");
            File suMy = new File(suDpPath + "mysql/my.cnf");
            File suPhp = new File(suDpPath + "php/php.ini");
            if (suLighttpd.exists()) {
                SystemUtils.runAndWait("cp", suDpPath + "lighttpd/lighttpd.conf " + newDataPath + "backup_latest_lighttpd.conf");
            }
            if (suMy.exists()) {
                SystemUtils.runAndWait("cp", suDpPath + "mysql/my.cnf " + newDataPath + "backup_latest_my.cnf");
            }
            if (suPhp.exists()) {
                SystemUtils.runAndWait("cp", suDpPath + "php/php.ini " + newDataPath + "backup_latest_php.ini");
            }
            if (!dp.exists()) {
                dp.mkdirs();
            }
            suDp.renameTo(dp);
        } else {
            // Otherwise each existing config is copied twice. The tmpDir copy survives the cleanup
            // and is read back by the server-extraction thread; the other goes to the www conf
            // path. Each cp argument string holds the source and the destination separated by a
            // space.
            File lighttpd = new File(App.getFilesPath() + "lighttpd/lighttpd.conf");
            File my = new File(App.getFilesPath() + "mysql/my.cnf");
            File php = new File(App.getFilesPath() + "php/php.ini");
            File msmtp = new File(App.getFilesPath() + "msmtp/etc/msmtprc");
            if (lighttpd.exists()) {
                SystemUtils.runAndWait("cp", App.getFilesPath() + "lighttpd/lighttpd.conf " + activity.tmpDir);
                SystemUtils.runAndWait("cp", App.getFilesPath() + "lighttpd/lighttpd.conf " + newDataPath + "backup_latest_lighttpd.conf");
            }
            if (php.exists()) {
                SystemUtils.runAndWait("cp", App.getFilesPath() + "php/php.ini " + activity.tmpDir);
                SystemUtils.runAndWait("cp", App.getFilesPath() + "php/php.ini " + newDataPath + "backup_latest_php.ini");
            }
            if (my.exists()) {
                SystemUtils.runAndWait("cp", App.getFilesPath() + "mysql/my.cnf " + activity.tmpDir);
                SystemUtils.runAndWait("cp", App.getFilesPath() + "mysql/my.cnf " + newDataPath + "backup_latest_my.cnf");
            }
            if (msmtp.exists()) {
                SystemUtils.runAndWait("cp", App.getFilesPath() + "msmtp/etc/msmtprc " + activity.tmpDir);
                SystemUtils.runAndWait("cp", App.getFilesPath() + "msmtp/etc/msmtprc " + newDataPath + "backup_latest_msmtprc");
            }
        }
        // Fixed five-second pause before cleaning. An interruption is only printed, and the
        // cleanup still runs.
        try {
            Thread.sleep(5000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        activity.cleanAppData();
        return true;
    }

    protected void onBackupProgress(Long... progress) {
    }

    /**
     * Runs on the UI thread after runBackup. A Thread can be started only once, so this must run
     * at most once per activity.
     */
    protected void onBackupFinished(Boolean result) {
        if (result) {
            activity.progressDialog.setMessage(activity.getResources().getString(R.string.update_started));
            new Thread(new CheckData$TaskBackup$1(this)).start();
            new Thread(new CheckData$TaskBackup$2(this)).start();
        }
    }
}
