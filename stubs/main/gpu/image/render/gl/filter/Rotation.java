// Stand-in for the GPU image filter library (gpu.image.render.gl.filter), as far as this project calls it.
package gpu.image.render.gl.filter;

/** Quarter turns, in order. */
public enum Rotation {
    ROTATION_0, ROTATION_90, ROTATION_180, ROTATION_270
}
