/*
 * On a received broadcast, waits up to 35 seconds for external storage and then, if the
 * "autostart_boot_mysqld" preference is set (default off), starts the bundled mysqld through
 * SystemUtils.startMysqld using the my.cnf in the app's files folder. Any result other than
 * "Running successfully" is shown as a long toast, and no notification service is started here.
 */
package com.prirovio.serverweb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.prirovio.serverweb.utils.SystemUtils;

import java.io.File;

public class BootUpReceiverMysqld extends BroadcastReceiver {
    private boolean isAutostartEnabled(Context context) {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        return pref.getBoolean("autostart_boot_mysqld", false);
    }

    String filesDirPath;
    String mysqldPath;

    @Override
    public void onReceive(Context context, Intent intent) {
        filesDirPath = context.getFilesDir().getPath() + File.separator;
        mysqldPath = filesDirPath + "mysql/mysqld";
        String storageStat = Environment.getExternalStorageState();
        int c = 35;
        // wait up to 35 seconds for the storage; c ends at 0 when mounted or timed out
        do {
            if (storageStat.equals(Environment.MEDIA_MOUNTED)) {
                c = 0;
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interruption leaves c above zero, which skips the start entirely.
                break;
            }
            storageStat = Environment.getExternalStorageState();
        } while (--c > 0);
        if (c == 0) {
            if (isAutostartEnabled(context)) {
                // Built as a single argument in the --defaults-file=path form, pointing mysqld at
                // the config kept in the same mysql folder as the binary.
                String configPath = "--defaults-file=" + filesDirPath
                        + "mysql/my.cnf";
                String lastResult = SystemUtils.startMysqld(mysqldPath, configPath);
                if (!lastResult.equals("Running successfully")) {
                    App.showLongToast(lastResult);
                }
            }
        }
    }
}
