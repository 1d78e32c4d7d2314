/*
 * Launches the app once on empty storage and once on a planted autosave, and checks the board that
 * appears each time.
 */
package com.jalnera;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;

/** Job 1: the launcher opens the board and restores the autosave. */
public class StartTest extends LooTestBase {
    @Test
    public void opensBoard() {
        launch();
        assertEquals("LooJalneRa\nDefault", text(R.id.tvBoardLabel));
        assertEquals("Ready", text(R.id.tvStatus));
        assertEquals("Mute", text(R.id.btnMute));
        assertEquals("Clear", text(R.id.btnClear));
        assertEquals("Settings", text(R.id.btnSettings));
        // The default board is 5 rows by 4 columns, 20 pads.
        assertEquals(5, grid().getRowCount());
        assertEquals(4, grid().getColumnCount());
        assertEquals(20, grid().getChildCount());
    }

    @Test
    public void restoresAutoSave() throws Exception {
        File kick = new File(RuntimeEnvironment.getApplication().getFilesDir(), "kick.wav");
        // A one-byte file is enough for the autosaved path to count as present.
        try (FileOutputStream out = new FileOutputStream(kick)) { out.write(1); }
        prefs("LLL_AutoSave").edit().putString("currentBoardName", "Live")
                .putInt("auto_rows", 6).putInt("auto_cols", 5)
                .putString("A-7", kick.getPath()).putString("A-7_mode", "loop").putFloat("A-7_vol", 0.5f)
                .putString("A-8", "/gone/snare.wav").commit();
        launch();
        assertEquals("LooJalneRa\nLive", text(R.id.tvBoardLabel));
        assertEquals(30, grid().getChildCount());
        assertEquals("kick", field(pad(7), "labelText"));
        assertEquals("loop", field(pad(7), "currentMode"));
        assertEquals("", field(pad(8), "labelText"));
    }
}
