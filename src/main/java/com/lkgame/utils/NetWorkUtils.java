/*
 * Keeps one shared instance holding the ConnectivityManager and whether the game is in front.
 * report is driven by connectivity broadcasts and by onResume, and sends the current type to the
 * Lua function only while resumed. onPause silences it.
 */
package com.lkgame.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanroro.glzp.vivo.App;

/**
 * Tells the scripts the network type ("WIFI", "MOBILE" or "NONE") while the game is in front.
 */
public class NetWorkUtils {
    private static NetWorkUtils instance;
    private static int netWorkFuncId = -1;

    private ConnectivityManager connectivity;
    private boolean resumed = false;

    public static NetWorkUtils getInstance() {
        if (instance == null) {
            instance = new NetWorkUtils();
        }
        return instance;
    }

    public static void init() {
        getInstance().connectivity = (ConnectivityManager)
                App.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static void registerNetWorkFunc(int funcId) {
        netWorkFuncId = funcId;
    }

    public String getNetWorkType() {
        // Before init, connectivity is null and the type is "NONE"; an active network that is not
        // connected also gives "NONE".
        NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        // Any connected type other than Wi-Fi, Ethernet for example, is reported as "MOBILE".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }

    /** Sends the current type to the registered function while resumed. */
    void report() {
        if (resumed && netWorkFuncId != -1) {
            ToolUtils.getInstance().runLuaFuncNoRemove(netWorkFuncId, getNetWorkType());
        }
    }

    public void onResume() {
        resumed = true;
        // Reports at once, because report sent nothing while paused and the network may have
        // changed in that time.
        report();
    }

    public void onPause() {
        resumed = false;
    }
}
