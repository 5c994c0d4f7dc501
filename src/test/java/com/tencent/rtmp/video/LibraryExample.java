/*
 * Runs the library end to end once and prints each stage instead of asserting. It covers preview
 * with beauty and hardware encode, a camera switch, a short publish through HwH264Encoder, a
 * GlRenderer drawing a PreviewRenderer for 0.3 s, and a snapshot from a one-pixel VideoPlayer.
 * Each stage uses the same VideoTestBase helpers as the tests, so a printed value matches what the
 * matching test checks.
 */
package com.tencent.rtmp.video;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.os.Looper;
import android.view.Surface;

import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.player.VideoPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One short run of the library, printing what happens; the README's library command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample extends VideoTestBase {
    @Test
    public void run() throws Exception {
        CameraHelper.EncodeConfig config = new CameraHelper.EncodeConfig();
        config.beautyLevel = 5;
        config.hardwareEncode = true;
        startPreview(config);
        System.out.println("camera open: push events " + TXRtmpApi.events + ", preview "
                + view.previewWidth + "x" + view.previewHeight + ", hardware encoder " + view.hwEncoder);
        deliverFrame();
        System.out.println("frames drawn: " + view.frameCount + ", filters " + view.baseFilter + " -> " + view.beautyFilter);
        // 12 is above the top level, so the printed value is the clamped one.
        view.setBeautyLevel(12);
        System.out.println("setBeautyLevel(12) keeps " + view.encodeConfig.beautyLevel);
        view.requestRestartCamera();
        drainTasks();
        waitFor(() -> view.isPreviewing);
        System.out.println("camera switched: front " + view.encodeConfig.cameraSettings.frontCamera);

        HwH264Encoder encoder = new HwH264Encoder();
        Surface input = encoder.startEncoder(config);
        TXRtmpApi.startPublishing();
        // Three units are queued: the config, a key frame with extra leading zeros, and a non-key
        // unit. Waiting for 2 frames works because the config is not published on its own.
        encode(encoder, new byte[] {0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2}, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        encode(encoder, new byte[] {0, 0, 0, 0, 0, 0, 0, 1, 0x65, 3}, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        encode(encoder, new byte[] {0, 0, 0, 1, 0x41, 4}, 0);
        waitFor(() -> TXRtmpApi.frames.size() == 2);
        System.out.println("encoder input " + input);
        for (TXRtmpApi.Frame frame : TXRtmpApi.frames) {
            System.out.println("published frame type " + frame.type + " dts " + frame.dts + " " + Arrays.toString(frame.data));
        }
        encoder.stop();

        GlRenderer renderer = new GlRenderer();
        // PreviewRenderer is built and bound on the render thread through post with the preview
        // config; no state callback is given.
        PreviewRenderer.Params params = new PreviewRenderer.Params();
        params.config = config;
        int[] frames = {0};
        renderer.post(() -> {
            renderer.setSurface(new Surface(new SurfaceTexture(0)));
            PreviewRenderer preview = new PreviewRenderer();
            preview.init(params);
            renderer.setRenderer(null, preview);
        });
        // Counts each frame the render thread reports through the frame listener.
        renderer.setFrameListener(nanos -> frames[0]++);
        renderer.setFps(30);
        renderer.setRendering(true);
        renderer.requestRender();
        pass(300);
        renderer.stopThread();
        System.out.println("render thread drew " + frames[0] + " frames in 0.3 s at 30 fps");

        // The bitmap arrives through a main-looper callback, so idle must run before the test ends
        // for the line to print.
        SnapshotHelper.takeSnapshot(bitmap -> System.out.println("snapshot " + bitmap.getWidth() + "x"
                + bitmap.getHeight() + " first pixel " + Integer.toHexString(bitmap.getPixel(0, 0))),
                new VideoPlayer(new byte[] {0x10, 0x20, 0x30, (byte) 0xFF}, 1, 1));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
