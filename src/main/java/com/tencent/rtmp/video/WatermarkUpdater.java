/*
 * Replaces the view's overlay filter with one built from a new bitmap, or removes it when the
 * bitmap is null. Any existing filter is destroyed first. A new filter gets a frame buffer and the
 * preview size only if its init succeeds.
 */
package com.tencent.rtmp.video;

import android.graphics.Bitmap;

final class WatermarkUpdater implements Runnable {
    final Bitmap bitmap;
    final BeautySurfaceView view;

    WatermarkUpdater(BeautySurfaceView beautySurfaceView, Bitmap bitmap) {
        this.view = beautySurfaceView;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        if (this.view.overlayFilter != null) {
            this.view.overlayFilter.destroy();
            this.view.overlayFilter = null;
        }
        if (this.bitmap == null) {
            return;
        }
        this.view.overlayFilter = new BitmapFilter(this.bitmap, this.view.context);
        if (this.view.overlayFilter != null && this.view.overlayFilter.init()) {
            this.view.overlayFilter.setHasFrameBuffer(true);
            this.view.overlayFilter.onOutputSizeChanged(this.view.previewWidth, this.view.previewHeight);
        }
    }
}
