/*
 * A posted task that passes a float smoothing level to the beauty filter without scaling.
 * setBeautyLevel clamps it to 0..7, and nothing happens before the filter exists.
 */
package com.tencent.rtmp.video;

/**
 * Gives the beauty filter a smoothing level as it is.
 */
final class BeautyLevelFloatTask implements Runnable {
    final float level;
    final BeautySurfaceView view;

    BeautyLevelFloatTask(BeautySurfaceView beautySurfaceView, float level) {
        this.view = beautySurfaceView;
        this.level = level;
    }

    @Override
    public final void run() {
        if (this.view.beautyFilter != null) {
            this.view.beautyFilter.setBeautyLevel(this.level);
        }
    }
}
