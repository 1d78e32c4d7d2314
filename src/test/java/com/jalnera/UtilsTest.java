/*
 * Checks that Utils points its sound folder at LLL_Sounds under the app's external files
 * directory, and that the folder appears only when ensureSoundFolderExists is called, which then
 * returns true.
 */
package com.jalnera;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 16: the sound folder under the app's external files. */
public class UtilsTest extends LooTestBase {
    @Test
    public void soundFolderIsMadeUnderExternalFiles() {
        Context app = RuntimeEnvironment.getApplication();
        // Utils needs a context before the path is asked for.
        Utils.setContext(app);
        File folder = new File(app.getExternalFilesDir(null), "LLL_Sounds");
        assertEquals(folder.getAbsolutePath(), Utils.getSOUND_FOLDER_PATH());
        assertFalse(folder.exists());
        assertTrue(Utils.ensureSoundFolderExists());
        assertTrue(folder.isDirectory());
    }
}
