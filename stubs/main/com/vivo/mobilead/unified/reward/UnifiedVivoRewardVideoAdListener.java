// Stand-in for the vivo ad SDK; the ad service is not here.
package com.vivo.mobilead.unified.reward;

import com.vivo.mobilead.unified.base.VivoAdError;

public interface UnifiedVivoRewardVideoAdListener {
    void onAdReady();

    void onAdFailed(VivoAdError error);

    void onAdClose();

    void onAdClick();

    void onAdShow();

    void onRewardVerify();
}
