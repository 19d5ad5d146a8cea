/*
 * Tests EditorConf, which loads the file named by the "fileToEdit" extra, relative to the files
 * folder. It shows the line count in a numbered gutter, writes the text back on save and closes on
 * finish. Saving lighttpd.conf also rewrites the port and document-root from the saved settings. A
 * file that cannot be read ends in a toast with the read error.
 */
package com.prirovio.serverweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditorConfTest {
    @Before
    public void install() throws Exception {
        Screen.install();
    }

    private static EditorConf edit(String file) {
        Intent intent = new Intent(Screen.app(), EditorConf.class).putExtra("fileToEdit", file);
        // setup drives the activity to resumed, and idling lets any posted loading work finish.
        EditorConf editor = Robolectric.buildActivity(EditorConf.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    @Test
    public void loadsWithLineNumbersSavesAndFinishes() throws Exception {
        String path = App.getFilesPath() + "mysql/my.cnf";
        EditorConf editor = edit("mysql/my.cnf");
        String text = Screen.read(path);
        assertEquals(text, editor.editor.getText().toString());
        assertEquals("my.cnf", editor.getSupportActionBar().getSubtitle());
        String gutter = "";
        // For example, a three-line file gives the gutter "1.\n2.\n3.\n"; split drops trailing
        // empty strings, so a final newline adds no line here.
        for (int i = 1; i <= text.split("\n").length; i++) gutter += i + ".\n";
        assertEquals(gutter, editor.lineNumbers.getText().toString());

        editor.editor.setText("[mysqld]\n");
        editor.editor.append("port = 3307\n");
        shadowOf(Looper.getMainLooper()).idle();
        // The gutter follows text changes; here the empty text after the last newline counts as a
        // third line.
        assertEquals("1.\n2.\n3.\n", editor.lineNumbers.getText().toString());
        assertTrue(shadowOf(editor).clickMenuItem(R.id.menu_save));
        assertEquals("[mysqld]\nport = 3307\n", Screen.read(path));
        assertEquals(Screen.app().getString(R.string.file_saved), ShadowToast.getTextOfLatestToast());

        assertTrue(shadowOf(editor).clickMenuItem(R.id.menu_finish));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void savingLighttpdConfReappliesPortAndWebRoot() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(Screen.app()).edit()
                .putString("porthttp", "9191").putString("webroot", "/srv/site").commit();
        EditorConf editor = edit("lighttpd/lighttpd.conf");
        // The placeholder values 1 and "/x" must be replaced on save by the stored 9191 and
        // /srv/site.
        editor.editor.setText("server.port = 1\nserver.document-root = \"/x\"\n");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertEquals("server.port = 9191\nserver.document-root = \"/srv/site\"\n",
                Screen.read(App.getFilesPath() + "lighttpd/lighttpd.conf"));
    }

    @Test
    public void aFileThatCannotBeReadIsAToast() {
        edit("missing/file.conf");
        // The toast carries the system's read error text.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("No such file"));
    }
}
