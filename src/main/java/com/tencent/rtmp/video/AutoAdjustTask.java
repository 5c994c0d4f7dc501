/*
 * A posted task that sets the beauty filter's sharpening when auto-adjust is switched. It does
 * nothing if the filter is not built yet.
 */
package com.tencent.rtmp.video;

/**
 * Beauty auto-adjust: off drops the sharpening pass to lighten the GPU load, on restores it.
 */
final class AutoAdjustTask implements Runnable {
    final boolean enabled;
    final BeautySurfaceView view;

    AutoAdjustTask(BeautySurfaceView beautySurfaceView, boolean enabled) {
        this.view = beautySurfaceView;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        if (this.view.beautyFilter == null) {
            return;
        }
        if (!this.enabled) {
            this.view.beautyFilter.setUSMRatio(0F);
        } else {
            // Wider previews sharpen less: a width of 640 gives 0.2, and 400 or below gives 0.3.
            this.view.beautyFilter.setUSMRatio(this.view.previewWidth > 400 ? 0.2F : 0.3F);
        }
    }
}
