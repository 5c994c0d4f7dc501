/*
 * Holds one MediaProjection while capturing: start registers a stop callback and turns capture on,
 * and handleStop clears the flag, removes the callback and stops the projection.
 */
package com.tencent.rtmp.video;

import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.TXRtmpApi;

/**
 * Captures the screen through a MediaProjection. When the system ends the projection,
 * ScreenCaptureStopCallback stops the capture.
 */
public class ScreenCapturer {
    static final String TAG = "ScreenCapturer";

    private MediaProjection projection;
    private ScreenCaptureStopCallback stopCallback;
    volatile boolean capturing = false;

    public final void start(MediaProjection mediaProjection) {
        projection = mediaProjection;
        stopCallback = new ScreenCaptureStopCallback(this);
        // The Handler on the main looper makes the stop callback run on the main thread;
        // mediaProjection must be non-null.
        projection.registerCallback(stopCallback, new Handler(Looper.getMainLooper()));
        capturing = true;
        TXRtmpApi.setVideoCaptureState(true);
    }

    /** Ends capturing: the callback is removed and the projection stopped. */
    static void handleStop(ScreenCapturer capturer) {
        capturer.capturing = false;
        if (capturer.projection != null) {
            // Unregistering before stop() keeps the projection's own stop from calling back into
            // this capturer.
            capturer.projection.unregisterCallback(capturer.stopCallback);
            capturer.projection.stop();
            capturer.projection = null;
        }
    }
}
