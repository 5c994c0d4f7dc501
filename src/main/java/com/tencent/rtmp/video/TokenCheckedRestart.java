/*
 * Resets pending tasks, then reopens the camera only if its token still equals the view's
 * eventCounter and cameraState is 0. For example, a task built with token 3 does nothing once
 * eventCounter has moved away from 3.
 */
package com.tencent.rtmp.video;

final class TokenCheckedRestart implements Runnable {
    final BeautySurfaceView view;
    final int token;

    TokenCheckedRestart(BeautySurfaceView beautySurfaceView, int token) {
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
