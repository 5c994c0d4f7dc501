// Stand-in for the QQ SDK (sign-in); the QQ service is not here. A sign-in activity started with
// REQUEST_LOGIN returns its answer as the extra "response"; the result goes to the listener.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Intent;

public class Tencent {
    public static final int REQUEST_LOGIN = 1001;
    private static boolean permissionGranted;

    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    /** Returns whether the result was the QQ sign-in's own. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN || listener == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            listener.onComplete(data.getStringExtra("response"));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
        } else {
            listener.onError(new UiError(resultCode, "QQ sign-in failed"));
        }
        return true;
    }
}
