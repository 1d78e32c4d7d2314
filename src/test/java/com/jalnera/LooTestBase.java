/*
 * Gives each test a user's view of a Robolectric-launched MainActivity. It can launch and restart
 * the app, read views, prefs and private fields, send touches while the test advances the main
 * looper by hand, and run the popup, dialog and document-picker round trips. The helpers build on
 * each other: sound calls load, load calls pick, and pick calls menu, which long-presses a pad and
 * picks a popup item. The AudioEngine singleton is reset after every test and on restart, so no
 * player or listener carries over between runs.
 */
package com.jalnera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Drives LooJalneRa as a user does: launches, taps, long presses, menus, dialogs, the picker. */
@RunWith(RobolectricTestRunner.class)
public abstract class LooTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected MainActivity launch() {
        // Uses the same launch as the start class.
        controller = Start.open();
        activity = controller.get();
        return activity;
    }

    /** Ends the app as its process would end, and starts it again. */
    protected MainActivity restart() {
        // The activity is taken down first and the engine after it, as when a process ends.
        controller.pause().stop().destroy();
        endProcess();
        return launch();
    }

    /** The shared engine goes with the app's process. */
    @After
    public void endProcess() {
        AudioEngine.getInstance().stopAll();
        // Clearing the static field makes the next getInstance build a fresh engine, as a new
        // process would; stopAll first releases the old players.
        ReflectionHelpers.setStaticField(AudioEngine.class, "instance", null);
    }

    protected static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected GridLayout grid() {
        return activity.findViewById(R.id.gridLayout);
    }

    protected ButtonView pad(int index) {
        return (ButtonView) grid().getChildAt(index);
    }

    /**
     * Reads private fields by reflection; the caller's type decides the cast, so a wrong type
     * fails at the assignment.
     */
    protected static <T> T field(Object o, String name) {
        return ReflectionHelpers.getField(o, name);
    }

    protected static int slot(ButtonView pad) {
        // 0 means the pad holds no slot; otherwise the value is the pad's 1-based place in the
        // engine's queue.
        return field(pad, "currentSlotId");
    }

    protected static MediaPlayer player(String key) {
        // Reads the engine's private map, so null means the key is not sounding.
        Map<String, MediaPlayer> players = field(AudioEngine.getInstance(), "players");
        return players.get(key);
    }

    protected static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs every task that falls due, such as
        // completions and beat reposts.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at (1, 1) inside the view, with the down time and the event time
        // both set to now.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    protected static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN);
        touch(v, MotionEvent.ACTION_UP);
    }

    protected static void longPress(View v) {
        touch(v, MotionEvent.ACTION_DOWN);
        // Holding for 500 ms lets the view's pending long-press check run before the release.
        idle(500);
        touch(v, MotionEvent.ACTION_UP);
    }

    /** Picks an item of the popup menu that the last long press or touch opened. */
    protected static void pickMenu(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                // Calls the popup's listener directly instead of clicking a shown item.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    protected static void menu(ButtonView pad, String title) {
        longPress(pad);
        pickMenu(title);
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Position of an item in the shown dialog's list. */
    protected static int position(String item) {
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches on each adapter item's toString, so items must print as their shown text.
            if (list.getAdapter().getItem(i).toString().equals(item)) return i;
        }
        throw new AssertionError("no dialog item " + item);
    }

    protected static void choose(String item) {
        // Item click with no view; the idle then runs whatever the choice posted.
        dialog().getListView().performItemClick(null, position(item), 0);
        ShadowLooper.idleMainLooper();
    }

    protected void settings(String option) {
        activity.findViewById(R.id.btnSettings).performClick();
        choose(option);
    }

    /** Long-presses the pad, picks "Load Sound" and returns the picker's answer. */
    protected void pick(int index, Uri uri) {
        menu(pad(index), "Load Sound");
        ShadowActivity.IntentForResult picker;
        // Skips other activities started for a result until the document picker's request comes
        // up.
        do {
            picker = shadowOf(activity).getNextStartedActivityForResult();
        } while (!Intent.ACTION_OPEN_DOCUMENT.equals(picker.intent.getAction()));
        // Answers the picker with RESULT_OK and the given document URI, as if the user had chosen
        // it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Loads a document with this display name onto the pad; returns the app's copy. */
    protected File load(int index, String name) {
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/" + name);
        // The document's content is three bytes, 1, 2 and 3, so a full copy is 3 bytes long.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        // Every column of this one-row cursor reads as name, so the display-name query returns it.
        shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return name; }
            @Override public void close() {}
        });
        pick(index, uri);
        // The place the app is expected to copy the document to: its files directory, under the
        // same name.
        return new File(activity.getFilesDir(), name);
    }

    /** Loads a sound that the device's decoder plays for durationMs. */
    protected File sound(int index, String name, int durationMs) {
        File copy = load(index, name);
        // Registering the copy's URI with the shadow player is what makes it playable; without
        // this, MediaPlayer.create fails, as it does for broken.wav.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(copy).toString()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return copy;
    }
}
