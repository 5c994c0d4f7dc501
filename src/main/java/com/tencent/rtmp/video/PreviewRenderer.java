/*
 * Wraps one output filter and implements FrameRenderer with it; init sizes the filter from the
 * config before any draw.
 */
package com.tencent.rtmp.video;

import gpu.image.render.gl.filter.OutputFilter;

/**
 * Draws the filtered frame to the current surface at the encode size: the encoder's input surface
 * in hardware mode.
 */
final class PreviewRenderer implements FrameRenderer {
    /**
     * Carries the encode config whose width and height init() applies.
     */
    static class Params {
        CameraHelper.EncodeConfig config;
    }

    /** Params for a renderer made anew when the encoder changes. */
    static final class EncoderParams extends Params {
    }

    private final OutputFilter output = new OutputFilter();

    /**
     * Fails without setting a size when the filter's init fails; params.config must be set,
     * because its size is read.
     */
    boolean init(Params params) {
        if (!output.init()) {
            return false;
        }
        output.onOutputSizeChanged(params.config.width, params.config.height);
        return true;
    }

    @Override
    public void drawFrame(int texture) {
        output.onDrawFrame(texture);
    }

    @Override
    public void onSizeChanged(int width, int height) {
        output.onOutputSizeChanged(width, height);
    }

    @Override
    public void release() {
        output.destroy();
    }
}
