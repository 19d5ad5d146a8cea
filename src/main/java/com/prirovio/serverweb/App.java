/*
 * Keeps the application context in a static field once onCreate runs, and builds shared helpers
 * for toasts and server folder paths on top of it. Every static method here reads that field, so
 * any call made before onCreate has set it finds it null. Paths are returned with a trailing
 * separator so callers can append names directly. The web root and config folders are created the
 * first time they are requested.
 */
package com.prirovio.serverweb;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;

public class App extends Application {
    private static Context appContext;

    public static Context getContext() {
        return appContext;
    }

    public static void showShortToast(String msg) {
        Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(String msg) {
        Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();
    }

    public static String getFilesPath() {
        return appContext.getFilesDir().getPath() + File.separator;
    }
    public static String version = "versi2127";

    public static String getWebRootPath() {
        // The "webroot" preference overrides the default folder "www" under getDataPath(), for
        // example "<external root>/www" when external storage is mounted.
        String path = PreferenceManager.getDefaultSharedPreferences(appContext).
                getString("webroot", getDataPath() + "www");
        // File.mkdirs reports failure by returning false rather than throwing, so the path is
        // returned even when the folder could not be made.
        if (!new File(path).exists()) {
            try {
                // create path
                new File(path).mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return path + File.separator;
    }

    public static String getWwwConfPath() {
        String path = getDataPath() + "wwwconf";
        if (!new File(path).exists()) {
            try {
                // create path
                new File(path).mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return path + File.separator;
    }

    // mounted means mounted for R/W
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static String getDataPath() {
        String path;
        // Prefers the external storage root when it is mounted read/write, and otherwise falls
        // back to the app's private data directory taken from PackageInfo.
        if (isExternalStorageMounted()) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            PackageManager manager = getContext().getPackageManager();
            path = getContext().getPackageName();
            try {
                PackageInfo info = manager.getPackageInfo(path, 0);
                path = info.applicationInfo.dataDir;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return path + File.separator;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // init members
        appContext = getApplicationContext();
    }
}
