/*
 * Wraps the vivo ad SDK for the Cocos2d-x game through one lazily created shared instance. init()
 * creates the instance and binds it to the activity from App, so it must run, directly or through
 * getInstance(), before initSDK() reads gameContext. initSDK() builds the ad configuration and
 * starts VivoAdManager. registerAdEventFunc() stores a game-side handle in a static field, and
 * runRegisterAdEventFunc() later passes ad responses to it. playVideoActivityAd() starts
 * VideoActivity with the chosen ad position in the intent extras.
 */
package com.vivo;

import android.content.Intent;
import android.util.Log;

import com.lanroro.glzp.vivo.App;
import com.lanroro.glzp.vivo.activity.VideoActivity;
import com.lkgame.utils.ToolUtils;
import com.vivo.mobilead.manager.VInitCallback;
import com.vivo.mobilead.manager.VivoAdManager;
import com.vivo.mobilead.model.VAdConfig;
import com.vivo.mobilead.model.VCustomController;
import com.vivo.mobilead.model.VLocation;
import com.vivo.mobilead.unified.base.VivoAdError;

import org.cocos2dx.lib.Cocos2dxActivity;

public class VideoAdvertUtils
{
    protected static final String TAG = "VideoAdvertUtils";
    private static VideoAdvertUtils instance;

    private Cocos2dxActivity gameContext = null;
    /**
     * Handle passed to ToolUtils, where -1 means none is registered; because it is static, a new
     * registration replaces the old one.
     */
    private static int _funcId = -1;

    private String MEDIA_ID = "YOUR_MEDIA_ID"; // 媒体ID
    private static String VIDEO_POSITION_ID = "YOUR_VIDEO_POSITION_ID";	//视频广告位Id

    /**
     * Runs init() on every call, so the first caller creates the instance and every later caller
     * gets that same one.
     */
    public static VideoAdvertUtils getInstance() {
        init();
        return instance;
    }

    public static void init() {
        if (instance == null){
            instance = new VideoAdvertUtils();
        }

        // gameContext is filled only while it is still null, so a later change of App's context is
        // not picked up by an existing instance.
        if(instance.gameContext == null){
            instance.gameContext = App.getInstance().getContext();
        }
    }

    /**
     * Reads instance.gameContext rather than this, so init() must already have run; the
     * Application of that activity is what the SDK receives.
     */
    public void  initSDK(){

        long start = System.currentTimeMillis();
        Log.d("SDKInit","start:" + start);

        // The controller answers the SDK's capability queries: every flag is true except MAC
        // access, and no location, OAID or IMEI value is supplied.
        VAdConfig adConfig = new VAdConfig.Builder()
                .setMediaId(MEDIA_ID)
                .setDebug(false)
                .setCustomController(new VCustomController() {
                    @Override
                    public boolean isCanUseWriteExternal() {
                        return true;
                    }
                    @Override
                    public boolean isCanUseLocation() {
                        return true;
                    }

                    @Override
                    public VLocation getLocation() {
                        return null;
                    }

                    @Override
                    public boolean isCanUseMac() {
                        return false;
                    }

                    @Override
                    public String getOaid() {
                        return null;
                    }

                    @Override
                    public String getImei() {
                        return null;
                    }

                    @Override
                    public boolean isCanPersonalRecommend() {
                        return true;
                    }

                    @Override
                    public boolean isCanUsePhoneState() {
                        return true;
                    }
                    @Override
                    public boolean isCanUseImsi() {
                        return true;
                    }

                    @Override
                    public boolean isCanUseAndroidId() {
                        return true;
                    }

                    @Override
                    public boolean isCanUseApplist() {
                        return true;
                    }

                    @Override
                    public boolean isCanUseIp() {
                        return true;
                    }

                })
                .build();
        // 初始化聚合AD SDK
        VivoAdManager.getInstance().init(
                instance.gameContext.getApplication(), adConfig, new VInitCallback() {
                    @Override
                    public void suceess() {
                        // 成功回调
                        Log.d("SDKInit","suceess");
                    }

                    @Override
                    public void failed(VivoAdError vivoAdError) {
                        // 失败回调
                        Log.e("SDKInit","failed: "+vivoAdError.toString());
                    }
                });

        // total is the wall time from before the config was built until init returns; success or
        // failure is reported separately through VInitCallback, which only logs it.
        long end = System.currentTimeMillis();
        Log.d("SDKInit","end:"+end + ", total=" + (end-start));
    }

    /**
     * Passing -1 stops delivery, because runRegisterAdEventFunc skips that value.
     */
    public static void registerAdEventFunc(int funcId)
    {
        _funcId = funcId;
    }

    /** 执行已注册的广告事件回调 */
    public void runRegisterAdEventFunc(String response)
    {
        // Responses are dropped while no handle is registered; _funcId is not reset here, so
        // repeated ad events reach the same handle.
        if(_funcId != -1) {
            ToolUtils.getInstance().runLuaFuncNoRemove(_funcId, response);
        }
    }

    public static void playVideoActivityAd(String positionId)
    {
        // positionId must be non-null; an empty string selects VIDEO_POSITION_ID, so
        // playVideoActivityAd("") launches with the default position.
        if(positionId.equals("")) {
            positionId = VIDEO_POSITION_ID;
        }
        Intent video = new Intent(App.getInstance().getContext(), VideoActivity.class);
        video.putExtra(App.getInstance().EXTRA_MESSAGE, positionId);
        App.getInstance().getContext().startActivity(video);
    }
}
