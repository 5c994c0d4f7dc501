/*
 * Contract for a per-frame drawer: draw one texture, follow size changes, free its resources.
 */
package com.tencent.rtmp.video;

/**
 * What GlRenderer draws each frame with, on its render thread.
 */
public interface FrameRenderer {
    void drawFrame(int texture);

    void onSizeChanged(int width, int height);

    void release();
}
