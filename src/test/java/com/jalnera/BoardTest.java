/*
 * Drives the Clear popup and the Settings list through the LooTestBase helpers and checks both the
 * screen and the SharedPreferences files behind it: LLL_AutoSave for the current board and
 * LLL_Boards for named boards. Named-board keys take the forms board_Name, Name_rows and
 * Name_snd_key. Each test starts from a fresh launch, and restart() checks what survives a new
 * process.
 */
package com.jalnera;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 9 to 15: Clear and the Settings dialog's boards, layout, theme and About. */
public class BoardTest extends LooTestBase {
    private void saveAs(String name) {
        settings("Save Board As...");
        // The name field is the first child of the dialog's custom view area.
        ViewGroup custom = dialog().findViewById(androidx.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(name);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the save, and any work it posts, finish before the test reads prefs.
        ShadowLooper.idleMainLooper();
    }

    private String title() {
        return text(R.id.tvBoardLabel);
    }

    @Test
    public void stopAllThenClearAll() {
        launch();
        sound(0, "kick.wav", 5000);
        tap(pad(0));
        // The Clear button opens its popup on touch down, not on click.
        touch(activity.findViewById(R.id.btnClear), MotionEvent.ACTION_DOWN);
        pickMenu("Stop All Sounds");
        assertEquals("Stopped All", text(R.id.tvStatus));
        // Stop All releases the player and clears the slot but keeps the loaded sound.
        assertNull(player("A-0"));
        assertEquals(0, slot(pad(0)));
        assertEquals("kick", field(pad(0), "labelText"));
        touch(activity.findViewById(R.id.btnClear), MotionEvent.ACTION_DOWN);
        pickMenu("Clear All Sounds");
        assertEquals("Cleared", text(R.id.tvStatus));
        assertEquals("", field(pad(0), "labelText"));
        // Clear All also drops the pad's key from the autosave.
        assertFalse(prefs("LLL_AutoSave").contains("A-0"));
    }

    @Test
    public void saveBoardAsKeepsItsNameAfterRestart() {
        launch();
        File kick = sound(0, "kick.wav", 5000);
        saveAs("Live");
        // The title shows the app name and the board name on two lines.
        assertEquals("LooJalneRa\nLive", title());
        assertTrue(prefs("LLL_Boards").getBoolean("board_Live", false));
        assertEquals(kick.getAbsolutePath(), prefs("LLL_Boards").getString("Live_snd_A-0", null));
        restart();
        assertEquals("LooJalneRa\nLive", title());
    }

    @Test
    public void emptyNameSavesNothing() {
        launch();
        // A name made only of spaces counts as empty.
        saveAs("  ");
        assertEquals("Name cannot be empty", toast());
        assertTrue(prefs("LLL_Boards").getAll().isEmpty());
        assertEquals("LooJalneRa\nDefault", title());
    }

    @Test
    public void loadBoardReplacesTheCurrentOneAndSkipsMissingSounds() {
        launch();
        sound(0, "kick.wav", 5000);
        saveAs("Live");
        // Plants a path with no file behind it in the saved board, to check that it is skipped on
        // load.
        prefs("LLL_Boards").edit().putString("Live_snd_A-2", "/gone/hat.wav").commit();
        settings("Layout");
        // Switching to 4x4 and saving Other means the later load must bring back Live's own 20-pad
        // layout, not keep 16 pads.
        choose("4x4");
        sound(1, "snare.wav", 5000);
        saveAs("Other");
        settings("Load Board");
        choose("Live");
        assertEquals("LooJalneRa\nLive", title());
        assertEquals(20, grid().getChildCount());
        assertEquals("kick", field(pad(0), "labelText"));
        // Pad 1's snare came from the board being replaced and must not survive the load.
        assertEquals("", field(pad(1), "labelText"));
        assertEquals("", field(pad(2), "labelText"));
        restart();
        assertEquals("LooJalneRa\nLive", title());
        assertEquals("kick", field(pad(0), "labelText"));
    }

    @Test
    public void savingAgainUnderTheSameNameDropsClearedSounds() {
        launch();
        sound(0, "kick.wav", 5000);
        saveAs("Live");
        touch(activity.findViewById(R.id.btnClear), MotionEvent.ACTION_DOWN);
        pickMenu("Clear All Sounds");
        saveAs("Live");
        // Saving again under an existing name rewrites its keys, so a sound cleared since then is
        // removed rather than left behind.
        assertFalse(prefs("LLL_Boards").contains("Live_snd_A-0"));
        settings("Load Board");
        choose("Live");
        assertEquals("", field(pad(0), "labelText"));
    }

    @Test
    public void loadBoardWithNoBoardsToasts() {
        launch();
        settings("Load Board");
        assertEquals("No saved boards", toast());
    }

    @Test
    public void longPressedBoardIsTheDefaultWhenNothingIsAutosaved() {
        launch();
        saveAs("Live");
        settings("Load Board");
        ListView list = dialog().getListView();
        // A long press on a board in the Load list makes it the default.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position("Live"), 0);
        assertEquals("Set 'Live' as Default", toast());
        // With the autosave wiped, the restart falls back to the default board.
        prefs("LLL_AutoSave").edit().clear().commit();
        restart();
        assertEquals("LooJalneRa\nLive", title());
    }

    @Test
    public void deleteBoardRemovesOnlyItsKeys() {
        launch();
        sound(0, "kick.wav", 5000);
        saveAs("Live");
        // Live is a prefix of Live2, so deleting Live must not match Live2's keys.
        saveAs("Live2");
        settings("Delete Board");
        choose("Live");
        Map<String, ?> boards = prefs("LLL_Boards").getAll();
        assertFalse(boards.containsKey("board_Live"));
        assertFalse(boards.containsKey("Live_rows"));
        assertFalse(boards.containsKey("Live_snd_A-0"));
        assertTrue(boards.containsKey("board_Live2"));
        assertTrue(boards.containsKey("Live2_rows"));
        assertTrue(boards.containsKey("Live2_snd_A-0"));
    }

    @Test
    public void layoutRebuildsTheGridAndStopsAllSounds() {
        launch();
        sound(0, "kick.wav", 5000);
        tap(pad(0));
        settings("Layout");
        // 5x6 means 5 columns and 6 rows, so 30 pads.
        choose("5x6");
        assertEquals("Layout changed to 5x6", toast());
        assertEquals(6, grid().getRowCount());
        assertEquals(5, grid().getColumnCount());
        assertEquals(30, grid().getChildCount());
        // Changing the layout stops playback but keeps the loaded sounds.
        assertNull(player("A-0"));
        assertEquals("kick", field(pad(0), "labelText"));
        assertEquals(6, prefs("LLL_AutoSave").getInt("auto_rows", 0));
        assertEquals(5, prefs("LLL_AutoSave").getInt("auto_cols", 0));
    }

    @Test
    public void themeIsSavedAndTheActivityRecreatedInIt() {
        launch();
        settings("Theme");
        choose("Pinky");
        assertEquals("pinky", prefs("LLL_Settings").getString("theme", null));
        // The theme change recreates the activity, so the reference is taken again from the
        // controller.
        activity = controller.get();
        TypedValue accent = new TypedValue();
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, accent, true);
        assertEquals(Color.parseColor("#FF69B4"), accent.data);
        // The pads read their accent colour from the new theme as well.
        assertEquals(Color.parseColor("#FF69B4"), (int) field(pad(0), "COLOR_ACCENT"));
    }

    @Test
    public void aboutShowsTheVersion() {
        launch();
        settings("About");
        TextView message = dialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Version 1.0"));
    }
}
