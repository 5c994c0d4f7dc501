// Stand-in for the native push engine behind TXRtmpApi (its Java bridge); the engine and its
// server are not here. It keeps what reached it, so a run can read it, and publishes only once its
// caller starts publishing.
package com.tencent.rtmp;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class TXRtmpApi {
    public interface EncodeOutputListener {
        void onEncodeFormatChanged(int streamType, MediaFormat format);

        void onEncodeData(int streamType, ByteBuffer data, MediaCodec.BufferInfo info);
    }

    /** A frame that reached the engine: its bytes, type (0 key frame, 1 other) and times in ms. */
    public static final class Frame {
        public final byte[] data;
        public final int type;
        public final long dts;
        public final long pts;

        Frame(byte[] data, int type, long dts, long pts) {
            this.data = data;
            this.type = type;
            this.dts = dts;
            this.pts = pts;
        }
    }

    public static final List<Integer> events = new ArrayList<>();
    public static final List<Frame> frames = new ArrayList<>();
    public static volatile boolean captureState;
    public static volatile boolean frontCamera;
    public static volatile int encFps;
    private static long publishStart;

    public static synchronized void startPublishing() {
        publishStart = System.nanoTime();
    }

    public static synchronized void stopPublishing() {
        publishStart = 0;
    }

    public static synchronized boolean isPublishing() {
        return publishStart != 0;
    }

    /** The publish start in ns, or now when not publishing. */
    public static synchronized long getStartTick(long now) {
        return publishStart != 0 ? publishStart : now;
    }

    public static void onPushEvent(String source, boolean sdk, int event, Bundle params) {
        synchronized (events) {
            events.add(event);
        }
        TXLog.i("TXRtmpApi", "push event " + event + " " + params.getString("EVT_DESCRIPTION"));
    }

    public static void setVideoCaptureState(boolean capturing) {
        captureState = capturing;
    }

    public static void reportEvt40003(int code, String title, String detail) {
        TXLog.w("TXRtmpApi", "report " + code + " " + title + detail);
    }

    public static void switchCamera(boolean front) {
        frontCamera = front;
    }

    public static void setVideoPixel(int width, int height) {
        TXLog.i("TXRtmpApi", "video " + width + "x" + height);
    }

    public static void setVideoEncFPS(int fps) {
        encFps = fps;
    }

    public static void sendVideoWithH264DataWithPTS(byte[] data, int frameType, int gopIndex,
                                                    int gopFrameIndex, long dts, long pts) {
        if (!isPublishing()) {
            return;
        }
        synchronized (frames) {
            frames.add(new Frame(data, frameType, dts, pts));
        }
    }
}
