/*
 * Drives OpenGL ES drawing on its own HandlerThread. setSurface builds an EGL core and window
 * surface and makes them current. requestRender then starts a tick loop that clears, draws through
 * the FrameRenderer, stamps a presentation time and swaps buffers. The task classes read and write
 * the pacing fields (targetFps, frameCount, lastFrameTime) and the rendering and released flags
 * directly. Stopping runs ReleaseTask on the render thread, which frees the renderer, then the
 * surface, then the EGL core, and quits the looper.
 */
package com.tencent.rtmp.video;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

/**
 * 封装OpenGL ES渲染线程
 */
public class GlRenderer {
    private static final String TAG = "GlRenderer";

    public interface FrameListener {
        void onFrame(long nanoTimestamp);
    }

    public interface StateCallback {
        void onStateChanged(int nState);
    }

    /**
     * Handler on the "TXGLRender" thread; stopRenderThread sets it to null, after which post and
     * setFps silently do nothing.
     */
    Handler renderHandler;
    WindowSurface windowSurface;
    EglCore eglCore;
    FrameRenderer renderer;
    /**
     * When non-null, each due tick runs this task in place of the clear, draw and swap steps;
     * ReleaseTask clears it.
     */
    Runnable pendingTask;
    /**
     * Passed to renderer.drawFrame on every drawn frame; starts at -1.
     */
    int textureId = -1;
    private GlRenderer.StateCallback stateCallback;
    /**
     * Frames per second the tick tasks pace to, and the divisor of their due-time formula; FpsTask
     * keeps it in 1..30.
     */
    int targetFps = 25;
    /**
     * Guarded by this object's monitor; while false the ticks keep reposting but only reset the
     * pacing counters.
     */
    boolean rendering = false;
    /**
     * Once true, queued ticks stop reposting themselves, which ends the render loop; the
     * constructor clears it.
     */
    boolean released = true;
    FrameListener frameListener = null;

    /**
     * stopRenderThread waits on this monitor after posting the release work, and the wait returns
     * only when the monitor is notified.
     */
    Object stopLock = new Object();

    /**
     * frameCount counts frames drawn since lastFrameTime, the start of the current pacing window
     * in System.nanoTime units.
     */
    long frameCount = 0;
    long lastFrameTime = 0;

    /**
     * EGL window surface bound to an Android Surface; because releaseOnDestroy is set in the
     * constructor, releaseSurface frees the EGL surface and then releases the Surface as well.
     */
    public final class WindowSurface extends EglSurfaceBase {
        private Surface surface;
        private boolean releaseOnDestroy;

        public WindowSurface(EglCore eglCore, Surface surface) {
            super(eglCore);
            createSurface(surface);
            this.surface = surface;
            releaseOnDestroy = true;
        }

        public final void releaseSurface() {
            release();
            if (surface != null) {
                if (releaseOnDestroy) {
                    surface.release();
                }
                surface = null;
            }
        }
    }

    /**
     * Wraps one EGLSurface, with EGL_NO_SURFACE meaning none; createSurface works only while none
     * exists, and release returns it to that state.
     */
    public class EglSurfaceBase {
        protected EglCore eglCore;
        private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
        /**
         * -1 means the size is not known; release resets both.
         */
        protected int cachedWidth = -1;
        protected int cachedHeight = -1;

        protected EglSurfaceBase(EglCore eglCore) {
            this.eglCore = eglCore;
        }

        public final void createSurface(Object surface) {
            if (eglSurface != EGL14.EGL_NO_SURFACE) {
                throw new IllegalStateException("surface already created");
            } else {
                eglSurface = eglCore.createWindowSurface(surface);
            }
        }

        public final void release() {
            eglCore.releaseSurface(eglSurface);
            eglSurface = EGL14.EGL_NO_SURFACE;
            cachedHeight = -1;
            cachedWidth = -1;
        }

        public final void makeCurrent() {
            eglCore.makeCurrent(eglSurface);
        }

        /**
         * A failed swap is logged and reported through the return value; nothing is thrown.
         */
        public final boolean swapBuffers() {
            boolean result = eglCore.swapBuffers(eglSurface);
            if (!result) {
                Log.d("EglSurfaceBase", "WARNING: swapBuffers() failed");
            }

            return result;
        }

