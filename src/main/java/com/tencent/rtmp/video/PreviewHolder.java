/*
 * Turns each camera frame callback into a queued render-thread task plus a draw request.
 */
package com.tencent.rtmp.video;

import android.graphics.SurfaceTexture;

/**
 * The camera texture's frame listener: each new frame is marked on the render thread, and a
 * draw is asked for.
 */
final class PreviewHolder implements SurfaceTexture.OnFrameAvailableListener {
    final BeautySurfaceView view;

    PreviewHolder(BeautySurfaceView beautySurfaceView) {
        this.view = beautySurfaceView;
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The callback can arrive on any thread, so the frame work is handed to the render thread
        // through queueEvent.
        this.view.queueEvent(new FirstFrameNotifier(this));
        this.view.requestRender();
    }
}
