package com.prirovio.serverweb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command, not a test: launches the app as its user would and prints what
 * each screen shows. The host's part is done here: storage mounted, this machine's free disk
 * as the device's, and the user's Allow on the permission prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Screen.realDevice();
        ActivityController<CheckData> checkData = Screen.launch();
        show("CheckData", Screen.text(checkData.get()));
        show("Permission prompt", shadowOf(checkData.get()).getLastRequestedPermission()
                .requestedPermissions[0] + ": Allow");
        Screen.answerPermission(checkData.get(), true);
        Dialog progress = ShadowDialog.getLatestDialog();
        if (progress != null) {
            show("CheckData progress dialog", Screen.text(progress));
        }
        Intent next = Screen.waitForActivity(120);
        show("CheckData log", Screen.text(checkData.get()));
        ActivityController<WebServer> webServer = Robolectric.buildActivity(WebServer.class, next)
                .setup();
        show(next.getComponent().getShortClassName(), Screen.text(webServer.get()));
    }

    private static void show(String screen, String text) {
        System.out.println("=== " + screen + " ===\n" + text);
    }
}
