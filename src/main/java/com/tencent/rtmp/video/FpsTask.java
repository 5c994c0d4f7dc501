/*
 * Runs on the render thread to set the owner's target frame rate, clamped to 1..30, and zeroes its
 * pacing counters so timing restarts with the next frame.
 */
package com.tencent.rtmp.video;

final class FpsTask implements Runnable {
    final GlRenderer owner;
    final int fps;

    FpsTask(GlRenderer glRenderer, int fps) {
        this.owner = glRenderer;
        this.fps = fps;
    }

    public final void run() {
        this.owner.targetFps = this.fps;
        if (this.owner.targetFps <= 0) {
            this.owner.targetFps = 1;
        } else if (this.owner.targetFps > 30) {
            this.owner.targetFps = 30;
        }

        this.owner.lastFrameTime = 0L;
        owner.frameCount = 0L;
    }
}
