/*
 * Manages one camera for a view. acquire claims a process-wide slot, so only one helper holds the
 * camera at a time. open picks the camera and preview size and records them in the config's
 * CameraInfo. tryRenderFrame asks the view to draw while the camera is open, and release closes
 * the camera and frees the slot. open writes into the config that acquire stored, so acquire must
 * come first.
 */
package com.tencent.rtmp.video;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;

import java.util.List;

/**
 * Opens and holds the camera for one BeautySurfaceView at a time.
 */
public class CameraHelper {
    /** Told on the main thread where a touch focused. */
    public interface FocusListener {
        void onFocusRect(Rect rect);
    }

    /** Which camera, and whether a touch focuses. */
    public static class CameraSettings implements Cloneable {
        public boolean frontCamera = true;
        public boolean touchFocus = true;

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    /** What the opened camera is: filled when it opens. */
    public static class CameraInfo implements Cloneable {
        public boolean frontFacing;
        public int rotation;
        public int previewWidth;
        public int previewHeight;
        public boolean focusAreaSupported;
        public boolean meteringAreaSupported;

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    /** Capture, beauty and encoder settings; sizes in pixels, bit rates in kbps. */
    public static class EncodeConfig implements Cloneable {
        public Context context;
        public CameraSettings cameraSettings = new CameraSettings();
        public CameraInfo cameraInfo = new CameraInfo();
        /**
         * Separate from cameraSettings.frontCamera, which is the field open reads.
         */
        public boolean frontFacing = true;
        public int captureWidth = 640;
        public int captureHeight = 480;
        public int width = 368;
        public int height = 640;
        public int videoFps = 20;
        public int videoGop = 3;
        public int videoBitrate = 800;
        public int videoMinBitrate = 400;
        public int videoMaxBitrate = 1200;
        public boolean hardwareEncode = false;
        public boolean enableHwEncoder = true;
        public boolean hwEncodeReady = false;
        public boolean enableVbr = false;
        public boolean enableHighProfile = false;
        public boolean autoQualityAdjust = false;
        public boolean optionEnabled = false;
        public int customSetting = 0;
        public int beautyLevel = 0;
        public int brightnessLevel = 0;
        public boolean mirror = false;
        public int effectFilterType = 0;
        public int extraFilterType = 0;
        public String imageFilterPath = "";
        public String greenScreenFile = null;
        public FocusListener focusListener = null;

        /**
         * clone is shallow, so the nested settings and info are cloned here to keep copies
         * independent; context, the strings and focusListener stay shared.
         */
        public EncodeConfig copy() {
            try {
                EncodeConfig copy = (EncodeConfig) clone();
                copy.cameraSettings = (CameraSettings) cameraSettings.clone();
                copy.cameraInfo = (CameraInfo) cameraInfo.clone();
                return copy;
            } catch (CloneNotSupportedException e) {
                // Never reached, since every class cloned here implements Cloneable.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Guarded by the class lock in acquire and release; null while no helper holds the camera.
     */
    private static CameraHelper owner;
    private Camera camera;
    private EncodeConfig config;

    /** Claims the camera for this helper; false while another one holds it. */
    final boolean acquire(BeautySurfaceView view, EncodeConfig config) {
        synchronized (CameraHelper.class) {
            // A helper that already holds the slot may acquire again, which only replaces its
            // config.
            if (owner != null && owner != this) {
                return false;
            }
            owner = this;
        }
        this.config = config;
        return true;
    }

    /** Opens the front or back camera, as the settings say, at the preview size nearest the capture size. */
    final boolean open(BeautySurfaceView view) {
        try {
            // Falls back to camera 0 when no camera faces the wanted way.
            int id = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            int wanted = config.cameraSettings.frontCamera
                    ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == wanted) {
                    id = i;
                    break;
                }
            }
            // Reloads info for the chosen id: after a loop with no match, info holds the last
            // camera's data, not camera 0's.
            if (Camera.getNumberOfCameras() > 0) {
                Camera.getCameraInfo(id, info);
            }
            // Camera.open throws a RuntimeException when the camera is busy or missing; the catch
            // turns that into false after closing.
            camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size best = null;
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            for (Camera.Size size : sizes == null ? java.util.Collections.<Camera.Size>emptyList() : sizes) {
                // Picks the size whose pixel count is nearest the capture size, and a tie keeps
                // the earlier size. For 640x480 (307200), 352x288 differs by 205824 and 800x600 by
                // 172800, so 800x600 wins.
                if (best == null || Math.abs(size.width * size.height - config.captureWidth * config.captureHeight)
                        < Math.abs(best.width * best.height - config.captureWidth * config.captureHeight)) {
                    best = size;
                }
            }
            // With no supported sizes listed, the capture size is requested as it is.
            int width = best != null ? best.width : config.captureWidth;
            int height = best != null ? best.height : config.captureHeight;
            parameters.setPreviewSize(width, height);
            camera.setParameters(parameters);

            config.cameraInfo.frontFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            // The sensor's mounting angle in degrees.
            config.cameraInfo.rotation = info.orientation;
            config.cameraInfo.previewWidth = width;
            config.cameraInfo.previewHeight = height;
            // Touch focus and metering need the camera to allow at least one area.
            config.cameraInfo.focusAreaSupported = parameters.getMaxNumFocusAreas() > 0;
            config.cameraInfo.meteringAreaSupported = parameters.getMaxNumMeteringAreas() > 0;
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            closeCamera();
            return false;
        }
    }

    final Camera getCamera(BeautySurfaceView view) {
        return camera;
    }

    final void closeCamera() {
        if (camera != null) {
            // Stops the preview before releasing; the field is nulled so a second call does
            // nothing.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Closes the camera and lets another helper claim it. */
    final void release() {
        // Closes first, then frees the slot only if this helper holds it.
        closeCamera();
        synchronized (CameraHelper.class) {
            if (owner == this) {
                owner = null;
            }
        }
    }

    /** Asks for a draw while the camera is open; decodeThread callers get the same. */
    final boolean tryRenderFrame(BeautySurfaceView view, boolean decodeThread) {
        if (camera == null) {
            return false;
        }
        view.requestRender();
        return true;
    }
}
