// Stand-in for the Cocos2d-x native helper (dialogs, vibration and such for the scripts); only
// its start is called here.
package org.cocos2dx.utils;

import android.content.Context;

public class PSNative {
    static Context context;

    public static void init(Context ctx) {
        context = ctx;
    }
}
