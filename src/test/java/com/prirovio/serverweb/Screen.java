package com.prirovio.serverweb;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import android.preference.PreferenceManager;

import com.prirovio.serverweb.utils.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The host's part (storage, free space, the user's answers) and what the screen shows. */
final class Screen {
    private Screen() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Android keeps an app's data under a short path; Robolectric's is long, past the 107
     * characters a Unix socket's path may have, and the servers' sockets are under files/. A
     * short link stands for that folder, as the app's data path.
     */
    private static void shortDataPath() throws IOException {
        ApplicationInfo info = app().getApplicationInfo();
        if (info.dataDir.length() < 40) {
            return;
        }
        Path folder = Files.createTempDirectory("sw");
        folder.toFile().deleteOnExit();
        Path link = Files.createSymbolicLink(folder.resolve("d"), Paths.get(info.dataDir));
        link.toFile().deleteOnExit();
        info.dataDir = link.toString();
        Object context = app().getBaseContext();
        Object loadedApk = ReflectionHelpers.getField(context, "mPackageInfo");
        ReflectionHelpers.setField(loadedApk, "mDataDir", info.dataDir);
        ReflectionHelpers.setField(loadedApk, "mDataDirFile", link.toFile());
        ReflectionHelpers.setField(context, "mFilesDir", null);
        ReflectionHelpers.setField(context, "mCacheDir", null);
    }

    /** External storage mounted, and the internal free space in MB that StatFs reports. */
    static void device(boolean mounted, long freeMegabytes) throws IOException {
        shortDataPath();
        ShadowEnvironment.setExternalStorageState(
                mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
        int blocks = (int) (freeMegabytes * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
    }

    /** This machine's real free disk, as the device's free internal space. */
    static void realDevice() throws IOException {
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
    static Intent waitForActivity(long seconds) throws Exception {
        Intent[] next = new Intent[1];
        // The permission prompt is started too, as an intent with no component.
        waitUntil("no activity started within " + seconds + " s", seconds, () -> {
            next[0] = shadowOf(app()).getNextStartedActivity();
            return next[0] != null && next[0].getComponent() != null;
        });
        return next[0];
    }

    /** A fresh install through CheckData, as on first start; returns the WebServer intent. */
    static Intent install() throws Exception {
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

    /** Taps the preference with this key, as the user taps its row. */
    static void tap(PreferenceActivity activity, String key) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (key.equals(((Preference) rows.getItem(i)).getKey())) {
                screen.onItemClick(null, null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Taps a button of the dialog shown last. */
    static void answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The extra "fileToEdit" of the EditorConf that the last tap started. */
    static String editedFile() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (!EditorConf.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError(next.toString());
        }
        return next.getStringExtra("fileToEdit");
    }

    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)));
    }

    static File files(String path) {
        return new File(App.getFilesPath() + path);
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The web server's port, set as the settings screen sets it. */
    static void usePort(int port) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("porthttp", Integer.toString(port)).commit();
        SystemUtils.updateLighttpdConfig(Integer.toString(port), App.getWebRootPath(), app());
    }

    /** MySQL's port in my.cnf. */
    static void useMysqlPort(int port) throws IOException {
        Path myCnf = files("mysql/my.cnf").toPath();
        String text = new String(Files.readAllBytes(myCnf));
        Files.write(myCnf, text.replaceAll("port = \\d+", "port = " + port).getBytes());
    }

    /** The body of an HTTP GET on this machine. */
    static String get(int port, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)
                new URL("http://127.0.0.1:" + port + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes());
        }
    }

    static boolean succeeds(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        return process.waitFor() == 0;
    }

    static boolean running(String program) {
        return SystemUtils.checkProcess(App.getFilesPath() + program) > 0;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits for the condition, running the main looper meanwhile. */
    static void waitUntil(String what, long seconds, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /** Ends whatever servers a test started. */
    static void stopServers() throws Exception {
        SystemUtils.stopLighttpd();
        SystemUtils.stopMysqld();
        waitUntil("servers stopped", 60, () -> !running("lighttpd/lighttpd")
                && !running("mysql/mysqld"));
    }
}
