/*
 * Keeps each sounding pad's MediaPlayer in a map keyed by pad key, with its pad volume in a second
 * map and an ordered queue whose positions become the slots the pads show. playSound is the only
 * way in: it first stops the key, so a key holds at most one player and one queue entry, then
 * creates, starts and appends the sound. scheduleBeatLoop adds a self-reposting Runnable on top of
 * a "beat" play. stopSoundByKey is the only way out and undoes the player, volume, loop and queue
 * entries together. A player's volume is always its pad volume times globalVolume, set through
 * applyVolume.
 */
package com.jalnera;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared sound engine: one MediaPlayer per pad key, a queue of the keys that are sounding (a key's
 * slot is its 1-based place there) and beat loops on the main looper. Listeners are called on the
 * main thread.
 */
public class AudioEngine {

    public interface OnQueueChangeListener {
        void onQueueChanged(List<String> activeKeys);
    }

    public interface OnBeatTickListener {
        void onBeatTick(String buttonKey);
    }

    private static AudioEngine instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, MediaPlayer> players = new HashMap<>();
    private final Map<String, Float> volumes = new HashMap<>();
    private final Map<String, Runnable> beatLoops = new HashMap<>();
    private final List<String> queue = new ArrayList<>();
    private float globalVolume = 1f;
    private Context context;
    private OnQueueChangeListener queueListener;
    private OnBeatTickListener beatTickListener;

    public static synchronized AudioEngine getInstance() {
        if (instance == null) instance = new AudioEngine();
        return instance;
    }

    public void setContext(Context ctx) { context = ctx; }
    public void setQueueListener(OnQueueChangeListener l) { queueListener = l; }
    public void setBeatTickListener(OnBeatTickListener l) { beatTickListener = l; }

    /**
     * Plays the file once ("once", "beat") or looping ("loop") at volume times the global volume,
     * replacing whatever the key played. Returns the key's slot, or -1 when the file cannot play.
     */
    public int playSound(String path, String buttonKey, String mode, float volume) {
        // Replacing a key removes its old entry first, so replaying A-0 while the queue is [A-0,
        // A-1] leaves [A-1, A-0] and returns slot 2; listeners hear both changes.
        stopSoundByKey(buttonKey);
        MediaPlayer player = MediaPlayer.create(context, Uri.fromFile(new File(path)));
        if (player == null) return -1;
        player.setLooping("loop".equals(mode));
        // Only the player still stored for the key may remove it, so a late completion from a
        // replaced player leaves the new one alone.
        player.setOnCompletionListener(mp -> {
            // A beat loop keeps its player for the next beat; any other sound that ends leaves.
            if (players.get(buttonKey) == mp && !beatLoops.containsKey(buttonKey)) stopSoundByKey(buttonKey);
        });
        players.put(buttonKey, player);
        volumes.put(buttonKey, volume);
        applyVolume(buttonKey);
        player.start();
        queue.add(buttonKey);
        notifyQueue();
        // Slots are 1-based: with two keys already queued, this one gets 3.
        return queue.indexOf(buttonKey) + 1;
    }

    /** Replays the sound from its start every intervalMs, ticking the listener, until stopped. */
    public void scheduleBeatLoop(String key, long intervalMs, String path, float volume) {
        if (playSound(path, key, "beat", volume) == -1) return;
        Runnable beat = new Runnable() {
            @Override
            public void run() {
                MediaPlayer player = players.get(key);
                // seekTo(0) rewinds the finished or still-running player so each beat starts from
                // the top; the completion rule for beat keys kept this player alive.
                player.seekTo(0);
                player.start();
                if (beatTickListener != null) beatTickListener.onBeatTick(key);
                // Reposting itself keeps the loop going until stopSoundByKey removes this
                // Runnable; an intervalMs of 500 replays twice a second.
                handler.postDelayed(this, intervalMs);
            }
        };
        beatLoops.put(key, beat);
        // The first beat already sounded inside playSound, so the listener is ticked now and the
        // Runnable first runs one interval later.
        if (beatTickListener != null) beatTickListener.onBeatTick(key);
        handler.postDelayed(beat, intervalMs);
    }

    public void stopSoundByKey(String key) {
        // The loop is cancelled before the player is released, so no pending beat reaches a
        // released player. For an unknown key every step is a no-op and nobody is notified.
        Runnable beat = beatLoops.remove(key);
        if (beat != null) handler.removeCallbacks(beat);
        MediaPlayer player = players.remove(key);
        volumes.remove(key);
        if (player != null) {
            player.stop();
            player.release();
        }
        if (queue.remove(key)) notifyQueue();
    }

    public void stopAll() {
        // Iterates over a copy because stopSoundByKey removes entries from players while the loop
        // runs.
        for (String key : new ArrayList<>(players.keySet())) stopSoundByKey(key);
    }

    public void setVolumeByKey(String key, float volume) {
        if (!players.containsKey(key)) return;
        volumes.put(key, volume);
        applyVolume(key);
    }

    public void setGlobalVolume(float v) {
        globalVolume = v;
        // Rescales every playing sound, e.g. a global 0.5 turns a pad at 0.8 into 0.4.
        for (String key : players.keySet()) applyVolume(key);
    }

    private void applyVolume(String key) {
        // The key must be in both maps; each caller ensures this by checking players or by having
        // just put both.
        float v = volumes.get(key) * globalVolume;
        players.get(key).setVolume(v, v);
    }

    private void notifyQueue() {
        // Listeners get a copy, so keeping or changing it never touches the engine's queue.
        if (queueListener != null) queueListener.onQueueChanged(new ArrayList<>(queue));
    }
}
