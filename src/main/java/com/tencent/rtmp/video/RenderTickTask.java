/*
 * One tick of the render loop. While the renderer is not released it reposts itself 1 ms later.
 * When rendering is on and the frame is due for targetFps, it runs the pending task, or else
 * clears, draws, timestamps and swaps.
 */
package com.tencent.rtmp.video;

import android.opengl.GLES20;

final class RenderTickTask implements Runnable {
    final GlRenderer owner;

    RenderTickTask(GlRenderer glRenderer) {
        this.owner = glRenderer;
    }

    public final void run() {
        if (!this.owner.released) {
            // Reposting comes before the pause check, so a paused loop keeps spinning and resumes
            // without another requestRender.
            if (this.owner.renderHandler != null) {
                this.owner.renderHandler.postDelayed(new RenderTickTask(this.owner), 1L);
            }

            synchronized (this.owner) {
                // While paused the window keeps restarting, so on resume frameCount is 0, the due
                // time is 0, and the first frame draws at once.
                if (!this.owner.rendering) {
                    this.owner.frameCount = 0L;
                    this.owner.lastFrameTime = System.nanoTime();
                    return;
                }
            }

            long nanoTime = System.nanoTime();
            long t = nanoTime - this.owner.lastFrameTime;
            // With targetFps 30 and frameCount 3, the frame is due 100,000,000 ns (100 ms) after
            // lastFrameTime.
            if (t >= this.owner.frameCount * 1000L * 1000L * 1000L / this.owner.targetFps) {
                if (this.owner.lastFrameTime == 0L) {
                    this.owner.lastFrameTime = t;
                } else if (t > 1000000000L) {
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
                        long currentTime = System.nanoTime();
                        if (this.owner.frameListener != null) {
                            this.owner.frameListener.onFrame(currentTime);
                        }

                        // Set before the swap so the timestamp goes with the frame being
                        // presented.
                        this.owner.windowSurface.setPresentationTime(currentTime);
                        this.owner.windowSurface.swapBuffers();
                    }

                }
            }
        }
    }
}
