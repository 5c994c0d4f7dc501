// Stand-in for the Cocos2d-x network helper; only its start is called here.
package org.cocos2dx.utils;

import android.content.Context;

public class PSNetwork {
    static Context context;

    public static void init(Context ctx) {
        context = ctx;
    }
}
