/*
 * Replaces GLSurfaceView's render thread with one loop, guardedRun, that does one job per pass
 * under a single lock: run a queued event, bind EGL to a new surface, report a size change, or
 * draw. UI-thread callbacks only record state under that lock and wake the loop, and
 * surfaceDestroyed blocks until the loop has let the EGL surface go. Each binding gets its own
 * EglCore, released with it, so a failed swap leads to a full rebuild with fresh onSurfaceCreated
 * and onSurfaceChanged calls.
 */
package com.tencent.rtmp.video;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A GLSurfaceView whose render thread uses EGL14 and leaves the swap to the renderer: the renderer
 * calls swapBuffer() itself and reports its result through afterSwapBuffer(). The same EGL context
 * also draws into an encoder's input surface (EncoderSurface).
 */
public class TXGLSurfaceView extends GLSurfaceView {
    /** Surfaces that share this view's EGL context: an encoder's input surface. */
    public static class EncoderSurface {
        /**
         * Held weakly, so this surface does not keep the view alive.
         */
        final WeakReference<BeautySurfaceView> view;
        EglCore egl;
        private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

        public EncoderSurface(WeakReference<BeautySurfaceView> view) {
            this.view = view;
        }

        /**
         * Must be set before createSurface, makeCurrent or swapBuffers, which all go through egl.
         */
        void setEglHelper(EglCore helper) {
            egl = helper;
        }

        void createSurface(Surface surface) {
            eglSurface = egl.createWindowSurface(surface);
        }

        /**
         * Drawing then goes to the encoder's surface until the view's own makeCurrent is called
         * again.
         */
        void makeCurrent() {
            egl.makeCurrent(eglSurface);
        }

        boolean swapBuffers() {
            return egl.swapBuffers(eglSurface);
        }

        void release() {
            egl.releaseSurface(eglSurface);
            eglSurface = EGL14.EGL_NO_SURFACE;
        }
    }

    /**
     * Guards every field below that the UI thread writes and the render thread reads; each writer
     * calls notifyAll so a waiting render loop wakes.
     */
    private final Object lock = new Object();
    /**
     * Run first in, first out, ahead of surface creation, resizing and drawing.
     */
    private final List<Runnable> events = new ArrayList<>();
    private Renderer renderer;
    private Thread glThread;
    private int renderMode = RENDERMODE_CONTINUOUSLY;
    private boolean renderRequested;
    private boolean exiting;
    private SurfaceHolder holder;
    private boolean sizeChanged;
    private int width;
    private int height;
    private EglCore eglCore;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    /**
     * True from EGL surface creation until release; volatile so isSurfaceBind can read it from any
     * thread.
     */
    private volatile boolean surfaceBound;
    /** The view's own window surface exists. */
    protected volatile boolean mHasDefaultSurface;

