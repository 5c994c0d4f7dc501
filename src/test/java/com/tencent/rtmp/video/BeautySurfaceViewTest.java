/*
 * Drives a BeautySurfaceView through VideoTestBase's helpers and checks its camera, filter, pacing
 * and encoder behaviour. Each test calls startPreview first, which binds a 720x1280 surface and
 * waits for the camera. Tests then use deliverFrame to push a camera frame through a draw, and
 * drainTasks to run settings queued for the GL thread. Pacing tests switch to
 * RENDERMODE_WHEN_DIRTY and call onDrawFrame directly with hand-set frameCount and fpsStartTime,
 * so the view's own draws do not disturb the counts. TXRtmpApi's static events and captureState
 * show what the view reported.
 */
package com.tencent.rtmp.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.tencent.rtmp.TXLivePusher;
import com.tencent.rtmp.TXRtmpApi;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeautySurfaceViewTest extends VideoTestBase {
    /**
     * Non-default levels 5 and 3, so tests can see copying, clamping and step-downs from known
     * starting values.
     */
    private static CameraHelper.EncodeConfig config() {
        CameraHelper.EncodeConfig config = new CameraHelper.EncodeConfig();
        config.beautyLevel = 5;
        config.brightnessLevel = 3;
        return config;
    }

    @Test
    public void previewOpensOnceTheSurfaceIsBoundAndStops() throws Exception {
        CameraHelper.EncodeConfig config = config();
        startPreview(config);
        // startPreview already waited for isPreviewing, so the event is checked at once;
        // captureState may be set later, hence the waitFor.
        assertTrue(TXRtmpApi.events.contains(1003));
        waitFor(() -> TXRtmpApi.captureState);
        assertTrue(shadowOf(view.camera).isPreviewing());
        // The view keeps its own copy of the config.
        config.beautyLevel = 1;
        assertEquals(5, view.encodeConfig.beautyLevel);

        view.stopPreview();
        waitFor(() -> !view.isPreviewing && !TXRtmpApi.captureState);
        // Reopens the camera after stopPreview without a new surface, because the surface is still
        // bound.
        view.requestOpenCamera();
        waitFor(() -> view.isPreviewing);

        // surfaceDestroyed ends preview before returning: isPreviewing and the binding are checked
        // with no waitFor.
        view.surfaceDestroyed(view.getHolder());
        assertFalse(view.isPreviewing);
        assertFalse(view.isSurfaceBind());
    }

    @Test
    public void framesRunThroughTheFilterChain() throws Exception {
        startPreview(config());
        List<int[]> processed = new ArrayList<>();
        view.setCustomProcessListener(new TXLivePusher.VideoCustomProcessListener() {
            @Override
            public int onTextureCustomProcess(int texture, int width, int height) {
                processed.add(new int[] {texture, width, height});
                return texture;
            }

            @Override
            public void onTextureDestoryed() {
            }
        });
        // The watermark is what makes overlayFilter appear, and it is created on a later draw, so
        // the wait below covers it too.
        view.setWatermark(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        deliverFrame();
        waitFor(() -> !processed.isEmpty() && view.overlayFilter != null);
        // The custom listener gets a 640x480 texture while viewWidth is the 720 of the bound
        // surface, so processing size and view size are separate.
        assertEquals(640, processed.get(0)[1]);
        assertEquals(480, processed.get(0)[2]);
        assertNotNull(view.baseFilter);
        assertNotNull(view.beautyFilter);
        assertEquals(720, view.viewWidth);
    }

    @Test
    public void drawsArePacedToTheFrameRate() throws Exception {
        startPreview(config());
        deliverFrame();
        // WHEN_DIRTY stops continuous drawing; the sleep lets a draw already under way finish
        // before frameCount and fpsStartTime are set by hand.
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        Thread.sleep(50);
        view.frameRate = 10;
        view.fpsStartTime = System.currentTimeMillis();
        view.frameCount = 1;
        // With frameRate 10 and the window just started, frame 2 is not yet due, so this draw is
        // skipped and frameCount stays 1.
        view.onDrawFrame(null);
        assertEquals(1, view.frameCount);      // frame 2 is due 100 ms into the window
        // Moving the window start back 150 ms makes 150 ms elapsed, past the 100 ms due time, so
        // this draw counts.
        view.fpsStartTime -= 150;
        view.onDrawFrame(null);
        assertEquals(2, view.frameCount);
    }

    @Test
    public void gpuOverloadStepsDownOneLevelPerWindow() throws Exception {
        CameraHelper.EncodeConfig config = config();
        config.autoQualityAdjust = true;
        config.width = 720;
        config.height = 1280;
        startPreview(config);
        deliverFrame();
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        Thread.sleep(50);
        // Expected {beautyLevel, brightnessLevel} after each overloaded window: the first leaves 5
        // and 3, the second zeroes beauty, the third brightness, and the fourth finds nothing left
        // to lower.
        int[][] expected = {{5, 3}, {0, 3}, {0, 0}, {0, 0}};
        for (int[] levels : expected) {
            // Five frames in three seconds: far below 20 fps * 0.75.
            view.fpsStartTime = System.currentTimeMillis() - 3000;
            view.frameCount = 5;
            view.onDrawFrame(null);
            assertEquals(levels[0], view.encodeConfig.beautyLevel);
            assertEquals(levels[1], view.encodeConfig.brightnessLevel);
            // Each evaluated window resets frameCount to 0, whether or not a level changed.
            assertEquals(0, view.frameCount);
        }
    }

    @Test
    public void beautySettingsAreKeptInRange() throws Exception {
        startPreview(config());
        // Levels clamp to 0..9 at once, with no draw needed: 12 becomes 9, -2 becomes 0, and the
        // same holds for brightness.
        view.setBeautyLevel(12);
        assertEquals(9, view.encodeConfig.beautyLevel);
        view.setBeautyLevel(-2);
        assertEquals(0, view.encodeConfig.beautyLevel);
        view.setBrightnessLevel(10);
        assertEquals(9, view.encodeConfig.brightnessLevel);
        view.setBrightnessLevel(-1);
        assertEquals(0, view.encodeConfig.brightnessLevel);

        // Filter type, mirror and float beauty go through the task queue, so they show only after
        // drainTasks; type 0 and a null watermark then remove effectFilter and overlayFilter.
        view.setFilterType(2);
        view.setMirror(true);
        view.setBeautyLevelFloat(3.5f);
        drainTasks();
        assertNotNull(view.effectFilter);
        assertTrue(view.encodeConfig.mirror);
        view.setFilterType(0);
        view.setWatermark(null);
        drainTasks();
        assertNull(view.effectFilter);
        assertNull(view.overlayFilter);
    }

    @Test
    public void filterTypeAndImagePathAtStartMakeTheirFilters() throws Exception {
        CameraHelper.EncodeConfig config = config();
        // Unlike setFilterType, filters named in the config exist as soon as startPreview returns,
        // and extraFilterType 2 sets greenScreenEnabled.
        config.effectFilterType = 1;
        config.extraFilterType = 2;
        config.imageFilterPath = "/sdcard/lut.png";
        startPreview(config);
        assertNotNull(view.effectFilter);
        assertNotNull(view.extraFilter);
        assertTrue(view.greenScreenEnabled);
    }

    @Test
    public void cameraControls() throws Exception {
        List<Rect> focused = new ArrayList<>();
        CameraHelper.EncodeConfig config = config();
        config.focusListener = focused::add;
        startPreview(config);
        // Robolectric's default camera parameters report no zoom; the keys set below supply zoom,
        // exposure range and focus-area count.
        assertFalse(view.isZoomSupported());
        Camera.Parameters parameters = view.camera.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "10");
        parameters.set("max-exposure-compensation", "12");
        parameters.set("min-exposure-compensation", "-6");
        parameters.set("max-num-focus-areas", "1");
        view.camera.setParameters(parameters);
        assertTrue(view.isZoomSupported());
        assertEquals(10, view.getMaxZoom());
        // setZoom accepts values up to getMaxZoom: 10 succeeds, while 11 is refused and leaves
        // zoom at 10.
        assertTrue(view.setZoom(10));
        assertFalse(view.setZoom(11));
        assertEquals(10, view.camera.getParameters().getZoom());
        // The fraction is scaled by max-exposure-compensation: -0.5 × 12 = -6, which equals the
        // minimum and is applied.
        view.setExposureCompensation(-0.5f);
        assertEquals(-6, view.camera.getParameters().getExposureCompensation());
        view.setExposureCompensation(-1f);     // -12 is below the minimum: left as it was
        assertEquals(-6, view.camera.getParameters().getExposureCompensation());

        // Tap-to-focus acts only when the camera info says focus areas are supported; a down at
        // (100, 200) reports one Rect to focusListener and asks for autofocus with one area.
        view.encodeConfig.cameraInfo.focusAreaSupported = true;
        view.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 200, 0));
        drainTasks();
        waitFor(() -> focused.size() == 1);
        assertTrue(shadowOf(view.camera).hasRequestedAutoFocus());
        assertEquals(1, view.camera.getParameters().getFocusAreas().size());

        // The rate clamps to 1..30 and updates both frameRate and the config's videoFps: 60
        // becomes 30, 0 becomes 1.
        view.setFrameRate(60);
        drainTasks();
        assertEquals(30, view.frameRate);
        assertEquals(30, view.encodeConfig.videoFps);
        view.setFrameRate(0);
        drainTasks();
        assertEquals(1, view.frameRate);

        // setPreviewSize replaces viewWidth and viewHeight, which were 720x1280 from the bound
        // surface.
        view.setPreviewSize(360, 640);
        drainTasks();
        assertEquals(360, view.viewWidth);
        assertEquals(640, view.viewHeight);

        // Read before the restart so the wait can require the opposite facing in both TXRtmpApi
        // and the config.
        boolean front = view.encodeConfig.cameraSettings.frontCamera;
        view.requestRestartCamera();
        drainTasks();
        waitFor(() -> view.isPreviewing && TXRtmpApi.frontCamera == !front);
        assertEquals(!front, view.encodeConfig.frontFacing);
    }

    @Test
    public void hardwareEncodingFollowsTheConfig() throws Exception {
        CameraHelper.EncodeConfig config = config();
        config.hardwareEncode = true;
        startPreview(config);
        // With hardwareEncode the encoder is made during startPreview; tryRenderFrame(false)
        // returns true once it is ready and a frame has been delivered.
        assertNotNull(view.hwEncoder);
        waitFor(() -> view.isHWEncodeReady());
        deliverFrame();
        assertTrue(view.tryRenderFrame(false));

        CameraHelper.EncodeConfig software = config();
        software.hardwareEncode = false;
        // setConfigAsync applies through the task queue: turning hardware encode off releases
        // hwEncoder, and turning it back on makes a new one.
        view.setConfigAsync(software);
        drainTasks();
        assertNull(view.hwEncoder);
        assertFalse(view.encodeConfig.hardwareEncode);

        TXRtmpApi.EncodeOutputListener listener = new TXRtmpApi.EncodeOutputListener() {
            @Override
            public void onEncodeFormatChanged(int streamType, android.media.MediaFormat format) {
            }

            @Override
            public void onEncodeData(int streamType, java.nio.ByteBuffer data, android.media.MediaCodec.BufferInfo info) {
            }
        };
        // A listener set while no encoder exists is handed to the next encoder created.
        view.setEventListener(listener);
        software.hardwareEncode = true;
        view.setConfigAsync(software);
        drainTasks();
        assertNotNull(view.hwEncoder);
        assertEquals(listener, view.hwEncoder.outputListener);
    }
}
