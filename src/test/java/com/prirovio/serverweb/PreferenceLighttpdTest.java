/*
 * Tests the lighttpd settings screen. A port entry is saved and written into lighttpd.conf, port
 * 80 is refused with a toast, and an empty entry falls back to 8080. A folder picker dialog
 * browses the web root, sets document-root on OK and leaves it unchanged on Cancel. Screen.tap
 * opens a preference by its key, and Screen.answer presses a dialog button.
 */
package com.prirovio.serverweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PreferenceLighttpdTest {
    private PreferenceLighttpd screen;
    private String conf;

    @Before
    public void open() throws Exception {
        Screen.install();
        conf = App.getFilesPath() + "lighttpd/lighttpd.conf";
        // The screen is created after install, so it reads the installed settings.
        screen = Robolectric.buildActivity(PreferenceLighttpd.class).setup().get();
    }

    private void enterPort(String port) {
        // The port preference opens an edit-text dialog, and android.R.id.edit is its input field.
        Screen.tap(screen, "porthttp");
        ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).setText(port);
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
    }

    private static String port() {
        return PreferenceManager.getDefaultSharedPreferences(Screen.app())
                .getString("porthttp", "8080");
    }

    @Test
    public void portAbove1024IsAppliedToLighttpdConf() throws Exception {
        enterPort("9090");
        assertEquals("9090", port());
        assertTrue(Screen.read(conf).contains("server.port = 9090\n"));
        // The summary shows the URL built from the saved port.
        assertEquals("http://localhost:9090/", screen.findPreference("porthttp").getSummary());

        Screen.tap(screen, "configlighttpd");
        // "configlighttpd" opens the editor on the conf path relative to the files folder.
        assertEquals("lighttpd/lighttpd.conf", Screen.editedFile());
    }

    @Test
    public void portsThatCannotBeUsedAreRefused() throws Exception {
        // 80 is refused, and the toast shows the notPossibleRoot string.
        enterPort("80");
        assertEquals(Screen.app().getString(R.string.notPossibleRoot),
                ShadowToast.getTextOfLatestToast());
        // An empty entry resets the port to 8080, both in the settings and in the conf.
        enterPort("");
        assertEquals("8080", port());
        assertTrue(Screen.read(conf).contains("server.port = 8080\n"));
    }

    private static ListView rows() {
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
    }

    private static String row(int position) {
        ListView list = rows();
        // getView with a null convert view builds a fresh row, and the name is read from it.
        TextView name = (TextView) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.file_name);
        return name.getText().toString();
    }

    @Test
    public void folderPickerBrowsesAndOkSetsTheWebRoot() throws Exception {
        String webRoot = new File(App.getWebRootPath()).getPath();
        assertTrue(new File(webRoot, "b").mkdir() && new File(webRoot, "a").mkdir());
        Screen.tap(screen, "webroot");
        // Row 0 is [UP], followed by the two folders shown as a then b.
        assertEquals(3, rows().getCount());
        assertEquals("[UP]", row(0));
        assertEquals("a", row(1));
        assertEquals("b", row(2));
        assertTrue(new File(webRoot, "b").delete()); // gone while the picker is open
        // Opening the deleted folder lists only the [UP] row; row 0 then leads back up and row 1
        // is "a".
        rows().performItemClick(null, 2, 2);
        assertEquals(1, rows().getCount());
        rows().performItemClick(null, 0, 0);

        rows().performItemClick(null, 1, 1);
        TextView path = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.path);
        // The path label shows the chosen folder without a trailing slash, while the saved summary
        // adds one.
        assertEquals(webRoot + "/a", path.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // OK writes the chosen folder into document-root and closes the dialog.
        assertTrue(Screen.read(conf).contains("server.document-root = \"" + webRoot + "/a\"\n"));
        assertEquals(webRoot + "/a/", screen.findPreference("webroot").getSummary());

        // Moving up and then pressing Cancel leaves the web root at a.
        Screen.tap(screen, "webroot");
        rows().performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(webRoot + "/a/", App.getWebRootPath());
    }

    @Test
    public void aFolderThatCannotBeWrittenIsRefused() throws Exception {
        // /proc exists but cannot be written, so OK is refused with a toast and the conf stays
        // unchanged.
        PreferenceManager.getDefaultSharedPreferences(Screen.app()).edit()
                .putString("webroot", "/proc").commit();
        Screen.tap(screen, "webroot");
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals(Screen.app().getString(R.string.permerro), ShadowToast.getTextOfLatestToast());
        assertFalse(Screen.read(conf).contains("/proc"));
    }
}
