/*
 * Closes the camera first and only then reports video capture as stopped through TXRtmpApi.
 */
package com.tencent.rtmp.video;

import com.tencent.rtmp.TXRtmpApi;

/**
 * Closes the camera and its GL resources on the render thread; capture stops.
 */
final class StopPreviewTask implements Runnable {
    final BeautySurfaceView view;

    StopPreviewTask(BeautySurfaceView beautySurfaceView) {
        this.view = beautySurfaceView;
    }

    @Override
    public final void run() {
        BeautySurfaceView.closeCamera(this.view);
        TXRtmpApi.setVideoCaptureState(false);
    }
}
