/*
 * Drives the main WebServer screen after a real install. Its buttons start and stop lighttpd and
 * MySQL, checked through a real HTTP request and a real database connection, the status text, the
 * started notification service and the last broadcast. Each menu item must start its screen. The
 * servers run as real processes, so tests take a free port and the After method stops whatever is
 * still running, lest a leftover server hold its port or socket.
 */
package com.prirovio.serverweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
    @After
    public void stopServers() throws Exception {
        Screen.stopServers();
    }

    /**
     * Installs through CheckData and opens WebServer with the intent CheckData started.
     */
    private static WebServer open() throws Exception {
        Intent intent = Screen.install();
        return Robolectric.buildActivity(WebServer.class, intent).setup().get();
    }

    @Test
    public void webServerStartsServesPhpAndStops() throws Exception {
        int port = Screen.freePort();
        WebServer webServer = open();
        // The port is set after the screen opened, so refreshStates runs before the shown address
        // is checked.
        Screen.usePort(port);
        webServer.refreshStates();
        assertTrue(Screen.text(webServer).contains("Web server: stopped\nStart\n"));
        assertTrue(Screen.text(webServer).contains("http://localhost:" + port + "/"));

        webServer.serverButton.performClick();
        assertTrue(Screen.text(webServer).contains("Web server: running\nStop\n"));
        String page = Screen.get(port, "/");
        // The page must hold both the installed page text and a PHP version such as PHP 8.1; on
        // failure the page itself is the message.
        assertTrue(page, page.contains("It works") && page.matches("(?s).*PHP \\d+\\.\\d+.*"));
        assertEquals(NotifyService.class.getName(),
                shadowOf(Screen.app()).getNextStartedService().getComponent().getClassName());

        webServer.serverButton.performClick();
        // Polls up to 30 s for the process to end before the last broadcast is read.
        Screen.waitUntil("lighttpd stopped", 30, () -> !Screen.running("lighttpd/lighttpd"));
        List<Intent> broadcasts = shadowOf(Screen.app()).getBroadcastIntents();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals("NotifyServiceAction", last.getAction());
        assertEquals(1, last.getIntExtra("RQS", 0));
    }

    @Test
    public void mysqlStartsTakesAConnectionAndStops() throws Exception {
        WebServer webServer = open();
        // A free port keeps mysqld clear of any MySQL on this machine; the client connects through
        // the socket under files/.
        Screen.useMysqlPort(Screen.freePort());
        String socket = "--socket=" + App.getFilesPath() + "mysql/tmp/mysql.sock";

        webServer.mysqlButton.performClick();
        assertTrue(Screen.text(webServer).contains("MySQL: running\nStop\n"));
        // Polls the host's mariadb client for up to 120 s until SELECT 1 exits 0, since the
        // running text shows before connections are taken.
        Screen.waitUntil("MySQL connection", 120,
                () -> Screen.succeeds("mariadb", socket, "-u", "root", "-e", "SELECT 1"));

        webServer.mysqlButton.performClick();
        Screen.waitUntil("mysqld stopped", 60, () -> !Screen.running("mysql/mysqld"));
        webServer.refreshStates();
        assertTrue(Screen.text(webServer).contains("MySQL: stopped\nStart\n"));
    }

    @Test
    public void menuOpensTheSettingsScreensAndLogs() throws Exception {
        WebServer webServer = open();
        int[] items = {R.id.menu_lighttpd, R.id.menu_php, R.id.menu_mysql, R.id.menu_server_log,
                R.id.menu_msmtp_log};
        Class<?>[] screens = {PreferenceLighttpd.class, PreferencePHP.class,
                PreferenceMySql.class, LogReader.class, LogReader.class};
        Intent next = null;
        // Each click must be handled and start the matching class. Both log items open LogReader,
        // so only the last intent's LogFile extra is checked.
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(webServer).clickMenuItem(items[i]));
            next = shadowOf(Screen.app()).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        assertEquals(App.getWwwConfPath() + "msmtp.log", next.getStringExtra("LogFile"));
    }
}
