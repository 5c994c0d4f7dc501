/*
 * Applies a new encode config to a view that is previewing. It first releases the hardware encoder
 * and copies the custom setting. Only when the hardware-encode flag changes does it replace the
 * preview renderer with a fresh one built from the view's config. It then starts the hardware
 * encoder if that flag is set, and releases resources on any exception.
 */
package com.tencent.rtmp.video;

final class ConfigUpdater implements Runnable {
    final CameraHelper.EncodeConfig newConfig;
    final BeautySurfaceView view;

    ConfigUpdater(BeautySurfaceView beautySurfaceView, CameraHelper.EncodeConfig encodeConfig) {
        this.view = beautySurfaceView;
        this.newConfig = encodeConfig;
    }

    @Override
    public final void run() {
        if (!this.view.isPreviewing) {
            return;
        }
        BeautySurfaceView.releaseHWEncoder(this.view);
        this.view.encodeConfig.customSetting = this.newConfig.customSetting;
        if (this.view.encodeConfig.hardwareEncode != this.newConfig.hardwareEncode) {
            this.view.encodeConfig.hardwareEncode = this.newConfig.hardwareEncode;
            // The old renderer is released and nulled before it is replaced, so its resources are
            // freed.
            if (this.view.previewRenderer != null) {
                this.view.previewRenderer.release();
                this.view.previewRenderer = null;
            }
            this.view.previewRenderer = new PreviewRenderer();
            PreviewRenderer.EncoderParams encoderParams = new PreviewRenderer.EncoderParams();
            encoderParams.config = this.view.encodeConfig;
            if (!this.view.previewRenderer.init(encoderParams)) {
                this.view.releaseResources();
            }
        }
        try {
            if (this.view.encodeConfig.hardwareEncode) {
                this.view.initHWEncoder();
            }
        } catch (Exception e) {
            this.view.releaseResources();
            e.printStackTrace();
        }
    }
}
