package com.tencent.rtmp.video;

import android.graphics.Bitmap;

import com.tencent.rtmp.TXLivePlayer;

/**
 * Main-thread task that hands the listener captured at post time one bitmap, which may be null.
 */
final class SnapshotDispatcher implements Runnable {
    final Bitmap bitmap;
    final TXLivePlayer.ITXSnapshotListener listener;

    SnapshotDispatcher(TXLivePlayer.ITXSnapshotListener listener, Bitmap bitmap) {
        this.listener = listener;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        TXLivePlayer.ITXSnapshotListener listener = this.listener;
        if (listener != null) {
            listener.onSnapshot(this.bitmap);
        }
    }
}
