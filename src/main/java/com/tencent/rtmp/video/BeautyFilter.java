/*
 * A single GLES pass whose uniforms are set from fields on each draw. The setters, reached through
 * posted tasks, only store values, and onDrawUniforms turns them into shader inputs. The
 * green-screen picture is decoded when set but uploaded as a texture only at the next draw.
 * Replacing it deletes the old texture, so that draw uploads the new one.
 */
package com.tencent.rtmp.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * The beauty pass: skin smoothing by level, brightening, sharpening (unsharp mask) and an optional
 * green screen that shows a picture where the image is green.
 */
final class BeautyFilter extends ImageFilter {
    /**
     * The blur is the mean of the four neighbours one texel away. smoothing mixes toward it, and
     * sharpen adds back the difference from it. brightness is added and the result clamped to
     * 0..1. A pixel counts as green when its green channel exceeds both red and blue by more than
     * 0.15.
     */
    private static final String BEAUTY = "precision mediump float;\nvarying vec2 uv;\n"
            + "uniform sampler2D image;\nuniform sampler2D background;\nuniform vec2 texel;\n"
            + "uniform float smoothing;\nuniform float brightness;\nuniform float sharpen;\n"
            + "uniform float greenScreen;\nuniform float mirrorBackground;\n"
            + "void main() {\n"
            + "  vec4 color = texture2D(image, uv);\n"
            + "  vec4 blur = (texture2D(image, uv + vec2(texel.x, 0.0)) + texture2D(image, uv - vec2(texel.x, 0.0))\n"
            + "      + texture2D(image, uv + vec2(0.0, texel.y)) + texture2D(image, uv - vec2(0.0, texel.y))) * 0.25;\n"
            + "  vec3 smooth = mix(color.rgb, blur.rgb, smoothing);\n"
            + "  vec3 sharp = smooth + (smooth - blur.rgb) * sharpen;\n"
            + "  vec3 bright = clamp(sharp + vec3(brightness), 0.0, 1.0);\n"
            + "  float green = step(0.15, color.g - max(color.r, color.b)) * greenScreen;\n"
            + "  vec2 bgUv = vec2(mix(uv.x, 1.0 - uv.x, mirrorBackground), uv.y);\n"
            + "  gl_FragColor = mix(vec4(bright, color.a), texture2D(background, bgUv), green);\n"
            + "}\n";

    private float beautyLevel = 0f;
    private int brightnessLevel = 0;
    private float usmRatio = 0f;
    private Bitmap greenScreenBitmap;
    private boolean mirrorBackground;
    /**
     * Holds the background texture name; 0 means nothing has been uploaded yet.
     */
    private final int[] background = {0};

    BeautyFilter() {
        super(BEAUTY, GLES20.GL_TEXTURE_2D);
    }

    boolean init(int width, int height, BeautySurfaceView view, CameraHelper.EncodeConfig config) {
        if (!init()) {
            return false;
        }
        onOutputSizeChanged(width, height);
        return true;
    }

    /** Level 0 smooths nothing; 7 and above smooth fully. */
    void setBeautyLevel(float level) {
        // Clamped to 0..7: 10 becomes 7 and -1 becomes 0.
        beautyLevel = Math.max(0f, Math.min(level, 7f));
    }

    /** Each level brightens by 3 %. */
    void setBrightnessLevel(int level) {
        brightnessLevel = level;
    }

    void setUSMRatio(float ratio) {
        usmRatio = ratio;
    }

    /** The picture shown where the image is green; with mirror it is shown flipped left to right. */
    void setGreenScreenFile(String path, boolean mirror) {
        // decodeFile returns null for an unreadable path, which turns the green screen off at the
        // next draw.
        greenScreenBitmap = BitmapFactory.decodeFile(path);
        mirrorBackground = mirror;
        // GL calls need this filter's context current on the calling thread, so this runs on the
        // render thread.
        if (background[0] != 0) {
            GLES20.glDeleteTextures(1, background, 0);
            background[0] = 0;
        }
    }

    @Override
    void onDrawUniforms() {
        if (greenScreenBitmap != null && background[0] == 0) {
            // The upload happens here, during a draw. The linear min filter is needed because the
            // default filter expects mipmaps, which are never made.
            GLES20.glGenTextures(1, background, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, background[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, greenScreenBitmap, 0);
        }
        // Unit 1 is bound even when there is no picture, to texture 0; greenScreen is then 0, so
        // that sample has no weight.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, background[0]);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "background"), 1);
        // A texel is one pixel in texture units; Math.max keeps a zero size from dividing by zero.
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "texel"), 1f / Math.max(width, 1), 1f / Math.max(height, 1));
        // Maps the level to 0..1: 3.9 gives about 0.557.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "smoothing"), beautyLevel / 7f);
        // Level 2 adds 0.06 to each channel; negative levels darken.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "brightness"), brightnessLevel * 0.03f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "sharpen"), usmRatio);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "greenScreen"), greenScreenBitmap != null ? 1f : 0f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "mirrorBackground"), mirrorBackground ? 1f : 0f);
    }

    @Override
    void destroy() {
        if (background[0] != 0) {
            GLES20.glDeleteTextures(1, background, 0);
            background[0] = 0;
        }
        super.destroy();
    }
}
