// Stand-in for the vivo union SDK (sign-in and billing); the vivo service is not here. Sign-in and
// billing themselves are in com.vivo.util.VivoUnionHelper.
package com.vivo.unionsdk.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vivo.util.VivoUnionHelper;

public class VivoUnionSDK {
    private static boolean privacyAgreed;
    private static VivoAccountCallback accountCallback;

    public static void onPrivacyAgreed(Context context) {
        privacyAgreed = true;
    }

    public static void registerAccountCallback(Activity activity, VivoAccountCallback callback) {
        accountCallback = callback;
    }

    /** The callback that sign-in answers through; null until privacy is agreed and one is registered. */
    public static VivoAccountCallback accountCallback() {
        return privacyAgreed ? accountCallback : null;
    }

    /** The stand-in's accounts are not real-name verified. */
    public static void getRealNameInfo(Activity activity, final VivoRealNameInfoCallback callback) {
        final boolean signedIn = VivoUnionHelper.signedInOpenId() != null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (signedIn) {
                    callback.onGetRealNameInfoSucc(false, 0);
                } else {
                    callback.onGetRealNameInfoFailed();
                }
            }
        });
    }

    /** The exit prompt: a dialog whose two buttons give the two callbacks. */
    public static void exit(Activity activity, final VivoExitCallback callback) {
        new AlertDialog.Builder(activity)
                .setMessage("Exit the game?")
                .setCancelable(false)
                .setPositiveButton("Exit", (dialog, which) -> callback.onExitConfirm())
                .setNegativeButton("Cancel", (dialog, which) -> callback.onExitCancel())
                .show();
    }
}
