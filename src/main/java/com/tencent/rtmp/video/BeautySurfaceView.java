/*
 * Draws camera preview frames through a GL filter chain, both to this view and, when hardware
 * encoding is on, to an H.264 encoder's input surface. The camera writes into a SurfaceTexture
 * bound to an external OES texture. Each onDrawFrame drains the task queue, paces frames to
 * frameRate, latches the newest frame and runs baseFilter, then beautyFilter and overlayFilter
 * when present, then an optional custom process listener. It draws the result to the encoder with
 * previewRenderer and to the screen with screenFilter. Most setters queue Runnables on taskQueue
 * so GL state changes only on the render thread, while open, start and stop go through queueEvent
 * with an eventCounter token. openCamera builds the chain before starting preview, and closeCamera
 * and releaseResources tear it down.
 */
package com.tencent.rtmp.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.tencent.rtmp.TXLivePusher;
import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;

import gpu.image.render.gl.filter.OutputFilter;
import gpu.image.render.gl.filter.Rotation;
import gpu.image.render.gl.filter.TextureUtil;
import gpu.image.render.gl.filter.util.TexCoords;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * State here is shared between the UI thread, where setters and touch events arrive, and the GL
 * thread, where onDrawFrame, openCamera and releaseResources run. The view is its own Renderer and
 * its own autofocus callback.
 */
public class BeautySurfaceView extends TXGLSurfaceView implements Camera.AutoFocusCallback, GLSurfaceView.Renderer {
	static final String TAG = "BeautySurfaceView";
	/**
	 * Static, so the final overload error is logged at most once per process, across all
	 * instances.
	 */
	private static boolean overloadWarned;

	Camera camera;
	Surface encoderInputSurface;
	CameraHelper.EncodeConfig encodeConfig;
	Context context;
	boolean cameraStarted = false;
	int rotation = 0;
	HwH264Encoder hwEncoder;
	TXGLSurfaceView.EncoderSurface encoderSurface;
	/**
	 * Written by each swapBuffer in onDrawFrame, returned from afterSwapBuffer, and reset to
	 * success by releaseResources.
	 */
	private int eglResult = EGL10.EGL_SUCCESS;                                  // swapBuffer 返回结果
	private final FloatBuffer vertexBuffer;                                     // 2D顶点缓冲

	/**
	 * Set when the config carries a green screen file; it forces beautyFilter to run even when
	 * beauty and brightness are both 0.
	 */
	boolean hasGreenScreen;
	boolean greenScreenEnabled;
	boolean greenScreenFlag;
	float aspectRatio;                                                          // 采集画面宽/高

	/**
	 * Rewritten by openCamera from the display rotation and handed to
	 * screenFilter.adjustOutputWHRatio.
	 */
	final FloatBuffer texCoordBuffer;
	/**
	 * True only after startPreview succeeds; while false, onDrawFrame only sleeps and
	 * tryRenderFrame returns false.
	 */
	boolean isPreviewing = false;
	/**
	 * 1 after a successful openCamera, 0 after closeCamera.
	 */
	int cameraState = 0;
	private int outputTexture = 0;
	private float[] transformMatrix;                                            // SurfaceTexture 的变换矩阵

	// 上层滤镜
	BaseFilter baseFilter;
	BeautyFilter beautyFilter;
	BitmapFilter overlayFilter;
	ImageFilter imageFilter;
	ImageFilter extraFilter;
	ImageFilter effectFilter;

	// 绘制到屏幕的输出滤镜
	OutputFilter screenFilter;

	// 发布端自定义预处理接口
	private TXLivePusher.VideoCustomProcessListener customProcessListener;

	// 相机数据流输入
	SurfaceTexture surfaceTexture;
	PreviewRenderer previewRenderer;

	CameraHelper cameraHelper = new CameraHelper();

	int viewWidth = 0;
	int viewHeight = 0;
	int previewWidth = 0;
	int previewHeight = 0;
	/**
	 * Starts at 1 so the pacing division in onDrawFrame never divides by zero before openCamera
	 * copies videoFps in.
	 */
	int frameRate = 1;
	long frameCount = 0;
	long fpsStartTime = 0;
	/**
	 * -1 means no texture is allocated; openCamera creates one only in that case, and
	 * releaseResources deletes it and restores -1.
	 */
	int oesTextureId = -1;                                                      // texture used for video frames
	/**
	 * A start waiting for onSurfaceChanged, set when a config arrives before the surface is bound
	 * or when the surface is recreated.
	 */
	private boolean startPending = false;

	private boolean autoFocusEnabled = true;
	private boolean autoAdjustQuality = false;                                  // 是否自动调整画质
	private boolean beautyAutoAdjust = true;
	private float qualityFactor = 0.75f;                                        // 实际帧率低于 帧率*此值 时降级
	/**
	 * Token bumped by every start and stop, so a queued start event carries the counter value from
	 * the moment it was queued.
	 */
	int eventCounter = 0;
	Handler mainHandler;
	Bitmap watermarkBitmap = null;
	float beautyLevelValue = 0.5f;
	private int zoomCache = 0;
	private boolean hasConfig = false;

    private long[] timestamps = new long[10];

	SurfaceTexture.OnFrameAvailableListener frameListener = new PreviewHolder(this);

	// touch focus
	private Matrix matrix = new Matrix();
	/**
	 * Lazily set by calcFocusRect to 70dp in pixels, rounded; 0 means not computed yet.
	 */
	private int touchSizePx = 0;                                                // 对焦框边长(px)

    TXRtmpApi.EncodeOutputListener eventListener = null;

    /**
     * Guarded by its own monitor in queueTask, runNextTask and tryRenderFrame.
     */
    private final Queue<Runnable> taskQueue;                                    // 主绘制线程的 task 队列 taskQueue

