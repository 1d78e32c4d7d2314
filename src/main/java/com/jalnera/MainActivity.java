/*
 * Runs a sound-pad screen: a grid of ButtonView pads, each keyed "A-<index>" with index = row *
 * gridCols + col, plays the audio file assigned to a pad through the shared AudioEngine in "once",
 * "loop" or "beat" mode. Three maps keyed by that string (sound path, mode, volume) are the state
 * the grid is built from. initGrid reads them, the pad menu and the file picker write them, and
 * autoSave mirrors them into one preferences file after changes so loadAutoSave can restore them
 * at start. Named boards copy the same maps into another preferences file under name-prefixed
 * keys. The engine calls back onQueueChanged and the beat tick listener to number and flash pads.
 * In onCreate, loadAutoSave must run before initGrid because the grid size and the maps come from
 * it.
 */
package com.jalnera;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the engine's queue listener so the engine can report, through onQueueChanged, which
 * keys are active and in what order.
 */
public class MainActivity extends AppCompatActivity implements AudioEngine.OnQueueChangeListener {

    /**
     * Passed to startActivityForResult by the pad menu and checked in onActivityResult to
     * recognise the picker's result.
     */
    private static final int PICK_SOUND_REQUEST = 1001;
    private AudioEngine engine;
    /**
     * Holds the key of the pad whose "Load Sound" item opened the picker, across the round trip to
     * the picker activity. It is cleared once the result is handled.
     */
    private String pendingLoadKey = null;
    /**
     * Static, so the value outlives this instance. It is set from preferences in
     * applyThemeFromPrefs and from the user's choice in showThemeSelector.
     */
    public static String currentTheme = "bitcoin";
    private GridLayout gridLayout;
    private TextView tvBoardLabel;
    private TextView tvStatus;
    private Button btnMute;
    private Button btnClear;
    private Button btnSettings;
    /**
     * Indexed [row][col]. Every loop over it runs to gridRows and gridCols, so it must be
     * reallocated whenever those two fields change.
     */
    private ButtonView[][] buttons;
    private String currentBoardName = "Default";
    /**
     * The 5x4 default matches the fallback that loadAutoSave and loadNamedBoard use when no size
     * is stored.
     */
    private int gridRows = 5;
    private int gridCols = 4;
    /**
     * True only while the mute button is held down. Pad taps and stop requests are ignored during
     * that time.
     */
    private boolean isMuted = false;

    /**
     * Slot number returned by playSound for each key that started playing. The stop paths remove
     * the entry or clear the map.
     */
    private Map<String, Integer> buttonSlotMap = new HashMap<>();
    /**
     * Absolute path of the copied audio file per pad key. A missing key means the pad has no
     * sound.
     */
    private Map<String, String> buttonSoundMap = new HashMap<>();

    /**
     * Mode per pad key: "once", "loop" or "beat". A missing key is treated as "once" everywhere it
     * is read.
     */
    private Map<String, String> buttonModeMap = new HashMap<>();
    /**
     * Volume per pad key, set from the menu as 0.25, 0.5, 0.75 or 1.0. A missing key is treated as
     * 1.0.
     */
    private Map<String, Float> buttonVolumeMap = new HashMap<>();
    /**
     * Wall-clock time of the last tap per key, used only by beat mode to measure tap intervals. It
     * is not persisted.
     */
    private Map<String, Long> lastTapTimeMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views
        // take its styles.
        applyThemeFromPrefs();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The engine is a singleton. Registering this activity as context and listeners each time
        // onCreate runs makes a recreated activity replace the previous one.
        engine = AudioEngine.getInstance();
        engine.setContext(this);
        engine.setQueueListener(this);

        // Flash the matching button on each beat tick
        engine.setBeatTickListener(buttonKey -> {
            // Parse buttonKey (e.g., "A-17")
            int buttonIndex = Integer.parseInt(buttonKey.split("-")[1]);
            // Worked example: "A-17" on a 4-column grid gives row 4, column 1. The modulo always
            // keeps c below gridCols, so the row test is what drops indices beyond the grid:
            // "A-25" on 5x4 gives row 6 and is skipped.
            int r = buttonIndex / gridCols;
            int c = buttonIndex % gridCols;
            if (r < gridRows && c < gridCols) {
                buttons[r][c].flash();
            }
        });

        // On Android 11 and later, without all-files access, this opens the system page for
        // granting it to this package. Setup continues at once without waiting for a result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }

        tvBoardLabel = findViewById(R.id.tvBoardLabel);
        tvStatus = findViewById(R.id.tvStatus);
        btnMute = findViewById(R.id.btnMute);
        btnClear = findViewById(R.id.btnClear);
        btnSettings = findViewById(R.id.btnSettings);
        gridLayout = findViewById(R.id.gridLayout);

