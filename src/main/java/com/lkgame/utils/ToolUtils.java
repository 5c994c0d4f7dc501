/*
 * Holds the game activity and uses it to run Lua callbacks, each named by an integer handle, on
 * the GL thread. init must run before any other instance method, since they all use gameContext.
 * Battery and orientation handles live in static fields set by registration. The battery receiver
 * lives in the instance so that initBattery and stopBattery pair up.
 */
package com.lkgame.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * Hands values from Java to the game's Lua functions, on the GL thread.
 */
public class ToolUtils {
    private static ToolUtils instance;
    private static int batteryFuncId = -1;
    private static int orientationFuncId = -1;

    private Cocos2dxActivity gameContext = null;
    private BroadcastReceiver batteryReceiver = null;

    public static ToolUtils getInstance() {
        if (instance == null) {
            instance = new ToolUtils();
        }
        return instance;
    }

    public void init(Activity activity) {
        // Throws ClassCastException if the activity is not a Cocos2dxActivity.
        gameContext = (Cocos2dxActivity) activity;
    }

    /** Calls the Lua function once, then releases it. */
    public void runLuaFunc(final int funcId, final String value) {
        // Only queues the work: the Lua function runs later on the GL thread, so this method
        // returns before the function has run.
        gameContext.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(funcId, value);
                // Releasing right after the call leaves the handle invalid afterwards, so this
                // suits one-shot callbacks, not registered ones that are called again.
                Cocos2dxLuaJavaBridge.releaseLuaFunction(funcId);
            }
        });
    }

    /** Calls the Lua function and keeps it for later calls. */
    public void runLuaFuncNoRemove(final int funcId, final String value) {
        gameContext.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(funcId, value);
            }
        });
    }

    /** The data URI the activity was (re)launched with, or "" without one. */
    public String getUri() {
        // getIntent gives the intent last set on the activity, so a relaunch that sets a new
        // intent changes the result.
        Uri uri = gameContext.getIntent().getData();
        return uri == null ? "" : uri.toString();
    }

    public static void registerBatteryFunc(int funcId) {
        batteryFuncId = funcId;
    }

    public static void registerOrientationFunc(int funcId) {
        orientationFuncId = funcId;
    }

    /** Reports the battery percentage on each change; one registration at a time. */
    public void initBattery() {
        if (batteryReceiver != null) {
            return;
        }
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 marks a missing level, which the check below skips. scale defaults to 100, so
                // with no scale the level is taken as a percentage.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                if (level >= 0 && scale > 0 && batteryFuncId != -1) {
                    // Integer percentage, truncated: level 45 with scale 50 gives 45 * 100 / 50 =
                    // 90, and 7 of 9 gives 77.
                    runLuaFuncNoRemove(batteryFuncId, String.valueOf(level * 100 / scale));
                }
            }
        };
        // ACTION_BATTERY_CHANGED is sticky, so the receiver also gets the current state right
        // after registering.
        gameContext.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public void stopBattery() {
        if (batteryReceiver != null) {
            // Unregisters from the same activity used in initBattery; clearing the field lets
            // initBattery register again.
            gameContext.unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
    }

    public void doOrientationChangeCallback(String orientation) {
        if (orientationFuncId != -1) {
            runLuaFuncNoRemove(orientationFuncId, orientation);
        }
    }
}
