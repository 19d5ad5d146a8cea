/*
 * On a received broadcast, waits for external storage and then, if the "autostart_boot_server"
 * preference is on (default off), launches the bundled lighttpd binary from the app's files folder
 * with its config file. Ports above 1024 start it as a normal user, and the rest start it through
 * root. Any result other than "Running successfully" is shown as a long toast. On success the
 * notification service is started unless the "notification_bar" preference is turned off.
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

public class BootUpReceiverLighttpd extends BroadcastReceiver {
    private boolean isAutostartEnabled(Context context) {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        return pref.getBoolean("autostart_boot_server", false);
    }

    private boolean isNotificationBarEnabled(Context context) {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        return pref.getBoolean("notification_bar", true);
    }

    /**
     * These fields are recomputed at the start of each onReceive, so they only hold values from
     * the latest broadcast.
     */
    String filesDirPath;
    String lighttpdPath;
    String lastResult;

    @Override
    public void onReceive(Context context, Intent intent) {
        filesDirPath = context.getFilesDir().getPath() + File.separator;
        lighttpdPath = filesDirPath + "lighttpd/lighttpd";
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
                // An interrupted sleep breaks out with c still above zero, so the check below
                // fails and the server is not started at all.
                break;
            }
            storageStat = Environment.getExternalStorageState();
        } while (--c > 0);
        if (c == 0) {
            if (isAutostartEnabled(context)) {
                String configPath = "-f " + filesDirPath
                        + "lighttpd/lighttpd.conf";
                SharedPreferences pref = PreferenceManager
                        .getDefaultSharedPreferences(context);
                // The port is stored as a string preference, and a non-numeric value makes
                // parseInt throw a NumberFormatException that is not caught here.
                int port = Integer.parseInt(pref.getString("porthttp", "8080"));
                lastResult = "";
                // For example, the default 8080 runs unprivileged, while 80 and also exactly 1024
                // take the root branch.
                if (port > 1024) {
                    // Normal User
                    lastResult = SystemUtils.runCommand(lighttpdPath + " "
                            + configPath, false, true);
                } else {
                    // Root user
                    lastResult = SystemUtils.runCommand(lighttpdPath + " "
                            + configPath, true, true);
                }

                // Only this exact string counts as success, so any other output, including an
                // empty one, is shown to the user.
                if (!lastResult.equals("Running successfully")) {
                    App.showLongToast(lastResult);
                } else {
                    if (isNotificationBarEnabled(context)) {
                        context.startService(new Intent(context,
                                NotifyService.class));
                    }
                }
            }
        }
    }
}
