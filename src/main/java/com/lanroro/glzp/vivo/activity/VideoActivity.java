/*
 * Activity that loads and plays one vivo rewarded video whose position id arrives in the launching
 * intent, reporting each stage to VideoAdvertUtils as a small JSON string. The ad listener and
 * media listener share the isPlayFinish and isClose flags. A reward or completion sets
 * isPlayFinish, and the close callback uses both flags to choose which event to send before
 * finishing the activity. Loading starts from onCreate; playback starts only from onAdReady.
 */
package com.lanroro.glzp.vivo.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.lanroro.glzp.vivo.App;
import com.vivo.VideoAdvertUtils;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.base.callback.MediaListener;
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAd;
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAdListener;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoActivity extends BaseActivity {
    public static VideoActivity instance;

    private static final String TAG = "VideoActivity";

    private static int funcId = -1;

    //广告对象
    private UnifiedVivoRewardVideoAd vivoRewardVideoAd;
    // 播放是否完成
    private boolean isPlayFinish = false;
    // 广告是否已经关闭
    private boolean isClose = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, "VideoActivity --->>>>>>>> onCreate");
        // super.onCreate sets BaseActivity.instance and runs doInit, so the window flags and
        // orientation are set before the ad is requested.
        super.onCreate(savedInstanceState);

        VideoActivity.instance = this;

        Intent intent = getIntent();
        App.getInstance();
        // The extra is keyed by App.EXTRA_MESSAGE and holds the ad position id passed to AdParams;
        // if the extra is absent, code is null.
        String code = intent.getStringExtra(App.EXTRA_MESSAGE);
        // 请求广告信息,AdParams类封装了广告请求所需的参数
        requestVideoAd(code);
    }

    @Override
    protected void doInit() {
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Forces landscape only when the current orientation is portrait; a landscape start is
            // left unchanged.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * 视频广告监听接口
     */
    private UnifiedVivoRewardVideoAdListener adListener = new UnifiedVivoRewardVideoAdListener() {
        // 广告物料准备完成，可通过UnifiedVivoRewardVideoAd的showAd()方法展示视频广告
        @Override
        public void onAdReady() {
            Log.i(TAG, "onAdReady");
            // Reports {"name":"request","result":1} and then shows the ad right away, so loading
            // and playing happen back to back.
            VideoAdvertUtils.getInstance().runRegisterAdEventFunc(packageJsonData("request", 1));
            playVideoAd();
        }

        // 广告请求失败,VivoAdError包含了错误码及错误提示信息等
        @Override
        public void onAdFailed(VivoAdError error) {
            Log.i(TAG, "onAdFailed:" + error.toString());
            showTip("广告请求失败：" + error);
            // A failed request reports result 0 and closes the activity without showing anything.
            VideoAdvertUtils.getInstance().runRegisterAdEventFunc(packageJsonData("request", 0));
            VideoActivity.instance.finish();
        }

        // 广告关闭回调
        @Override
        public void onAdClose() {
            Log.i(TAG, "onAdClose");
            // If the reward was reached (set by onRewardVerify or onVideoCompletion), this sends
            // end/1. Otherwise the first close without a reward sends play/2, and isClose stops a
            // repeated close from sending it again.
            if (isPlayFinish) {
                Log.i(TAG, "isPlayFinish == true");
                isPlayFinish = false;
                VideoAdvertUtils.getInstance().runRegisterAdEventFunc(packageJsonData("end", 1));
                VideoActivity.instance.finish();
                isClose = true;
            } else if (!isClose) {
                Log.i(TAG, "isClose == false");
                isClose = true;
                VideoAdvertUtils.getInstance().runRegisterAdEventFunc(packageJsonData("play", 2));
                VideoActivity.instance.finish();
            }
        }

        // 广告点击回调
        @Override
        public void onAdClick() {
            Log.i(TAG, "onAdClick");
        }

        // 广告展示成功回调
        @Override
        public void onAdShow() {
            Log.i(TAG, "onAdShow");
        }

        // 视频播放达到奖励条件回调
        @Override
        public void onRewardVerify() {
            Log.i(TAG, "onRewardVerify");
            isPlayFinish = true;
        }
    };

    /**
     * 视频播放监听接口
     */
    private MediaListener mediaListener = new MediaListener() {

        @Override
        public void onVideoStart() {
            Log.i(TAG, "onVideoStart");
        }

        @Override
        public void onVideoPause() {
            Log.i(TAG, "onVideoPause....");
        }

        @Override
        public void onVideoPlay() {
            Log.i(TAG, "onVideoPlay....");
        }

        @Override
        public void onVideoError(VivoAdError adError) {
            Log.i(TAG, "onVideoError:" + adError.toString());
        }

        @Override
        public void onVideoCompletion() {
            Log.i(TAG, "onVideoCompletion");
            isPlayFinish = true;
        }

        @Override
        public void onVideoCached() {

        }
    };

    /**
     * 开始请求视频广告
     */
    public void requestVideoAd(String code) {
        Log.d(TAG, "VideoActivity --->>>>>>>> requestVideoAd posId + " + code);
        AdParams.Builder builder = new AdParams.Builder(code);
        // The ad is bound to the static instance set in onCreate, and the media listener is
        // attached before loadAd starts the request.
        vivoRewardVideoAd = new UnifiedVivoRewardVideoAd(instance, builder.build(), adListener);
        vivoRewardVideoAd.setMediaListener(mediaListener);
        vivoRewardVideoAd.loadAd();
    }

    /**
     * 播放视频广告
     */
    public void playVideoAd() {
        // The ad is null only if requestVideoAd has not run; in that case a toast is shown
        // instead.
        if (vivoRewardVideoAd != null) {
            vivoRewardVideoAd.showAd(VideoActivity.this);
        } else {
            showTip("本地没有广告");
        }
    }

    /**
     * Builds {"name":name,"result":result}; for example, ("end", 1) gives
     * {"name":"end","result":1}. A JSONException is only logged, and whatever was put so far is
     * still returned.
     */
    protected static String packageJsonData(String name, int result) {
        JSONObject object = new JSONObject();
        try {
            object.put("name", name);
            object.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Same shape as the int overload, but result is stored as a JSON string; for example, ("play",
     * "2") gives {"name":"play","result":"2"}.
     */
    protected static String packageJsonData(String name, String result) {
        JSONObject object = new JSONObject();
        try {
            object.put("name", name);
            object.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }
}
