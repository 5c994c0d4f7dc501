/*
 * A posted main-thread task that clears hwEncodeReady under the view's lock, so code synchronising
 * on the view sees the change.
 */
package com.tencent.rtmp.video;

/**
 * Main-thread task after the camera failed to open: no hardware encoder is ready.
 */
final class CameraOpenFailedNotifier implements Runnable {
    final BeautySurfaceView view;

    CameraOpenFailedNotifier(BeautySurfaceView beautySurfaceView) {
        this.view = beautySurfaceView;
    }

    @Override
    public final void run() {
        synchronized (this.view) {
            this.view.encodeConfig.hwEncodeReady = false;
        }
    }
}
