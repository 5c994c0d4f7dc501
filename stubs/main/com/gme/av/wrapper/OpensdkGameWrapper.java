// Stand-in for the GME voice SDK's game wrapper; the voice engine and its native library are not
// here.
package com.gme.av.wrapper;

import android.content.Context;

public class OpensdkGameWrapper {
    private final Context context;

    public static boolean loadSdkLibrary() {
        return true;
    }

    public OpensdkGameWrapper(Context context) {
        this.context = context;
    }

    public boolean initOpensdk() {
        return context != null;
    }
}