	/**
	 * Lets onDrawFrame move past its wait for the first frame; always returns true.
	 */
	static boolean markFrameReady(BeautySurfaceView view) {
		view.cameraStarted = true;
		return true;
	}

	static boolean clearPreviewing(BeautySurfaceView view) {
		view.isPreviewing = false;
		return false;
	}

	static long resetFpsStartTime(BeautySurfaceView view) {
		view.fpsStartTime = 0L;
		return 0L;
	}

	static long resetFrameCount(BeautySurfaceView view) {
		view.frameCount = 0L;
		return 0L;
	}

	/** The encoder's rate follows the rate the view paces at. */
	static void updateFrameRateLimit(BeautySurfaceView view) {
		// Only copies the value into the config; applyFrameRate pushes it to a running encoder.
		view.encodeConfig.videoFps = view.frameRate;
	}

	/** Hands the rate to a running encoder and restarts pacing from the next frame. */
	static void applyFrameRate(BeautySurfaceView view) {
		if (view.hwEncoder != null) {
			view.hwEncoder.updateConfig(view.encodeConfig);
		}
		resetFpsStartTime(view);
		resetFrameCount(view);
	}

	/** Before a start: drawing waits for the first frame of the camera that the start opens. */
	static void resetPendingTasks(BeautySurfaceView view) {
		view.cameraStarted = false;
	}

	protected final Context getRenderContext() {
		return context;
	}

	/**
	 * Stores config.copy() under the view lock, so later changes the caller makes to its own
	 * object are not picked up here; isHWEncodeReady reads it under the same lock.
	 */
	public final void setConfig(CameraHelper.EncodeConfig config) {
		synchronized (this) {
			hasConfig = true;
			encodeConfig = config.copy();
			encodeConfig.context = context;
			autoAdjustQuality = encodeConfig.autoQualityAdjust;

			// Each restart carries the incremented eventCounter, so an event queued earlier holds
			// an older value than the current counter. If the surface is not bound yet, the start
			// is deferred to onSurfaceChanged through startPending.
			if (isSurfaceBind()) {
				eventCounter++;
				queueEvent(new TokenCheckedRestart(this, eventCounter));
			} else {
				startPending = true;
			}
		}
	}

	/**
	 * Runs through GLSurfaceView.queueEvent rather than taskQueue, because taskQueue is drained
	 * only while previewing and the camera is not open yet.
	 */
	public final void requestOpenCamera() {
		queueEvent(new OpenCameraTask(this));
	}

	/**
	 * Goes through taskQueue, so it runs only once onDrawFrame is previewing and draining tasks.
	 */
	public final void requestCloseCamera() {
		queueTask(new EncoderRestarter(this));
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		synchronized (this) {
			if (hasConfig) {
				startPending = true;
			} else {
				startPending = false;
			}
		}
		super.surfaceCreated(holder);
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		queueEvent(new SurfaceDestroyedTask(this));
		super.surfaceDestroyed(holder);
	}

	/**
	 * Asks for an RGBA8888 config with a 16-bit depth buffer and no stencil. Continuous mode makes
	 * onDrawFrame poll, and it idles with short sleeps. The vertex and texture buffers are direct
	 * and in native order because GL reads them from native memory. The rotation-0 coordinates are
	 * defaults that openCamera replaces.
	 */
	public BeautySurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// 指定 GLES 版本，目前版本为 GLES 2.0，传入版本号 2
		setEGLContextClientVersion(2);
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		setRenderer(this);
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

