/*
 * Delivers one snapshot bitmap, possibly null, to a listener. SnapshotHelper posts it to the main
 * looper, so onSnapshot runs on the main thread. A null listener is skipped.
 */
package com.tencent.rtmp.video;

import android.graphics.Bitmap;

import com.tencent.rtmp.TXLivePlayer;

final class SnapshotDispatcher implements Runnable {
    final Bitmap bitmap;
    final TXLivePlayer.ITXSnapshotListener listener;

    SnapshotDispatcher(TXLivePlayer.ITXSnapshotListener listener, Bitmap bitmap) {
        this.listener = listener;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        if (this.listener != null) {
            this.listener.onSnapshot(this.bitmap);
        }
    }
}
