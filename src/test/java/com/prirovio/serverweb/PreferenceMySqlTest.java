/*
 * Tests the MySQL settings screen. Backup copies the data folder into backupmysql under the www
 * conf folder, and restore copies it back. Each happens after a Yes and ends in a "Success" or
 * "Failed" toast. Restore with no backup shows a toast at once and opens no dialog. Two more
 * entries open the editor on my.cnf and on phpMyAdmin's config.
 */
package com.prirovio.serverweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PreferenceMySqlTest {
    private PreferenceMySql screen;
    private File table;
    private File backup;

    @Before
    public void open() throws Exception {
        Screen.install();
        // A one-file table whose content shows which copy ended up where.
        table = Screen.files("mysql/data/shop/item.frm");
        table.getParentFile().mkdirs();
        Files.write(table.toPath(), "v1".getBytes());
        backup = new File(App.getWwwConfPath() + "backupmysql/shop/item.frm");
        screen = Robolectric.buildActivity(PreferenceMySql.class).setup().get();
    }

    private void confirm(String key, String toast) throws Exception {
        // Resetting first means an older toast cannot satisfy the wait.
        ShadowToast.reset();
        Screen.tap(screen, key);
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        // The copy runs in the background, and the toast marks its end.
        Screen.waitUntil(toast, 30, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void backupAndRestoreAfterYes() throws Exception {
        confirm("mysqlbackup", "Success");
        assertEquals("v1", Screen.read(backup.getPath()));

        // The table is changed after the backup, so the restore must bring "v1" back.
        Files.write(table.toPath(), "v2".getBytes());
        confirm("mysqlrestore", "Success");
        assertEquals("v1", Screen.read(table.getPath()));

        Screen.tap(screen, "configmysql");
        assertEquals("mysql/my.cnf", Screen.editedFile());
        Screen.tap(screen, "configphpmyadmin");
        assertEquals("phpmyadmin/config.inc.php", Screen.editedFile());
    }

    @Test
    public void aCopyThatFailsSaysSo() throws Exception {
        // A plain file where the backup folder goes.
        new File(App.getWwwConfPath() + "backupmysql").createNewFile();
        // The failure is reported through the same kind of toast, with the text "Failed".
        confirm("mysqlbackup", "Failed");
    }

    @Test
    public void restoreWithoutBackupIsAToast() {
        // Resetting first means a dialog from an earlier step cannot pass as one opened here.
        ShadowDialog.reset();
        Screen.tap(screen, "mysqlrestore");
        assertEquals(Screen.app().getString(R.string.noBackup), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
