/*
 * A posted main-thread task. Under the view's lock, it sets hwEncodeReady only when hardware
 * encoding was chosen and hwEncoder exists.
 */
package com.tencent.rtmp.video;

/**
 * Main-thread task after the camera opens: the hardware encoder counts as ready if it started.
 */
final class CameraOpenedNotifier implements Runnable {
    final BeautySurfaceView view;

    CameraOpenedNotifier(BeautySurfaceView beautySurfaceView) {
        this.view = beautySurfaceView;
    }

    @Override
    public final void run() {
        synchronized (this.view) {
            this.view.encodeConfig.hwEncodeReady = this.view.encodeConfig.hardwareEncode && this.view.hwEncoder != null;
        }
    }
}
