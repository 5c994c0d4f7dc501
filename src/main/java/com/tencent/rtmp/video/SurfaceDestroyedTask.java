/*
 * Closes the camera and then releases the view's resources, in that order, both on the thread that
 * runs this task.
 */
package com.tencent.rtmp.video;

/**
 * The view's surface is going: the camera and every GL resource made on it are released while its
 * context is still current.
 */
final class SurfaceDestroyedTask implements Runnable {
    final BeautySurfaceView view;

    SurfaceDestroyedTask(BeautySurfaceView beautySurfaceView) {
        this.view = beautySurfaceView;
    }

    @Override
    public final void run() {
        BeautySurfaceView.closeCamera(this.view);
        this.view.releaseResources();
    }
}
