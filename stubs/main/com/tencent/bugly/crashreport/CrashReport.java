// Stand-in for Bugly crash reporting, whose service is not here: it only logs its start.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    public static void initCrashReport(Context context, String appId, boolean debug) {
        Log.i("CrashReport", "crash reporting started for " + appId);
    }
}
