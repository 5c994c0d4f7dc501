// Stand-in for the vivo ad SDK's reward video; the ad service is not here. There is no ad for an
// empty or missing position id. Otherwise the ad is ready, and showAd puts up a dialog in which the
// person watching plays it to the end or closes it early.
package com.vivo.mobilead.unified.reward;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.base.callback.MediaListener;

public class UnifiedVivoRewardVideoAd {
    private final AdParams params;
    private final UnifiedVivoRewardVideoAdListener listener;
    private MediaListener mediaListener;

    public UnifiedVivoRewardVideoAd(Activity activity, AdParams params, UnifiedVivoRewardVideoAdListener listener) {
        this.params = params;
        this.listener = listener;
    }

    public void setMediaListener(MediaListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    public void loadAd() {
        final String positionId = params.getPositionId();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (positionId == null || positionId.isEmpty()) {
                listener.onAdFailed(new VivoAdError(40218, "no ad for position id " + positionId));
            } else {
                listener.onAdReady();
            }
        });
    }

    public void showAd(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage("Reward video")
                .setCancelable(false)
                .setPositiveButton("Watch to the end", (dialog, which) -> {
                    if (mediaListener != null) {
                        mediaListener.onVideoCompletion();
                    }
                    listener.onRewardVerify();
                    listener.onAdClose();
                })
                .setNegativeButton("Close", (dialog, which) -> listener.onAdClose())
                .show();
        listener.onAdShow();
        if (mediaListener != null) {
            mediaListener.onVideoStart();
        }
    }
}
