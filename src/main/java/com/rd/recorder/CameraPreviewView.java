/*
 * Shows a camera preview in a SurfaceView child of this view and passes each preview frame to the
 * encoder while recording, or to a background thread that saves a still image. Surface creation
 * schedules the camera to open after a delay. openCamera then sets up the camera, gives the
 * encoder its orientation and camera info, starts the preview and resumes a pending recording.
 * Frames arrive through one reusable callback buffer that is handed back to the camera after each
 * frame. For a screenshot, the frame is copied into the shared yuvBuffer; a one-shot EncodeThread
 * then converts, rotates, scales and saves it and broadcasts the result.
 */
package com.rd.recorder;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.rd.lib.utils.LogUtil;
import com.rd.recorder.model.CameraInfo;
import com.rd.recorder.utils.BitmapSaver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

@SuppressWarnings("deprecation")
class CameraPreviewView extends BaseCameraView implements Camera.PreviewCallback,
        SurfaceHolder.Callback {
    /**
     * Holds a copy of the last frame queued for a screenshot. It grows only when a frame is larger
     * than its capacity, and it is read and written under this view's monitor by EncodeThread.
     */
    protected ByteBuffer yuvBuffer;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    /**
     * Sized in onCameraReady. The same array is registered in startPreview and startVideoRecord
     * and after each onPreviewFrame, so at most one frame is in use at a time. With
     * setPreviewCallbackWithBuffer, the camera delivers frames only while a buffer is queued.
     */
    private byte[] previewBuffer;
    private final String logTag = "CameraCoderView";
    @Override
    public void onPreviewRelease(){
    }


    @Override
    public void setCustomData(ICustomData customData) {
        this.customData = customData;
    }
    /**
     * viewPrepared is already true at construction. Registering this view as the holder callback
     * is what later triggers camera opening through surfaceCreated.
     */
    public CameraPreviewView(Context context) {
        super(context);
        viewPrepared = true;
        FrameLayout.LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        surfaceView = new SurfaceView(getContext());
        addView(surfaceView, params);
        surfaceView.getHolder().addCallback(this);
    }
    @Override
    protected void startPreview() throws IOException {
        surfaceHolder = surfaceView.getHolder();
        if (camera != null) {
            camera.setPreviewDisplay(surfaceHolder);
            camera.addCallbackBuffer(previewBuffer);
            camera.setPreviewCallbackWithBuffer(this);
            displayOrientation = computeDisplayOrientation();
            camera.setDisplayOrientation(displayOrientation);
            camera.startPreview();
            previewing = true;
            if (!switching) {
                RecorderManager.notifyPrepared(1,"打开预览成功");
            }
        }
    }

    @Override
    public void onRecordingChanged(boolean recording) {

    }

    @Override
    protected void onPreviewStopped() {
    }

    @Override
    public void setDisplayOrientation() {
        if (camera != null) {
            displayOrientation = computeDisplayOrientation();
            camera.setDisplayOrientation(displayOrientation);
        }
    }
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The re-layout runs 50 ms later rather than at once. surfaceDestroyed removes this
        // runnable, so it cannot run after the surface is gone.
        postDelayed(layoutRunnable, 50);
    }
    @Override
    public int[] getOutputSize() {
        CameraInfo cameraInfo = getCameraInfo();
        int displayOrientation = computeDisplayOrientation();
        int[] sizes = new int[2];
        // Width and height are swapped for a sideways display. For example, with orientation 90
        // and a 1280x720 video the result is {720, 1280}, while 0 or 180 gives {1280, 720}.
        if (displayOrientation % 180 != 0) {
            sizes[0] = cameraInfo.getVideoHeight();
            sizes[1] = cameraInfo.getVideoWidth();
        } else {
            sizes[0] = cameraInfo.getVideoWidth();
            sizes[1] = cameraInfo.getVideoHeight();
        }
        return sizes;
    }
    @Override
    protected void onCameraReady() {
        super.onCameraReady();
        // For example, a 1280x720 preview gives 1280 * 720 * 12 / 8 = 1382400 bytes.
        if (getCameraInfo() != null) {
            // NV21 preview frames use 12 bits per pixel
            previewBuffer = new byte[(int) (getCameraInfo().getPreviewWidth()
                    * getCameraInfo().getPreviewHeight()
                    * 12.0
                    / 8.0)];
            updateLayout();
        }
    }
    @Override
    public boolean switchCamera() {
        // The frame callback is cleared before release so that no frame arrives for a released
        // camera. The index wraps around; with two cameras, index 1 becomes 0.
        switching = true;
        if (camera != null) {
            camera.stopPreview();
            previewing = false;
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }
        previewing = false;
        int numberOfCameras = getCameraCount();
        cameraIndex = (cameraIndex + 1) % numberOfCameras;
        return openCamera();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
            // Layout errors when focus is gained are logged and swallowed, so the focus change
            // still reaches the superclass.
            if (hasWindowFocus) {
                try {
                    updateLayout();
                } catch (Exception e) {
                    LogUtil.i(logTag,e.getMessage());
                }
            }
        super.onWindowFocusChanged(hasWindowFocus);
    }
    @Override
    protected boolean startVideoRecord() {
        try {
            applyCameraParameters();
            camera.addCallbackBuffer(previewBuffer);
            camera.setPreviewCallbackWithBuffer(this);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.i(logTag, "doStartVideoRecord error!");
            return false;
        }
    }
    /**
     * Above API level FROYO the camera at cameraIndex is opened; otherwise the device default is
     * opened. Any exception returns false. The finally block clears switching on every path,
     * including failure.
     */
    protected boolean openCamera() {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                camera = Camera.open(cameraIndex);
            } else {
                camera = Camera.open();
            }
            if (camera != null) {
                initCamera();
                // The encoder is given the record orientation and camera info before the preview
                // starts. A pending recording is resumed once the camera is configured.
                encoder.setRecordOrientation(getOutOrientation());
                encoder.setVideoConfig(getCameraInfo());
                startPreview();
                applyCameraParameters();
                if (zoomHelper != null) {
                    zoomHelper.setMainCamera(camera);
                    zoomHelper.initializeZoom();
                }
                invalidate();
                if (recordingStarted) {
                    resumeRecording();
                }
                updateLayout();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            switching = false;
        }
    }
    private int lastCameraIndex = 0;
    /**
     * Opens the default camera id, not the current cameraIndex, after resetting the preview state.
     */
    private Runnable delayedStartRunnable = new Runnable() {
        @Override
        public void run() {
            viewPrepared = true;
            resetPreviewState();
            openCameraById(getDefaultCameraId());
        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
      // Opening is deferred by 100 ms. surfaceDestroyed removes this runnable, so a surface that
      // is destroyed quickly never opens the camera.
      postDelayed(delayedStartRunnable, 100);
    }
    @Override
    public boolean handleMessage(Message msg) {
        // The base handler always runs first. Any message other than MSG_ENCODE_ERROR returns
        // false, whatever the base class did with it.
        super.handleMessage(msg);
        boolean ret = false;
        switch (msg.what) {
            // An encode error is reported as handled once the base class has processed it.
            case MSG_ENCODE_ERROR:
                ret = true;
                break;
        }
        return ret;
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Fixes the surface to the view's current size, then re-lays out and resumes recording.
        holder.setFixedSize(getWidth(), getHeight());
        updateLayout();
        resumeRecording();
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        viewPrepared = false;
        removeCallbacks(layoutRunnable);
        removeCallbacks(delayedStartRunnable);
        stopRecord();
        // The camera stays open if the encoder still reports recording after stopRecord.
        if (!encoder.isRecording()) {
            closeCamera();
        }
    }
    @Override
    public void shutdown() {
        viewPrepared = false;
        stopRecord();
        closeCamera();
    }
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The check uses the field, not the callback parameter. Once the field is null, frames are
        // ignored and the buffer is not queued again.
        if (this.camera != null) {
            // Encoding and screenshot capture are independent checks, so one frame can go to both.
            if (recordingStarted && encoder.isRecording()) {
                encodeFrame(data);
            }
            if (isScreenshotting()) {
                queueFrame(data);
            }
            this.camera.addCallbackBuffer(previewBuffer);
        }
    }
    private void encodeFrame(byte[] data) {
        encoder.setPreviewData(data);
    }
    @Override
    public List<String> getSupportedColorEffects() {
        try {
            // With no open camera the call throws, and the catch returns null.
            Camera.Parameters cameraParameter = camera.getParameters();
            if (cameraParameter == null) {
                return null;
            }
            return cameraParameter.getSupportedColorEffects();
        } catch (Exception e) {
            return null;
        }
    }
    @Override
    public void releaseResources() {
        super.releaseResources();
        yuvBuffer = null;
        surfaceHolder = null;
        surfaceView = null;
    }
    private EncodeThread encodeThread = null;
    private void queueFrame(byte[] data) {
        // At most one capture thread exists at a time. Frames that arrive while one is pending are
        // dropped. A thread is started only while it is still NEW and screenshotConfig is not busy,
        // since a Thread can be started only once.
        if (encodeThread == null) {
            encodeThread = new EncodeThread(data);
        }
        if (!screenshotConfig.isBusy() && encodeThread != null && encodeThread
                .getState() == Thread.State.NEW) {
            encodeThread.start();
        }
    }
    private class EncodeThread extends Thread {
        /**
         * Copies the frame on the calling preview-callback thread, so the preview buffer can go
         * back to the camera right away. The buffer never shrinks, so its array may be longer than
         * the frame; YuvImage reads only width by height.
         */
        public EncodeThread(byte[] data) {
            synchronized (CameraPreviewView.this) {
                if (yuvBuffer == null) {
                    yuvBuffer = ByteBuffer.allocate(data.length);
                }
                if (yuvBuffer.capacity() < data.length) {
                    yuvBuffer = ByteBuffer.allocate(data.length);
                }
                yuvBuffer.rewind();
                yuvBuffer.put(data);
            }
        }
        @Override
        public void run() {
            // busy stays true for the whole run, so queueFrame and takeScreenshot start no other
            // thread meanwhile.
            screenshotConfig.setBusy(true);
            Camera.Size sizePreview = null;
            try {
                // If the camera was released or getParameters throws, sizePreview stays null and
                // no frame is saved; busy and encodeThread are still cleared below.
                if (camera != null) {
                    Camera.Parameters param = camera.getParameters();
                    sizePreview = param.getPreviewSize();
                }
            } catch (Exception e) {
            }
            // The monitor is held during saving, so a new EncodeThread constructor cannot
            // overwrite yuvBuffer mid-conversion. On failure, a broadcast with code -1 and no path
            // is sent at most once, only if notifyResult was set.
            synchronized (CameraPreviewView.this) {
                if (sizePreview != null && yuvBuffer != null) {
                    try {
                        saveFrame(sizePreview);
                    } catch (Exception e) {
                        synchronized (CameraPreviewView.this) {
                            if (screenshotConfig.notifyResult) {
                                Intent intent = BroadcastUtil.createScreenShotIntent(-1, null);
                                getContext().sendBroadcast(intent);
                                screenshotConfig.notifyResult = false;
                            }
                        }
                    }
                }
            }
            // Cleanup runs on every path: busy is cleared, the thread reference is dropped so
            // queueFrame can create a new one, and screenshotting ends.
            screenshotConfig.setBusy(false);
            encodeThread = null;
            synchronized (CameraPreviewView.this) {
                setScreenshotting(false);
            }
            System.gc();
        }
        private void saveFrame(Camera.Size sizePreview) throws Exception {
            // The NV21 frame is turned into a JPEG and decoded again to get a Bitmap that can be
            // transformed. The intermediate JPEG quality is never below 80, whatever
            // screenshotConfig.quality says.
            YuvImage img = new YuvImage(yuvBuffer.array(), ImageFormat.NV21, sizePreview.width,
                    sizePreview.height, null);
            if (img != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int quality = Math.max(80, screenshotConfig.quality);
                img.compressToJpeg(new Rect(0, 0, sizePreview.width, sizePreview.height),
                        quality, out);
                Bitmap bmp = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
                out.close();
                int w = bmp.getWidth();
                int h = bmp.getHeight();
                Matrix matrix = new Matrix();
                // postScale comes before postRotate, so the mirror is applied to the unrotated
                // frame.
                if (isMirrored()) {
                    matrix.postScale(-1, 1);
                }
                // Orientation 90 rotates by 90. Other values rotate by (360 - orientation) % 360:
                // 270 gives 90, 180 gives 180, and 0 gives no rotation.
                if (displayOrientation == 90) {
                    matrix.postRotate(90);
                } else {
                    int rotate = (360 - displayOrientation) % 360;
                    if (rotate != 0) {
                        matrix.postRotate(rotate); }
                }
                Bitmap rotateBmp = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
                Bitmap bmpSave = rotateBmp;
                double srcRatio = (rotateBmp.getWidth() + 0.0) / (rotateBmp.getHeight() + 0.0);
                double dstRatio = (screenshotConfig.width + 0.0) / (screenshotConfig.height + 0.0);
                // The output keeps the source aspect ratio and covers the requested box. For
                // example, a rotated 720x1280 image (ratio 0.5625) with a 480x480 target gives
                // 480x853. A 1280x720 image with the same target gives 853x480. With no size
                // asked for, the rotated frame is saved as it is.
                if (screenshotConfig.height > 0 && screenshotConfig.width > 0) {
                    if (srcRatio == dstRatio) {
                        bmpSave = BitmapSaver.scaleToSize(rotateBmp, screenshotConfig.width, screenshotConfig.height);
                    } else if (srcRatio > dstRatio) {
                        bmpSave = BitmapSaver.scaleToSize(rotateBmp, (int) (srcRatio * screenshotConfig.height), screenshotConfig.height);
                    } else {
                        bmpSave = BitmapSaver.scaleToSize(rotateBmp, screenshotConfig.width, (int) (screenshotConfig.width
                                / srcRatio));
                    }
                }
                String path = getOutputPath();
                // The final file uses screenshotConfig.quality as given, unlike the intermediate
                // JPEG, which is held at 80 or above.
                BitmapSaver.save(bmpSave, screenshotConfig.quality, path);
                if (!rotateBmp.isRecycled()) {
                    rotateBmp.recycle();
                }
                // When no scaling happened, bmpSave is rotateBmp and is already recycled, so this
                // check skips it.
                if (!bmpSave.isRecycled()) {
                    bmpSave.recycle();
                }
                if (!bmp.isRecycled()) {
                    bmp.recycle();
                }
                synchronized (CameraPreviewView.this) {
                    // Resetting to 0, 0 and 80 means the next screenshot taken without a size
                    // saves the full rotated frame. The reset happens only after a successful
                    // save.
                    screenshotConfig.width = 0;
                    screenshotConfig.height = 0;
                    screenshotConfig.quality = 80;
                    if (screenshotConfig.notifyResult) {
                        Intent intent = BroadcastUtil.createScreenShotIntent(1, path);
                        getContext().sendBroadcast(intent);
                        screenshotConfig.notifyResult = false;
                    }
                }
            }
        }
    }

    @Override
    public void takeScreenshot() {
        if (isScreenshotting() && !screenshotConfig.isBusy() && encodeThread != null) {
            encodeThread.start();
        }
    }
}
