/*
 * Handles the system stopping a MediaProjection while screen capture is active. It hands the stop
 * to the capturer, logs it, marks video capture off in TXRtmpApi and raises push event -1310 with
 * a description.
 */
package com.tencent.rtmp.video;

import android.media.projection.MediaProjection;
import android.os.Bundle;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;

final class ScreenCaptureStopCallback extends MediaProjection.Callback {
    final ScreenCapturer capturer;

    ScreenCaptureStopCallback(ScreenCapturer screenCapturer) {
        this.capturer = screenCapturer;
    }

    @Override
    public final void onStop() {
        // A stop that arrives while not capturing is ignored, so no event is sent.
        if (!this.capturer.capturing) {
            return;
        }
        ScreenCapturer.handleStop(this.capturer);
        TXLog.e(ScreenCapturer.TAG, "MediaProjection.Callback - onStop");
        TXRtmpApi.setVideoCaptureState(false);
        Bundle bundle = new Bundle();
        bundle.putString("EVT_DESCRIPTION", "录屏停止，可能被其他应用抢断了。");
        TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true, -1310, bundle);
    }
}
