/*
 * Registers at most one receiver for connectivity broadcasts and, on each broadcast, asks
 * NetWorkUtils to report. The static receiver field is both the guard against a second
 * registration and the handle that unregister needs.
 */
package com.lkgame.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Passes connectivity changes to NetWorkUtils. At most one receiver is registered at a time.
 */
public class NetWorkStateReceiver extends BroadcastReceiver {
    private static NetWorkStateReceiver receiver;

    public static void register(Context context) {
        if (receiver == null) {
            receiver = new NetWorkStateReceiver();
            // A second register call while a receiver is live does nothing, so the receiver is
            // never registered twice.
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static void unregister(Context context) {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            // Cleared so that a later register builds and registers a fresh receiver.
            receiver = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetWorkUtils.getInstance().report();
    }
}
