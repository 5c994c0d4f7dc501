/*
 * Runs a hardware H.264 MediaCodec encoder, fed through an input Surface, on a worker thread.
 * startEncoder starts EncoderWorker and blocks on surfaceLock until setup finishes, then returns
 * the input surface, or null on failure. On each pass the worker runs one queued control task,
 * then polls for output. It caches SPS/PPS, prefixes them to key frames and adjusts timestamps so
 * they increase, then sends frames to the RTMP pusher while publishing or hands raw buffers to an
 * output listener. On exit it frees the codec and surface and reports failures that were not
 * requested stops.
 */
package com.tencent.rtmp.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.LinkedList;

public class HwH264Encoder {

    static final String TAG = "HwH264Encoder";
    /**
     * "video/avc" is the H.264 MIME type, used both for the codec search and for
     * createEncoderByType.
     */
    private final String mimeType = "video/avc";
    MediaCodec encoder = null;
    MediaFormat outputFormat = null;
    EncoderWorker encoderWorker = null;
    private Thread encoderThread = null;
    private Surface inputSurface = null;
    /**
     * Stored by startEncoderThread before the worker starts; the worker reads size, bitrate, fps,
     * GOP, VBR and profile settings from it.
     */
    CameraHelper.EncodeConfig config = null;

    /**
     * Handshake between the thread calling startEncoder and the worker's setup block; inputSurface
     * is assigned inside it.
     */
    private Object surfaceLock = new Object();
    /**
     * Guards pendingTasks, which queueTask fills from any thread and the worker drains.
     */
    private Object queueLock = new Object();

    /**
     * Run on the worker thread, one per loop pass, so a burst of tasks takes one pass each, and a
     * pass can wait up to 50 ms for output.
     */
    private LinkedList<Runnable> pendingTasks= new LinkedList<>();

    // 支持从外部获取编码输出
    TXRtmpApi.EncodeOutputListener outputListener = null;
    /**
     * Set on an output format change only when no listener is attached; startEncoderThread resets
     * it.
     */
    boolean formatReady = false;

    final class EncoderWorker implements Runnable {
        /**
         * Checked on every pass after the queued task runs; once true the loop exits, and the exit
         * path sends no failure event.
         */
        public boolean stopRequested;

        private EncoderWorker() {
            stopRequested = false;
        }

        @Override
        public final void run() {
            Bundle statusBundle = new Bundle();
            statusBundle.putString("EVT_DESCRIPTION", "启动硬编");
            statusBundle.putInt("EVT_PARAM1", 1);
            TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true, 1008, statusBundle);

            ByteBuffer[] encoderOutputBuffers = null;
            MediaCodec.BufferInfo bufferInfo;
            // Each setup step raises this after it succeeds, so the log shows which call threw
            // (for example 2 when configure fails), and cleanup knows that start() ran when it is
            // 5 or more.
            int errStage = 1;

            // Create
            synchronized (surfaceLock) {
                try {
                    outputFormat = null;
                    outputFormat = MediaFormat.createVideoFormat(mimeType, config.width, config.height);
                    // Shifting by 10 multiplies by 1024, so a videoBitrate of 1000 becomes
                    // 1,024,000 bits per second.
                    outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, config.videoBitrate << 10);
                    outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, config.videoFps);
                    // Surface color format: frames arrive through the codec's input surface rather
                    // than through byte buffers.
                    outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.videoGop);

                    String encodeType = "Default";
                    String profile = "base";
                    // The capability queries below (bitrate modes, complexity range, color range)
                    // need API 21, so older devices keep "Default" and "base" and only the basic
                    // format keys.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // here we retrieve capabilities of avc codec
                        MediaCodecInfo mediaCodecInfo = null;
                        int numCodecs = MediaCodecList.getCodecCount();
                        // Takes the first encoder that lists video/avc. If none does,
                        // mediaCodecInfo stays null, the next call throws, and setup fails through
                        // the catch with errStage 1.
                        outer:
                        for (int i = 0; i < numCodecs; i++) {
                            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                            if (!codecInfo.isEncoder()) {
                                continue;
                            }
                            for (String type : codecInfo.getSupportedTypes()) {
                                if (type.equalsIgnoreCase(mimeType)) {
                                    mediaCodecInfo = codecInfo;
                                    break outer;
                                }
                            }
                        }
                        MediaCodecInfo.CodecCapabilities codecCaps = mediaCodecInfo.getCapabilitiesForType(mimeType);
                        MediaCodecInfo.EncoderCapabilities encoderCaps = codecCaps.getEncoderCapabilities();
                        // VBR is used only when it is both requested and supported; in every other
                        // case CBR is set.
                        if (config.enableVbr &&
                                encoderCaps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
                            encodeType = "VBR";
                            outputFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                        } else {
                            encodeType = "CBR";
                            outputFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                        }

