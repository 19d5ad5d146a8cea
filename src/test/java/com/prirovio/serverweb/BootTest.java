/*
 * Sends the boot-completed broadcast under Robolectric and checks which servers come up. Nothing
 * starts by default. Lighttpd and NotifyService start once "autostart_boot_server" is on, and an
 * error toast appears when the port is already taken. Mysqld starts when "autostart_boot_mysqld"
 * is on. Screen helpers install the files and pick ports, and stopServers ends what each test
 * started so the next test finds the ports and processes free.
 */
package com.prirovio.serverweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @After
    public void stopServers() throws Exception {
        Screen.stopServers();
    }

    private static void switchOn(String key) {
        // commit writes synchronously, so the very next broadcast already sees the switch turned
        // on.
        PreferenceManager.getDefaultSharedPreferences(Screen.app()).edit().putBoolean(key, true)
                .commit();
    }

    private static void boot() {
        Screen.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to the receivers before the test makes its
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsLighttpdAndTheNotificationWhenSwitchedOn() throws Exception {
        Screen.install();
        int port = Screen.freePort();
        Screen.usePort(port);
        boot();
        // With no autostart switch set, booting starts nothing.
        assertFalse(Screen.running("lighttpd/lighttpd"));

        // A known page in the web root proves that the response comes from this lighttpd.
        Files.write(Paths.get(App.getWebRootPath(), "index.html"), "booted".getBytes());
        switchOn("autostart_boot_server");
        boot();
        assertEquals("booted", Screen.get(port, "/"));
        assertEquals(NotifyService.class.getName(),
                shadowOf(Screen.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void lighttpdFailingAtBootIsAToast() throws Exception {
        Screen.install();
        switchOn("autostart_boot_server");
        // The socket stays open during boot, so lighttpd cannot bind the port; it closes only
        // after boot returns.
        try (ServerSocket taken = new ServerSocket(0)) {
            Screen.usePort(taken.getLocalPort());
            boot();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        // After a failed start, no service is started.
        assertNull(shadowOf(Screen.app()).getNextStartedService());
    }

    @Test
    public void bootStartsMysqldWhenSwitchedOn() throws Exception {
        Screen.install();
        Screen.useMysqlPort(Screen.freePort());
        switchOn("autostart_boot_mysqld");
        boot();
        String socket = "--socket=" + App.getFilesPath() + "mysql/tmp/mysql.sock";
        // Mysqld can take a while to accept connections, so the client is retried until it
        // succeeds or the limit of 120 passes.
        Screen.waitUntil("MySQL connection", 120,
                () -> Screen.succeeds("mariadb", socket, "-u", "root", "-e", "SELECT 1"));

        // A second boot while mysqld is running must not start another copy; it only shows a
        // toast.
        boot();
        assertEquals(Screen.app().getString(R.string.msg_mysql_already_running),
                ShadowToast.getTextOfLatestToast());
    }
}
