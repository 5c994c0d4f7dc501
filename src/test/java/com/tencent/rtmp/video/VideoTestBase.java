/*
 * Gives video tests a fresh device each time. TXRtmpApi's recorded events and frames are cleared,
 * publishing is stopped, one H.264 encoder is registered with Robolectric's codec list, and an
 * empty activity is built. Tests build the view with startPreview and drive it with deliverFrame,
 * drainTasks and encode. waitFor and pass advance both the main looper clock and real time, since
 * the view and encoder also run their own threads. tearDownView stops preview and detaches the
 * view so its threads end before the next test.
 */
package com.tencent.rtmp.video;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.widget.FrameLayout;

import com.tencent.rtmp.TXRtmpApi;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** A BeautySurfaceView in an activity, and a device with an H.264 encoder. */
public abstract class VideoTestBase {
    protected Activity activity;
    protected BeautySurfaceView view;

    @Before
    public void setUpDevice() {
        TXRtmpApi.events.clear();
        TXRtmpApi.frames.clear();
        TXRtmpApi.stopPublishing();
        MediaCodecInfo.CodecProfileLevel high = new MediaCodecInfo.CodecProfileLevel();
        high.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        high.level = MediaCodecInfo.CodecProfileLevel.AVCLevel32;
        // Registers one AVC encoder with High profile at level 3.2 and a single color format, so a
        // lookup of video/avc encoders finds it; ShadowMediaCodecList.reset removes it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720)).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {high})
                        .setColorFormats(new int[] {0x7f000789}).build()).build());
        // The shadow codec with 1024-byte buffers copies each input buffer to output unchanged,
        // which encode relies on to fake encoded output.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDownView() throws Exception {
        if (view != null) {
            view.stopPreview();
            waitFor(() -> !view.isPreviewing);
            ((FrameLayout) view.getParent()).removeView(view);
        }
    }

    /** Runs main-thread work, and lets the clock run, until done holds; fails after two seconds. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 5 ms, about two seconds; the final check after an idle fails with an
        // assertion if done never holds.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            pass(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** Lets the given milliseconds pass, on the clock that delayed posts wait for too. */
    protected static void pass(long millis) throws InterruptedException {
        for (long i = 0; i < millis; i++) {
            // Each millisecond moves the looper's fake clock and also sleeps in real time, so
            // delayed posts and background threads both make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            Thread.sleep(1);
        }
    }

    /** The view, given the config and a bound 720x1280 surface, with its camera open. */
    protected BeautySurfaceView startPreview(CameraHelper.EncodeConfig config) throws InterruptedException {
        view = new BeautySurfaceView(activity, null);
        // The 720x1280 layout matches the size later passed to surfaceChanged.
        activity.setContentView(view, new FrameLayout.LayoutParams(720, 1280));
        view.setConfig(config);
        // surfaceCreated then surfaceChanged, the order a real holder uses; preview starts only
        // once the surface is bound and sized.
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, 720, 1280);
        waitFor(() -> view.isPreviewing);
        return view;
    }

    /** The camera delivers a frame; the view draws until its tasks are done. */
    protected void deliverFrame() throws InterruptedException {
        // Records the count first so the wait needs a new draw, not one that had already happened.
        long drawn = view.frameCount;
        view.frameListener.onFrameAvailable(view.surfaceTexture);
        waitFor(() -> view.cameraStarted && view.frameCount > drawn);
    }

    /** Queued view tasks have run: one more draw after them. */
    protected void drainTasks() throws InterruptedException {
        final boolean[] ran = {false};
        // Queued tasks run before the next draw; continuous mode makes that draw happen even if a
        // test had set WHEN_DIRTY.
        view.queueTask(() -> ran[0] = true);
        view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        waitFor(() -> ran[0]);
    }

    /** The device's encoder outputs one encoded unit, as its hardware would. */
    protected static void encode(HwH264Encoder encoder, byte[] unit, int flags) {
        MediaCodec codec = encoder.encoder;
        // Waits up to 100000 µs (100 ms) for an input buffer; presentation times are in
        // microseconds, hence nanoTime / 1000.
        int index = codec.dequeueInputBuffer(100000);
        codec.getInputBuffer(index).put(unit);
        codec.queueInputBuffer(index, 0, unit.length, System.nanoTime() / 1000, flags);
    }
}
