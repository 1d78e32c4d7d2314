/*
 * Launches MainActivity under Robolectric as the home-screen launcher would, prints the board
 * title, the status and the grid size, then renders the whole window to a PNG. open() is also the
 * launch that the test base uses, so the tests and this start see the same activity setup.
 */
package com.jalnera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric, the app's host here, launches MainActivity as Android would, prints what
 * the screen shows and saves it as target/screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    /** MainActivity as Android starts it from the launcher, on a device with shared storage. */
    static ActivityController<MainActivity> open() {
        // Registers an external storage directory, so code that asks for shared storage finds one.
        ShadowEnvironment.addExternalDir("emulated/0");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() carries the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    @Test
    public void launch() throws Exception {
        MainActivity activity = open().get();
        // Runs the work the activity posted to the main looper before the views are read.
        shadowOf(activity.getMainLooper()).idle();

        GridLayout grid = activity.findViewById(R.id.gridLayout);
        System.out.println("Title:  " + ((TextView) activity.findViewById(R.id.tvBoardLabel)).getText());
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.tvStatus)).getText());
        System.out.println("Grid:   " + grid.getColumnCount() + " columns x " + grid.getRowCount()
                + " rows, " + grid.getChildCount() + " pads");

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the qualifiers give a screen of 360 by
        // 640 dp at xhdpi, which is two pixels per dp.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The target directory must already exist, or opening the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
