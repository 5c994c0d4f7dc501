/*
 * Stores an encode output listener on the view and, if a hardware encoder already exists, hands
 * the same listener to that encoder too, so both hold one listener; null is stored and passed on
 * alike.
 */
package com.tencent.rtmp.video;

import com.tencent.rtmp.TXRtmpApi;

/**
 * Installs the encode output listener, on a running encoder too.
 */
final class EventListenerTask implements Runnable {
    final TXRtmpApi.EncodeOutputListener listener;
    final BeautySurfaceView view;

    EventListenerTask(BeautySurfaceView beautySurfaceView, TXRtmpApi.EncodeOutputListener listener) {
        this.view = beautySurfaceView;
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.view.eventListener = this.listener;
        if (this.view.hwEncoder != null) {
            this.view.hwEncoder.setOutputListener(this.listener);
        }
    }
}
