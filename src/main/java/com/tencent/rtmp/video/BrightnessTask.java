/*
 * A posted task that stores a brightness level on the beauty filter, which adds 3 % per level at
 * draw. It does nothing before the filter exists.
 */
package com.tencent.rtmp.video;

/**
 * Gives the beauty filter a new brightness level.
 */
final class BrightnessTask implements Runnable {
    final int level;
    final BeautySurfaceView view;

    BrightnessTask(BeautySurfaceView beautySurfaceView, int level) {
        this.view = beautySurfaceView;
        this.level = level;
    }

    @Override
    public final void run() {
        if (this.view.beautyFilter != null) {
            this.view.beautyFilter.setBrightnessLevel(this.level);
        }
    }
}
