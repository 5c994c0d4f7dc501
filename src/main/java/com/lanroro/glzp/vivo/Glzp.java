/*
 * Main game activity: it loads the voice and FMOD native libraries at class load and configures
 * the window and process before the engine's onCreate. It then registers itself with App and sets
 * up helper utilities. Lifecycle callbacks pair network-receiver and battery work between onResume
 * and onPause. Activity results and permission results are forwarded to the Tencent, image-crop
 * and permission helpers. The static gameWrapper field is assigned by App during initSdk.
 */
package com.lanroro.glzp.vivo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.gme.av.wrapper.OpensdkGameWrapper;
import com.lkgame.utils.FileUtils;
import com.lkgame.utils.ImageCrop;
import com.lkgame.utils.NetWorkStateReceiver;
import com.lkgame.utils.NetWorkUtils;
import com.lkgame.utils.ToolUtils;
import com.lkgame.utils.permission.PermissionUtilsV2;
import com.tencent.TencentUtils;
import com.tencent.tauth.Tencent;

import java.security.Security;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.fmod.FMOD;

public class Glzp extends Cocos2dxActivity {
    public static Glzp instance;
    static OpensdkGameWrapper gameWrapper;

    static {
        // Runs once when the class loads, so the native code is present before any instance method
        // or App.initSdk touches the wrapper or FMOD.
        OpensdkGameWrapper.loadSdkLibrary();

        System.loadLibrary("fmodL");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("Glzp", "====>>>>>>>>>> onCreate");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Android requires window features to be requested before the content view exists, and
            // the content view is created in super.onCreate, so this block comes first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;    // API 28
            getWindow().setAttributes(lp);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28+ each process needs its own WebView data directory. A process whose name
            // differs from the package gets its own name as suffix, and this happens before any
            // WebView is created.
            String processName = getCurrentProcessName();
            String packageName = getPackageName();
            if (!packageName.equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }

        super.onCreate(savedInstanceState);

        instance = this;

        // App must receive this activity before App.initSdk runs, since initSdk reads the stored
        // context.
        App.getInstance().init(this);

        ToolUtils.getInstance().init(this);

        FileUtils.init();

        // ttl == 0 表示不缓存DNS解析结果
        Security.setProperty("networkaddress.cache.ttl", String.valueOf(0));
        // Failed lookups are also not cached, so an unreachable host is resolved again on the next
        // attempt.
        Security.setProperty("networkaddress.cache.negative.ttl", String.valueOf(0));

        ToolUtils.getInstance().initBattery();

        ImageCrop.getInstance();
        ImageCrop.init(this);
        ImageCrop.getInstance().sendInformation(this);
    }

    @Override
    protected void onResume() {
        ToolUtils.getInstance().getUri();

        // Registered on every resume and removed in onPause, so the receiver is active only while
        // the activity is in the foreground.
        NetWorkStateReceiver.register(this);
        super.onResume();

        ToolUtils.getInstance().initBattery();

        NetWorkUtils.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        NetWorkStateReceiver.unregister(this);
        super.onPause();

        ToolUtils.getInstance().stopBattery();

        NetWorkUtils.getInstance().onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        FMOD.close();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest launch data rather
        // than the first one.
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes the result to the Tencent SDK with the TencentUtils instance as its listener,
        // then to ImageCrop; both receive every result regardless of request code.
        Tencent.onActivityResultData(requestCode, resultCode, data, TencentUtils.getInstance());

        ImageCrop.getInstance();
        ImageCrop.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 横竖屏切换回调
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 切换到横屏
            Log.i("Glzp", "==>> change orientation to ORIENTATION_LANDSCAPE");
            ToolUtils.getInstance().doOrientationChangeCallback("ORIENTATION_LANDSCAPE");
        } else {
            // 切换到竖屏
            Log.i("Glzp", "==>> change orientation to ORIENTATION_PORTRAIT");
            // Any orientation other than landscape, including undefined or square, is reported as
            // portrait.
            ToolUtils.getInstance().doOrientationChangeCallback("ORIENTATION_PORTRAIT");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        Log.i("glzp", "onRequestPermissionsResult === glzp >>>> ");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // delegate the permission handling to PermissionUtilsV2
        PermissionUtilsV2.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Scans the running processes for this pid. With no break, the last match wins, and an empty
     * string is returned if none matches.
     */
    private String getCurrentProcessName() {
        int pid = android.os.Process.myPid();
        String processName = "";
        ActivityManager manager =
                (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (pid == process.pid) {
                processName = process.processName;
            }
        }
        return processName;
    }
}
