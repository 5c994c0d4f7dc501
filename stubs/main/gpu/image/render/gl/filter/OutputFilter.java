// Stand-in for the GPU image filter library (gpu.image.render.gl.filter), as far as this project
// calls it. OutputFilter draws a 2D texture to the current surface, cropped to the output's
// aspect ratio.
package gpu.image.render.gl.filter;

import android.opengl.GLES20;

import gpu.image.render.gl.filter.util.TexCoords;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class OutputFilter {
    private static final String VERTEX = "attribute vec4 position;\nattribute vec2 texCoord;\n"
            + "varying vec2 uv;\nvoid main() {\n  gl_Position = position;\n  uv = texCoord;\n}\n";
    private static final String FRAGMENT = "precision mediump float;\nvarying vec2 uv;\n"
            + "uniform sampler2D image;\nvoid main() {\n  gl_FragColor = texture2D(image, uv);\n}\n";

    private int program;
    private int outputWidth;
    private int outputHeight;
    private final FloatBuffer vertices = buffer(TexCoords.VERTICES);
    private final FloatBuffer texCoords = buffer(TexCoords.TEX_COORDS);

    private static FloatBuffer buffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public boolean init() {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        return program != 0 && linked[0] == GLES20.GL_TRUE;
    }

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    /**
     * Takes the given texture coordinates, mirrored and flipped as asked, and crops them at the
     * centre so an input of inWidth x inHeight fills the output without stretching. rotated says
     * that the texture's x runs along the input's height.
     */
    public void adjustOutputWHRatio(int inWidth, int inHeight, int outWidth, int outHeight, FloatBuffer coords,
                                    boolean rotated, boolean mirror, boolean flip) {
        float[] c = new float[8];
        coords.position(0);
        coords.get(c);
        coords.position(0);
        float inRatio = (float) inWidth / inHeight;
        float outRatio = (float) outWidth / outHeight;
        // Keep this share of the input's width (or height), centred.
        float keepX = inRatio > outRatio ? outRatio / inRatio : 1f;
        float keepY = inRatio > outRatio ? 1f : inRatio / outRatio;
        float keepS = rotated ? keepY : keepX;
        float keepT = rotated ? keepX : keepY;
        for (int i = 0; i < 4; i++) {
            float s = c[2 * i];
            float t = c[2 * i + 1];
            if (mirror) {
                s = 1f - s;
            }
            if (flip) {
                t = 1f - t;
            }
            c[2 * i] = 0.5f + (s - 0.5f) * keepS;
            c[2 * i + 1] = 0.5f + (t - 0.5f) * keepT;
        }
        texCoords.put(c).position(0);
    }

    public void onDrawFrame(int texture) {
        GLES20.glUseProgram(program);
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        int position = GLES20.glGetAttribLocation(program, "position");
        int texCoord = GLES20.glGetAttribLocation(program, "texCoord");
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "image"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    public void destroy() {
        GLES20.glDeleteProgram(program);
        program = 0;
    }
}
