/*
 * Stores the mirror flag and reruns the view's size fit at its stored size, because the flag is
 * applied only there.
 */
package com.tencent.rtmp.video;

/**
 * Sets the mirror flag and fits the screen output again with it.
 */
final class MirrorTask implements Runnable {
    final boolean mirror;
    final BeautySurfaceView view;

    MirrorTask(BeautySurfaceView beautySurfaceView, boolean mirror) {
        this.view = beautySurfaceView;
        this.mirror = mirror;
    }

    @Override
    public final void run() {
        this.view.encodeConfig.mirror = this.mirror;
        // Arguments go height first, matching SurfaceSizeTask's constructor.
        new SurfaceSizeTask(this.view, this.view.viewHeight, this.view.viewWidth).run();
    }
}
