/*
 * Tests CheckData, the launch screen that installs the bundled servers. On a first run with
 * permission granted, it extracts every program, writes configs that contain the app's real paths,
 * hands over to WebServer and finishes. An already installed copy goes straight on. A missing
 * version marker triggers a reinstall that keeps user edits and settings. A refused permission,
 * low memory, missing storage and a failed extraction each end in a message instead of a working
 * install.
 */
package com.prirovio.serverweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class CheckDataTest {
    /**
     * Paths given here are relative to the app's files folder.
     */
    private static String read(String path) throws Exception {
        return Screen.read(App.getFilesPath() + path);
    }

    @Test
    public void firstStartInstallsTheServersThenOpensWebServer() throws Exception {
        Screen.realDevice();
        ActivityController<CheckData> checkData = Screen.launch();
        // Granting the storage permission is what lets the install begin.
        Screen.answerPermission(checkData.get(), true);

        // Installation runs in the background, so the test waits for the next activity with a
        // limit of 60.
        Intent next = Screen.waitForActivity(60);
        assertEquals(WebServer.class.getName(), next.getComponent().getClassName());
        assertTrue(checkData.get().isFinishing());
        for (String program : new String[]{"binary/busybox", "lighttpd/lighttpd", "php/php-cgi",
                "mysql/mysqld", "msmtp/bin/msmtp"}) {
            assertTrue(program, Screen.files(program).canExecute());
        }
        // A file named after App.version marks the installed version; the update test deletes it
        // to force a reinstall.
        assertTrue(Screen.files("binary/" + App.version).exists());
        String lighttpdConf = read("lighttpd/lighttpd.conf");
        // No literal PATH may remain in the written config, and the web root and the log file must
        // appear as full paths.
        assertFalse(lighttpdConf, lighttpdConf.contains("PATH"));
        assertTrue(lighttpdConf.contains("server.document-root = \"" + App.getWebRootPath() + "\""));
        assertTrue(lighttpdConf.contains(App.getWwwConfPath() + "server.log"));
        // PHP's mail program must point to the bundled msmtp with -t -i, which MailTest depends
        // on.
        assertTrue(read("php/php.ini").contains(App.getFilesPath() + "msmtp/bin/msmtp -t -i"));
        assertTrue(read("msmtp/etc/msmtprc").contains(App.getWwwConfPath() + "msmtp.log"));
        assertTrue(Screen.files("mysql/tmp").isDirectory());
    }

    @Test
    public void alreadyInstalledGoesStraightToWebServer() throws Exception {
        // install prepares a finished installation, so no background work or wait is needed here.
        Screen.install();
        Screen.launch();
        Intent next = shadowOf(Screen.app()).getNextStartedActivity();
        assertEquals(WebServer.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void updateKeepsTheSettingsAndReinstalls() throws Exception {
        Screen.install();
        // Opening with append set to true keeps the file and adds one line that must survive the
        // update.
        try (FileWriter php = new FileWriter(Screen.files("php/php.ini"), true)) {
            php.write("memory_limit = 64M\n");
        }
        PreferenceManager.getDefaultSharedPreferences(Screen.app()).edit()
                .putString("porthttp", "8181").commit();
        // Without the version marker, the next launch treats the install as outdated.
        assertTrue(Screen.files("binary/" + App.version).delete());

        Screen.launch();
        Screen.waitForActivity(90);
        assertTrue(Screen.files("binary/" + App.version).exists());
        assertTrue(read("php/php.ini").contains("memory_limit = 64M"));
        // The port is rewritten from the saved setting, 8181, not from the default.
        assertTrue(read("lighttpd/lighttpd.conf").contains("server.port = 8181\n"));
        // Backups of the previous configs are kept in the www conf folder.
        assertTrue(new File(App.getWwwConfPath() + "backup_latest_php.ini").exists());
        assertTrue(new File(App.getWwwConfPath() + "backup_latest_lighttpd.conf").exists());
    }

    @Test
    public void refusedPermissionIsAToast() throws Exception {
        Screen.realDevice();
        ActivityController<CheckData> checkData = Screen.launch();
        Screen.answerPermission(checkData.get(), false);
        assertEquals(Screen.app().getString(R.string.permission_needed),
                ShadowToast.getTextOfLatestToast());
        assertFalse(Screen.files("lighttpd").exists());
    }

    @Test
    public void lowMemoryOrNoStorageInstallsNothing() throws Exception {
        shadowOf(Screen.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage present but only 59 MB of free memory, the screen reports that number and
        // shows the low-memory image.
        Screen.device(true, 59);
        CheckData lowMemory = Screen.launch().get();
        assertTrue(Screen.text(lowMemory).contains("Your available memory internal is 59MB."));
        ImageView image = (ImageView) lowMemory.findViewById(R.id.imageView3);
        assertEquals(R.drawable.lowram, shadowOf(image.getDrawable()).getCreatedFromResId());

        // With no storage and 100 MB of memory, the sdcard message appears instead.
        Screen.device(false, 100);
        CheckData noStorage = Screen.launch().get();
        assertTrue(Screen.text(noStorage).contains("No detected sdcard"));
        assertFalse(Screen.files("lighttpd").exists());
        // Neither launch opens the next screen.
        assertNull(shadowOf(Screen.app()).getNextStartedActivity());
    }

    @Test
    public void extractionErrorIsLogged() throws Exception {
        shadowOf(Screen.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Screen.realDevice();
        // A plain file where the lighttpd folder goes makes the extraction fail.
        assertTrue(Screen.files("lighttpd").createNewFile());
        CheckData checkData = Screen.launch().get();
        // The error reaches the screen text asynchronously, so the test polls for it.
        Screen.waitUntil("error logged", 30,
                () -> Screen.text(checkData).contains("Oops error when config"));
        assertNull(shadowOf(Screen.app()).getNextStartedActivity());
    }
}
