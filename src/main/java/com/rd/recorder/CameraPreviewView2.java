/*
 * Shows the camera preview through an OpenGL ES 2 view and renderer, passes drawn frames to the
 * encoder while it records, and captures cover screenshots on request. To start,
 * onSetCameraTexture posts a PreviewStartTask that runs 100 ms later. That task opens the camera,
 * binds the SurfaceTexture and one reusable callback buffer, starts the preview and gives the EGL
 * context to the encoder. Each new SurfaceTexture frame makes onFrameAvailable ask the GL view for
 * a frame, and onFrameDrawn receives drawn frames for encoding and cover capture. The switching
 * flag is shared by switchCamera, both reset methods and onFrameAvailable, so only one
 * reconfiguration runs until the next frame arrives.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.model.CameraInfo;
import com.rd.recorder.gl.GLPreviewView;
import com.rd.recorder.utils.BitmapSaver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class CameraPreviewView2 extends BaseCameraView implements SurfaceTexture.OnFrameAvailableListener, Camera.PreviewCallback {
	private GLPreviewView glView;
	private GL2Renderer renderer;
	private VideoRecorder videoRecorder;
	public CameraPreviewView2(Context context) {
		super(context);
		// Match-parent params make the GL view fill this frame.
		FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		glView=new GLPreviewView(context);
		renderer=new GL2Renderer(this);
		glView.setEGLContextClientVersion(2);
		glView.attachRenderer(renderer);
		addView(glView,layoutParams);
	}
	@Override
	public void setCustomData(ICustomData customData) {
		this.customData=customData;
		// The same custom data object is kept here and forwarded to the renderer.
		renderer.setCustomData(customData);
	}
	
	GLPreviewView getGlView() {
		return glView;
	}

	@Override
	protected void prepareView() {
	}
	@Override
	protected void recycleBitmap() {
		if(lastBitmap!=null){
			if(!lastBitmap.isRecycled()){
				lastBitmap.recycle();
			}
			lastBitmap=null;
		}
	}
	boolean restarting=false;
	@Override
	protected void restart() {
		// Frees the last bitmap and closes the camera, then refreshes the renderer and orientation
		// after 50 ms and reopens after 300 ms. Removing earlier posts first means that rapid
		// repeated restarts collapse into one refresh and one reopen.
		recycleBitmap();
		closeCamera();
		restarting=true;
		handler.removeCallbacks(refreshRunnable);
		handler.postDelayed(refreshRunnable, 50);
		handler.removeCallbacks(reopenRunnable);
		handler.postDelayed(reopenRunnable, 300);
	}
	Runnable refreshRunnable=new Runnable() {
		@Override
		public void run() {
			refreshRenderer();
			setDisplayOrientation();
		}
	};
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
			// Layout is redone 50 ms after a configuration change instead of at once.
			postDelayed(layoutRunnable,50);
	}
	@Override	
	protected void onCameraReady() {
		super.onCameraReady();
		renderer.setFrontFacing(getCameraInfo().isEnabled());
		// Orientation and preview size are applied before the buffer below is sized from the
		// preview dimensions; a 1280x720 preview gives 1280 * 720 * 1.5 = 1,382,400 bytes.
		reconfigure();
		// NV21 preview frame: width * height * 3 / 2 bytes
		previewBuffer = new byte[(int) (getCameraInfo().getPreviewWidth() * getCameraInfo().getPreviewHeight() * 1.5)];
	}
	@Override
	public int[] getOutputSize() {
		// At a display orientation of 90 or 270 the video dimensions swap: a 1280x720 video yields
		// {720, 1280}, while 0 or 180 yields {1280, 720}.
		CameraInfo cameraInfo=getCameraInfo();
		int orientation=computeDisplayOrientation();
		int[] sizes=new int[2];
		if(orientation%180!=0){
			sizes[0]=cameraInfo.getVideoHeight();
			sizes[1]=cameraInfo.getVideoWidth();
		}else{
			sizes[0]=cameraInfo.getVideoWidth();
			sizes[1]=cameraInfo.getVideoHeight();
		}
		return sizes;
	}
	public void reconfigure(){
		// The renderer refresh comes after applyPreviewSize, so it runs once the new preview size
		// is set; updateLayout runs last.
		setDisplayOrientation();
		applyPreviewSize();
		refreshRenderer();
		updateLayout();
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// The base class sees every message, but only an encode error is consumed here, after the
		// renderer is reset; all others return false.
		super.handleMessage(msg);
		if(msg.what==MSG_ENCODE_ERROR){
			if(renderer!=null){
				renderer.reset();
			}
			return true;
		}
		return false;
	}
	public void refreshRenderer() {
		renderer.updatePreviewSize();
	}
	@Override
	protected boolean isRecordingStarted() {
		return recordingStarted;
	}
	
	private ArrayList<String> filterIds;
	
	@Override
	public List<String> getSupportedColorEffects() {
		// Returns a numerically ascending copy, so the stored list keeps its insertion order.
		// Returns null if no filter was ever added.
		if (filterIds != null) {
			List<String> sortedIds = new ArrayList<String>();
			sortedIds.addAll(filterIds);
			Collections.sort(sortedIds, new NumericStringComparator(false));
			return sortedIds;
		} else
			return filterIds;
	}
	
	public void scheduleStart(){
		// The runnable is created once and reused. Calling this twice before it fires queues it
		// twice, and cancelScheduledStart removes every queued instance.
		if(scheduledStart==null){
			scheduledStart=new Runnable(){
				@Override
				public void run() {
					restartPreview();
				}
			};
		}
		handler.postDelayed(scheduledStart,300);
	}
	@Override
	public void cancelScheduledStart(){
		if(scheduledStart!=null){
			handler.removeCallbacks(scheduledStart);
			scheduledStart=null;
		}
	}
	private Runnable scheduledStart=null;
	private PreviewStartTask startTask;

	public List<String> addFilter(int id,boolean clear) {
		// The first call, or any call with clear set, seeds ids "0" to "4" before appending.
		// Duplicates are not checked: addFilter(2, false) after seeding holds "2" twice.
		if(filterIds==null){
			filterIds = new ArrayList<String>(); 
			initDefaultOptions();
		}else{
			if(clear){
				filterIds.clear();
				initDefaultOptions();
			}
		}
		filterIds.add(id+"");
		return filterIds;
	}

	public void  initDefaultOptions() {
		// Appends the five defaults on every call, so a direct call on a filled list repeats them.
		if(filterIds==null){
			filterIds = new ArrayList<String>();
		}
			filterIds.add("0");
			filterIds.add("1");
			filterIds.add("2");
			filterIds.add("3");
			filterIds.add("4");
	}

	@Override
	public void setColorEffect(String effect) {
		// A null or empty effect is ignored, and a non-numeric one falls back to id 0.
		if (!TextUtils.isEmpty(effect)) {
			int id = 0;
			try {
				id = Integer.parseInt(effect);
			} catch (Exception e) {
			}
			int[] filters=null;
			// With beautify on, id 259 follows the chosen filter: effect "7" sends {7, 259}.
			if(RecorderManager.isBeautifyEnabled()){
				filters=new int[]{id,259};	
			}else{
				filters=new int[]{id};	
			}
			if (renderer != null)
				renderer.setBeautifyParams(filters);
		}
	}

	@Override
	public void releaseResources() {
		super.releaseResources();
		// The renderer is released after the base class releases its resources.
		renderer.release();
	}

	/**
	 * Orders ids by integer value, so "10" sorts after "4", unlike string order. Any id that is
	 * not a decimal integer makes parseInt throw during sorting.
	 */
	private class NumericStringComparator implements Comparator<String> {
		private boolean descending;

		public NumericStringComparator(boolean descending) {
			this.descending = descending;
		}

		public int compareStrings(String str1, String str2) {

			if (descending) {
				return (Integer.parseInt(str2) - Integer.parseInt(str1));
			} else {
				return (Integer.parseInt(str1) - Integer.parseInt(str2));
			}

		}

		@Override
		public int compare(String o1, String o2) {
			return compareStrings(o1, o2);
		}
	}

	public void setDisplayOrientation(){
		// Does nothing without an open camera. The stored displayOrientation is later read by
		// cover capture and transformBitmap.
		if(camera!=null){
			displayOrientation =computeDisplayOrientation();
			camera.setDisplayOrientation(displayOrientation);
		}
	}
	private class PreviewStartTask implements Runnable{
		 SurfaceTexture texture;
		 EGLContext eglContext;
		 public PreviewStartTask(SurfaceTexture texture,EGLContext eglContext, int orientation){
			 this.texture=texture;
			 this.eglContext=eglContext;
		 }

		@Override
		public void run() {
			// The task does nothing once shutdown has cleared viewPrepared. A failure during setup
			// reports state -2 only if the view is still prepared, and then releases resources.
			if (viewPrepared) {
				openCamera();
				if (camera != null) {
					texture.setOnFrameAvailableListener(CameraPreviewView2.this);
					try {
						// The single buffer is queued before callbacks are enabled, and each
						// callback needs onPreviewFrame to queue it again.
						camera.addCallbackBuffer(previewBuffer);
						camera.setPreviewCallbackWithBuffer(CameraPreviewView2.this);
						camera.setPreviewTexture(texture);
						int orientation=computeDisplayOrientation();
						displayOrientation=orientation;
						camera.setDisplayOrientation(displayOrientation);
						camera.startPreview();
						previewing = true;
						mainHandler.post(previewStartedRunnable);
						RecorderManager.notifyPrepared(1, "打开预览成功");
						encoder.setColorSpace(-1);
						encoder.setShareContext(eglContext);
					} catch (Exception e) {
						LogUtil.e("textureview",
								"onSetCameraTexture->-2-msg:->" + e.getMessage() + "------viewPrepared:" + viewPrepared);
						if (viewPrepared) {
							RecorderStateException rse = new RecorderStateException(-2, e
									.getMessage());
							RecorderManager.sendStateResult(getContext(), 0, rse);
						}
						releaseResources();
					}
				}
			}
			// Cleared on every path, so stopPreviewTasks never tries to remove a task that has
			// already run.
			startTask=null;
		}
	};
	@SuppressLint("NewApi")
	void onSetCameraTexture(final SurfaceTexture texture, final EGLContext eglContext, final int orientation) {
		// A newer call replaces startTask, so stopPreviewTasks can remove only the latest pending
		// task.
		startTask=new PreviewStartTask(texture,eglContext,orientation);
		postDelayed(startTask, 100);
	}
	private void stopPreviewTasks() {
	    cancelScheduledStart();
		if(startTask!=null){
			removeCallbacks(startTask);
			startTask=null;
		}
	    // The close is posted to handler, so it runs after anything already queued there, such as
	    // a pending reopen.
	    handler.post(new Runnable() {
			@Override
			public void run() {
				closeCamera();
			}
		});
	}
	@Override
	public void shutdown() {
		// viewPrepared is cleared first, so a start task that still runs afterward opens nothing.
		viewPrepared=false;
			stopPreviewTasks();
			releaseRecorder();
			onPreviewStopped();
	}
	public void onFrameAvailable(SurfaceTexture sf) {
		// The first frame after a switch or reset tells the renderer to skip it and clears
		// switching, which allows the next switch or reset.
		if (switching) {
			renderer.setSkipFrame(true);
			switching = false;
		}
		glView.requestFrame();
	}
	final int MSG_SHUTDOWN=566;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// A MSG_SHUTDOWN message runs shutdown on the handler's thread.
			case MSG_SHUTDOWN:
				shutdown();
				break;
			default:
				break;
			}
		}
	};

	private boolean coverPending=false;
	@Override
	public void takeScreenshot() {
		// Proceeds only while a screenshot is requested and cover capture is supported. The cover
		// comes from the first frame drawn after the 300 ms delay sets coverPending.
		if (isScreenshotting() && isCoverCaptureSupported()) {
				videoRecorder = new VideoRecorder(new VideoRecorder.BitmapCallback() {
					@Override
					public void onBitmap(Bitmap bmp) {
						if (bmp != null) {
							Bitmap transformed = transformBitmap(bmp);
							// transformBitmap may return its input, so the original is recycled
							// only when a new bitmap was made.
							if (bmp != transformed) {
								bmp.recycle();
							}
							saveCover(transformed,videoRecorder.getCoverQuality(),videoRecorder.getCoverPath());
							// The cover broadcast is sent at most once per notifyResult
							// request, with 1 and the path on success or -1 on failure.
							if(screenshotConfig.notifyResult){
								getContext().sendBroadcast(BroadcastUtil.createScreenShotIntent(1, videoRecorder.getCoverPath()));
								screenshotConfig.notifyResult=false;
							}
						}else{
							if(screenshotConfig.notifyResult){
								getContext().sendBroadcast(BroadcastUtil.createScreenShotIntent(-1, null));
								screenshotConfig.notifyResult=false;
							}
						}
						// Every cover callback, including a failed one, sets the quality to 80
						// for later captures and ends the screenshot.
						screenshotConfig.quality = 80;
						setScreenshotting(false);
					}
				});
				videoRecorder.setCoverPath(getOutputPath());
				postDelayed(new Runnable() {
					@Override
					public void run() {
						coverPending=true;
					}
				}, 300);
		}
	}

	public void onFrameDrawn(EGLContext eglContext, SurfaceTexture texture, int textureId, float[] transform, int[] frameInfo,
			int x, int y, int width, int height, boolean mirror, int coverTextureId) {
		if (encoder.isRecording()) {
			// A SurfaceTexture timestamp of 0 is replaced by System.nanoTime for the encoder.
			long timestamp = texture.getTimestamp() == 0L ? System.nanoTime() : texture.getTimestamp();
			encoder.setTextureId(textureId);
			encoder.queueFrame(timestamp, transform, frameInfo);
		}
		if (coverPending) {
			// The flag is cleared before capturing, so each request captures at most one frame.
			coverPending = false;
			if (camera != null) {
				Camera.Parameters parameters = camera.getParameters();
				if (parameters != null) {
					Camera.Size previewSize = parameters.getPreviewSize();
					// The front-mirror setting is read at capture time and later used by
					// transformBitmap.
					mirrored = RecorderManager.getConfig().isFrontMirror();
					if (videoRecorder != null) {
						// the cover is captured in display orientation
						if (displayOrientation != 90 && displayOrientation != 270) {
							videoRecorder.captureCover(eglContext, previewSize.width, previewSize.height, coverTextureId, texture,
									screenshotConfig.coverCount, screenshotConfig.quality);
						} else {
							videoRecorder.captureCover(eglContext, previewSize.height, previewSize.width, coverTextureId, texture,
									screenshotConfig.coverCount, screenshotConfig.quality);
						}
					}
				}
			}
		}
	}

	private boolean mirrored = false;

	private Bitmap transformBitmap(Bitmap bmp) {
		// The flip or rotation depends on facing, displayOrientation and mirrored. The input is
		// returned as is for a front camera at 90 or 270 when mirrored, and for a back camera at
		// 270 when not mirrored. Any other orientation value leaves the matrix as identity and
		// yields a plain copy.
		Matrix m = new Matrix();
		if (isFaceFront()) {
			if (displayOrientation== 90) {
				if (mirrored) {
					return bmp;
				} else {
					m.postScale(-1, 1); 
					m.postTranslate(bmp.getWidth(), 0);
				}
			} else if (displayOrientation == 0) {
				if (mirrored) {
					m.postRotate(180, bmp.getWidth() / 2f, bmp.getHeight() / 2f);
				} else {
					m.postScale(1, -1); 
					m.postTranslate(0, bmp.getHeight());
				}
			} else if (displayOrientation == 180) {
				if (mirrored) {
					m.postRotate(180, bmp.getWidth() / 2f, bmp.getHeight() / 2f);
				} else {
					m.postScale(1, -1); 
					m.postTranslate(0, bmp.getHeight());
				}
			} else if (displayOrientation == 270) {
				if (mirrored) {
					return bmp;
				} else {
					m.postScale(-1, 1); 
					m.postTranslate(bmp.getWidth(), 0);
				}
			}
		} else {
			if (displayOrientation== 90) {
				m.postScale(-1, 1); 
				m.postTranslate(bmp.getWidth(), 0);
			} else if (displayOrientation == 0) {
				if (mirrored) {
					m.postScale(1, -1); 
					m.postTranslate(0, bmp.getHeight());
				} else {
					// Rotating 180 and then flipping horizontally gives a net vertical flip: (x,
					// y) becomes (w - x, h - y), then (x - w, h - y), and after translating by w
					// it is (x, h - y).
					m.postRotate(180, bmp.getWidth() / 2f, bmp.getHeight() / 2f);
					m.postScale(-1, 1); 
					m.postTranslate(bmp.getWidth(), 0);
				}
			} else if (displayOrientation == 180) {
				m.postScale(1, -1); 
				m.postTranslate(0, bmp.getHeight());
			} else if (displayOrientation == 270) {
				if (mirrored) {
					m.postScale(-1, 1); 
					m.postTranslate(bmp.getWidth(), 0);
				} else {
					return bmp;
				}
			}
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The output keeps the input's size in ARGB_8888.
		Bitmap bmpOut = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmpOut);
		canvas.drawBitmap(bmp, m, paint);
		canvas.save();
		return bmpOut;
	}

	private void saveCover(Bitmap bmp, int quality, String path) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		Bitmap bmpOut = null;
		// The aspect ratio is compared exactly as doubles. A 1280x720 bitmap with a 640x360 cover
		// gives the same ratio and is scaled; any other ratio is cropped only if a size was asked
		// for and the bitmap is larger in both dimensions, and otherwise saved at its own size.
		double scale1 = width / (height + 0.0);
		double scale2 = (screenshotConfig.width) / (screenshotConfig.height + 0.0);
		// If the requested width and height are both 0, scale2 is 0/0 = NaN, which never equals
		// scale1, and cropping needs positive sizes, so the bitmap is saved at its own size.
		if (scale2 != scale1) {
			if (0 < screenshotConfig.width && screenshotConfig.width < width
					&& 0 < screenshotConfig.height && screenshotConfig.height < height) {
				bmpOut = BitmapSaver.cropToSize(bmp, screenshotConfig.width, screenshotConfig.height);
			}
		} else {
			bmpOut = BitmapSaver.scaleToSize(bmp, screenshotConfig.width, screenshotConfig.height);
		}
		try {
			if (bmpOut != null) {
				BitmapSaver.save(bmpOut, quality, path);
				bmpOut.recycle();
			} else {
				BitmapSaver.save(bmp, quality, path);
			}
			// The input is recycled only after a successful save; an exception leaves it
			// unrecycled.
			bmp.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reentry is guarded by the switching flag, which onFrameAvailable clears on the next frame
	 * and a failed reset clears at once. If no frame arrives after a reset, later resets and
	 * switches are ignored.
	 */
	public void resetPreview() {
		if (!switching) {
			switching = true;
			try {
				if (camera != null) {
					camera.stopPreview();
					previewing = false;
					applyCameraParameters();
					reconfigure();
					camera.startPreview();
					previewing = true;
					onPreviewStarted();
				}
			} catch (Exception e) {
				switching = false;
			}
		}
	}

	public void resetPreviewSafely() {
		// Runs the same stop, parameter, reconfigure and start sequence as resetPreview, behind
		// the same switching guard.
		if (!switching) {
			switching = true;
			try {
				if (camera != null) {
					camera.stopPreview();
					previewing = false;
					applyCameraParameters();
					reconfigure();
					camera.startPreview();
					previewing = true;
					onPreviewStarted();
				}
			} catch (Exception e) {
				switching = false;
			}
		}
	}
	@Override
	public boolean switchCamera() {
		// Returns false if a switch is already running, if opening yields null, or if setup
		// throws. Each of the last two clears switching.
		if (!switching) {
			switching = true;
			if (camera != null) {
				prepareSwitch();
				// Both preview callbacks and the texture are detached before release, so the old
				// camera delivers nothing more.
				camera.setPreviewCallback(null);
				camera.setPreviewCallbackWithBuffer(null);
				camera.stopPreview();
				previewing = false;
				try {
					camera.setPreviewTexture(null);
				} catch (IOException e) {
					e.printStackTrace();
				}
				camera.release();
				camera = null;
			}
			int  count = getCameraCount();
				// Moves to the next camera cyclically: with two cameras, index 1 becomes 0.
				cameraIndex = (cameraIndex + 1) % count;
			try {
				if (CoreUtils.hasFroyo()) {
					camera = Camera.open(cameraIndex);
				} else {
					camera = Camera.open();
				}
				if (camera == null) {
					switching = false;
					return false;
				}
				if (zoomHelper != null)
					zoomHelper.setMainCamera(camera);
				applyCameraParameters(); 
				encoder.setRecordOrientation(getOutOrientation());
				setupCamera();
				if (zoomHelper != null)
					zoomHelper.initializeZoom();
				renderer.setFrontFacing(getCameraInfo().isEnabled());
				displayOrientation = computeCameraOrientation();
				camera.setDisplayOrientation(displayOrientation);
				try {
					camera.addCallbackBuffer(previewBuffer);
					camera.setPreviewCallbackWithBuffer(this);
					camera.setPreviewTexture(renderer.getSurfaceTexture());
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The skip flag is set before the preview starts, so the first frame from the new
				// camera is dropped.
				renderer.setSkipFrame(true);
				camera.startPreview();
				previewing = true;
				onPreviewStarted();
				// previewStartedRunnable is posted 1000 ms later here, compared with an immediate
				// post in the start task.
				mainHandler.postDelayed(previewStartedRunnable, 1000);
				// If recording was in progress, it resumes on the new camera.
				if (recordingStarted) {
					resumeRecording();
				}
				return true;
			} catch (Exception e) {
				switching = false;
				return false;
			}
		}
		return false;
	}

	@Override
	protected void refreshFilter(boolean pointEnabled) {
		// Sends the renderer's current filter id again, adding 259 when beautify is on, so the
		// beautify setting takes effect without changing the filter.
		if (renderer != null) {
			int[] filters=null;
			if(RecorderManager.isBeautifyEnabled()){
				filters=new int[]{renderer.getFilterId(),259};	
			}else{
				filters=new int[]{renderer.getFilterId()};	
			}
			renderer.setBeautifyParams(filters);
		}
	}

	private byte[] previewBuffer;
	/**
	 * Frames go to the external callback only when faceUnity is set and a callback is registered.
	 * Only then is the buffer queued again, which keeps further frames coming.
	 */
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (this.camera != null && RecorderManager.faceUnity && RecorderManager.getPreviewCallBack() != null) {
			CameraInfo cameraInfo = getCameraInfo();
			RecorderManager.getPreviewCallBack().onPreviewFrame(data ,
					cameraInfo.getPreviewWidth(),
					cameraInfo.getPreviewHeight());
			this.camera.addCallbackBuffer(previewBuffer);
		}
	}
}
