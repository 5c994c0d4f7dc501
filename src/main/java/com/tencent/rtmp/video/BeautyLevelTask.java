/*
 * A posted task: a level of 5 becomes 3.9 before setBeautyLevel clamps it, so levels of 9 and up
 * reach the full 7. Nothing happens before the filter exists.
 */
package com.tencent.rtmp.video;

/**
 * Gives the beauty filter a new smoothing level, scaled by 0.78 as at camera start.
 */
final class BeautyLevelTask implements Runnable {
    final int level;
    final BeautySurfaceView view;

    BeautyLevelTask(BeautySurfaceView beautySurfaceView, int level) {
        this.view = beautySurfaceView;
        this.level = level;
    }

    @Override
    public final void run() {
        if (this.view.beautyFilter != null) {
            this.view.beautyFilter.setBeautyLevel(this.level * 0.78F);
        }
    }
}
