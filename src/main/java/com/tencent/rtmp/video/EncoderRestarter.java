package com.tencent.rtmp.video;

/**
 * Releases the hardware encoder while previewing; the camera stays open. Exceptions are printed and not rethrown.
 */
final class EncoderRestarter implements Runnable {
    final BeautySurfaceView view;

    EncoderRestarter(BeautySurfaceView beautySurfaceView) {
        this.view = beautySurfaceView;
    }

    @Override
    public final void run() {
        if (!this.view.isPreviewing) {
            return;
        }
        try {
            BeautySurfaceView.releaseHWEncoder(this.view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
