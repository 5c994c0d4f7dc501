/*
 * A GLES pass that blends a watermark bitmap over the image. init uploads the bitmap once as a
 * second texture, each draw binds it to unit 1, and destroy deletes it before the base cleanup.
 */
package com.tencent.rtmp.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * The watermark pass: the bitmap laid over the image by its alpha.
 */
final class BitmapFilter extends ImageFilter {
    /**
     * The mark is read with t flipped. Its alpha sets how much of its colour replaces the image's,
     * and the image's own alpha is kept.
     */
    private static final String OVERLAY = "precision mediump float;\nvarying vec2 uv;\n"
            + "uniform sampler2D image;\nuniform sampler2D mark;\n"
            + "void main() {\n  vec4 color = texture2D(image, uv);\n"
            + "  vec4 mark = texture2D(mark, vec2(uv.x, 1.0 - uv.y));\n"
            + "  gl_FragColor = vec4(mix(color.rgb, mark.rgb, mark.a), color.a);\n}\n";

    private final Bitmap bitmap;
    private final int[] markTexture = {0};

    BitmapFilter(Bitmap bitmap, Context context) {
        super(OVERLAY, GLES20.GL_TEXTURE_2D);
        this.bitmap = bitmap;
    }

    @Override
    boolean init() {
        if (!super.init()) {
            return false;
        }
        // Runs only after the base program is built; a failed base init makes no texture.
        GLES20.glGenTextures(1, markTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, markTexture[0]);
        // Linear min filter, because the default filter expects mipmaps, which are never made.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return true;
    }

    @Override
    void onDrawUniforms() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, markTexture[0]);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "mark"), 1);
    }

    @Override
    void destroy() {
        GLES20.glDeleteTextures(1, markTexture, 0);
        super.destroy();
    }
}
