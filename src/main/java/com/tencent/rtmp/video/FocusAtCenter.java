/*
 * Focuses at the view's center, half its width and height (a 1080x1920 view gives 540,960), only
 * while previewing with touch focus enabled.
 */
package com.tencent.rtmp.video;

final class FocusAtCenter implements Runnable {
    final BeautySurfaceView view;

    FocusAtCenter(BeautySurfaceView beautySurfaceView) {
        this.view = beautySurfaceView;
    }

    @Override
    public final void run() {
        if (this.view.isPreviewing && this.view.encodeConfig.cameraSettings.touchFocus) {
            BeautySurfaceView.focusAt(this.view, this.view.getWidth() / 2, this.view.getHeight() / 2, this.view, false);
        }
    }
}