		this.context = context;
		mainHandler = new Handler(this.context.getMainLooper());
		taskQueue = new LinkedList<>();
		vertexBuffer =
				ByteBuffer.allocateDirect(TexCoords.VERTICES.length * 4).
						order(ByteOrder.nativeOrder()).
						asFloatBuffer();
		vertexBuffer.put(TexCoords.VERTICES).position(0);
		texCoordBuffer =
				ByteBuffer.allocateDirect(TexCoords.TEX_COORDS.length * 4)
						.order(ByteOrder.nativeOrder()).
						asFloatBuffer();
		float[] texCoord = TexCoords.getTexCoords(Rotation.ROTATION_0, false, true);
		texCoordBuffer.put(texCoord).position(0);
		transformMatrix = new float[16];
	}

	public static void onActivityPause() {
	}

	public static void onActivityResume() {
	}

	public static void onStop() {
	}

	public static void onDestroy() {
	}

	/**
	 * Reports support only when the camera exists, reports a max zoom above 0 and says zoom is
	 * supported.
	 */
	public final boolean isZoomSupported() {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			if (parameters.getMaxZoom() > 0) {
				return parameters.isZoomSupported();
			}
		}
		return false;
	}

	public final int getMaxZoom() {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			return parameters.getMaxZoom();
		}
		return 0;
	}

	/**
	 * Applied directly on the caller's thread. Returns true only when setParameters accepts a
	 * value in 0..maxZoom; an out-of-range value is logged and rejected.
	 */
	public final boolean setZoom(int zoom) {
		boolean ret = false;
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();

			if (parameters.getMaxZoom() <= 0 || !parameters.isZoomSupported()) {
				TXLog.e(TAG, "camera not support zoom!");
			} else {
				if (zoom >= 0 && zoom <= parameters.getMaxZoom() ) {
					try {
						parameters.setZoom(zoom);
						camera.setParameters(parameters);
						ret = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					TXLog.e(TAG, "invalid zoom value : " + zoom + ", while max zoom is " + parameters.getMaxZoom());
				}
			}
		}
		return ret;
	}

	/**
	 * The input is clamped to [-1, 1] and scaled by the camera's max index, then truncated to int.
	 * For example, with min -12 and max 12, a value of 0.5 gives 6. With min -6 and max 12, a
	 * value of -1 gives -12, which is below min, so it is skipped. setParameters runs even when
	 * nothing changed.
	 */
	public final void setExposureCompensation(float value) {
		if (camera != null) {
			if (value > 1) value = 1;
			if (value < -1) value = -1;
			Camera.Parameters parameters = camera.getParameters();
			int min = parameters.getMinExposureCompensation();
			int max = parameters.getMaxExposureCompensation();
			if (min != 0 && max != 0) {
				float exposure = max * value;
				if (exposure <= max && exposure >= min) {
					TXLog.d(TAG, "camera setExposureCompensation: " + exposure);
					parameters.setExposureCompensation((int) exposure);
				}
			} else {
				TXLog.e(TAG, "camera not support setExposureCompensation!");
			}

			try {
				camera.setParameters(parameters);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Clearing hasConfig stops surfaceCreated from scheduling an automatic restart. The bump
	 * leaves any start queued earlier holding an older token than the current counter.
	 */
	public final void stopPreview() {
		synchronized (this) {
			hasConfig = false;
			eventCounter++;
		}
		queueEvent(new StopPreviewTask(this));
	}

	/**
	 * The level is clamped into 0..9 in the config at once, so the beautyLevel check in the next
	 * onDrawFrame sees it; the filter itself is updated later by the queued task on the GL thread.
	 */
	public final void setBeautyLevel(int beautyLevel) {
		if (beautyLevel < 0) {
			encodeConfig.beautyLevel = 0;
		} else if (beautyLevel > 9) {
			encodeConfig.beautyLevel = 9;
		} else {
			encodeConfig.beautyLevel = beautyLevel;
		}
		queueTask(new BeautyLevelTask(this, beautyLevel));
	}

	public final void setBrightnessLevel(int brightnessLevel) {
		if (brightnessLevel < 0) {
			encodeConfig.brightnessLevel = 0;
		} else if (brightnessLevel > 9) {
			encodeConfig.brightnessLevel = 9;
		} else {
			encodeConfig.brightnessLevel = brightnessLevel;
		}

		queueTask(new BrightnessTask(this, brightnessLevel));
	}

	/**
	 * 给渲染线程加 task
	 * @param filterId 滤镜 id
	 */
	public final void setFilterType(int filterId) {
		queueTask(new FilterTypeTask(this, filterId));
	}

	/**
	 * @param config 发布端音视频参数数据
	 */
	public final void setConfigAsync(CameraHelper.EncodeConfig config) {
		queueTask(new ConfigUpdater(this, config));
	}

	/**
	 * SurfaceSizeTask takes height before width, the same order onSurfaceChanged uses.
	 */
	public final void setPreviewSize(int viewWidth, int viewHeight) {
		queueTask(new SurfaceSizeTask(this, viewHeight, viewWidth));
	}

	/**
	 * The flag changes at once so the next overload check in onDrawFrame sees it; the GL-side
	 * change waits in the queue.
	 */
	private void setBeautyAutoAdjust(boolean beautyOn) {
		beautyAutoAdjust = beautyOn;
		queueTask(new AutoAdjustTask(this, beautyOn));
	}

	/**
	 * Read only by openCamera, so a new rotation takes effect at the next open.
	 */
	public final void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public final void requestRestartCamera() {
		queueTask(new CameraSwitcher(this));
	}

	/**
	 * Holding the taskQueue lock keeps this from interleaving with queueTask and runNextTask on
	 * other threads.
	 */
	public final boolean tryRenderFrame(boolean decodeThread) {
		synchronized (taskQueue) {
			if (!isPreviewing) {
				return false;
			}
			return cameraHelper.tryRenderFrame(this, decodeThread);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		GLES20.glDisable(GL10.GL_DEPTH_TEST);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		queueTask(new SurfaceSizeTask(this, height, width));

		synchronized (this) {
			if (startPending) {
				if (!isSurfaceBind()) {
					throw new RuntimeException("Fatal Error While Start Publishing!");
				}
				startPending = false;
				eventCounter++;
				queueEvent(new TokenCheckedStart(this, eventCounter));
			}
		}

		GLES20.glViewport(0, 0, viewWidth, viewHeight);
	}

	/**
	 * A 5 ms back-off that keeps continuous render mode from spinning while there is nothing to
	 * draw.
	 */
	private static void sleepBriefly() {
		try {
			Thread.sleep(5);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (!isPreviewing) {
			sleepBriefly();
			return;
		}

		// 顺序执行 taskQueue 里边的 task
		while (runNextTask(taskQueue)) {
		}

		if (!cameraStarted) {
			sleepBriefly();
			return;
		}

		// 按配置帧率控制绘制间隔
		long curTime = System.currentTimeMillis();
		// Frame pacing: draw only when the elapsed time reaches frameCount frames at frameRate.
		// For example, at frameRate 15 the 4th frame (frameCount 3) waits until 200 ms after
		// fpsStartTime. frameRate must be nonzero; it starts at 1 and openCamera replaces it with
		// encodeConfig.videoFps.
		if (curTime - fpsStartTime >= frameCount * 1000 / frameRate) {
			// An fpsStartTime of 0 marks a fresh window. The first frame always passes, since
			// frameCount is 0 and the threshold is 0, and it starts the window.
			if (fpsStartTime == 0) fpsStartTime = curTime;
			frameCount++;

            // 每 2 秒统计一次实际帧率，帧率不足时逐级降低处理负载
            if (curTime - fpsStartTime > 2000) {
				boolean adjusted = false;

				if (autoAdjustQuality) {

					// 重新计算当前 FPS
					curTime = System.currentTimeMillis();
					int realFrameRate = (int) (frameCount * 1000 / (curTime - fpsStartTime));
					if (realFrameRate < (int) (frameRate * qualityFactor)) {
						// For small encodes (short side under 400), the first step toggles beauty
						// auto-adjust off. If it is already off and the config allows auto
						// quality, StateResetter is queued and auto-adjust is turned back on.
						// Setting `adjusted` keeps the general ladder below from also stepping in
						// the same window.
						int minSide = encodeConfig.width < encodeConfig.height ? encodeConfig.width : encodeConfig.height;
						if (minSide < 400) {
							if (beautyAutoAdjust) {
								TXLog.w(TAG, "GPU overload! Auto adjusting.");
								adjusted = true;
								setBeautyAutoAdjust(false);
							} else if (encodeConfig.autoQualityAdjust) {
								TXLog.w(TAG, "GPU overload! Auto adjusting.");
								adjusted = true;
								queueTask(new StateResetter(this));
								setBeautyAutoAdjust(true);
							}
						}
						// Ladder: turn off beauty auto-adjust, then zero beautyLevel, then zero
						// brightnessLevel, then log once. Each 2 s window takes at most one step.
						if (!adjusted) {
							if (beautyAutoAdjust) {
								TXLog.w(TAG, "GPU overload! Auto adjusting.");
								setBeautyAutoAdjust(false);
							} else {
								if (encodeConfig.beautyLevel != 0) {
									TXLog.w(TAG, "GPU overload! Closing face beauty.");
									encodeConfig.beautyLevel = 0;
								} else if (encodeConfig.brightnessLevel != 0) {
									TXLog.w(TAG, "GPU overload! Closing all functions.");
									encodeConfig.brightnessLevel = 0;
								}
								else {
									if (!overloadWarned) {
										overloadWarned = true;
										TXLog.e(TAG, "CPU/GPU overload with none beauty function. Phone Details:" + Build.MANUFACTURER + "|" + Build.MODEL + "|API " + Build.VERSION.SDK_INT);
									}
								}
							}
						}
					}
				}
				// The window resets whether or not a step was taken, so the next check measures 2
				// s under the new settings.
				frameCount = 0;
				fpsStartTime = 0;
			}

			// updateTexImage latches the newest camera frame into oesTextureId. It needs this GL
			// context current, which is why it runs here on the render thread.
			if (surfaceTexture != null) {
				surfaceTexture.updateTexImage();
				surfaceTexture.getTransformMatrix(transformMatrix);
				baseFilter.setTransformMatrix(transformMatrix);
			}

			// While the encoder surface is current, previewRenderer draws into the encoder's
			// input; swapBuffers submits that frame and makeCurrent switches back to the view.
			if (encodeConfig.hardwareEncode && encoderSurface != null) {
                encoderSurface.makeCurrent();
			}

			GLES20.glClearColor(0f, 0f, 0f, 0f);
			GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT);

			// The filter chain works at the capture size, so the viewport must match before the
			// filters draw.
			GLES20.glViewport(0, 0, previewWidth, previewHeight);
			int texture = oesTextureId;
			// 实现对外部纹理的适配 TEXTURE_EXTERNAL_OES -> TEXTURE_2D
			baseFilter.setTransformMatrix(transformMatrix);
			texture = baseFilter.onDrawToTexture(texture);
			// apply the beauty filter
			if (encodeConfig.beautyLevel != 0 ||
					encodeConfig.brightnessLevel != 0 ||
					hasGreenScreen) {
				texture = beautyFilter.onDrawToTexture(texture);
			}
			if (overlayFilter != null) {
				texture = overlayFilter.onDrawToTexture(texture);
			}
            // The listener's returned texture feeds both the encoder and the screen.
            if (customProcessListener != null) {
                outputTexture = customProcessListener.onTextureCustomProcess(texture, previewWidth, previewHeight);
            } else {
                outputTexture = texture;
            }

            // 按编码分辨率绘制
			GLES20.glViewport(0, 0, encodeConfig.width, encodeConfig.height);
			previewRenderer.drawFrame(outputTexture);

			// 硬编：记录时间戳并提交一帧
			if (encodeConfig.hardwareEncode && encoderSurface != null) {
				// The timestamp is recorded just before the swap that submits the frame to the
				// encoder.
				if (hwEncoder != null) hwEncoder.addTimestamp(System.nanoTime());
				encoderSurface.swapBuffers();
			}

			if (encodeConfig.hardwareEncode && encoderSurface != null)
            {
                makeCurrent();
            }

			// The screen draw uses the view size, after which the result of the swap is kept for
			// afterSwapBuffer.
			GLES20.glViewport(0, 0, viewWidth, viewHeight);
			screenFilter.onDrawFrame(outputTexture);

			eglResult = swapBuffer();

		} else {
			// Too early for the next paced frame.
			sleepBriefly();
		}
	}

	public final void setCustomProcessListener(TXLivePusher.VideoCustomProcessListener listener) {
		this.customProcessListener = listener;
	}

	public final void setFrameRate(int frameRate) {
		queueTask(new FrameRateSetter(this, frameRate));
	}

	@Override
	protected int afterSwapBuffer() {
		return eglResult;
	}

	/**
	 * Must run on the GL thread, because it deletes textures and switches EGL surfaces. The
	 * encoder is stopped before its input surface is released. The encoder EGL surface is made
	 * current before its own release, then the window surface is made current again when one
	 * exists.
	 */
	final void releaseResources() {
		try {
			eglResult = EGL10.EGL_SUCCESS;
			// GLThread resource
			hasGreenScreen = false;
			greenScreenEnabled = false;

			if (oesTextureId != -1) {
				int[] textures = new int[1];
				textures[0] = oesTextureId;
				GLES20.glDeleteTextures(1, textures, 0);
				oesTextureId = -1;
			}

			if (hwEncoder != null) {
				hwEncoder.stop();
				hwEncoder = null;
			}

			if (previewRenderer != null) {
				previewRenderer.release();
				previewRenderer = null;
			}

			if (baseFilter != null) {
				baseFilter.destroy();
				baseFilter = null;
			}

			if (beautyFilter != null) {
				beautyFilter.destroy();
				beautyFilter = null;
			}

			if (overlayFilter != null) {
				overlayFilter.destroy();
				overlayFilter = null;
			}

			if (imageFilter != null) {
				imageFilter = null;
			}

			if (effectFilter != null) {
				effectFilter = null;
			}
			
			if (extraFilter != null) {
				extraFilter = null;
			}
			
			if (encoderInputSurface != null) {
				encoderInputSurface.release();
				encoderInputSurface = null;
			}

			if (encoderSurface != null) {
				encoderSurface.makeCurrent();
				encoderSurface.release();
				encoderSurface = null;
				if (mHasDefaultSurface) {
					makeCurrent();
				}
			}
			if (screenFilter != null) {
				screenFilter.destroy();
				screenFilter = null;
			}

			// The frame listener is detached before release, and cameraStarted is cleared, so the
			// next open waits for a new first frame.
			if (surfaceTexture != null) {
				surfaceTexture.setOnFrameAvailableListener(null);
				surfaceTexture.release();
				surfaceTexture = null;
				cameraStarted = false;
			}

			if (customProcessListener != null) {
				customProcessListener.onTextureDestoryed();
			}

		} catch (Exception e) {
			oesTextureId = -1;
			hwEncoder = null;
			previewRenderer = null;
			encoderSurface = null;
			baseFilter = null;
			beautyFilter = null;
			overlayFilter = null;
			encoderInputSurface = null;
			screenFilter = null;
			surfaceTexture = null;
			cameraStarted = false;
			if (mHasDefaultSurface)
				makeCurrent();
			TXRtmpApi.reportEvt40003(2005,
					"BeautySurfaceView Destroy Fail",
					" Device:" + Build.MANUFACTURER + "|" + Build.MODEL +
							" bHWEncode:" + encodeConfig.hardwareEncode +
							" Width:" + encodeConfig.width +
							" Height:" + encodeConfig.height +
							" videoBitRate:" + encodeConfig.videoBitrate + "kbps" +
							" videoMinBitRate:" + encodeConfig.videoMinBitrate + "kbps" +
							" videoMaxBitRate:" + encodeConfig.videoMaxBitrate + "kbps" +
							" FPS:" + encodeConfig.videoFps +
							" GOP:" + encodeConfig.videoGop
			);
			e.printStackTrace();
		}
	}

	/**
	 * Needs API 18 (JELLY_BEAN_MR2). Returns false when the encoder gives no input surface, and
	 * throws if EGL reports an error after the encoder's EGL surface is created.
	 */
	final boolean initHWEncoder() throws Exception {
		// H264编码需要在API level 18以上
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			throw new RuntimeException("API levl is too low (HWEncode need 18, Current " + Build.VERSION.SDK_INT + ")");
		}

		// 开启H264编码器
		hwEncoder = new HwH264Encoder();
        encoderSurface = new TXGLSurfaceView.EncoderSurface(new WeakReference<>(this));
		encoderSurface.setEglHelper(getEGLHelper());

        encoderInputSurface = hwEncoder.startEncoderWithListener(encodeConfig, eventListener);
		if (encoderInputSurface == null) {
			encoderSurface = null;
			return false;
		}
        TXLog.w(TAG, "record:init video hw encoder listener:" + eventListener);
        encoderSurface.createSurface(encoderInputSurface);

        int error = encoderSurface.egl.eglGetError();
        if (error != EGL10.EGL_SUCCESS) {
            throw new RuntimeException(": EGL error: 0x" + Integer.toHexString(error));
        }
        return true;
	}

    public final void setMirror(boolean isMirror) {
		queueTask(new MirrorTask(this, isMirror));
	}

	/**
	 * The task is polled under the lock and run outside it, so other threads calling queueTask are
	 * not blocked while it runs. Returning false on an empty queue ends the drain loop in
	 * onDrawFrame.
	 */
	private static boolean runNextTask(final Queue<Runnable> queue) {
		Runnable nextTask;
		synchronized (queue) {
			if (queue.isEmpty()) {
				return false;
			}
			nextTask = queue.poll();
		}
		if (nextTask == null) {
			return false;
		} else {
			nextTask.run();
			return true;
		}
	}

	/**
	 * Tasks run only from onDrawFrame while isPreviewing is true; tasks queued earlier wait until
	 * preview starts.
	 */
	protected final void queueTask(Runnable r) {
		synchronized (taskQueue) {
			taskQueue.add(r);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int actionMasked = event.getActionMasked();
		int clickedX = (int) event.getX();
		int clickedY = (int) event.getY();
		queueTask(new FocusAtPoint(this, actionMasked, clickedX, clickedY));
		return false;
	}

	// 对焦结果回调
	@Override
	public void onAutoFocus(boolean succeeded, Camera camera) {
		if (!succeeded) {
			Log.e(TAG, "Camera Focus Failed");
		}
	}

	/*
	 * 将视图坐标系中的矩形映射到相机对焦区域坐标系(-1000 ~ 1000)
	 * */
	final Rect mapTouchToRect(int clickedX, int clickedY, Rect viewRect) {
		if (viewHeight == 0 || viewWidth == 0) {
			return new Rect(0, 0, 0, 0);
		}
		float uiShortLength;
		float uiLongLength;
		float x_ratio = (float) clickedX / (float) viewWidth;
		float y_ratio = (float) clickedY / (float) viewHeight;

		if (viewHeight * x_ratio > clickedY) {
			uiShortLength = viewWidth * x_ratio;
			uiLongLength = viewHeight * x_ratio;
		} else {
			uiShortLength = viewWidth * y_ratio;
			uiLongLength = viewHeight * y_ratio;
		}

		matrix.reset();
		matrix.setScale(encodeConfig.cameraInfo.frontFacing ? -1.0f : 1.0f, 1.0f);
		matrix.postRotate(encodeConfig.cameraInfo.rotation);
		matrix.postScale(uiShortLength / 2000f, uiLongLength / 2000f);
		matrix.postTranslate(uiShortLength / 2f, uiLongLength / 2f);
		matrix.invert(matrix);  // 求逆矩阵
		float l = (uiShortLength - clickedX) / 2.0f + viewRect.left;
		float t = (uiLongLength - clickedY) / 2.0f + viewRect.top;
		float r = l + (viewRect.right - viewRect.left);
		// The bottom edge is offset by the width too, so the mapped area is square.
		float b = t + (viewRect.right - viewRect.left);
		RectF mapRect = new RectF(l, t, r, b);
		matrix.mapRect(mapRect);
		return new Rect(Math.round(mapRect.left), Math.round(mapRect.top),
				Math.round(mapRect.right), Math.round(mapRect.bottom));
	}

	/*
	 * 以 centerX,centerY 为中心计算对焦框，不超出视图边界
	 * */
	final Rect calcFocusRect(int centerX, int centerY,
							   int width, int height, float focusAreaSize) {

		if (touchSizePx == 0) {
			// 70dp
			touchSizePx = (int) (70 * getResources().getDisplayMetrics().density + 0.5f);
		}

		int finalAreaSize = (int) (touchSizePx * focusAreaSize);
		int halfAreaSize = finalAreaSize / 2;
		centerX = clampInt(centerX - halfAreaSize, width - finalAreaSize);
		centerY = clampInt(centerY - halfAreaSize, height - finalAreaSize);
		return new Rect(centerX, centerY, centerX + finalAreaSize, centerY + finalAreaSize);
	}

	/**
	 * The bitmap is kept so openCamera can apply it again after the chain is rebuilt.
	 */
	public final void setWatermark(Bitmap bitmap) {
		watermarkBitmap = bitmap;
		queueTask(new WatermarkUpdater(this, bitmap));
	}

	/**
	 * The value is kept so openCamera can apply it again after the chain is rebuilt.
	 */
	public final void setBeautyLevelFloat(float beautyLevel) {
		beautyLevelValue = beautyLevel;
		queueTask(new BeautyLevelFloatTask(this, beautyLevel));
	}

	/**
	 * Queued so it applies on the GL thread in order with the other tasks.
	 */
	public final void setEventListener(TXRtmpApi.EncodeOutputListener eventListener) {
		queueTask(new EventListenerTask(this, eventListener));
	}

	public final void requestFocusAtCenter() {
		queueTask(new FocusAtCenter(this));
	}

	/**
	 * Locked on the view because setConfig swaps encodeConfig under the same lock.
	 */
	public final boolean isHWEncodeReady() {
		synchronized (this) {
			return encodeConfig != null && encodeConfig.hwEncodeReady;
		}
	}

	/**
	 * Does nothing unless previewing. The camera is given back through cameraHelper before the GL
	 * resources are freed.
	 */
	static void closeCamera(BeautySurfaceView view) {
		if (view.isPreviewing) {
			view.isPreviewing = false;
			view.camera = null;
			view.cameraHelper.release();
			view.releaseResources();
			view.cameraStarted = false;
			view.cameraState = 0;
		}
	}

	/**
	 * Runs on the GL thread. It acquires and opens the camera, picks texture coordinates, sizes
	 * the chain from the capture config and starts an optional hardware encoder. It then builds
	 * the filters and SurfaceTexture, starts preview and notifies listeners. Any exception tears
	 * everything down and reports a failure.
	 */
	static void openCamera(BeautySurfaceView view) {
		try {
			if (!view.cameraHelper.acquire(view, view.encodeConfig)) {
				throw new RuntimeException("Camera is using while trying open");
			}
			if (!view.cameraHelper.open(view)) {
				Bundle bundle = new Bundle();
				bundle.putString("EVT_DESCRIPTION",
						"step1:" + "\u6253\u5f00\u6444\u50cf\u5934\u5931\u8d25\uff0c\u8bf7\u786e\u8ba4\u6444\u50cf\u5934\u6743\u9650\u662f\u5426\u6253\u5f00");
				TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true, -1301, bundle);
				TXRtmpApi.setVideoCaptureState(false);
				throw new RuntimeException("\u6253\u5f00\u6444\u50cf\u5934\u5931\u8d25\uff0c\u8bf7\u786e\u8ba4\u6444\u50cf\u5934\u6743\u9650\u662f\u5426\u6253\u5f00");
			}

			// 按显示旋转角度选择纹理坐标
			int degree = (720 - view.rotation) % 360;
			if (degree == 90) {
				view.texCoordBuffer.put(TexCoords.getTexCoords(Rotation.ROTATION_90, false, true)).position(0);
			} else if (degree == 180) {
				view.texCoordBuffer.put(TexCoords.getTexCoords(Rotation.ROTATION_180, false, true)).position(0);
			} else if (degree == 270) {
				view.texCoordBuffer.put(TexCoords.getTexCoords(Rotation.ROTATION_270, false, true)).position(0);
			} else {
				view.texCoordBuffer.put(TexCoords.getTexCoords(Rotation.ROTATION_0, false, true)).position(0);
			}

			view.camera = view.cameraHelper.getCamera(view);
			view.previewWidth = view.encodeConfig.captureWidth;
			view.previewHeight = view.encodeConfig.captureHeight;
			view.aspectRatio = (float) view.previewWidth / view.previewHeight;
			if (view.oesTextureId == -1) {
				view.oesTextureId = TextureUtil.createOesTexture();
			}
			// Pacing restarts from the configured encoder rate.
			view.frameRate = view.encodeConfig.videoFps;
			view.fpsStartTime = 0L;
			view.frameCount = 0L;

			// If the encoder fails, the failure is only reported and preview still starts; with
			// encoderSurface null, onDrawFrame skips the encoder path.
			if (view.encodeConfig.hardwareEncode && view.encodeConfig.enableHwEncoder) {
				if (view.initHWEncoder()) {
					view.encoderSurface.makeCurrent();
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("EVT_DESCRIPTION",
							"BeautySurfaceView\u89c6\u9891\u786c\u7f16\u7801\u5668\u521d\u59cb\u5316\u5931\u8d25");
					TXRtmpApi.reportEvt40003(2005, "BeautySurfaceView Init Fail",
							" Device:" + Build.MANUFACTURER + "|" + Build.MODEL +
									" bHWEncode:" + view.encodeConfig.hardwareEncode +
									" Width:" + view.encodeConfig.width +
									" Height:" + view.encodeConfig.height +
									" videoBitRate:" + view.encodeConfig.videoBitrate + "kbps" +
									" videoMinBitRate:" + view.encodeConfig.videoMinBitrate + "kbps" +
									" videoMaxBitRate:" + view.encodeConfig.videoMaxBitrate + "kbps" +
									" FPS:" + view.encodeConfig.videoFps +
									" GOP:" + view.encodeConfig.videoGop);
					if (view.encodeConfig.hardwareEncode) {
						TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true, 1103, bundle);
					}
				}
			}

			// 预览前初始化渲染链
			boolean initOk = false;
			view.previewRenderer = new PreviewRenderer();
			PreviewRenderer.Params params = new PreviewRenderer.Params();
			params.config = view.encodeConfig;
			if (view.previewRenderer.init(params)) {
				// The front camera inverts the requested mirror flag.
				boolean mirror;
				if (view.encodeConfig.cameraInfo.frontFacing) {
					mirror = !view.encodeConfig.mirror;
				} else {
					mirror = view.encodeConfig.mirror;
				}

				boolean ok;
				// The build expects baseFilter to be null already, since releaseResources sets it
				// so; a leftover filter counts as failure and leads to a full release.
				if (view.baseFilter != null) {
					ok = false;
				} else {
					ok = (view.baseFilter = new BaseFilter()).init();
					// For camera rotations of 90 or 270 the output width and height are swapped.
					// For example, a 1280x720 capture at rotation 90 gives an aspect of 720/1280.
					int outWidth = view.encodeConfig.cameraInfo.rotation != 90 && view.encodeConfig.cameraInfo.rotation != 270
							? view.previewWidth : view.previewHeight;
					int outHeight = view.encodeConfig.cameraInfo.rotation != 90 && view.encodeConfig.cameraInfo.rotation != 270
							? view.previewHeight : view.previewWidth;
					view.baseFilter.onOutputSizeChanged(view.previewWidth, view.previewHeight);
					view.baseFilter.scaleClipAndRotate(view.encodeConfig.cameraInfo.previewWidth,
							view.encodeConfig.cameraInfo.previewHeight, view.encodeConfig.cameraInfo.rotation, null,
							(float) outWidth / outHeight, mirror, false);
				}

				if (ok && view.beautyFilter == null) {
					ok = (view.beautyFilter = new BeautyFilter()).init(view.previewWidth, view.previewHeight, view, view.encodeConfig);
					// Levels are scaled by 0.78, so level 9 becomes 7.02.
					view.beautyFilter.setBeautyLevel(view.encodeConfig.beautyLevel * 0.78F);
					view.beautyFilter.setBrightnessLevel(view.encodeConfig.brightnessLevel);
					if (view.encodeConfig.greenScreenFile != null) {
						view.hasGreenScreen = true;
						view.beautyFilter.setGreenScreenFile(view.encodeConfig.greenScreenFile, view.greenScreenFlag);
					}
					if (view.previewWidth > 400) {
						view.beautyFilter.setUSMRatio(0.2F);
					} else {
						view.beautyFilter.setUSMRatio(0.3F);
					}
				}
				if (ok && view.encodeConfig.effectFilterType != 0 && view.effectFilter == null) {
					view.effectFilter = new ImageFilter();
					ok = view.effectFilter.init();
				}
				if (ok && view.encodeConfig.extraFilterType != 0 && view.extraFilter == null) {
					view.extraFilter = new ImageFilter();
					ok = view.extraFilter.init();
				}
				if (ok && view.imageFilter == null) {
					if (!view.encodeConfig.imageFilterPath.equals("") || view.encodeConfig.effectFilterType != 0
							|| view.encodeConfig.extraFilterType != 0) {
						view.imageFilter = new ImageFilter();
					}
					if (view.imageFilter != null) {
						view.greenScreenEnabled = !view.encodeConfig.imageFilterPath.equals("");
					}
				}
				// Both calls only queue tasks, which run once preview starts and onDrawFrame
				// drains the queue.
				view.setWatermark(view.watermarkBitmap);
				view.setBeautyLevelFloat(view.beautyLevelValue);
				// The encoder surface was made current above, so the window surface is made
				// current again before more GL objects are created.
				if (view.encodeConfig.hardwareEncode) {
					view.makeCurrent();
				}
				if (ok && view.surfaceTexture == null) {
					view.surfaceTexture = new SurfaceTexture(view.oesTextureId);
					view.surfaceTexture.setOnFrameAvailableListener(view.frameListener);
				}
				if (ok && view.screenFilter == null) {
					ok = (view.screenFilter = new OutputFilter()).init();
					// The screen filter is sized only once the view size is known; for display
					// rotations of 90 or 270 the preview dimensions are passed swapped.
					if (view.viewWidth != 0) {
						view.screenFilter.onOutputSizeChanged(view.viewWidth, view.viewHeight);
						if (view.rotation != 0 && view.rotation != 180) {
							view.screenFilter.adjustOutputWHRatio(view.previewHeight, view.previewWidth, view.viewWidth,
									view.viewHeight, view.texCoordBuffer, true, mirror, false);
						} else {
							view.screenFilter.adjustOutputWHRatio(view.previewWidth, view.previewHeight, view.viewWidth,
									view.viewHeight, view.texCoordBuffer, false, mirror, false);
						}
					}
				}
				// A pending GL error from any step above also fails the whole build.
				if (ok && GLES20.glGetError() == GLES20.GL_NO_ERROR) {
					initOk = true;
				} else {
					view.releaseResources();
				}
			}
			if (!initOk) {
				throw new Exception("initBeforePreview failed");
			}

			if (view.isPreviewing) {
				throw new RuntimeException("Exception\uff1atry start camera while camera is already using");
			}
			// The preview texture is attached before startPreview, and isPreviewing turns true
			// only afterward, so no frame is drawn before the chain is ready.
			view.camera.setPreviewTexture(view.surfaceTexture);
			view.camera.startPreview();
			view.isPreviewing = true;
			view.cameraState = 1;
			Bundle bundle = new Bundle();
			bundle.putString("EVT_DESCRIPTION", "step1:\u6253\u5f00\u6444\u50cf\u5934\u6210\u529f");
			TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true, 1003, bundle);
			TXRtmpApi.setVideoCaptureState(true);
			// Listeners are notified on the main thread.
			view.mainHandler.post(new CameraOpenedNotifier(view));
			if (view.encodeConfig.cameraInfo.meteringAreaSupported) {
				view.queueTask(new FocusAtCenter(view));
			}
			Log.d(TAG, "openCamera done");
		} catch (Exception e) {
			e.printStackTrace();
			view.camera = null;
			view.cameraHelper.release();
			view.releaseResources();
			Bundle bundle = new Bundle();
			bundle.putString("EVT_DESCRIPTION",
					"BeautySurfaceView"
							+ (view.encodeConfig.hardwareEncode ? "\u89c6\u9891\u786c\u7f16\u7801\u5668" : "\u89c6\u9891\u8f6f\u7f16\u7801\u5668")
							+ "\u521d\u59cb\u5316\u5931\u8d25");
			TXRtmpApi.reportEvt40003(2005, "BeautySurfaceView Init Fail",
					" Device:" + Build.MANUFACTURER + "|" + Build.MODEL +
							" bHWEncode:" + view.encodeConfig.hardwareEncode +
							" Width:" + view.encodeConfig.width +
							" Height:" + view.encodeConfig.height +
							" videoBitRate:" + view.encodeConfig.videoBitrate + "kbps" +
							" videoMinBitRate:" + view.encodeConfig.videoMinBitrate + "kbps" +
							" videoMaxBitRate:" + view.encodeConfig.videoMaxBitrate + "kbps" +
							" FPS:" + view.encodeConfig.videoFps +
							" GOP:" + view.encodeConfig.videoGop);
			// The failure event code depends on whether hardware encoding was configured.
			if (view.encodeConfig.hardwareEncode) {
				TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true, 1103, bundle);
			} else {
				TXRtmpApi.onPushEvent("TXRTMPSDK_PUSHEVENT_SOURCE_OPENCAMERA", true, 1105, bundle);
			}
			view.mainHandler.post(new CameraOpenFailedNotifier(view));
		}
	}

	/**
	 * Releases in the same order as releaseResources: encoder, input surface, then the EGL
	 * surface, which is made current before release and then the window surface is restored.
	 */
	static void releaseHWEncoder(BeautySurfaceView view) {
		if (view.hwEncoder != null) {
			view.hwEncoder.stop();
			view.hwEncoder = null;
		}
		if (view.encoderInputSurface != null) {
			view.encoderInputSurface.release();
			view.encoderInputSurface = null;
		}
		if (view.encoderSurface != null) {
			view.encoderSurface.makeCurrent();
			view.encoderSurface.release();
			view.encoderSurface = null;
			if (view.mHasDefaultSurface) {
				view.makeCurrent();
			}
		}
	}

	/**
	 * A null camera or a failing getParameters ends the call quietly through the first catch. The
	 * focus box uses factor 1.0 and the metering box 1.5. The listener gets the view-space focus
	 * rectangle on the main thread, and the camera gets the mapped -1000..1000 areas with weight
	 * 1000.
	 */
	static void focusAt(BeautySurfaceView view, int x, int y, View target, boolean notify) {
		Camera.Parameters parameters;
		try {
			view.camera.cancelAutoFocus();
			parameters = view.camera.getParameters();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		Rect focusRect = view.calcFocusRect(x, y, target.getWidth(), target.getHeight(), 1.0F);
		Rect meteringRect = view.calcFocusRect(x, y, target.getWidth(), target.getHeight(), 1.5F);
		if (notify && view.encodeConfig.focusListener != null) {
			view.mainHandler.post(new FocusRectNotifier(view, focusRect));
		}
		if (view.encodeConfig.cameraInfo.focusAreaSupported) {
			List<Camera.Area> focusAreas = new ArrayList<>();
			focusAreas.add(new Camera.Area(view.mapTouchToRect(target.getWidth(), target.getHeight(), focusRect), 1000));
			parameters.setFocusAreas(focusAreas);
		}
		if (view.encodeConfig.cameraInfo.meteringAreaSupported) {
			List<Camera.Area> meteringAreas = new ArrayList<>();
			meteringAreas.add(new Camera.Area(view.mapTouchToRect(target.getWidth(), target.getHeight(), meteringRect), 1000));
			parameters.setMeteringAreas(meteringAreas);
		}
		try {
			view.camera.setParameters(parameters);
			view.camera.autoFocus(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clamps len into [0, limit]. For example, clampInt(-57, 765) gives 0; a negative limit is
	 * returned as is.
	 */
	private static int clampInt(int len, int limit) {
		if (len > limit) {
			return limit;
		} else {
			return len < 0 ? 0 : len;
		}
	}
}
