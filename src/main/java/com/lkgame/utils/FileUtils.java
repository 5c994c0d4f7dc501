/*
 * Makes sure the app's internal files directory exists, creating any missing parents; a directory
 * that is already there is no error.
 */
package com.lkgame.utils;

import com.lanroro.glzp.vivo.App;

/**
 * Makes the game's writable folder at start.
 */
public class FileUtils {
    public static void init() {
        App.getInstance().getContext().getFilesDir().mkdirs();
    }
}
