package com.prirovio.serverweb;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** The host's part (storage, free space, the user's answers) and what the screen shows. */
final class Screen {
    private Screen() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** External storage mounted, and the internal free space in MB that StatFs reports. */
    static void device(boolean mounted, long freeMegabytes) {
        ShadowEnvironment.setExternalStorageState(
                mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
        int blocks = (int) (freeMegabytes * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
    }

    /** This machine's real free disk, as the device's free internal space. */
    static void realDevice() {
        device(true, app().getFilesDir().getUsableSpace() / (1024 * 1024));
    }

    /** Launches the manifest's launcher activity, as the home screen does. */
    static ActivityController<CheckData> launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(CheckData.class, launcher).setup();
    }

    /** The user's answer to CheckData's storage permission prompt. */
    static void answerPermission(CheckData activity, boolean allow) {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (allow) {
            shadowOf(app()).grantPermissions(permissions);
        }
        activity.onRequestPermissionsResult(112, permissions, new int[]{
                allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** Runs the main looper, with the app's threads going on, until one of its activities starts. */
    static Intent waitForActivity(long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app()).getNextStartedActivity();
            // The permission prompt is started too, as an intent with no component.
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no activity started within " + seconds + " s");
    }

    /** A fresh install through CheckData, as on first start; returns the WebServer intent. */
    static Intent install() throws InterruptedException {
        realDevice();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        return waitForActivity(60);
    }

    static String text(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    static String text(Dialog dialog) {
        return text(dialog.getWindow().getDecorView());
    }

    /** The text of every shown TextView (buttons too), one a line. */
    static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    static File files(String path) {
        return new File(App.getFilesPath() + path);
    }
}
