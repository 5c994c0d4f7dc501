/*
 * Calls openCamera only when cameraState is 0, so a queued repeat does nothing once cameraState is
 * no longer 0.
 */
package com.tencent.rtmp.video;

/**
 * Opens the camera on the render thread, unless it is open already.
 */
final class OpenCameraTask implements Runnable {
    final BeautySurfaceView view;

    OpenCameraTask(BeautySurfaceView beautySurfaceView) {
        this.view = beautySurfaceView;
    }

    @Override
    public final void run() {
        if (this.view.cameraState == 0) {
            BeautySurfaceView.openCamera(this.view);
        }
    }
}
