/*
 * Sets up EGL once, in the constructor, and throws RuntimeException on any failure. Window
 * surfaces are then made and bound against that one context, and release tears down the context
 * and the display. release does not free surfaces, so callers free them with releaseSurface first.
 */
package com.tencent.rtmp.video;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * An EGL display, an RGBA 8888 config and a GLES 2.0 context, with the window surfaces made from
 * them.
 */
final class EglCore {
    /** The surfaces feed a video encoder. */
    static final int FLAG_RECORDABLE = 1;
    /**
     * The EGL_RECORDABLE_ANDROID attribute key.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay display;
    private EGLConfig config;
    private EGLContext context;

    EglCore(int flags) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major version lands in version[0] and the minor in version[1].
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                (flags & FLAG_RECORDABLE) != 0 ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only the first matching config is taken; a count of 0 means none matched.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new RuntimeException("no EGL config for RGBA 8888");
        }
        config = configs[0];
        // EGL_NO_CONTEXT as the share context, so textures are not shared with any other context.
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        if (context == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("unable to create a GLES 2.0 context");
        }
    }

    EGLSurface createWindowSurface(Object surface) {
        // surface must be a Surface or SurfaceTexture for EGL14; the config chosen in the
        // constructor is used.
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, config, surface,
                new int[] {EGL14.EGL_NONE}, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateWindowSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        return eglSurface;
    }

    void releaseSurface(EGLSurface eglSurface) {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(display, eglSurface);
        }
    }

    void makeCurrent(EGLSurface eglSurface) {
        // Binds the one context to this surface for drawing and reading on the calling thread, and
        // throws with the EGL error code on failure.
        if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
            throw new RuntimeException("eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    boolean swapBuffers(EGLSurface eglSurface) {
        // Returns false on failure, after which eglGetError tells why.
        return EGL14.eglSwapBuffers(display, eglSurface);
    }

    void setPresentationTime(EGLSurface eglSurface, long nsecs) {
        // A nanosecond timestamp that an encoder's input surface passes on with the frame.
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, nsecs);
    }

    int eglGetError() {
        return EGL14.eglGetError();
    }

    void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            // Unbinds first so that the context is not current when it is destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        // Fields are reset so that a second release skips the EGL calls.
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        config = null;
    }
}
