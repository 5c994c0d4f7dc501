/*
 * Pushes a new bit rate to a running MediaCodec and records it in the config only if the codec
 * accepted it.
 */
package com.tencent.rtmp.video;

import android.media.MediaCodec;
import android.os.Bundle;

/**
 * Changes the running codec's bit rate, given in kbps (shifted to bps as at start).
 */
final class SetBitrateTask implements Runnable {
    final HwH264Encoder encoder;
    final int bitRate;

    SetBitrateTask(HwH264Encoder encoder, int bitRate) {
        this.encoder = encoder;
        this.bitRate = bitRate;
    }

    @Override
    public final void run() {
        if (this.encoder.encoder == null) {
            return;
        }
        Bundle params = new Bundle();
        // Shifting left by 10 multiplies by 1024, so 800 becomes 819,200 bits per second.
        params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, this.bitRate << 10);
        try {
            this.encoder.encoder.setParameters(params);
            this.encoder.config.videoBitrate = this.bitRate;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
