/*
 * Resets pending tasks, then opens the camera only when its token matches the view's current
 * eventCounter and cameraState is 0. A task with token 5 runs only while eventCounter is still 5,
 * so earlier requests are skipped.
 */
package com.tencent.rtmp.video;

final class TokenCheckedStart implements Runnable {
    final BeautySurfaceView view;
    final int token;

    TokenCheckedStart(BeautySurfaceView beautySurfaceView, int token) {
        this.view = beautySurfaceView;
        this.token = token;
    }

    @Override
    public final void run() {
        BeautySurfaceView.resetPendingTasks(this.view);
        // Skip if a newer request has been posted since this one.
        synchronized (this) {
            if (this.token != this.view.eventCounter) {
                return;
            }
        }
        if (this.view.cameraState != 0) {
            return;
        }
        BeautySurfaceView.openCamera(this.view);
    }
}
