/*
 * Turns a permission result into JSON and hands it to one registered Lua function, which stays
 * registered for later results. With no function registered, the result is dropped.
 */
package com.lkgame.utils.permission;

import android.content.pm.PackageManager;

import com.lkgame.utils.ToolUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes permission answers to the scripts as {"requestCode":n,"<permission>":granted,...}.
 */
public class PermissionUtilsV2 {
    private static int permissionFuncId = -1;

    public static void registerPermissionFunc(int funcId) {
        permissionFuncId = funcId;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionFuncId == -1) {
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("requestCode", requestCode);
            // Only pairs present in both arrays are written, and a repeated permission name keeps
            // the last answer. Empty arrays give just the requestCode.
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                result.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent even after a JSON error, carrying whatever keys were put before the error.
        ToolUtils.getInstance().runLuaFuncNoRemove(permissionFuncId, result.toString());
    }
}
