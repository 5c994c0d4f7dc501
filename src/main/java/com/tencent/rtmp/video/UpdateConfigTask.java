/*
 * Replaces the encoder's config and at once reapplies its bit rate through SetBitrateTask on the
 * same thread; a null config is ignored, and with no codec only the config changes.
 */
package com.tencent.rtmp.video;

/**
 * Takes a new config on the worker thread; the running codec gets its bit rate.
 */
final class UpdateConfigTask implements Runnable {
    final HwH264Encoder encoder;
    final CameraHelper.EncodeConfig config;

    UpdateConfigTask(HwH264Encoder encoder, CameraHelper.EncodeConfig config) {
        this.encoder = encoder;
        this.config = config;
    }

    @Override
    public final void run() {
        if (this.config == null) {
            return;
        }
        this.encoder.config = this.config;
        new SetBitrateTask(this.encoder, this.config.videoBitrate).run();
    }
}
