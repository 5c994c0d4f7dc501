package com.tencent.rtmp.video;

/**
 * Reapplies encoder settings while previewing. Exceptions are printed and not rethrown.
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
            BeautySurfaceView.applyEncoderSettings(this.view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
