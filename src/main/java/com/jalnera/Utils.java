package com.jalnera;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class Utils {
    private static Context appContext;

    // Inizializza il Context usato per trovare la cartella dei suoni
    public static void setContext(Context ctx) {
        appContext = ctx;
    }

    /**
     * setContext must run first, or this throws NullPointerException. Only builds the path and
     * never creates the folder.
     */
    public static String getSOUND_FOLDER_PATH() {
        // 1. Recupera la cartella PRIVATA dell'app (non servono permessi speciali)
        File privateDir = appContext.getExternalFilesDir(null);
        
        // 2. Sottocartella dei suoni dentro quella privata
        File soundFolder = new File(privateDir, "LLL_Sounds");
        
        Log.e("LLL", "PRIVATE FOLDER PATH: " + soundFolder.getAbsolutePath());
        return soundFolder.getAbsolutePath();
    }

    // Metodo extra per forzare la creazione della cartella se non esiste
    public static boolean ensureSoundFolderExists() {
        File soundFolder = new File(getSOUND_FOLDER_PATH());
        if (!soundFolder.exists()) {
            boolean ok = soundFolder.mkdirs();
            Log.e("LLL", "Folder created: " + ok);
            return ok;
        }
        Log.e("LLL", "Folder exists: " + soundFolder.getAbsolutePath());
        return true;
    }
}
