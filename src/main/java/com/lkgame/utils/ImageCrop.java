/*
 * Sends a crop activity's result back to Lua. init keeps the activity and registerCropFunc stores
 * a Lua handle. sendInformation fixes the target file in the cache directory. onActivityResult,
 * forwarded from the activity, sends that file's absolute path through ToolUtils.
 */
package com.lkgame.utils;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

/**
 * Hands a cropped picture to the scripts: the crop writes to the file that sendInformation names,
 * and its result passes that file's path to the registered function.
 */
public class ImageCrop {
    public static final int REQUEST_CROP = 3;

    private static ImageCrop instance;
    private static Activity activity;
    /**
     * -1 means no Lua function is registered; any other value is a handle that is kept across
     * calls.
     */
    private static int cropFuncId = -1;

    private File cropFile;

    public static ImageCrop getInstance() {
        if (instance == null) {
            instance = new ImageCrop();
        }
        return instance;
    }

    public static void init(Activity context) {
        activity = context;
    }

    public static void registerCropFunc(int funcId) {
        cropFuncId = funcId;
    }

    /** Names the file that a crop writes to. */
    public void sendInformation(Activity context) {
        cropFile = new File(context.getCacheDir(), "crop.png");
    }

    /**
     * Reads cropFile from the shared instance, so sendInformation must have run before a crop
     * result arrives. Other request codes, cancelled crops and a missing file send nothing.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CROP && resultCode == Activity.RESULT_OK && cropFuncId != -1
                && getInstance().cropFile.exists()) {
            ToolUtils.getInstance().runLuaFuncNoRemove(cropFuncId, getInstance().cropFile.getAbsolutePath());
        }
    }
}
