/*
 * Plays the pad board as a user would and checks the pad's private state, the engine's players and
 * the status line together. Sounds loaded with sound() play for a set duration, while ones loaded
 * with load() alone cannot play. Time moves only when a test idles the main looper, which is how
 * completions and beats are reached.
 */
package com.jalnera;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 to 8: load, play, stop, loop, beat, volume and mute, as a user drives the pads. */
public class PadTest extends LooTestBase {
    @Test
    public void loadSoundCopiesItAndLabelsThePad() {
        launch();
        File copy = load(3, "kick.wav");
        // The copy holds the three bytes the test document serves.
        assertEquals(3, copy.length());
        // The label drops the file extension.
        assertEquals("kick", field(pad(3), "labelText"));
        assertEquals("Loaded: kick.wav", text(R.id.tvStatus));
        assertEquals(copy.getAbsolutePath(), prefs("LLL_AutoSave").getString("A-3", null));
    }

    @Test
    public void failedCopyToasts() {
        launch();
        // No stream is registered for this URI, so copying it fails.
        pick(3, android.net.Uri.parse("content://com.android.externalstorage.documents/document/none"));
        assertEquals("Failed to copy file.", toast());
        assertEquals("", field(pad(3), "labelText"));
    }

    @Test
    public void tapPlaysOnceAndThePadLightsUntilTheSoundEnds() {
        launch();
        sound(0, "kick.wav", 300);
        tap(pad(0));
        assertEquals("Playing: once", text(R.id.tvStatus));
        assertEquals(1, slot(pad(0)));
        assertTrue(field(pad(0), "isPlaying"));
        assertTrue(player("A-0").isPlaying());
        // Idling the full 300 ms lets the completion fire, which frees the slot and the player.
        idle(300);
        assertEquals(0, slot(pad(0)));
        assertFalse(field(pad(0), "isPlaying"));
        assertNull(player("A-0"));
    }

    @Test
    public void emptyPadAndUnplayableSoundToast() {
        launch();
        tap(pad(1));
        assertEquals("No sound. Long-press to load.", toast());
        // Loaded without media info, so the copy cannot be played.
        load(2, "broken.wav");
        tap(pad(2));
        assertEquals("Playback failed.", toast());
        assertEquals(0, slot(pad(2)));
    }

    @Test
    public void longPressOpensTheMenuWithoutTapping() {
        launch();
        longPress(pad(1));
        // A long press only shows the menu: an empty pad gives no toast, and a loaded pad does not
        // play.
        assertNull(toast());
        sound(0, "kick.wav", 300);
        longPress(pad(0));
        assertNull(player("A-0"));
    }

    @Test
    public void stoppingOnePadRenumbersTheOthers() {
        launch();
        for (int i = 0; i < 3; i++) sound(i, "s" + i + ".wav", 5000);
        for (int i = 0; i < 3; i++) tap(pad(i));
        assertEquals(3, slot(pad(2)));
        // Tapping a playing pad stops it; the queue closes up from [A-0, A-1, A-2] to [A-1, A-2],
        // giving slots 1 and 2.
        tap(pad(0));
        assertNull(player("A-0"));
        assertEquals(0, slot(pad(0)));
        assertEquals(1, slot(pad(1)));
        assertEquals(2, slot(pad(2)));
        menu(pad(1), "Stop Sound");
        assertNull(player("A-1"));
        // Stopping A-1 from the menu leaves A-2 alone in the queue at slot 1.
        assertEquals(1, slot(pad(2)));
    }

    @Test
    public void loopModePlaysUntilStopped() {
        launch();
        sound(0, "pad.wav", 300);
        menu(pad(0), "Mode: Loop");
        assertEquals("loop", field(pad(0), "currentMode"));
        assertEquals("loop", prefs("LLL_AutoSave").getString("A-0_mode", null));
        tap(pad(0));
        // The 300 ms sound is still playing after a second because it loops.
        idle(1000);
        assertTrue(player("A-0").isPlaying());
        assertEquals(1, slot(pad(0)));
    }

    @Test
    public void twoBeatTapsStartALoopThatReplaysAndFlashes() {
        launch();
        sound(0, "kick.wav", 100);
        menu(pad(0), "Mode: Beat");
        assertEquals("beat", field(pad(0), "currentMode"));
        tap(pad(0));
        // The first tap in beat mode only arms the pad and plays nothing.
        assertEquals("Beat Ready", text(R.id.tvStatus));
        idle(500);
        tap(pad(0));
        // Taps 500 ms apart give 60000 / 500 = 120 BPM.
        assertEquals("Beat: 120 BPM", text(R.id.tvStatus));
        idle(200);
        // At 200 ms the 100 ms sound has ended, but the beat key keeps its player and slot while
        // the pad stops showing as playing.
        assertFalse(player("A-0").isPlaying());
        assertFalse(field(pad(0), "isPlaying"));
        assertEquals(1, slot(pad(0)));
        idle(300);
        // At 500 ms the loop replays from the start and the pad shows as playing again.
        assertTrue(player("A-0").isPlaying());
        assertTrue(field(pad(0), "isPlaying"));
        tap(pad(0));
        // A third tap stops the loop, and a second of idling shows that it was not reposted.
        idle(1000);
        assertNull(player("A-0"));
        assertEquals(0, slot(pad(0)));
    }

    @Test
    public void volumeReachesThePlayingSoundAndLaterPlays() {
        launch();
        sound(0, "kick.wav", 5000);
        tap(pad(0));
        menu(pad(0), "Volume: 25%");
        assertEquals(0.25f, shadowOf(player("A-0")).getLeftVolume(), 0.001f);
        assertEquals(0.25f, prefs("LLL_AutoSave").getFloat("A-0_vol", 0), 0.001f);
        longPress(pad(0));
        // Item 5 of the pad menu is the 25% volume entry and is shown checked.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(5).isChecked());
        tap(pad(0));
        // Tapping twice stops the sound and plays it again, so the new player starts at the saved
        // 25%.
        tap(pad(0));
        assertEquals(0.25f, shadowOf(player("A-0")).getLeftVolume(), 0.001f);
    }

    @Test
    public void muteSilencesWhileHeld() {
        launch();
        sound(0, "kick.wav", 5000);
        sound(1, "snare.wav", 5000);
        tap(pad(0));
        View mute = activity.findViewById(R.id.btnMute);
        touch(mute, MotionEvent.ACTION_DOWN);
        assertEquals("Muted", text(R.id.tvStatus));
        // Holding Mute silences the playing sound.
        assertEquals(0f, shadowOf(player("A-0")).getLeftVolume(), 0.001f);
        tap(pad(1));
        // While muted, a tap starts nothing.
        assertNull(player("A-1"));
        touch(mute, MotionEvent.ACTION_UP);
        assertEquals("Ready", text(R.id.tvStatus));
        // Releasing Mute restores full volume.
        assertEquals(1f, shadowOf(player("A-0")).getLeftVolume(), 0.001f);
    }
}
