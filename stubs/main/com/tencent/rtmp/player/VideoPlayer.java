// Stand-in for the SDK's native video player: it holds the last decoded frame as BGRA bytes and
// hands it to SnapshotHelper when asked for a snapshot, as the native side does.
package com.tencent.rtmp.player;

import com.tencent.rtmp.video.SnapshotHelper;

public class VideoPlayer {
    private final byte[] frame;
    private final int width;
    private final int height;

    public VideoPlayer(byte[] bgraFrame, int width, int height) {
        this.frame = bgraFrame;
        this.width = width;
        this.height = height;
    }

    public void snapshot() {
        SnapshotHelper.bitmapFromBytes(frame, width, height);
    }
}
