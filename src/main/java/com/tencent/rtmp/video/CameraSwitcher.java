/*
 * Switches between the front and back cameras while preview runs. It flips both facing flags in
 * the shared encode config, reports the new side to TXRtmpApi, then closes and reopens the camera.
 * On any exception it releases resources and clears the previewing state.
 */
package com.tencent.rtmp.video;

import com.tencent.rtmp.TXRtmpApi;

final class CameraSwitcher implements Runnable {
    final BeautySurfaceView view;

    CameraSwitcher(BeautySurfaceView beautySurfaceView) {
        this.view = beautySurfaceView;
    }

    @Override
    public final void run() {
        if (this.view.isPreviewing) {
            try {
                this.view.encodeConfig.cameraSettings.frontCamera = !this.view.encodeConfig.cameraSettings.frontCamera;
                this.view.encodeConfig.frontFacing = !this.view.encodeConfig.frontFacing;
                TXRtmpApi.switchCamera(this.view.encodeConfig.cameraSettings.frontCamera);
                // The teardown steps come before openCamera, so the reopen starts from a released
                // state.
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
}
