/*
 * Checks HwH264Encoder, which wraps a MediaCodec with a Surface input and a worker thread reading
 * its output. Tests fake encoded output by queuing bytes into the codec through encode; the shadow
 * codec copies input to output, so each unit comes out unchanged. While TXRtmpApi is publishing,
 * the worker sends frames with type and dts to TXRtmpApi.frames; otherwise it hands format and
 * data to an output listener. Each test calls stop so the worker ends before the next test's
 * setup.
 */
package com.tencent.rtmp.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.tencent.rtmp.TXRtmpApi;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HwH264EncoderTest extends VideoTestBase {
    /**
     * An SPS and a PPS, each behind a four-byte start code; queued with the codec-config flag,
     * they are put in front of key frames once publishing.
     */
    private static final byte[] SPS_PPS = {0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2};
    /**
     * A key-frame unit behind a start code, queued with KEY_FRAME.
     */
    private static final byte[] KEY = {0, 0, 0, 1, 0x65, 3};

    /**
     * Joins a and b into a new array of length a.length + b.length, to build expected frame bytes.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Test
    public void publishedFramesCarryTheConfigBeforeEachKeyFrame() throws Exception {
        HwH264Encoder encoder = new HwH264Encoder();
        Surface input = encoder.startEncoder(new CameraHelper.EncodeConfig());
        assertNotNull(input);
        // Not publishing yet: frames go nowhere.
        encode(encoder, SPS_PPS, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        encode(encoder, KEY, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        Thread.sleep(100);
        // The sleep gives the worker time to drain both units; the empty list shows they were
        // dropped, not just delayed.
        assertTrue(TXRtmpApi.frames.isEmpty());

        TXRtmpApi.startPublishing();
        // Extra leading zeros are cut at the first start code.
        encode(encoder, new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0x65, 4, 5}, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        // Non-key units come out as type 1 and key frames as type 0, per the asserts below.
        encode(encoder, new byte[] {0, 0, 0, 1, 0x41, 6}, 0);
        encode(encoder, new byte[] {0, 0, 0, 1, 0x41, 7}, 0);
        encode(encoder, KEY, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        waitFor(() -> TXRtmpApi.frames.size() == 4);
        // The config queued before publishing began is still put in front of the first key frame
        // sent.
        assertArrayEquals(concat(SPS_PPS, new byte[] {0, 0, 0, 1, 0x65, 4, 5}), TXRtmpApi.frames.get(0).data);
        assertEquals(0, TXRtmpApi.frames.get(0).type);
        assertEquals(1, TXRtmpApi.frames.get(1).type);
        // Every key frame, not only the first, gets the config in front.
        assertArrayEquals(concat(SPS_PPS, KEY), TXRtmpApi.frames.get(3).data);
        for (int i = 1; i < 4; i++) {
            assertTrue(TXRtmpApi.frames.get(i).dts >= TXRtmpApi.frames.get(i - 1).dts);
        }

        // Changing bit rate and config on a running encoder must not raise event -1303; after
        // stop, encoder becomes null once the worker ends.
        encoder.setBitRate(1500);
        encoder.updateConfig(new CameraHelper.EncodeConfig());
        encoder.stop();
        waitFor(() -> encoder.encoder == null);
        assertTrue(!TXRtmpApi.events.contains(-1303));
    }

    @Test
    public void timestampsNeverGoBack() throws Exception {
        HwH264Encoder encoder = new HwH264Encoder();
        encoder.startEncoder(new CameraHelper.EncodeConfig());
        TXRtmpApi.startPublishing();
        // Frames that came out of order: each later timestamp is older than the one before.
        long time = System.nanoTime();
        // Queued capture times at 0, -20 ms and -40 ms from time, so each is older than the one
        // before.
        encoder.addTimestamp(time);
        encoder.addTimestamp(time - 20000000L);
        encoder.addTimestamp(time - 40000000L);
        encode(encoder, SPS_PPS, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        for (int i = 0; i < 3; i++) {
            encode(encoder, KEY, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        }
        waitFor(() -> TXRtmpApi.frames.size() == 3);
        // The worker keeps each timestamp above the last: an older one becomes last + 1 ns.
        assertTrue(TXRtmpApi.frames.get(1).dts >= TXRtmpApi.frames.get(0).dts);
        assertTrue(TXRtmpApi.frames.get(2).dts >= TXRtmpApi.frames.get(1).dts);
        encoder.stop();
    }

    @Test
    public void withoutPublishingTheListenerGetsFormatAndData() throws Exception {
        List<MediaFormat> formats = Collections.synchronizedList(new ArrayList<>());
        List<Integer> sizes = Collections.synchronizedList(new ArrayList<>());
        HwH264Encoder encoder = new HwH264Encoder();
        encoder.startEncoder(new CameraHelper.EncodeConfig());
        // formatReady is awaited before any listener exists, so the format change has already
        // passed when the listener is installed.
        encode(encoder, SPS_PPS, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        waitFor(() -> encoder.formatReady);
        // A listener installed after the format change still gets the format.
        encoder.setOutputListener(new TXRtmpApi.EncodeOutputListener() {
            @Override
            public void onEncodeFormatChanged(int streamType, MediaFormat format) {
                formats.add(format);
            }

            @Override
            public void onEncodeData(int streamType, ByteBuffer data, MediaCodec.BufferInfo info) {
                sizes.add(info.size);
            }
        });
        waitFor(() -> formats.size() == 1);
        encode(encoder, KEY, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        waitFor(() -> sizes.size() == 1);
        // The listener gets the raw unit, 6 bytes for KEY, with no config put in front as
        // publishing does.
        assertEquals(KEY.length, (int) sizes.get(0));
        encoder.stop();
    }

    @Test
    public void aFailingCodecReportsEvent1303() throws Exception {
        HwH264Encoder encoder = new HwH264Encoder();
        encoder.startEncoder(new CameraHelper.EncodeConfig());
        // Stopping the MediaCodec outside the encoder makes the worker's next codec call fail,
        // which shows up as event -1303.
        encoder.encoder.stop();
        waitFor(() -> TXRtmpApi.events.contains(-1303));
    }

    @Test
    public void aStartThatStartsNoWorkerReturnsAtOnce() throws Exception {
        HwH264Encoder encoder = new HwH264Encoder();
        Surface input = encoder.startEncoder(new CameraHelper.EncodeConfig());
        Surface[] again = new Surface[2];
        // A separate daemon thread, so a start that blocks fails the two-second join instead of
        // hanging the run.
        Thread starts = new Thread(() -> {
            again[0] = encoder.startEncoder(new CameraHelper.EncodeConfig());   // one already runs
            again[1] = new HwH264Encoder().startEncoder(null);
        });
        starts.setDaemon(true);
        starts.start();
        starts.join(2000);
        assertFalse(starts.isAlive());
        // A second start on a running encoder returns its existing Surface, and a start with a
        // null config returns null.
        assertSame(input, again[0]);
        assertNull(again[1]);
        encoder.stop();
    }

    @Test
    public void noEncoderOnTheDeviceGivesNoSurface() {
        // reset removes the encoder that VideoTestBase registered, so no H.264 encoder is found.
        org.robolectric.shadows.ShadowMediaCodecList.reset();
        assertNull(new HwH264Encoder().startEncoder(new CameraHelper.EncodeConfig()));
    }
}
