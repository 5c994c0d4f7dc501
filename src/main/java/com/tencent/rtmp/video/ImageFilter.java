/*
 * Compiles a vertex and a fragment shader into one program, owns an optional offscreen framebuffer
 * with a color texture, and draws a full quad from an input texture into it. Calls go in order:
 * init() with a GL context current, onOutputSizeChanged() to size the target, onDrawToTexture()
 * once per frame, and destroy() at the end. Subclasses pass their own fragment shader and texture
 * target and set extra uniforms in onDrawUniforms(); the texture coordinates and texMatrix are
 * shared with them.
 */
package com.tencent.rtmp.video;

import android.opengl.GLES20;

import gpu.image.render.gl.filter.util.TexCoords;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * One GLES 2.0 pass: draws its input texture through a fragment shader into its own framebuffer
 * texture, which it returns. The shared base of the filter chain; on its own it copies the image.
 */
class ImageFilter {
    /**
     * The vertex stage passes positions through and multiplies each texture coordinate by
     * texMatrix, so a subclass can flip or crop the sampled area without new geometry.
     */
    private static final String VERTEX = "attribute vec4 position;\nattribute vec4 texCoord;\n"
            + "uniform mat4 texMatrix;\nvarying vec2 uv;\n"
            + "void main() {\n  gl_Position = position;\n  uv = (texMatrix * texCoord).xy;\n}\n";
    static final String COPY = "precision mediump float;\nvarying vec2 uv;\nuniform sampler2D image;\n"
            + "void main() {\n  gl_FragColor = texture2D(image, uv);\n}\n";

    private final String fragment;
    private final int textureTarget;
    /**
     * Program name, 0 until init() creates it and again after destroy().
     */
    int program = 0;
    int width = 0;
    int height = 0;
    /**
     * When false, onOutputSizeChanged only records the size and onDrawToTexture draws into
     * whatever framebuffer and viewport are already current.
     */
    private boolean hasFrameBuffer = true;
    private final int[] frameBuffer = {0};
    private final int[] frameTexture = {0};
    private final FloatBuffer vertices = floats(TexCoords.VERTICES);
    final FloatBuffer texCoords = floats(TexCoords.TEX_COORDS);
    /**
     * Identity matrix, so coordinates pass through unchanged until a subclass replaces it.
     */
    float[] texMatrix = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    ImageFilter() {
        this(COPY, GLES20.GL_TEXTURE_2D);
    }

    ImageFilter(String fragment, int textureTarget) {
        this.fragment = fragment;
        this.textureTarget = textureTarget;
    }

    /**
     * Copies the floats into a direct, native-order buffer at 4 bytes each, because GL reads
     * vertex data from native memory; position is reset to 0 so the attribute pointer starts at
     * the first value.
     */
    static FloatBuffer floats(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // Returns 0 when compilation fails, which init() treats as failure.
        return compiled[0] == GLES20.GL_TRUE ? shader : 0;
    }

    boolean init() {
        int vertex = compile(GLES20.GL_VERTEX_SHADER, VERTEX);
        int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, fragment);
        // Either stage failing stops here before any program is created, so init returns false.
        if (vertex == 0 || fragmentShader == 0) {
            return false;
        }
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Shaders can be deleted once linked; GL frees them together with the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragmentShader);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // True only when a program was created and its link succeeded.
        return program != 0 && linked[0] == GLES20.GL_TRUE;
    }

    final void setHasFrameBuffer(boolean hasFrameBuffer) {
        this.hasFrameBuffer = hasFrameBuffer;
    }

    /** Makes the output texture and framebuffer anew for this size. */
    void onOutputSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
        // Any earlier framebuffer and texture are freed first, so resizing again and again does
        // not pile up GL objects.
        deleteFrameBuffer();
        if (!hasFrameBuffer) {
            return;
        }
        GLES20.glGenTextures(1, frameTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture[0]);
        // Allocates width x height RGBA storage with no initial pixels; for example, 720x1280
        // takes 720 * 1280 * 4 = 3,686,400 bytes.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamp-to-edge wrapping and no mipmaps let GLES 2.0 sample textures whose sides are not
        // powers of two.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, frameTexture[0], 0);
        // Unbinding restores the default framebuffer, so later drawing outside this filter does
        // not land in this texture.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /** Sets this pass's own uniforms; the program is in use. */
    void onDrawUniforms() {
    }

    /** Draws the texture through this pass; returns the output texture (the input without a framebuffer). */
    int onDrawToTexture(int texture) {
        // The viewport is set only here; without a framebuffer, the caller's viewport is used.
        if (hasFrameBuffer && frameBuffer[0] != 0) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
            GLES20.glViewport(0, 0, width, height);
        }
        GLES20.glUseProgram(program);
        // Locations are looked up on every draw, so a subclass shader only has to use these
        // attribute and uniform names.
        int position = GLES20.glGetAttribLocation(program, "position");
        int texCoord = GLES20.glGetAttribLocation(program, "texCoord");
        // Two floats per vertex and four vertices drawn as a strip, so each buffer is read as
        // eight floats.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "texMatrix"), 1, false, texMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, texture);
        // The image sampler reads texture unit 0, the unit activated just above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "image"), 0);
        // Runs after the shared uniforms are set and before the draw, so subclass values take
        // effect in this pass.
        onDrawUniforms();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        // Unbinding here means the caller's next draw goes to the default framebuffer unless it
        // binds another one.
        if (hasFrameBuffer && frameBuffer[0] != 0) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            return frameTexture[0];
        }
        return texture;
    }

    /**
     * Frees the framebuffer and the texture together and zeroes both names; does nothing when none
     * exists.
     */
    private void deleteFrameBuffer() {
        if (frameBuffer[0] != 0) {
            GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
            GLES20.glDeleteTextures(1, frameTexture, 0);
            frameBuffer[0] = 0;
            frameTexture[0] = 0;
        }
    }

    /**
     * After this call the filter needs init() again before it can draw.
     */
    void destroy() {
        deleteFrameBuffer();
        GLES20.glDeleteProgram(program);
        program = 0;
    }
}
