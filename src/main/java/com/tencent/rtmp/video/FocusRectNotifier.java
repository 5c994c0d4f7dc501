/*
 * Passes a touch-focus rectangle to the focus listener held in the view's encode config.
 */
package com.tencent.rtmp.video;

import android.graphics.Rect;

/**
 * Main-thread task that tells the focus listener where a touch focused.
 */
final class FocusRectNotifier implements Runnable {
    final Rect rect;
    final BeautySurfaceView view;

    FocusRectNotifier(BeautySurfaceView beautySurfaceView, Rect rect) {
        this.view = beautySurfaceView;
        this.rect = rect;
    }

    @Override
    public final void run() {
        // The listener is read when the task runs, not when it is posted, so a listener set or
        // cleared in between is honoured; with none, the rect is dropped.
        CameraHelper.FocusListener listener = this.view.encodeConfig.focusListener;
        if (listener != null) {
            listener.onFocusRect(this.rect);
        }
    }
}
