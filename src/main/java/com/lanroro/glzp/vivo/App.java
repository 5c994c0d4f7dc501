/*
 * Holds the game activity in a lazily created singleton and starts the third-party and engine
 * helpers once that activity is known. Glzp.onCreate calls getInstance().init first. initSdk reads
 * App.instance.gameContext directly, so it must run only after that call, and it creates
 * Glzp.gameWrapper before queuing that wrapper's SDK init.
 */
package com.lanroro.glzp.vivo;

import com.gme.av.wrapper.OpensdkGameWrapper;
import com.lkgame.utils.BuglyUtils;
import com.lkgame.utils.NetWorkUtils;
import com.tencent.TencentUtils;
import com.vivo.VideoAdvertUtils;
import com.vivo.VivoUtils;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.utils.PSNative;
import org.cocos2dx.utils.PSNetwork;
import org.fmod.FMOD;

public class App {
    public static String EXTRA_MESSAGE = "com.lanroro.glzp.vivo";

    public static App instance;

    public static App getInstance() {
        if(instance == null) {
            instance = new App();
        }
        return instance;
    }

    private Cocos2dxActivity gameContext = null;

    public void init(Cocos2dxActivity context) {
        instance.gameContext = context;
    }

    public Cocos2dxActivity getContext() {
        return instance.gameContext;
    }

    /**
     * The steps run in order on the calling thread, except the Opensdk init. That init is queued
     * to the GL thread, so it runs later, after the wrapper field assigned just above it is
     * already set.
     */
    public static void initSdk() {
        // 初始化VivoUtils并注册回调
        VivoUtils.getInstance();
        VivoUtils.onPrivacyAgreed();
        VivoUtils.getInstance().registerAccountCallback();
        VivoUtils.getInstance().registerMissOrderEventHandler();

        // 获取VideoAdvertUtils实例并初始化sdk
        VideoAdvertUtils.getInstance().initSDK();

        // BuglyUtils初始化bugly
        BuglyUtils.getInstance().initBugly();

        Glzp.gameWrapper = new OpensdkGameWrapper(App.instance.gameContext);
        App.instance.gameContext.runOnGLThread(new Runnable(){
            @Override
            public void run() {
                Glzp.gameWrapper.initOpensdk();
            }
        });

        FMOD.init(App.instance.gameContext);

        NetWorkUtils.getInstance();
        NetWorkUtils.init();

        PSNative.init(App.instance.gameContext);

        PSNetwork.init(App.instance.gameContext);

        TencentUtils.getInstance();
        TencentUtils.setIsPermissionGranted();
    }
}
