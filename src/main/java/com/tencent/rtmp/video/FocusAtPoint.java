package com.tencent.rtmp.video;

import android.view.MotionEvent;

/**
 * Focuses at the given point only on ACTION_DOWN, while preview is running and touch focus is
 * enabled. Other actions are ignored.
 */
final class FocusAtPoint implements Runnable {
    final int action;
    final int pointX;
    final int pointY;
    final BeautySurfaceView view;

    FocusAtPoint(BeautySurfaceView beautySurfaceView, int action, int x, int y) {
        this.view = beautySurfaceView;
        this.action = action;
        this.pointX = x;
        this.pointY = y;
    }

    @Override
    public final void run() {
        if (this.view.isPreviewing && this.view.encodeConfig.cameraSettings.touchFocus && this.action == MotionEvent.ACTION_DOWN) {
            BeautySurfaceView.focusAt(this.view, this.pointX, this.pointY, this.view, true);
        }
    }
}
