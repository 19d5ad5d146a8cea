/*
 * Tests LogReader on the lighttpd log named by the "LogFile" extra. It shows lines newest first,
 * capped at 1000, reloads on demand, and deletes the file after a Yes in the clear dialog. Loading
 * runs while a progress dialog is showing, so each step waits for that dialog to close before
 * reading the view.
 */
package com.prirovio.serverweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class LogReaderTest {
    private String log;

    @Before
    public void device() throws Exception {
        Screen.realDevice();
        log = App.getWwwConfPath() + "server.log";
    }

    private LogReader open() throws Exception {
        Intent intent = new Intent(Screen.app(), LogReader.class).putExtra("LogFile", log);
        LogReader reader = Robolectric.buildActivity(LogReader.class, intent).setup().get();
        waitForText(reader);
        return reader;
    }

    private static void waitForText(LogReader reader) throws Exception {
        // The dialog closing is the only sign the test has that the background load is done.
        Screen.waitUntil("log shown", 30, () -> !reader.progressDialog.isShowing());
    }

    private void write(String text, boolean append) throws Exception {
        // With append set to false the file is truncated, giving the test a known starting
        // content.
        try (FileWriter out = new FileWriter(log, append)) {
            out.write(text);
        }
    }

    @Test
    public void newestLineFirstAndAtMost1000() throws Exception {
        StringBuilder lines = new StringBuilder();
        for (int i = 1; i <= 1005; i++) {
            lines.append("line ").append(i).append('\n');
        }
        write(lines.toString(), false);
        LogReader reader = open();
        String[] shown = reader.logView.getText().toString().split("\n");
        assertEquals(1000, shown.length);
        assertEquals("line 1005", shown[0]);
        assertEquals("line 6", shown[999]);
        assertEquals("server.log", reader.getSupportActionBar().getSubtitle());
    }

    @Test
    public void reloadAndClearAfterYes() throws Exception {
        write("one\n", false);
        LogReader reader = open();
        // This line is written after opening, so it appears only after a reload.
        write("two\n", true);
        assertTrue(shadowOf(reader).clickMenuItem(R.id.menu_reload));
        waitForText(reader);
        assertEquals("two\none\n", reader.logView.getText().toString());

        assertTrue(shadowOf(reader).clickMenuItem(R.id.menu_clean));
        // Presses Yes on the confirmation dialog.
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        waitForText(reader);
        assertFalse(new File(log).exists());
        // A missing file is shown as its path followed by " is empty.".
        assertEquals(log + " is empty.", reader.logView.getText().toString());
    }
}
