/*
 * Sets the encoder's output listener and delivers any pending output format to it at once; the
 * flag is cleared first, so a format is delivered only once.
 */
package com.tencent.rtmp.video;

import com.tencent.rtmp.TXRtmpApi;

/**
 * Installs the output listener on the encoder's worker thread. A format that came while no
 * listener was installed is handed to the new one.
 */
final class SetOutputListenerTask implements Runnable {
    final HwH264Encoder encoder;
    final TXRtmpApi.EncodeOutputListener listener;

    SetOutputListenerTask(HwH264Encoder encoder, TXRtmpApi.EncodeOutputListener listener) {
        this.encoder = encoder;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // A null listener is stored too, and any pending format then waits for the next listener.
        this.encoder.outputListener = this.listener;
        if (this.listener != null && this.encoder.formatReady) {
            this.encoder.formatReady = false;
            this.listener.onEncodeFormatChanged(0, this.encoder.outputFormat);
        }
    }
}
