/*
 * Records the filter type in the encode config and keeps effectFilter in step with it; switching
 * from one nonzero type to another keeps the existing filter rather than making a new one.
 */
package com.tencent.rtmp.video;

/**
 * Sets the effect filter type; a nonzero type gets an effect filter, 0 removes it.
 */
final class FilterTypeTask implements Runnable {
    final int filterType;
    final BeautySurfaceView view;

    FilterTypeTask(BeautySurfaceView beautySurfaceView, int filterType) {
        this.view = beautySurfaceView;
        this.filterType = filterType;
    }

    @Override
    public final void run() {
        this.view.encodeConfig.effectFilterType = this.filterType;
        if (this.filterType == 0) {
            if (this.view.effectFilter != null) {
                this.view.effectFilter.destroy();
                this.view.effectFilter = null;
            }
        } else if (this.view.effectFilter == null) {
            ImageFilter filter = new ImageFilter();
            // init compiles GL shaders, so this needs the view's GL context current; on failure
            // effectFilter stays null and the next nonzero type tries again.
            if (filter.init()) {
                this.view.effectFilter = filter;
            }
        }
    }
}