                        outputFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel32);
                        outputFormat.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_FULL);
                        Range<Integer> complexityRange = encoderCaps.getComplexityRange();
                        // clamp keeps 5 when it lies in the codec's range and otherwise takes the
                        // nearer bound; with a range of 0..3 it gives 3.
                        outputFormat.setInteger(MediaFormat.KEY_COMPLEXITY, complexityRange.clamp(5));

                        // Ranks the listed profiles: High444 wins at once and ends the loop, and
                        // the rest hold ranks 6 High422, 5 High10, 4 High, 3 Extended, 2 Main, 1
                        // Baseline, each replacing only a lower rank. A list of Baseline, Main and
                        // High ends on High.
                        if (config.enableHighProfile) {
                            int bestProfile = 0;
                            for (MediaCodecInfo.CodecProfileLevel ml : codecCaps.profileLevels) {
                                if (ml.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444) {
                                    outputFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444);
                                    profile = "high444";
                                    break;
                                } else if (ml.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422 && bestProfile < 6) {
                                    bestProfile = 6;
                                    outputFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422);
                                    profile = "high422";
                                }
                                if (ml.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10 && bestProfile < 5) {
                                    bestProfile = 5;
                                    outputFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10);
                                    profile = "high10";
                                }
                                if (ml.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh && bestProfile < 4) {
                                    bestProfile = 4;
                                    outputFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
                                    profile = "high";
                                }
                                if (ml.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileExtended && bestProfile < 3) {
                                    bestProfile = 3;
                                    outputFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileExtended);
                                    profile = "Extended";
                                }
                                if (ml.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileMain && bestProfile < 2) {
                                    bestProfile = 2;
                                    outputFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
                                    profile = "main";
                                }
                                if (ml.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline && bestProfile <= 0) {
                                    bestProfile = 1;
                                    outputFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
                                    profile = "baseline";
                                }
                            }
                        }
                    }

                    String target = Build.MANUFACTURER + "|" + Build.MODEL + "\n" + "API:" + Build.VERSION.SDK_INT + "\n" +
                            "EncodeType:" + encodeType + "\n" + "Profile:" + profile;
                    Log.d("VideoEncodeType", target);

                    encoder = MediaCodec.createEncoderByType(mimeType);
                    errStage = 2;

                    encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    errStage = 3;

                    inputSurface = encoder.createInputSurface();
                    errStage = 4;

                    encoder.start();
                    errStage = 5;

                    encoderOutputBuffers = encoder.getOutputBuffers();
                    errStage = 6;

                } catch (Exception e) {
                    e.printStackTrace();
                    TXLog.e(TAG, "createEncoderByType error[" + errStage + "] : " + e.toString());
                    encoderOutputBuffers = null;
                    // stop() is called only if start() succeeded; release is called whenever a
                    // codec was created.
                    if (errStage >= 5 && encoder != null) {
                        encoder.stop();
                    }
                    if (encoder != null) {
                        encoder.release();
                    }
                    encoder = null;
                    if (inputSurface != null) {
                        inputSurface.release();
                    }
                    inputSurface = null;
                }

                // Called on both the success and the failure path, so startEncoder always wakes;
                // after a failure it finds inputSurface null.
                surfaceLock.notify();
            }

            // A setup failure ends the worker here, without the cleanup and failure event at the
            // end of run.
            if (null == encoder || null == encoderOutputBuffers || inputSurface == null) {
                TXLog.e(TAG, "EncoderWorker return when create encoder error[" + errStage + "]");
                return;
            }

            bufferInfo = new MediaCodec.BufferInfo();

            TXRtmpApi.setVideoPixel(config.width, config.height);
            boolean bEnd = false;
            boolean bEncError = false;
            int encoderStatus;

            // 0: I帧，1: 其他帧
            int frameType;

            // Copy of the last codec-config buffer, which is prefixed to each sync frame.
            byte[] mPPSSPS = null;
            long currentTime;
            long lastFrameTime = 0;
            int nFPSFrameCount = 0;

            // Counts sync frames since the worker started and is passed to the sender with each
            // frame.
            int iFrameIndex = 0;
            // 起推后收到第一个I帧才开始发送
            boolean bTimeMonotone = false;
            // 当前GOP内的帧序号
            int gopFrameIndex = 0;

            long lPTS = 0;

            long startTick = 0;

            while (true) {
                Runnable task;
                synchronized (queueLock) {
                    if (null != pendingTasks && !pendingTasks.isEmpty()) {
                        task = pendingTasks.removeFirst();
                    } else {
                        task = null;
                    }
                }
                if (null != task) {
                    task.run();
                }

                // Checked after the queued task runs, so a stop task takes effect before the next
                // dequeue.
                if (bEnd || stopRequested) {
                    break;
                }

                try {
                    // Waits up to 50,000 µs (50 ms), which bounds how long queued tasks sit while
                    // no output arrives.
                    encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 50000L);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    TXLog.e(TAG, "dequeueOutputBuffer error:" + e);
                    bEncError = true;
                    break;
                }

                // No output yet: nothing to do, so the loop goes round again and serves the task
                // queue.
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Output indices now refer to the new buffer array, so the array is fetched
                    // again.
                    encoderOutputBuffers = encoder.getOutputBuffers();
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    outputFormat = encoder.getOutputFormat();
                    if (outputFormat != null) {
                        TXLog.d(TAG, "New format " + outputFormat);
                    }

                    // 支持从外部获取编码输出
                    TXLog.w(TAG, "record:encoder format change listener:" + outputListener);
                    // With a listener the new format goes to it; without one, formatReady marks
                    // the format as available.
                    if (outputListener != null) {
                        outputListener.onEncodeFormatChanged(0, outputFormat);
                    } else {
                        formatReady = true;
                    }
                } else if (encoderStatus < 0) {
                    // Any other negative status is treated as an encoder failure and ends the
                    // loop.
                    bEncError = true;
                    break;
                } else {
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                    if (encodedData == null) {
                        TXLog.e(TAG, "============It's NULL. BREAK! dequeueOutputBuffer encoderStatus:" + encoderStatus + " =============");
                        bEncError = true;
                        break;
                    }

                    byte[] encodedDataBytes = new byte[bufferInfo.size];
                    ((Buffer) encodedData).position(bufferInfo.offset);
                    ((Buffer) encodedData).limit(bufferInfo.offset + bufferInfo.size);
                    encodedData.get(encodedDataBytes, 0, bufferInfo.size);

                    // 输出以多个0字节开头时，从第一个起始码处截取
                    if (bufferInfo.size > 5 &&
                            encodedDataBytes[0] == 0 && encodedDataBytes[1] == 0 && encodedDataBytes[2] == 0
                            && encodedDataBytes[3] == 0 && encodedDataBytes[4] == 0 && encodedDataBytes[5] == 0) {

                        // Runs only when the first six bytes are zero. It searches from index 3
                        // for 00 00 00 01 and drops the bytes before the match. A buffer of eight
                        // zeros followed by 01 matches at i=5 and keeps 00 00 00 01 and everything
                        // after it. Without a match the array is left as is.
                        for (int i = 3; i < encodedDataBytes.length - 4; i++) {
                            if (encodedDataBytes[i] == 0 && encodedDataBytes[i + 1] == 0
                                    && encodedDataBytes[i + 2] == 0 && encodedDataBytes[i + 3] == 1) {
                                byte[] pDstData = new byte[encodedDataBytes.length - i];
                                System.arraycopy(encodedDataBytes, i, pDstData, 0, pDstData.length);
                                encodedDataBytes = pDstData;
                                break;
                            }
                        }
                    }

                    // A zero-size buffer ends encoding: it is released, bEnd is set, and the next
                    // pass runs one more queued task before breaking.
                    if (bufferInfo.size == 0) {
                        //空帧，当做输出结束帧处理
                        try {
                            encoder.releaseOutputBuffer(encoderStatus, false);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        bEnd = true;
                        continue;
                    }

                    //缓存SPS/PPS配置数据
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                        // Config data is cached, reusing the array when the length matches, and is
                        // not sent as a frame of its own.
                        if (mPPSSPS == null || mPPSSPS.length != encodedDataBytes.length) {
                            mPPSSPS = new byte[encodedDataBytes.length];
                        }
                        System.arraycopy(encodedDataBytes, 0, mPPSSPS, 0, encodedDataBytes.length);
                        encoder.releaseOutputBuffer(encoderStatus, false);
                        continue;
                    }

                    // Prefixing the cached parameter sets makes each key frame carry its own
                    // SPS/PPS, and starts a new GOP count.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) == MediaCodec.BUFFER_FLAG_SYNC_FRAME) {
                        iFrameIndex++;
                        byte[] pAllData = new byte[mPPSSPS.length + encodedDataBytes.length];
                        System.arraycopy(mPPSSPS, 0, pAllData, 0, mPPSSPS.length);
                        System.arraycopy(encodedDataBytes, 0, pAllData, mPPSSPS.length, encodedDataBytes.length);
                        encodedDataBytes = pAllData;
                        frameType = 0;
                        gopFrameIndex = 0;
                    } else {
                        frameType = 1;
                    }

                    // 编码过程中会存在丢帧的情况，这里确保传入的视频时间戳单调递增
                    lPTS = pollTimestamp();
                    if (lPTS == 0) {
                        lPTS = System.nanoTime();
                    }

                    // Forces the value above the previous one. For example, with lastTimestamp
                    // 1000 and a polled value of 900, lPTS becomes 1001.
                    if (lPTS <= lastTimestamp) {
                        lPTS = lastTimestamp + 1;
                    }

                    // Caps the value at the codec's presentation time converted to nanoseconds; 2
                    // µs caps it at 2000 ns.
                    if (lPTS > bufferInfo.presentationTimeUs * 1000) {   // 如果超前的话，直接取presentationTimeUs
                        lPTS = bufferInfo.presentationTimeUs * 1000;
                    }

                    lastTimestamp = lPTS;

                    // While publishing, frames go to the RTMP sender; otherwise they go to the
                    // output listener, if one is set.
                    if (TXRtmpApi.isPublishing()) {
                        if (0 == startTick) {
                            // Fetched once, at the first published frame; both sent timestamps are
                            // measured from it.
                            startTick = TXRtmpApi.getStartTick(System.nanoTime());
                        }

                        currentTime = System.nanoTime() / 1000 / 1000;
                        if (lastFrameTime == 0) {
                            // The first published frame starts the measuring window, so the first
                            // rate is computed over real elapsed time.
                            lastFrameTime = currentTime;
                        }
                        nFPSFrameCount++;
                        // Reports the rate once a window passes 2000 ms; 50 frames over 2100 ms
                        // gives 50*1000/2100 = 23 fps.
                        if (currentTime > lastFrameTime + 2000) {
                            TXRtmpApi.setVideoEncFPS((int) (nFPSFrameCount * 1000 / (currentTime - lastFrameTime)));
                            lastFrameTime = currentTime;
                            nFPSFrameCount = 0;
                        }

                        // Nothing is sent until the first key frame after publishing starts, so
                        // the stream begins on a decodable frame.
                        if (!bTimeMonotone && frameType == 0) {
                            bTimeMonotone = true;
                        }

                        if (bTimeMonotone) {
                            // Both times passed are milliseconds after startTick: one from the
                            // adjusted lPTS, one from the codec's presentation time. A
                            // presentation time of 5,000,000 µs with startTick 2,000,000,000 ns
                            // gives 5000 - 2000 = 3000.
                            currentTime = bufferInfo.presentationTimeUs / 1000 - startTick / 1000 / 1000;
                            TXRtmpApi.sendVideoWithH264DataWithPTS(encodedDataBytes, frameType,
                                    iFrameIndex,
                                    gopFrameIndex,
                                    (lPTS - startTick) / 1000 / 1000,
                                    currentTime);
                            // The key frame is sent with index 0 and each later frame in its GOP
                            // with the next index.
                            gopFrameIndex++;
                        }
                    } else if (outputListener != null) {
                        // 支持从外部获取编码输出
                        ((Buffer) encodedData).position(bufferInfo.offset);
                        // The position is rewound to the offset because the earlier get advanced
                        // it. The listener receives the codec's own buffer, which is released
                        // right after this call, so it must use the data before returning.
                        outputListener.onEncodeData(0, encodedData, bufferInfo);
                    }

                    // An end-of-stream flag makes the loop exit on the next pass, after the buffer
                    // is released.
                    bEnd = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    try {
                        encoder.releaseOutputBuffer(encoderStatus, false);
                    } catch (IllegalStateException e) {
                        bEncError = true;
                        e.printStackTrace();
                        TXLog.e(TAG, "releaseOutputBuffer error:" + e);
                        break;
                    }
                }
            }

            TXLog.w(TAG, "exit hw264 encode thread!!! + bEncFailed:" + bEncError);
            // Tasks still queued when the worker exits are discarded.
            synchronized (queueLock) {
                if (null != pendingTasks) {
                    pendingTasks.clear();
                }
            }

            try {
                if (null != encoder) {
                    encoder.stop();
                    encoder.release();
                }
                encoder = null;
            } catch (IllegalStateException e) {
                // If stop throws, the codec is still released so it does not stay allocated.
                e.printStackTrace();
                TXLog.w(TAG, "mediacodec stop error:" + e);
                encoder.release();
                encoder = null;
            }

            if (inputSurface != null) {
                inputSurface.release();
            }
            inputSurface = null;

            outputFormat = null;
            encoderThread = null;

            // A failure event is sent only when the loop broke on an error and no stop was
            // requested.
            if (!stopRequested && bEncError) {
                Bundle params = new Bundle();
                params.putString("EVT_DESCRIPTION", "硬编失败");
                params.putLong("EVT_TIME", System.currentTimeMillis());
                TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true,
                        -1303, params);

                TXRtmpApi.reportEvt40003(2006, "Android HW encode failed", " Device:"
                        + Build.MANUFACTURER + "|" + Build.MODEL + " Width:" + config.width + " Height:"
                        + config.height + " videoBitRate:" + config.videoBitrate
                        + "kbps FPS:" + config.videoFps + " GOP:" + config.videoGop);
            }
        }
    }

    /**
     * FIFO of frame times from addTimestamp, read by the worker one per encoded frame; both
     * accessors are synchronized on this object.
     */
    private ArrayDeque<Long> timestamps = new ArrayDeque<>(10);
    /**
     * Tasks queued here run on the worker thread between output buffers, in the order they were
     * added.
     */
    private void queueTask(Runnable task) {
        synchronized (queueLock) {
            if(null != pendingTasks) {
                pendingTasks.add(task);
            }
        }
    }

    public final void setOutputListener(TXRtmpApi.EncodeOutputListener listener) {
        queueTask(new SetOutputListenerTask(this, listener));
    }

    public final synchronized void addTimestamp(long ts){
        timestamps.add(ts);
    }
    /**
     * Last timestamp handed to the sender, in nanoseconds. It is never reset, so it carries over
     * when the encoder restarts.
     */
    private long lastTimestamp = 0;
    private synchronized long pollTimestamp() {
        Long ts = timestamps.poll();
        return ts == null ? 0 : ts;
    }

    /**
     * Holds surfaceLock while starting the worker, so its notify cannot arrive before this wait.
     * Waits only when a worker was started. Returns null if setup failed.
     */
    public final Surface startEncoder(CameraHelper.EncodeConfig cfg) {
        synchronized (surfaceLock) {
            try {
                if (startEncoderThread(cfg)) {
                    surfaceLock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return inputSurface;
    }

    /**
     * The listener is set before the worker starts, so the first format change goes to it instead
     * of setting formatReady.
     */
    public final Surface startEncoderWithListener(CameraHelper.EncodeConfig cfg, TXRtmpApi.EncodeOutputListener listener) {
        synchronized (surfaceLock) {
            try {
                outputListener = listener;
                if (startEncoderThread(cfg)) {
                    surfaceLock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return inputSurface;
    }

    /** Returns whether a worker was started. */
    private boolean startEncoderThread(CameraHelper.EncodeConfig cfg) {
        // The Surface input path needs API 18; below that nothing starts and callers get the
        // current inputSurface without waiting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }

        if (cfg == null) {
            return false;
        }

        // While an encoder exists no second worker starts; the caller returns without waiting and
        // gets the existing surface.
        if (null == encoder) {
            config = cfg;
            formatReady = false;
            encoderWorker = new EncoderWorker();
            encoderThread = new Thread(encoderWorker, "HW264EncoderSurface");
            encoderThread.start();
            return true;
        }
        return false;
    }

    /**
     * Queued, so the encoder stops on the worker's next pass rather than during this call.
     */
    public final void stop() {
        queueTask(new StopEncodeTask(this));
    }

    public final void setBitRate(int bitRate) {
        queueTask(new SetBitrateTask(this, bitRate));
    }

    public final void updateConfig(CameraHelper.EncodeConfig cfg) {
        queueTask(new UpdateConfigTask(this, cfg));
    }

    /**
     * Null before setup completes, after a failed setup, and after the worker exits.
     */
    public final Surface getInputSurface() {
        return inputSurface;
    }

}
