/*
 * Installs the app as on first start, opens the PHP settings screen and taps its rows: the email
 * switch must rewrite sendmail_path in php.ini each way, and each edit row must start EditorConf
 * on its file.
 */
package com.prirovio.serverweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencePHPTest {
    @Test
    public void emailSwitchSetsSendmailPathAndEditorsOpen() throws Exception {
        Screen.install();
        String ini = App.getFilesPath() + "php/php.ini";
        PreferencePHP screen = Robolectric.buildActivity(PreferencePHP.class).setup().get();

        // The first tap after install leaves sendmail_path empty; the second sets it to msmtp
        // under the files folder.
        Screen.tap(screen, "enable_email");
        assertTrue(Screen.read(ini).contains("\nsendmail_path = ''\n"));
        Screen.tap(screen, "enable_email");
        assertTrue(Screen.read(ini).contains(
                "\nsendmail_path = '" + App.getFilesPath() + "msmtp/bin/msmtp -t -i'\n"));

        // editedFile takes the EditorConf intent this tap started, whose path is relative to the
        // files folder.
        Screen.tap(screen, "configini");
        assertEquals("php/php.ini", Screen.editedFile());
        Screen.tap(screen, "configemail");
        assertEquals("msmtp/etc/msmtprc", Screen.editedFile());
    }
}
