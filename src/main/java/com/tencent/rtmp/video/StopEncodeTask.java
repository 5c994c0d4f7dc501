/*
 * Only raises the worker's stopRequested flag; the stop happens when the worker loop next checks
 * it, and with no worker nothing changes.
 */
package com.tencent.rtmp.video;

/**
 * Asks the encoder's worker loop to end; it stops and releases the codec on its way out.
 */
final class StopEncodeTask implements Runnable {
    final HwH264Encoder encoder;

    StopEncodeTask(HwH264Encoder encoder) {
        this.encoder = encoder;
    }

    @Override
    public final void run() {
        if (this.encoder.encoderWorker != null) {
            this.encoder.encoderWorker.stopRequested = true;
        }
    }
}