        public final void setPresentationTime(long nsecs) {
            eglCore.setPresentationTime(eglSurface, nsecs);
        }
    }

    /**
     * The thread starts at once, so tasks can be posted as soon as the constructor returns.
     */
    public GlRenderer() {
        HandlerThread thread = new HandlerThread("TXGLRender");
        thread.start();

        renderHandler = new Handler(thread.getLooper());
        released = false;
    }

    /**
     * GL call, so it only takes effect on a thread where the EGL context is current.
     */
    public final void setViewport(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        if (this.renderer != null) {
            this.renderer.onSizeChanged(width, height);
        }
    }

    public final void setFrameListener(GlRenderer.FrameListener l) {
        frameListener = l;
    }

    // 主动触发渲染
    public final void requestRender() {
        // RenderFrameTask starts a self-reposting RenderTickTask chain that runs until released is
        // set; each call adds another such chain.
        renderHandler.post(new RenderFrameTask(this));
    }

    /**
     * Releases any previous renderer before storing the new one. The callback receives -1 for a
     * null renderer and 0 on success. A null callback is skipped.
     */
    final boolean setRenderer(StateCallback stateCallback, FrameRenderer renderer) {
        if (renderer == null) {
            if (stateCallback != null) {
                stateCallback.onStateChanged(-1);
            }

            return false;
        } else {
            if (this.renderer != null) {
                this.renderer.release();
                this.renderer = null;
            }

            this.renderer = renderer;
            if (stateCallback != null) {
                stateCallback.onStateChanged(0);
            }

            return true;
        }
    }

    public final FrameRenderer getRenderer() {
        return this.renderer;
    }

    /**
     * An interrupt while waiting for the render thread is printed and reported as false.
     */
    final boolean stopThread() {
        try {
            return stopRenderThread();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean stopRenderThread() throws InterruptedException {
        // Set before anything else so ticks already queued stop reposting instead of drawing
        // during teardown.
        released = true;
        synchronized (this) {
            rendering = false;
        }

        this.stateCallback = null;
        Runnable release = new ReleaseTask(this);
        // On the render thread itself the posted task could never run while this thread waited, so
        // the release runs inline.
        if (Looper.myLooper() == this.renderHandler.getLooper()) {
            release.run();
            this.renderHandler.getLooper().quitSafely();
        } else {
            // Holding stopLock across post and wait means a notify made under the same lock cannot
            // arrive before the wait starts; quitSafely still delivers messages already queued, so
            // the posted release runs before the looper exits.
            synchronized (this.stopLock) {
                this.renderHandler.post(new ReleaseNotifyTask(this, release));
                this.renderHandler.getLooper().quitSafely();
                this.stopLock.wait();
            }
        }

        // From here on post and setFps see null and do nothing.
        this.renderHandler = null;
        return true;
    }

    public final void post(Runnable runnable) {
        if (this.renderHandler != null) {
            this.renderHandler.post(runnable);
        }
    }

    public final void setFps(int fps) {
        if (this.renderHandler != null) {
            this.renderHandler.post(new FpsTask(this, fps));
        }
    }

    public final void setRendering(boolean bEnable) {
        synchronized (this) {
            this.rendering = bEnable;
        }
    }

    /**
     * A null surface returns false and leaves the current surface and context unchanged. Otherwise
     * the old window surface is freed before the EglCore it was created from, and then a new pair
     * is built.
     */
    final boolean setSurface(Surface surface) {
        if (surface == null) {
            return false;
        } else {
            this.stateCallback = null;
            if (this.windowSurface != null) {
                this.windowSurface.releaseSurface();
                this.windowSurface = null;
            }

            if (this.eglCore != null) {
                this.eglCore.release();
                this.eglCore = null;
            }

            this.eglCore = new EglCore(EglCore.FLAG_RECORDABLE);
            this.windowSurface = new WindowSurface(this.eglCore, surface);
            // EGL binds the context to the calling thread, so this must run on the thread that
            // will draw.
            this.windowSurface.makeCurrent();
            return true;
        }
    }
}
