package com.tencent.rtmp.video;

import android.os.Bundle;

import com.tencent.rtmp.TXRtmpApi;

/**
 * Raises push event 1007 only while cameraStarted is false, then always marks the frame ready.
 */
final class FirstFrameNotifier implements Runnable {
    final PreviewHolder holder;

    FirstFrameNotifier(PreviewHolder previewHolder) {
        this.holder = previewHolder;
    }

    @Override
    public final void run() {
        if (!this.holder.view.cameraStarted) {
            Bundle bundle = new Bundle();
            bundle.putString("EVT_DESCRIPTION", "首帧画面采集完成");
            TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true, 1007, bundle);
        }
        BeautySurfaceView.markFrameReady(this.holder.view);
    }
}
