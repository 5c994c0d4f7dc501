/*
 * Samples the camera's OES texture with a fragment shader. It fills the texture coordinates so
 * that the turned, clipped image fills the output without stretching. setTransformMatrix and
 * scaleClipAndRotate write the ImageFilter fields texMatrix and texCoords.
 */
package com.tencent.rtmp.video;

import android.graphics.Rect;
import android.opengl.GLES11Ext;

import gpu.image.render.gl.filter.Rotation;
import gpu.image.render.gl.filter.util.TexCoords;

/**
 * The first pass: the camera's external (OES) texture, through the SurfaceTexture's transform,
 * turned, cropped and mirrored into a plain 2D texture of the preview size.
 */
final class BaseFilter extends ImageFilter {
    private static final String OES = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\nvarying vec2 uv;\nuniform samplerExternalOES image;\n"
            + "void main() {\n  gl_FragColor = texture2D(image, uv);\n}\n";

    BaseFilter() {
        super(OES, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    void setTransformMatrix(float[] matrix) {
        // The array is stored, not copied, so later writes to it by the caller are seen through
        // texMatrix.
        texMatrix = matrix;
    }

    /**
     * Turns the camera image (width x height, as the sensor gives it) by rotation degrees, keeps
     * the clip rectangle of it (all of it for null), and crops that at the centre to the output's
     * width/height ratio.
     */
    void scaleClipAndRotate(int width, int height, int rotation, Rect clip, float outputRatio,
                            boolean mirror, boolean flip) {
        boolean turned = rotation == 90 || rotation == 270;
        // Picks the Rotation at index rotation / 90 mod 4, so 270 gives 3 and 450 gives 1. The
        // four corners come back as s,t pairs, which the loop below rescales.
        float[] coords = TexCoords.getTexCoords(Rotation.values()[(rotation / 90) % 4], mirror, flip);
        float left = clip == null ? 0f : (float) clip.left / width;
        // clip.top becomes the origin on the t axis.
        float bottom = clip == null ? 0f : (float) clip.top / height;
        float spanS = clip == null ? 1f : (float) clip.width() / width;
        float spanT = clip == null ? 1f : (float) clip.height() / height;
        float shownWidth = turned ? spanT * height : spanS * width;
        float shownHeight = turned ? spanS * width : spanT * height;
        float inputRatio = shownWidth / shownHeight;
        // Worked case: 640x480 camera, rotation 90, no clip, output 368x640 (ratio 0.575). The
        // image is turned, so it shows as 480x640 with ratio 0.75. That is wider than the output,
        // so keepX = 0.575 / 0.75 ≈ 0.767 and keepY = 1.
        float keepX = inputRatio > outputRatio ? outputRatio / inputRatio : 1f;
        float keepY = inputRatio > outputRatio ? 1f : inputRatio / outputRatio;
        // A turned image swaps axes, so the shown x runs along t; in the example keepT ≈ 0.767 and
        // keepS = 1.
        float keepS = turned ? keepY : keepX;
        float keepT = turned ? keepX : keepY;
        for (int i = 0; i < 4; i++) {
            // Pulls each coordinate toward the centre by its keep factor, then maps it into the
            // clip span. In the example, t = 0 and t = 1 become about 0.117 and 0.883.
            coords[2 * i] = left + spanS * (0.5f + (coords[2 * i] - 0.5f) * keepS);
            coords[2 * i + 1] = bottom + spanT * (0.5f + (coords[2 * i + 1] - 0.5f) * keepT);
        }
        texCoords.put(coords).position(0);
    }
}
