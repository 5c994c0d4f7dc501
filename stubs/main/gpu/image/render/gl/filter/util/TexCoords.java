// Stand-in for the GPU image filter library (gpu.image.render.gl.filter), as far as this project calls it.
package gpu.image.render.gl.filter.util;

import gpu.image.render.gl.filter.Rotation;

public class TexCoords {
    /** A full-screen quad as a triangle strip: bottom-left, bottom-right, top-left, top-right. */
    public static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /** The texture corners for VERTICES, unturned. */
    public static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    // The corners going round: bottom-left, bottom-right, top-right, top-left; and where each
    // strip vertex stands on that ring.
    private static final float[][] RING = {{0f, 0f}, {1f, 0f}, {1f, 1f}, {0f, 1f}};
    private static final int[] STRIP_TO_RING = {0, 1, 3, 2};

    /** The texture coordinates for VERTICES, turned by the rotation, then flipped as asked. */
    public static float[] getTexCoords(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] coords = new float[8];
        for (int i = 0; i < 4; i++) {
            float[] corner = RING[(STRIP_TO_RING[i] + rotation.ordinal()) % 4];
            coords[2 * i] = flipHorizontal ? 1f - corner[0] : corner[0];
            coords[2 * i + 1] = flipVertical ? 1f - corner[1] : corner[1];
        }
        return coords;
    }
}