    public TXGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
        // GLSurfaceView's own setRenderer is not called, so its built-in render thread never
        // starts and guardedRun does all the rendering.
        glThread = new Thread(this::guardedRun, "TXGLThread");
        glThread.start();
    }

    @Override
    public void setRenderMode(int renderMode) {
        synchronized (lock) {
            this.renderMode = renderMode;
            lock.notifyAll();
        }
    }

    @Override
    public void requestRender() {
        synchronized (lock) {
            // Matters only in RENDERMODE_WHEN_DIRTY; continuous mode draws on every idle pass
            // anyway.
            renderRequested = true;
            lock.notifyAll();
        }
    }

    @Override
    public void queueEvent(Runnable r) {
        synchronized (lock) {
            events.add(r);
            lock.notifyAll();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (lock) {
            // Only records the holder; the render thread creates the EGL surface on its next pass.
            this.holder = holder;
            lock.notifyAll();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        synchronized (lock) {
            width = w;
            height = h;
            sizeChanged = true;
            lock.notifyAll();
        }
    }

    /** Waits until the render thread has run the queued events and let the surface go. */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (lock) {
            this.holder = null;
            lock.notifyAll();
            // The render loop runs any queued events before it releases, so they still see a live
            // surface; the notifyAll in releaseSurface ends this wait.
            while (surfaceBound && glThread.isAlive()) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // Interruption ends the wait early with the flag restored, even if the surface
                    // is still bound.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        synchronized (lock) {
            // Exit is checked before the queue, so events still queued are dropped.
            exiting = true;
            lock.notifyAll();
        }
        super.onDetachedFromWindow();
    }

    public final boolean isSurfaceBind() {
        return surfaceBound;
    }

    protected final EglCore getEGLHelper() {
        return eglCore;
    }

    /** Makes the view's own surface current on the calling (render) thread. */
    public final void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    /** Shows the frame drawn on the view's surface; returns the EGL result. */
    public final int swapBuffer() {
        // Returns EGL_SUCCESS, or the EGL error code when the swap failed.
        return eglCore.swapBuffers(eglSurface) ? EGL14.EGL_SUCCESS : eglCore.eglGetError();
    }

    /** The result of the renderer's last swap; any failure makes the surface and context anew. */
    protected int afterSwapBuffer() {
        // Always success here, so without an override a failed swap never triggers a rebuild.
        return EGL14.EGL_SUCCESS;
    }

    /**
     * Must be called with lock held, because it calls lock.notifyAll(); it wakes surfaceDestroyed
     * once surfaceBound is false.
     */
    private void releaseSurface() {
        if (eglCore != null) {
            eglCore.releaseSurface(eglSurface);
            eglCore.release();
            eglCore = null;
        }
        eglSurface = EGL14.EGL_NO_SURFACE;
        mHasDefaultSurface = false;
        surfaceBound = false;
        lock.notifyAll();
    }

    private void guardedRun() {
        while (true) {
            Runnable event = null;
            SurfaceHolder create = null;
            boolean change = false;
            int w = 0;
            int h = 0;
            synchronized (lock) {
                while (true) {
                    if (exiting) {
                        releaseSurface();
                        return;
                    }
                    if (!events.isEmpty()) {
                        event = events.remove(0);
                        break;
                    }
                    if (holder == null && surfaceBound) {
                        releaseSurface();
                    }
                    if (holder != null && !surfaceBound) {
                        create = holder;
                        // If surfaceChanged(1080, 1920) lands before the thread binds, this sets
                        // sizeChanged and the following pass reports 1080x1920; with width still 0
                        // it waits for surfaceChanged instead.
                        sizeChanged = width > 0;
                        break;
                    }
                    if (surfaceBound && sizeChanged) {
                        sizeChanged = false;
                        change = true;
                        w = width;
                        h = height;
                        break;
                    }
                    // No frame is drawn before a size is known (width > 0).
                    if (surfaceBound && width > 0 && (renderMode == RENDERMODE_CONTINUOUSLY || renderRequested)) {
                        renderRequested = false;
                        break;
                    }
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            if (event != null) {
                event.run();
            } else if (create != null) {
                // A new EglCore for each binding; the previous one was released along with its
                // surface.
                eglCore = new EglCore(0);
                eglSurface = eglCore.createWindowSurface(create);
                eglCore.makeCurrent(eglSurface);
                mHasDefaultSurface = true;
                surfaceBound = true;
                // Renderer callbacks get null arguments throughout, so renderers must not use
                // them.
                renderer.onSurfaceCreated(null, null);
            } else if (change) {
                renderer.onSurfaceChanged(null, w, h);
            } else {
                renderer.onDrawFrame(null);
                // A failed swap releases the surface and context; the holder is still set, so the
                // next pass rebuilds them and then replays the size.
                if (afterSwapBuffer() != EGL14.EGL_SUCCESS) {
                    synchronized (lock) {
                        releaseSurface();
                    }
                }
            }
        }
    }
}
