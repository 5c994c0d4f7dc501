/*
 * Starts Bugly crash reporting. getInstance lazily builds one shared instance. initBugly passes
 * the application context, BUGLY_APP_ID and BuildConfig.DEBUG to CrashReport.
 */
package com.lkgame.utils;

import com.lanroro.glzp.vivo.App;
import com.lanroro.glzp.vivo.BuildConfig;
import com.tencent.bugly.crashreport.CrashReport;

public class BuglyUtils {
    private static final String BUGLY_APP_ID = "YOUR_BUGLY_APP_ID";
    private static BuglyUtils instance;

    public static BuglyUtils getInstance() {
        if (instance == null) {
            instance = new BuglyUtils();
        }
        return instance;
    }

    public void initBugly() {
        CrashReport.initCrashReport(App.getInstance().getContext().getApplicationContext(),
                BUGLY_APP_ID, BuildConfig.DEBUG);
    }
}
