/*
 * Sets the view's frame rate while previewing, clamped to 1 through 30, then updates the
 * frame-rate limit and applies it.
 */
package com.tencent.rtmp.video;

final class FrameRateSetter implements Runnable {
    final int frameRate;
    final BeautySurfaceView view;

    FrameRateSetter(BeautySurfaceView beautySurfaceView, int frameRate) {
        this.view = beautySurfaceView;
        this.frameRate = frameRate;
    }

    @Override
    public final void run() {
        if (this.view.isPreviewing) {
            this.view.frameRate = this.frameRate;
            // Clamping example: 0 or -5 becomes 1, 60 becomes 30, and 24 stays 24.
            if (this.view.frameRate <= 0) {
                this.view.frameRate = 1;
            } else {
                if (this.view.frameRate > 30) {
                    this.view.frameRate = 30;
                }
            }
            BeautySurfaceView.updateFrameRateLimit(this.view);
            BeautySurfaceView.applyFrameRate(this.view);
        }
    }
}