        setupControlButtons();
        // Restores board name, grid size and the three maps before any pad exists. It may already
        // allocate buttons when the stored size differs from the defaults.
        loadAutoSave();

        // Allocates the array only when loadAutoSave kept the default size and left it unset.
        if (buttons == null) {
            buttons = new ButtonView[gridRows][gridCols];
        }
        initGrid();
        updateTitle();
    }

    private void applyThemeFromPrefs() {
        // "LLL_Settings" holds the theme and the default board name, separate from the board and
        // autosave files.
        SharedPreferences prefs = getSharedPreferences("LLL_Settings", MODE_PRIVATE);
        currentTheme = prefs.getString("theme", "bitcoin");
        // Any stored value other than "pinky" or "islave", including "bitcoin", selects the
        // Bitcoin style.
        switch (currentTheme) {
            case "pinky": setTheme(R.style.Theme_LooJalneRa_Pinky); break;
            case "islave": setTheme(R.style.Theme_LooJalneRa_iSlave); break;
            default: setTheme(R.style.Theme_LooJalneRa_Bitcoin); break;
        }
    }

    private void updateTitle() {
        tvBoardLabel.setText("LooJalneRa\n" + currentBoardName);
    }

    private void setupControlButtons() {
        // Hold-to-mute: touch-down sets global volume to 0, and release or cancel restores it to
        // 1. Returning true on the down event is what lets this listener receive the later up
        // event.
        btnMute.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                isMuted = true;
                btnMute.setBackgroundColor(getColor(android.R.color.holo_red_dark));
                engine.setGlobalVolume(0f);
                tvStatus.setText("Muted");
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                isMuted = false;
                btnMute.setBackgroundColor(getColor(android.R.color.holo_blue_light));
                engine.setGlobalVolume(1f);
                tvStatus.setText("Ready");
                return true;
            }
            return false;
        });

        // The menu opens on touch-down instead of on click. Items are matched by title text in the
        // handler, so labels and comparisons must change together.
        btnClear.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                PopupMenu popup = new PopupMenu(this, v);
                popup.getMenu().add("Stop All Sounds");
                popup.getMenu().add("---");
                // Disables the item just added, the "---" line, so it acts as a separator.
                popup.getMenu().getItem(popup.getMenu().size() - 1).setEnabled(false);
                popup.getMenu().add("Clear All Sounds");
                popup.setOnMenuItemClickListener(item -> {
                    String selection = item.getTitle().toString();
                    if (selection.equals("Stop All Sounds")) {
                        stopAllSounds();
                    } else if (selection.equals("Clear All Sounds")) {
                        clearAllSounds();
                    }
                    return true;
                });
                popup.show();
                return true;
            }
            return false;
        });

        btnSettings.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DarkDialogTheme);
            builder.setTitle("Settings");
            String[] options = {"Save Board As...", "Load Board", "Delete Board", "Layout", "Theme", "About"};
            // The argument which is the position in options, so the array order must match these
            // branches.
            builder.setItems(options, (dialog, which) -> {
                if (which == 0) showSaveBoardDialog();
                else if (which == 1) showLoadBoardDialog();
                else if (which == 2) showDeleteBoardDialog();
                else if (which == 3) showLayoutSelector();
                else if (which == 4) showThemeSelector();
                else if (which == 5) {
                    // Shows a fixed informational message with a single OK button.
                    AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(this, R.style.DarkDialogTheme);
                    aboutBuilder.setTitle("About LooJalneRa");
                    aboutBuilder.setMessage("Version 1.0\n\nBuilt by Sam Sample with Proton Lumo\n\nIn memory of Jordan Example (ExampleFan)\n\nFree, Open Source, Fully Offline");
                    aboutBuilder.setPositiveButton("OK", null);
                    aboutBuilder.show();
                }
            });
            builder.setNegativeButton("Cancel", null);
            builder.show();
        });
    }

    private void showLayoutSelector() {
        // Labels read columns x rows: "4x5" means 5 rows and 4 columns, matching the toast in
        // changeLayout.
        String[] layouts = {"4x4", "4x5", "5x5", "5x6"};
        // Preselects the entry matching the current size. Any other size leaves the first entry
        // checked.
        int currentIdx = 0;
        if (gridRows == 4 && gridCols == 4) currentIdx = 0;
        else if (gridRows == 5 && gridCols == 4) currentIdx = 1;
        else if (gridRows == 5 && gridCols == 5) currentIdx = 2;
        else if (gridRows == 6 && gridCols == 5) currentIdx = 3;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DarkDialogTheme);
        builder.setTitle("Select Grid Size");
        // Example: picking "5x6" (which = 3) gives 6 rows and 5 columns. Picking the current size
        // only dismisses the dialog.
        builder.setSingleChoiceItems(layouts, currentIdx, (dialog, which) -> {
            int newRows = 4;
            int newCols = 4;
            if (which == 1) { newRows = 5; newCols = 4; }
            else if (which == 2) { newRows = 5; newCols = 5; }
            else if (which == 3) { newRows = 6; newCols = 5; }
            if (newRows != gridRows || newCols != gridCols) {
                changeLayout(newRows, newCols);
            }
            dialog.dismiss();
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Sound, mode and volume maps keep their index keys, so a sound can move on screen. Index 5 is
     * row 1, column 1 with 4 columns, but row 1, column 0 with 5 columns. Indices beyond the new
     * grid stay in the maps and in the autosave without a pad.
     */
    private void changeLayout(int newRows, int newCols) {
        // Must run before buttons is replaced, because stopAllSounds walks the array using the
        // grid size it was built for.
        stopAllSounds();
        gridLayout.removeAllViews();
        gridRows = newRows;
        gridCols = newCols;
        // A fresh array of the new size, which initGrid then fills.
        buttons = new ButtonView[gridRows][gridCols];
        gridLayout.setRowCount(gridRows);
        gridLayout.setColumnCount(gridCols);
        initGrid();
        updateTitle();
        // Stores the new size so the next start restores it.
        autoSave();
        Toast.makeText(this, "Layout changed to " + gridCols + "x" + gridRows, Toast.LENGTH_SHORT).show();
    }

    private void showSaveBoardDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DarkDialogTheme);
        builder.setTitle("Save Board As...");
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(currentBoardName);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(Color.GRAY);
        builder.setView(input);
        builder.setPositiveButton("Save", (dialog, which) -> {
            // An empty or all-space name is rejected. Any other name becomes the current board and
            // overwrites a board saved under the same name.
            String name = input.getText().toString().trim();
            if (name.isEmpty()) {
                Toast.makeText(this, "Name cannot be empty", Toast.LENGTH_SHORT).show();
                return;
            }
            currentBoardName = name;
            saveNamedBoard(name);
            updateTitle();
            Toast.makeText(this, "Saved: " + name, Toast.LENGTH_SHORT).show();
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    private void showLoadBoardDialog() {
        // The order comes from the preferences map, so names are not sorted.
        List<String> boardNames = getSavedBoardNames();
        if (boardNames.isEmpty()) {
            Toast.makeText(this, "No saved boards", Toast.LENGTH_SHORT).show();
            return;
        }
        final String[] names = boardNames.toArray(new String[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DarkDialogTheme);
        builder.setTitle("Load Board");
        // A tap loads the board. A long press, wired below, marks it as default instead.
        builder.setItems(names, (dialog, which) -> {
            String name = names[which];
            currentBoardName = name;
            loadNamedBoard(name);
            updateTitle();
            Toast.makeText(this, "Loaded: " + name, Toast.LENGTH_SHORT).show();
        });
        // The dialog is built with create() and shown so its list view can be fetched and given
        // the long-press listener.
        AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getListView().setOnItemLongClickListener((parent, view, position, id) -> {
            String name = names[position];
            SharedPreferences prefs = getSharedPreferences("LLL_Settings", MODE_PRIVATE);
            // default_board is read by loadAutoSave only when the autosave holds no board name.
            prefs.edit().putString("default_board", name).apply();
            Toast.makeText(this, "Set '" + name + "' as Default", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            return true;
        });
    }

    private void showDeleteBoardDialog() {
        List<String> boardNames = getSavedBoardNames();
        if (boardNames.isEmpty()) {
            Toast.makeText(this, "No saved boards", Toast.LENGTH_SHORT).show();
            return;
        }
        final String[] names = boardNames.toArray(new String[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DarkDialogTheme);
        builder.setTitle("Delete Board");
        // Only stored keys are removed. The title and pads stay as they are, even if the deleted
        // board is the one showing.
        builder.setItems(names, (dialog, which) -> {
            String name = names[which];
            deleteNamedBoard(name);
            Toast.makeText(this, "Deleted: " + name, Toast.LENGTH_SHORT).show();
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    private void saveNamedBoard(String name) {
        // An earlier save under this name goes first, so buttons cleared since then leave no keys.
        deleteNamedBoard(name);
        // Key layout in "LLL_Boards": name_rows, name_cols, name_snd_<key>, name_mod_<key>,
        // name_vol_<key>, plus a marker board_<name> that getSavedBoardNames lists. Example: board
        // "Set1", pad "A-3" stores its path under "Set1_snd_A-3".
        SharedPreferences prefs = getSharedPreferences("LLL_Boards", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(name + "_rows", gridRows);
        editor.putInt(name + "_cols", gridCols);
        for (Map.Entry<String, String> entry : buttonSoundMap.entrySet()) {
            editor.putString(name + "_snd_" + entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry : buttonModeMap.entrySet()) {
            editor.putString(name + "_mod_" + entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, Float> entry : buttonVolumeMap.entrySet()) {
            editor.putFloat(name + "_vol_" + entry.getKey(), entry.getValue());
        }
        editor.putBoolean("board_" + name, true);
        // The removals applied by deleteNamedBoard reach the in-memory preferences first, so these
        // writes are not undone by them.
        editor.apply();
        // Keeps the autosave in step, including the new current board name.
        autoSave();
    }

    private void loadNamedBoard(String name) {
        SharedPreferences prefs = getSharedPreferences("LLL_Boards", MODE_PRIVATE);
        // Playback is stopped before the maps are replaced, so no sound keeps running under a key
        // whose pad settings are about to change.
        engine.stopAll();
        buttonSlotMap.clear();

        // A board with no stored size falls back to 5 rows and 4 columns.
        int savedRows = prefs.getInt(name + "_rows", 5);
        int savedCols = prefs.getInt(name + "_cols", 4);
        // The array is reallocated only on a size change. initGrid overwrites every cell either
        // way.
        if (savedRows != gridRows || savedCols != gridCols) {
            gridLayout.removeAllViews();
            gridRows = savedRows;
            gridCols = savedCols;
            buttons = new ButtonView[gridRows][gridCols];
            gridLayout.setRowCount(gridRows);
            gridLayout.setColumnCount(gridCols);
        }

        buttonSoundMap.clear();
        buttonModeMap.clear();
        buttonVolumeMap.clear();

        Map<String, ?> allEntries = prefs.getAll();
        for (String key : allEntries.keySet()) {
            if (key.startsWith(name + "_snd_")) {
                // Stripping the prefix leaves the pad key, e.g. "Set1_snd_A-3" becomes "A-3".
                String btnKey = key.replace(name + "_snd_", "");
                String path = prefs.getString(key, "");
                // Paths to files that are gone or empty are dropped, so those pads load without a
                // sound. Modes and volumes load regardless.
                if (!path.isEmpty()) {
                    File f = new File(path);
                    if (f.exists() && f.length() > 0) {
                        buttonSoundMap.put(btnKey, path);
                    }
                }
            } else if (key.startsWith(name + "_mod_")) {
                String btnKey = key.replace(name + "_mod_", "");
                String mode = prefs.getString(key, "once");
                buttonModeMap.put(btnKey, mode);
            } else if (key.startsWith(name + "_vol_")) {
                String btnKey = key.replace(name + "_vol_", "");
                float vol = prefs.getFloat(key, 1.0f);
                buttonVolumeMap.put(btnKey, vol);
            }
        }
        // Rebuilds every pad from the freshly loaded maps.
        initGrid();
        // Makes the loaded board what the next start restores.
        autoSave();
    }

    private void deleteNamedBoard(String name) {
        SharedPreferences prefs = getSharedPreferences("LLL_Boards", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Iterates over a copy of the key set. The removals go through the editor and take effect
        // on apply.
        for (String key : new ArrayList<>(prefs.getAll().keySet())) {
            // Match only this board's own keys so boards whose names share a prefix are kept
            if (key.equals(name + "_rows") || key.equals(name + "_cols")
                    || key.startsWith(name + "_snd_") || key.startsWith(name + "_mod_")
                    || key.startsWith(name + "_vol_")) {
                editor.remove(key);
            }
        }
        // Removing the marker takes the board off the Load and Delete lists.
        editor.remove("board_" + name);
        editor.apply();
    }

    private List<String> getSavedBoardNames() {
        SharedPreferences prefs = getSharedPreferences("LLL_Boards", MODE_PRIVATE);
        List<String> names = new ArrayList<>();
        for (String key : prefs.getAll().keySet()) {
            // Each "board_" marker yields one name, e.g. "board_Set1" gives "Set1".
            if (key.startsWith("board_")) {
                names.add(key.substring("board_".length()));
            }
        }
        return names;
    }

    /**
     * Layout of "LLL_AutoSave": each sound path under the bare pad key, each mode under key +
     * "_mode", each volume under key + "_vol". Example for "A-3": "A-3", "A-3_mode", "A-3_vol".
     * clear() wipes the file on commit before these writes, so pads cleared since the last save
     * leave no entries.
     */
    private void autoSave() {
        SharedPreferences prefs = getSharedPreferences("LLL_AutoSave", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.putString("currentBoardName", currentBoardName);
        editor.putInt("auto_rows", gridRows);
        editor.putInt("auto_cols", gridCols);
        for (Map.Entry<String, String> entry : buttonSoundMap.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry : buttonModeMap.entrySet()) {
            editor.putString(entry.getKey() + "_mode", entry.getValue());
        }
        for (Map.Entry<String, Float> entry : buttonVolumeMap.entrySet()) {
            editor.putFloat(entry.getKey() + "_vol", entry.getValue());
        }
        editor.apply();
    }

    /**
     * Reverses autoSave and is called from onCreate before initGrid builds the pads.
     */
    private void loadAutoSave() {
        SharedPreferences prefs = getSharedPreferences("LLL_AutoSave", MODE_PRIVATE);
        String defaultBoard = getSharedPreferences("LLL_Settings", MODE_PRIVATE).getString("default_board", "Default");
        String savedBoardName = prefs.getString("currentBoardName", null);

        // If no board name was autosaved, use the default board name
        if (savedBoardName != null && !savedBoardName.isEmpty()) {
            currentBoardName = savedBoardName;
        } else {
            currentBoardName = defaultBoard;
        }

        // Missing sizes fall back to 5x4, the field defaults, so a first start does no
        // reallocation here.
        int savedRows = prefs.getInt("auto_rows", 5);
        int savedCols = prefs.getInt("auto_cols", 4);
        // Allocating buttons here makes the null check in onCreate skip its own allocation.
        if (savedRows != gridRows || savedCols != gridCols) {
            gridRows = savedRows;
            gridCols = savedCols;
            buttons = new ButtonView[gridRows][gridCols];
            gridLayout.setRowCount(gridRows);
            gridLayout.setColumnCount(gridCols);
        }

        buttonSoundMap.clear();
        buttonModeMap.clear();
        buttonVolumeMap.clear();

        Map<String, ?> entries = prefs.getAll();
        for (String key : entries.keySet()) {
            // Skips the three fixed keys. Every other key belongs to a pad.
            if (key.equals("currentBoardName") || key.equals("auto_rows") || key.equals("auto_cols")) continue;

            // Keys are classified by suffix, e.g. "A-3_mode" gives mode for "A-3" and "A-3_vol"
            // gives its volume. Any other key holds a sound path.
            if (key.endsWith("_mode")) {
                // replace removes every "_mode" occurrence, and pad keys of the form "A-<n>"
                // contain none.
                String soundKey = key.replace("_mode", "");
                String mode = prefs.getString(key, "once");
                buttonModeMap.put(soundKey, mode);
            } else if (key.endsWith("_vol")) {
                String soundKey = key.replace("_vol", "");
                float vol = prefs.getFloat(key, 1.0f);
                buttonVolumeMap.put(soundKey, vol);
            } else {
                String path = prefs.getString(key, "");
                if (!path.isEmpty()) {
                    File f = new File(path);
                    // A path whose file is gone or empty is dropped, leaving that pad without a
                    // sound.
                    if (f.exists() && f.length() > 0) {
                        buttonSoundMap.put(key, path);
                    }
                }
            }
        }
    }

    private void showThemeSelector() {
        SharedPreferences prefs = getSharedPreferences("LLL_Settings", MODE_PRIVATE);
        String savedTheme = prefs.getString("theme", "bitcoin");
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DarkDialogTheme);
        builder.setTitle("Select Theme");
        String[] themes = {"Bitcoin", "Pinky", "iSlave"};
        int checkedItem = 0;
        // Maps the stored value to a list position. Any value but "pinky" or "islave" checks
        // Bitcoin.
        if (savedTheme.equals("pinky")) checkedItem = 1;
        else if (savedTheme.equals("islave")) checkedItem = 2;
        builder.setSingleChoiceItems(themes, checkedItem, (dialog, which) -> {
            String newTheme = "bitcoin";
            if (which == 1) newTheme = "pinky";
            else if (which == 2) newTheme = "islave";
            prefs.edit().putString("theme", newTheme).apply();
            currentTheme = newTheme;
            dialog.dismiss();
            // recreate() rebuilds the activity, so onCreate applies the new theme and restores the
            // board from the autosave. Picking the already active theme still recreates.
            recreate();
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    private void stopAllSounds() {
        // Guards calls made before the grid array exists.
        if (buttons == null) return;
        engine.stopAll();
        buttonSlotMap.clear();
        for (int r = 0; r < gridRows; r++) {
            for (int c = 0; c < gridCols; c++) {
                // Slot 0 resets the number shown on each pad.
                buttons[r][c].setSlotId(0);
            }
        }
        tvStatus.setText("Stopped All");
    }

    private void clearAllSounds() {
        // Stops playback first so no cleared sound keeps playing.
        stopAllSounds();
        buttonSoundMap.clear();
        buttonModeMap.clear();
        buttonVolumeMap.clear();
        // Persists the empty maps so the clear survives a restart. The board name and any named
        // boards saved earlier are left as they are.
        autoSave();
        if (buttons != null) {
            for (int r = 0; r < gridRows; r++) {
                for (int c = 0; c < gridCols; c++) {
                    buttons[r][c].setSound(null);
                    buttons[r][c].setLabel("");
                    buttons[r][c].setMode("once");
                }
            }
        }
        Toast.makeText(this, "All sounds cleared", Toast.LENGTH_SHORT).show();
        tvStatus.setText("Cleared");
    }

    /**
     * Pads get width and height 0 with weight 1 on their row and column specs, so cells share the
     * grid's space equally. Each pad's index is r * gridCols + c, e.g. row 2, column 3 with 4
     * columns is "A-11". The caller must already have sized buttons to gridRows x gridCols.
     */
    private void initGrid() {
        // Removes old pads so rebuilding does not stack a second set of views.
        gridLayout.removeAllViews();
        for (int r = 0; r < gridRows; r++) {
            for (int c = 0; c < gridCols; c++) {
                ButtonView btn = new ButtonView(this);
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.width = 0;
                params.height = 0;
                params.columnSpec = GridLayout.spec(c, 1f);
                params.rowSpec = GridLayout.spec(r, 1f);
                // Margins are in pixels.
                params.setMargins(4, 4, 4, 4);
                btn.setLayoutParams(params);

                int buttonIndex = r * gridCols + c;
                String key = "A-" + buttonIndex;

                btn.setBoardAndIndex("A", buttonIndex);
                String path = buttonSoundMap.get(key);
                if (path != null && !path.isEmpty()) {
                    btn.setSound(path);
                    String fileName = new File(path).getName();
                    btn.setLabel(stripExtension(fileName));
                }
                String mode = buttonModeMap.containsKey(key) ? buttonModeMap.get(key) : "once";
                btn.setMode(mode);

                // The listener reads the maps at tap time, not copies made here, so later menu
                // changes take effect without rebuilding the grid.
                btn.setOnButtonClickListener(new ButtonView.OnButtonClickListener() {
                    @Override
                    public void onTrigger(int buttonIndex, String board) {
                        if (isMuted) return;

                        String buttonKey = "A-" + buttonIndex;
                        String sound = buttonSoundMap.get(buttonKey);

                        if (sound != null && !sound.isEmpty()) {
                            String currentMode = buttonModeMap.containsKey(buttonKey) ?
                                    buttonModeMap.get(buttonKey) : "once";
                            float currentVolume = buttonVolumeMap.containsKey(buttonKey) ?
                                    buttonVolumeMap.get(buttonKey) : 1.0f;

                            // Beat mode: a tap with no earlier tap (lastTime 0), or an interval
                            // not strictly between 100 and 2000 ms, plays once and arms the timer.
                            // The next tap inside that range schedules a loop at the measured
                            // interval. Example: taps 500 ms apart give 60000 / 500 = 120 BPM.
                            if (currentMode.equals("beat")) {
                                long currentTime = System.currentTimeMillis();
                                long lastTime = lastTapTimeMap.getOrDefault(buttonKey, 0L);
                                long interval = currentTime - lastTime;
                                // The timestamp is updated on every tap, so each tap is measured
                                // from the one just before it.
                                lastTapTimeMap.put(buttonKey, currentTime);

                                if (interval > 100 && interval < 2000 && lastTime > 0) {
                                    // Loop at the tempo given by the tap interval
                                    engine.scheduleBeatLoop(buttonKey, interval, sound, currentVolume);
                                    double bpm = 60000.0 / interval;
                                    tvStatus.setText(String.format("Beat: %.0f BPM", bpm));
                                } else {
                                    // First tap or interval out of range: play and wait for the next tap
                                    engine.stopSoundByKey(buttonKey);
                                    // The key's earlier playback is stopped first. playSound
                                    // returns a slot, or -1 on failure, in which case nothing is
                                    // recorded.
                                    int newSlot = engine.playSound(sound, buttonKey, "beat", currentVolume);
                                    if (newSlot != -1) {
                                        buttonSlotMap.put(buttonKey, newSlot);
                                        tvStatus.setText("Beat Ready");
                                    }
                                }
                            } else {
                                // Standard Play
                                engine.stopSoundByKey(buttonKey);
                                // Same stop-then-play order as beat mode, with the stored mode
                                // passed to the engine. A -1 result shows a failure toast.
                                int newSlot = engine.playSound(sound, buttonKey, currentMode, currentVolume);
                                if (newSlot != -1) {
                                    buttonSlotMap.put(buttonKey, newSlot);
                                    tvStatus.setText("Playing: " + currentMode);
                                } else {
                                    Toast.makeText(MainActivity.this, "Playback failed.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            Toast.makeText(MainActivity.this, "No sound. Long-press to load.", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onLongPress(int buttonIndex, String board) {
                        // The pad menu anchors on the pad that was long-pressed.
                        showButtonMenu(btn, "A", buttonIndex);
                    }

                    @Override
                    public void onStopRequest(int buttonIndex, String board) {
                        // Stop requests are ignored while the mute button is held, like taps.
                        if (isMuted) return;
                        String buttonKey = "A-" + buttonIndex;
                        engine.stopSoundByKey(buttonKey);
                        buttonSlotMap.remove(buttonKey);
                    }
                });

                gridLayout.addView(btn);
                buttons[r][c] = btn;
            }
        }
    }

    /**
     * Menu items are matched by title text in the click handler, so labels and the parsing below
     * must stay in step. Check marks show the current mode and volume. Volumes are compared within
     * 0.01 because they are floats.
     */
    private void showButtonMenu(View v, String board, int buttonIndex) {
        try {
            String buttonKey = board + "-" + buttonIndex;
            String currentMode = buttonModeMap.containsKey(buttonKey) ? buttonModeMap.get(buttonKey) : "once";
            float currentVolume = buttonVolumeMap.containsKey(buttonKey) ? buttonVolumeMap.get(buttonKey) : 1.0f;

            PopupMenu popup = new PopupMenu(this, v);
            popup.getMenu().add("Load Sound");
            popup.getMenu().add("Stop Sound");
            popup.getMenu().add("Mode: Play Once").setCheckable(true).setChecked(currentMode.equals("once"));
            popup.getMenu().add("Mode: Loop").setCheckable(true).setChecked(currentMode.equals("loop"));
            popup.getMenu().add("Mode: Beat").setCheckable(true).setChecked(currentMode.equals("beat"));
            popup.getMenu().add("Volume: 25%").setCheckable(true).setChecked(Math.abs(currentVolume - 0.25f) < 0.01f);
            popup.getMenu().add("Volume: 50%").setCheckable(true).setChecked(Math.abs(currentVolume - 0.5f) < 0.01f);
            popup.getMenu().add("Volume: 75%").setCheckable(true).setChecked(Math.abs(currentVolume - 0.75f) < 0.01f);
            popup.getMenu().add("Volume: 100%").setCheckable(true).setChecked(Math.abs(currentVolume - 1.0f) < 0.01f);
            popup.setOnMenuItemClickListener(item -> {
                String title = item.getTitle().toString();
                if (title.equals("Load Sound")) {
                    // The pick result arrives later in onActivityResult, so the target pad key is
                    // kept in a field until then.
                    pendingLoadKey = buttonKey;
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("audio/*");
                    // The system document picker is limited to audio MIME types.
                    startActivityForResult(intent, PICK_SOUND_REQUEST);
                } else if (title.equals("Stop Sound")) {
                    engine.stopSoundByKey(buttonKey);
                    buttonSlotMap.remove(buttonKey);
                } else if (title.startsWith("Mode:")) {
                    // "Mode: Play Once" becomes "play once" and then "once". "Mode: Loop" and
                    // "Mode: Beat" become "loop" and "beat", the strings onTrigger checks.
                    String mode = title.replace("Mode: ", "").toLowerCase();
                    if (mode.equals("play once")) mode = "once";
                    buttonModeMap.put(buttonKey, mode);
                    autoSave();
                    // The same index-to-row/column mapping as initGrid. Indices outside the
                    // current grid update only the map.
                    int index = Integer.parseInt(buttonKey.split("-")[1]);
                    int r = index / gridCols;
                    int c = index % gridCols;
                    if (r < gridRows && c < gridCols) {
                        buttons[r][c].setMode(mode);
                    }
                    Toast.makeText(MainActivity.this, "Mode: " + mode, Toast.LENGTH_SHORT).show();
                } else if (title.startsWith("Volume:")) {
                    String volStr = title.replace("Volume: ", "").replace("%", "");
                    // "Volume: 75%" gives "75", which gives 0.75. The new volume is also pushed to
                    // any sound playing under this key.
                    float volume = Integer.parseInt(volStr) / 100f;
                    buttonVolumeMap.put(buttonKey, volume);
                    engine.setVolumeByKey(buttonKey, volume);
                    autoSave();
                    Toast.makeText(MainActivity.this, "Volume: " + volStr + "%", Toast.LENGTH_SHORT).show();
                }
                return true;
            });
            popup.show();
        } catch (Exception e) {
            // Any exception while building the menu is shown as a toast instead of propagating.
            Toast.makeText(this, "Menu error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts only to a successful pick from the pad menu. A result with no pending pad key is
        // ignored.
        if (requestCode == PICK_SOUND_REQUEST && resultCode == RESULT_OK && data != null) {
            if (pendingLoadKey == null) return;
            Uri uri = data.getData();
            // Copies the picked audio into app storage. Null means the copy failed.
            String path = copySoundFromUri(uri);
            if (path != null) {
                String fileName = new File(path).getName();
                // The map is updated before the bounds check, but pad text and autoSave change
                // only when the pad lies inside the grid.
                buttonSoundMap.put(pendingLoadKey, path);
                int buttonIndex = Integer.parseInt(pendingLoadKey.split("-")[1]);
                int r = buttonIndex / gridCols;
                int c = buttonIndex % gridCols;
                if (r < gridRows && c < gridCols) {
                    buttons[r][c].setSound(path);
                    buttons[r][c].setLabel(stripExtension(fileName));
                    autoSave();
                }
                Toast.makeText(this, "Sound loaded: " + fileName, Toast.LENGTH_SHORT).show();
                tvStatus.setText("Loaded: " + fileName);
            } else {
                Toast.makeText(this, "Failed to copy file.", Toast.LENGTH_SHORT).show();
            }
            // Cleared on success and failure, so a later result cannot land on this pad.
            pendingLoadKey = null;
        }
    }

    /**
     * Names the copy after the provider's display name when one is available, otherwise
     * "sound_<millis>.wav", in getFilesDir(). A file with the same name replaces the earlier copy.
     * Returns the absolute path, or null after logging any exception.
     */
    private String copySoundFromUri(Uri uri) {
        try {
            String fileName = "sound_" + System.currentTimeMillis() + ".wav";
            String[] projection = {OpenableColumns.DISPLAY_NAME};
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    // Keep only the last path segment so the copy stays inside the files dir
                    fileName = new File(cursor.getString(nameIndex)).getName();
                }
            }
            // The cursor is closed whether or not it returned a row.
            if (cursor != null) {
                cursor.close();
            }
            File destFile = new File(getFilesDir(), fileName);
            // try-with-resources closes both streams even if the copy throws. The outer catch then
            // turns the error into null.
            try (InputStream input = getContentResolver().openInputStream(uri);
                 OutputStream output = new FileOutputStream(destFile)) {
                byte[] buffer = new byte[1024];
                int len;
                // Copies 1 KB at a time until read signals the end of the stream.
                while ((len = input.read(buffer)) > 0) {
                    output.write(buffer, 0, len);
                }
                output.flush();
            }
            Log.d("LLL", "COPIED TO: " + destFile.getAbsolutePath() + " (Size: " + destFile.length() + ")");
            return destFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e("LLL", "Copy failed: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Examples: "kick.wav" gives "kick". ".wav" stays as it is because the dot is at index 0. A
     * name without a dot is unchanged. Null or empty gives "".
     */
    private String stripExtension(String filename) {
        if (filename == null || filename.isEmpty()) return "";
        int dot = filename.lastIndexOf('.');
        if (dot > 0) return filename.substring(0, dot);
        return filename;
    }

    @Override
    public void onQueueChanged(List<String> activeKeys) {
        // Every pad first drops to slot 0. Active keys are then numbered from 1 in list order,
        // e.g. ["A-2", "A-7"] gives pad 2 the number 1 and pad 7 the number 2.
        if (buttons == null) return;
        for (int r = 0; r < gridRows; r++) {
            for (int c = 0; c < gridCols; c++) {
                buttons[r][c].setSlotId(0);
            }
        }
        for (int i = 0; i < activeKeys.size(); i++) {
            updateButton(activeKeys.get(i), i + 1);
        }
    }

    private void updateButton(String buttonKey, int slotId) {
        // Same key-to-row/column mapping as initGrid. Keys whose row is beyond the grid are
        // ignored.
        int buttonIndex = Integer.parseInt(buttonKey.split("-")[1]);
        int r = buttonIndex / gridCols;
        int c = buttonIndex % gridCols;
        if (r < gridRows && c < gridCols) {
            buttons[r][c].setSlotId(slotId);
        }
    }
}
