/*
 * Checks GlRenderer, a render thread that takes a Surface, a FrameRenderer and a frame rate, and
 * draws paced frames only while rendering is on. CountingRenderer stands in for real drawing and
 * records draws, size and release. Setup that must run on the render thread goes through post,
 * while the frame listener, fps and rendering flag are set from the test thread. Timing uses pass,
 * which advances the main looper clock and real time together.
 */
package com.tencent.rtmp.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlRendererTest extends VideoTestBase {
    /** A renderer that counts its draws and remembers the size it was given. */
    static final class CountingRenderer implements FrameRenderer {
        /**
         * Volatile because the render thread writes these and the test thread reads them.
         */
        volatile int draws;
        volatile int width;
        volatile boolean released;

        @Override
        public void drawFrame(int texture) {
            draws++;
        }

        @Override
        public void onSizeChanged(int width, int height) {
            this.width = width;
        }

        @Override
        public void release() {
            released = true;
        }
    }

    @Test
    public void rendersPacedFramesOnItsThreadUntilStopped() throws Exception {
        GlRenderer renderer = new GlRenderer();
        CountingRenderer frames = new CountingRenderer();
        List<Long> stamps = Collections.synchronizedList(new ArrayList<>());
        List<Integer> states = new ArrayList<>();
        // Posted so the surface and renderer are bound on the render thread; the state callback
        // then gets a single 0.
        renderer.post(() -> {
            renderer.setSurface(new Surface(new SurfaceTexture(0)));
            renderer.setRenderer(states::add, frames);
            renderer.setViewport(320, 240);
        });
        renderer.setFrameListener(stamps::add);
        renderer.setFps(30);
        renderer.requestRender();
        // requestRender alone draws nothing while rendering is off, even over 100 ms.
        pass(100);
        assertEquals(0, frames.draws);         // not rendering yet

        renderer.setRendering(true);
        waitFor(() -> stamps.size() >= 5);
        assertEquals("[0]", states.toString());
        assertEquals(320, frames.width);
        for (int i = 1; i < stamps.size(); i++) {
            assertTrue(stamps.get(i) > stamps.get(i - 1));
        }
        // At most 30 frames a second, however often the render thread ticks.
        int before = frames.draws;
        long start = System.nanoTime();
        pass(500);
        long elapsedMs = (System.nanoTime() - start) / 1000000;
        // Allows 30 per second of measured time plus 2 for frames at the edges; for example, 510
        // ms allows 15 + 2 = 17 draws.
        assertTrue(frames.draws - before <= elapsedMs * 30 / 1000 + 2);

        renderer.setRendering(false);
        // The first 50 ms lets a draw already in progress finish before the count is taken.
        pass(50);
        int paused = frames.draws;
        pass(100);
        assertEquals(paused, frames.draws);

        // stopThread returns true once the thread ends, after releasing the renderer and clearing
        // eglCore and windowSurface; setSurface afterwards returns false.
        assertTrue(renderer.stopThread());
        assertTrue(frames.released);
        assertNull(renderer.eglCore);
        assertNull(renderer.windowSurface);
        renderer.setFps(10);                   // does nothing once stopped
        assertFalse(renderer.setSurface(null));
    }

    @Test
    public void frameRateIsKeptBetweenOneAndThirty() throws Exception {
        GlRenderer renderer = new GlRenderer();
        renderer.setFps(60);
        // setFps applies on the render thread, so the clamped value is awaited: 60 becomes 30, 0
        // becomes 1.
        waitFor(() -> renderer.targetFps == 30);
        renderer.setFps(0);
        waitFor(() -> renderer.targetFps == 1);
        // A null renderer is refused: setRenderer returns false and reports state -1 to the
        // callback.
        assertFalse(renderer.setRenderer(states -> assertEquals(-1, states), null));
        renderer.stopThread();
    }
}
