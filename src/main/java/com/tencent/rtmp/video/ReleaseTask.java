/*
 * Frees a GlRenderer's GL resources in dependency order: it drops the pending task, then releases
 * the renderer, window surface and EGL core, nulling each field so a repeated run does nothing.
 */
package com.tencent.rtmp.video;

final class ReleaseTask implements Runnable {
    final GlRenderer owner;

    ReleaseTask(GlRenderer glRenderer) {
        owner = glRenderer;
    }

    public final void run() {
        owner.pendingTask = null;
        if (owner.renderer != null) {
            owner.renderer.release();
            owner.renderer = null;
        }

        if (owner.windowSurface != null) {
            owner.windowSurface.releaseSurface();
            owner.windowSurface = null;
        }

        if (owner.eglCore != null) {
            owner.eglCore.release();
            owner.eglCore = null;
        }

    }
}
