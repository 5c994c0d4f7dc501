/*
 * Handles one requestRender post on the render thread. It starts a RenderTickTask loop, then
 * performs the same paced frame step as each tick, drawing only when the frame is due for
 * targetFps.
 */
package com.tencent.rtmp.video;

import android.opengl.GLES20;

final class RenderFrameTask implements Runnable {
    final GlRenderer owner;

    RenderFrameTask(GlRenderer glRenderer) {
        this.owner = glRenderer;
    }

    @Override
    public final void run() {
        if (!this.owner.released) {
            if (this.owner.renderHandler != null) {
                // Scheduled before the rendering check, so the loop starts even while rendering is
                // paused.
                this.owner.renderHandler.postDelayed(new RenderTickTask(this.owner), 1L);
            }

            synchronized (this.owner) {
                if (!this.owner.rendering) {
                    this.owner.frameCount = 0L;
                    this.owner.lastFrameTime = System.nanoTime();
                    return;
                }
            }

            long now = System.nanoTime();
            long delta = now - this.owner.lastFrameTime;
            // Frame n is due n/targetFps seconds after lastFrameTime; at 25 fps, frameCount 10
            // waits until 400,000,000 ns (400 ms).
            if (delta >= this.owner.frameCount * 1000L * 1000L * 1000L / this.owner.targetFps) {
                // After FpsTask zeroes lastFrameTime, delta equals the raw nanoTime and is stored
                // as the window start.
                if (this.owner.lastFrameTime == 0L) {
                    this.owner.lastFrameTime = delta;
                } else if (delta > 1000000000L) {
                    this.owner.frameCount = 0L;
                    this.owner.lastFrameTime = System.nanoTime();
                }

                this.owner.frameCount++;
                if (this.owner.pendingTask != null) {
                    this.owner.pendingTask.run();
                } else {
                    GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    if (this.owner.renderer != null) {
                        this.owner.renderer.drawFrame(this.owner.textureId);
                    }

                    if (this.owner.windowSurface != null) {
                        long nanoTime = System.nanoTime();
                        // The listener gets the same nanosecond value that is then set as the
                        // frame's presentation time.
                        if (this.owner.frameListener != null) {
                            this.owner.frameListener.onFrame(nanoTime);
                        }

                        this.owner.windowSurface.setPresentationTime(nanoTime);
                        this.owner.windowSurface.swapBuffers();
                    }

                }
            }
        }
    }
}
