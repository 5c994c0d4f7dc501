/*
 * Checks that ScreenCapturer stops capturing when the system ends its MediaProjection. A dynamic
 * proxy stands in for IMediaProjection, saving the callback given to start and returning defaults
 * for every other call. The test calls onStop on that callback as the system would. It then runs
 * the main looper so the capturer can react.
 */
package com.tencent.rtmp.video;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjection;
import android.os.Looper;

import com.tencent.rtmp.TXRtmpApi;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenCapturerTest {
    @Test
    public void theSystemEndingTheProjectionStopsCapture() throws Exception {
        // The system side of a projection: it keeps the callback it is given, to end it later.
        IMediaProjectionCallback[] system = new IMediaProjectionCallback[1];
        IMediaProjection impl = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("start")) {
                        system[0] = (IMediaProjectionCallback) args[0];
                    }
                    // Primitive return types need non-null values or unboxing the proxy's result
                    // throws, so boolean gets false, int gets 0 and everything else null.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE
                            : method.getReturnType() == int.class ? 0 : null;
                });
        ScreenCapturer capturer = new ScreenCapturer();
        capturer.start(new MediaProjection(RuntimeEnvironment.getApplication(), impl));
        assertTrue(capturer.capturing);
        assertTrue(TXRtmpApi.captureState);

        system[0].onStop();
        // The stop is handled on the main looper, so idle must run before capturing, captureState
        // and the event are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(capturer.capturing);
        assertFalse(TXRtmpApi.captureState);
        assertTrue(TXRtmpApi.events.contains(-1310));
    }
}
