/*
 * Tests NotifyService. After a click starts lighttpd, the service posts notification 27 with the
 * port and without auto-cancel. A second click stops lighttpd, and its broadcast removes the
 * notification and stops the service. If the service starts without lighttpd running, it posts
 * nothing.
 */
package com.prirovio.serverweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {
    @After
    public void stopServers() throws Exception {
        Screen.stopServers();
    }

    @Test
    public void notificationWhileLighttpdRunsClearedByTheStopBroadcast() throws Exception {
        // The intent returned by Screen.install is used as the launch intent.
        WebServer webServer = Robolectric.buildActivity(WebServer.class, Screen.install()).setup()
                .get();
        int port = Screen.freePort();
        Screen.usePort(port);
        // The first click starts lighttpd, which also queues the NotifyService intent because
        // notification_bar counts as on when unset.
        webServer.serverButton.performClick();
        Intent started = shadowOf(Screen.app()).getNextStartedService();
        ServiceController<NotifyService> service = Robolectric.buildService(NotifyService.class,
                started).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) Screen.app()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(27);
        assertEquals("Listening on port " + port, shadowOf(notification).getContentText());
        // With auto-cancel cleared, the notification stays when it is tapped.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) == 0);

        webServer.serverButton.performClick();
        // Idling delivers the stop broadcast to the service's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(manager).getNotification(27));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void noNotificationWithoutLighttpdAndStopsCleanly() throws Exception {
        Screen.install();
        ServiceController<NotifyService> service = Robolectric.buildService(NotifyService.class)
                .create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) Screen.app()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(27));
        // destroy has to complete even though no notification was posted.
        service.destroy();
    }
}
