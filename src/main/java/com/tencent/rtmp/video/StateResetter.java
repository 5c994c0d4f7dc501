/*
 * Sets the config's optionEnabled flag to false. Then, only while previewing, it clears the
 * preview state, releases resources, closes the camera and reopens it. An exception releases
 * resources and clears the preview state.
 */
package com.tencent.rtmp.video;

final class StateResetter implements Runnable {
    final boolean enabled;
    final BeautySurfaceView view;

    StateResetter(BeautySurfaceView beautySurfaceView) {
        this.view = beautySurfaceView;
        this.enabled = false;
    }

    @Override
    public final void run() {
        // The flag is written even when the view is not previewing.
        this.view.encodeConfig.optionEnabled = this.enabled;
        if (!this.view.isPreviewing) {
            return;
        }
        try {
            BeautySurfaceView.clearPreviewing(this.view);
            this.view.releaseResources();
            this.view.cameraHelper.closeCamera();
            BeautySurfaceView.openCamera(this.view);
        } catch (Exception e) {
            e.printStackTrace();
            this.view.releaseResources();
            BeautySurfaceView.clearPreviewing(this.view);
        }
    }
}
