/*
 * Records the view size on the view, then resizes the screen filter and fits the preview into it,
 * swapping the preview's sides when the rotation is neither 0 nor 180.
 */
package com.tencent.rtmp.video;

/**
 * Takes a new view size and fits the screen output to it, keeping the preview's aspect ratio.
 */
final class SurfaceSizeTask implements Runnable {
    final int height;
    final int width;
    final BeautySurfaceView view;

    SurfaceSizeTask(BeautySurfaceView beautySurfaceView, int height, int width) {
        this.view = beautySurfaceView;
        this.height = height;
        this.width = width;
    }

    @Override
    public final void run() {
        BeautySurfaceView view = this.view;
        // The size is stored before the checks, so MirrorTask can rerun the fit later with these
        // values even when nothing can be fitted now.
        view.viewWidth = this.width;
        view.viewHeight = this.height;
        if (view.screenFilter == null || view.encodeConfig == null || this.width == 0 || this.height == 0) {
            return;
        }
        // The front camera's mirror flag is inverted relative to the config, as at camera start.
        boolean mirror = view.encodeConfig.cameraInfo.frontFacing != view.encodeConfig.mirror;
        view.screenFilter.onOutputSizeChanged(this.width, this.height);
        if (view.rotation != 0 && view.rotation != 180) {
            view.screenFilter.adjustOutputWHRatio(view.previewHeight, view.previewWidth, this.width,
                    this.height, view.texCoordBuffer, true, mirror, false);
        } else {
            view.screenFilter.adjustOutputWHRatio(view.previewWidth, view.previewHeight, this.width,
                    this.height, view.texCoordBuffer, false, mirror, false);
        }
    }
}
