/*
 * Checks the engine alone, with no activity: a failed create leaves the queue untouched and the
 * next sound still gets slot 1, and volume is the pad level times the global level.
 */
package com.jalnera;

import android.content.Context;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The engine's own rules that the pads rest on. */
public class AudioEngineTest extends LooTestBase {
    private final AudioEngine engine = AudioEngine.getInstance();
    private final List<List<String>> heard = new ArrayList<>();
    private String kick;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        engine.setContext(app);
        engine.setQueueListener(heard::add);
        // No file is written; the registered media info alone lets MediaPlayer.create succeed for
        // this path, while unregistered paths fail.
        kick = new File(app.getFilesDir(), "kick.wav").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(new File(kick)).toString()),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @Test
    public void failedPlayAddsNothingAndTheEngineStaysUsable() {
        // Nothing is registered for this path, so create returns null and no queue change is
        // heard.
        assertEquals(-1, engine.playSound("/gone/snare.wav", "A-0", "once", 1f));
        assertEquals(0, heard.size());
        assertEquals(1, engine.playSound(kick, "A-1", "once", 1f));
        assertEquals(List.of("A-1"), heard.get(0));
    }

    @Test
    public void volumeIsThePadVolumeTimesTheGlobalOne() {
        engine.playSound(kick, "A-0", "once", 0.5f);
        engine.setGlobalVolume(0.5f);
        // A pad volume of 0.5 times a global volume of 0.5 gives 0.25.
        assertEquals(0.25f, shadowOf(player("A-0")).getLeftVolume(), 0.001f);
        engine.playSound(kick, "A-1", "loop", 1f);
        // A sound started after the global change picks it up: 1 times 0.5.
        assertEquals(0.5f, shadowOf(player("A-1")).getLeftVolume(), 0.001f);
        engine.setVolumeByKey("A-0", 1f);
        // With the pad back at 1, the sound is still scaled by the global 0.5; both channels get
        // the same value.
        assertEquals(0.5f, shadowOf(player("A-0")).getRightVolume(), 0.001f);
    }
}
