package com.tencent.rtmp.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.tencent.rtmp.TXRtmpApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * One short run of the library; the README's library command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    static void waitFor(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        System.out.println((done.getAsBoolean() ? "ok: " : "NOT: ") + what);
    }

    @Test
    public void run() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BeautySurfaceView view = new BeautySurfaceView(activity, null);
        activity.setContentView(view, new FrameLayout.LayoutParams(720, 1280));
        CameraHelper.EncodeConfig config = new CameraHelper.EncodeConfig();
        config.beautyLevel = 5;
        view.setConfig(config);
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, 720, 1280);
        waitFor("camera open, event 1003", () -> view.isPreviewing);
        System.out.println("bound " + view.isSurfaceBind() + " vw " + view.viewWidth + " state " + view.cameraState);
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) if (e.getKey().getName().startsWith("TXGL")) { System.out.println(e.getKey()); for (StackTraceElement el : e.getValue()) System.out.println("  " + el); }
        System.out.println("push events: " + TXRtmpApi.events + " capture " + TXRtmpApi.captureState);
        view.frameListener.onFrameAvailable(view.surfaceTexture);
        waitFor("first frame drawn", () -> view.cameraStarted && view.frameCount > 0);
        view.setBeautyLevel(12);
        System.out.println("beauty level kept at " + config.beautyLevel + " / view " + view.encodeConfig.beautyLevel);
        view.requestRestartCamera();
        waitFor("camera switched", () -> !TXRtmpApi.frontCamera && view.isPreviewing);
        view.stopPreview();
        waitFor("stopped", () -> !view.isPreviewing);
    }
}
