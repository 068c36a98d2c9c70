/*
 * Base preview view that owns one camera, one Recorder encoder built with this view's main-thread
 * Handler, and the zoom, flash, focus, overlay and screenshot state its subclasses use. The
 * constructor creates the encoder, picks the default camera from the config's front flag and then
 * calls the prepareView hook. openCamera closes any current camera, opens the one at cameraIndex,
 * applies preview size, format and focus, tells the encoder its output orientation and applies
 * zoom; startPreview then marks previewing. Orientation math combines the camera's mounted angle
 * with the display rotation, and startRecord pushes config, orientation and OSD to the encoder
 * before starting it.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.FrameLayout;

import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.model.CameraInfo;
import com.rd.recorder.model.RecorderConfig;
import com.rd.recorder.utils.DisplayUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * 预览视图的基类：摄像头与其控制、编码器(Recorder)和截图状态
 */
@SuppressWarnings("deprecation")
abstract class BaseCameraView extends FrameLayout implements Handler.Callback {
    private static final String TAG = "BaseCameraView";
    /**
     * 编码出错时Recorder发来的消息
     */
    static final int MSG_ENCODE_ERROR = 1;
    /**
     * Shared by all instances; each new view pre-increments it, so the first encoder gets id 1,
     * the next 2, and so on. Nothing here resets or decrements it.
     */
    private static int recorderCount = 0;

    protected Camera camera;
    protected int cameraIndex;
    protected int displayOrientation;
    /**
     * Set true in the constructor before prepareView runs; restartPreview reopens the camera only
     * while it is true.
     */
    protected volatile boolean viewPrepared;
    /**
     * Set by startPreview and cleared by closeCamera and resetPreviewState; startPreviewRunnable
     * and autoFocus check it.
     */
    protected volatile boolean previewing;
    protected volatile boolean switching;
    protected volatile boolean recordingStarted;
    /**
     * 由GL渲染器设置
     */
    volatile boolean surfaceCreated;
    /**
     * Set by prepareSwitch and cleared by resetPreviewState.
     */
    volatile boolean previewSuspended;
    /**
     * 人脸贴纸，由GL渲染器绘制
     */
    volatile Bitmap overlayBitmap;
    protected Bitmap lastBitmap;
    protected ICustomData customData;
    protected ZoomHelper zoomHelper;
    protected final ScreenshotConfig screenshotConfig = new ScreenshotConfig();
    /**
     * 主线程Handler，也接收编码器的消息
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper(), this);
    protected final Recorder encoder;

    /**
     * -1 means no fixed orientation, so getDisplayRotation falls back to the screen's current
     * rotation; any value of 0 or more overrides it.
     */
    private int fixedOrientation = -1;
    private boolean mute;
    private boolean facing;
    private volatile boolean screenshotting;
    private String screenshotPath;
    private OSDBuilder osdBuilder;

    /**
     * Kept as single instances so the same object can be posted and later removed from mainHandler
     * with removeCallbacks, as prepareSwitch does for previewStartedRunnable.
     */
    protected final Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            updateLayout();
        }
    };

    protected final Runnable previewStartedRunnable = new Runnable() {
        @Override
        public void run() {
            onPreviewStarted();
        }
    };

    protected final Runnable reopenRunnable = new Runnable() {
        @Override
        public void run() {
            restartPreview();
        }
    };

    /**
     * Posted when the surface gets its size: starts the preview of an open camera that is not
     * previewing.
     */
    final Runnable startPreviewRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips when no camera is open or preview is already running, so a repeated post, or a
            // call from restartPreview, starts a given open camera's preview at most once.
            if (camera != null && !previewing) {
                try {
                    startPreview();
                } catch (IOException | RuntimeException e) {
                    LogUtil.e(TAG, "startPreview: " + e.getMessage());
                }
            }
        }
    };

    BaseCameraView(Context context) {
        super(context);
        // The encoder gets mainHandler, whose callback is this view, so messages it sends arrive
        // in handleMessage on the main looper.
        encoder = new Recorder(context, ++recorderCount, mainHandler);
        osdBuilder = RecorderManager.createOsdBuilder(context);
        // Chosen before prepareView so subclass setup already sees the camera index.
        cameraIndex = getDefaultCameraId();
        viewPrepared = true;
        // Called from the constructor, so a subclass override runs before that subclass's own
        // field initialisers and constructor body.
        prepareView();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // An encoder error clears the recording flag and notifies the subclass; any other code
        // returns false so the Handler treats it as unhandled.
        if (msg.what == MSG_ENCODE_ERROR) {
            recordingStarted = false;
            onRecordingChanged(false);
            return true;
        }
        return false;
    }

    /**
     * Each call reads the current global config; the view keeps no copy, so preview size and
     * front-flag changes made elsewhere show up here.
     */
    CameraInfo getCameraInfo() {
        return RecorderManager.getRecorderConfig().getCameraInfo();
    }

    public abstract int[] getOutputSize();

    public abstract List<String> getSupportedColorEffects();

    public abstract void shutdown();

    public abstract void setDisplayOrientation();

    public abstract boolean switchCamera();

    public abstract void setCustomData(ICustomData customData);

    /**
     * 按screenshotConfig截取当前画面，结果以截图广播通知
     */
    public abstract void takeScreenshot();

    protected void prepareView() {
    }

    protected void recycleBitmap() {
    }

    protected void refreshFilter(boolean beautify) {
    }

    protected void onPreviewStopped() {
    }

    public void onPreviewRelease() {
    }

    public void onRecordingChanged(boolean recording) {
    }

    public void cancelScheduledStart() {
    }

    /**
     * 开始录制前的准备
     */
    protected boolean startVideoRecord() {
        return true;
    }

    protected boolean isRecordingStarted() {
        return recordingStarted;
    }

    /**
     * 摄像头参数已设置
     */
    protected void onCameraReady() {
        // Runs from setupCamera after applyCameraParameters has stored the chosen preview size, so
        // the encoder gets the updated values.
        encoder.setVideoConfig(getCameraInfo());
    }

    protected void startPreview() throws IOException {
        // previewing is set only after startPreview returns; if it throws, the flag stays false.
        camera.startPreview();
        previewing = true;
    }

    protected void onPreviewStarted() {
        updateLayout();
    }

    protected void restart() {
    }

    void onRendererCreated() {
        // Posted so updateLayout runs on the main looper whatever thread calls this.
        mainHandler.post(layoutRunnable);
    }

    /**
     * 渲染器跳过了一帧
     */
    void onFrameSkipped() {
    }

    protected int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    /**
     * Callers that catch RuntimeException around this fall back to a default instead of failing.
     */
    private Camera.CameraInfo getCameraDetail() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraIndex, info);
        return info;
    }

    /**
     * 配置要求前置时取第一个前置摄像头，否则第一个后置摄像头，都没有时为0
     */
    protected int getDefaultCameraId() {
        // On CameraInfo the enabled flag means front-facing, as applyCameraParameters sets it.
        // With the example's back camera at id 0 and front at id 1, enabled gives 1 and disabled
        // gives 0.
        int facing = getCameraInfo().isEnabled() ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // One CameraInfo is reused for every index, and the camera count is queried again on each
        // pass.
        for (int i = 0; i < getCameraCount(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        // Falls back to 0 when no camera has the wanted facing, including when there are no
        // cameras at all.
        return 0;
    }

    public boolean isFaceFront() {
        try {
            // Any failure reading camera info counts as not front.
            return getCameraDetail().facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        } catch (RuntimeException e) {
            return false;
        }
    }

    protected boolean openCameraById(int id) {
        cameraIndex = id;
        return openCamera();
    }

    protected boolean openCamera() {
        // Any open camera is released first, so calling openCamera twice never holds two cameras.
        closeCamera();
        try {
            camera = Camera.open(cameraIndex);
            if (camera == null) {
                return false;
            }
            // The zoom helper must get the new camera before initializeZoom reads its parameters
            // below.
            if (zoomHelper != null) {
                zoomHelper.setMainCamera(camera);
            }
            initCamera();
            // Computed after initCamera for the camera at cameraIndex, which openCameraById may
            // just have changed.
            encoder.setRecordOrientation(getOutOrientation());
            if (zoomHelper != null) {
                zoomHelper.initializeZoom();
            }
            return true;
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "openCamera " + cameraIndex + ": " + e.getMessage());
            // On failure the field is cleared so later calls see no open camera and return early.
            camera = null;
            return false;
        }
    }

    protected void initCamera() {
        // Parameters come first so the preview size is stored in the config before onCameraReady
        // passes that config to the encoder.
        applyCameraParameters();
        setupCamera();
    }

    protected void setupCamera() {
        onCameraReady();
    }

    /**
     * Picks the supported preview size nearest the config's (640x480 for the low-resolution
     * modes), NV21 frames and continuous focus where supported, and records the front flag.
     */
    protected void applyCameraParameters() {
        if (camera == null) {
            return;
        }
        CameraInfo info = getCameraInfo();
        RecorderConfig config = RecorderManager.getRecorderConfig();
        // Normalises to landscape: width is the longer side and height the shorter, whatever the
        // config's orientation. Example: a 720x1280 config gives a 1280x720 target.
        int width = Math.max(info.getPreviewWidth(), info.getPreviewHeight());
        int height = Math.min(info.getPreviewWidth(), info.getPreviewHeight());
        // The low-beautify and low-preview modes replace the config's size with a 640x480 target.
        if (config.isDeviceLowBeautify() || config.isDeviceLowPreview()) {
            width = 640;
            height = 480;
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Strict less-than keeps the earliest size on a tie. Example: target 1280x720 with
                // sizes 1920x1080 (640+360 = 1000) and 1280x960 (0+240 = 240) picks 1280x960.
                if (best == null || distance(size, width, height) < distance(best, width, height)) {
                    best = size;
                }
            }
        }
        // With no supported-size list the camera keeps its current preview size.
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null
                && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        camera.setParameters(parameters);
        // Stores whether the opened camera faces front, so getDefaultCameraId later prefers the
        // same facing.
        info.setEnabled(isFaceFront());
        // Runs after setParameters so it reads back the size the camera actually applied.
        applyPreviewSize();
    }

    /**
     * Compares long side with long and short with short, so a portrait 480x640 scores the same as
     * 640x480.
     */
    private static int distance(Camera.Size size, int width, int height) {
        return Math.abs(Math.max(size.width, size.height) - width)
                + Math.abs(Math.min(size.width, size.height) - height);
    }

    /**
     * Stores the camera's preview size in the config, lowering the output size to it when the
     * output is larger.
     */
    protected void applyPreviewSize() {
        if (camera != null) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            if (size != null) {
                getCameraInfo().setPreviewSize(size.width, size.height, true);
            }
        }
    }

    protected void closeCamera() {
        if (camera != null) {
            try {
                // Clearing the callback and stopping share one try; a failure there is logged and
                // the camera is still released below.
                camera.setPreviewCallbackWithBuffer(null);
                camera.stopPreview();
            } catch (RuntimeException e) {
                LogUtil.e(TAG, "stopPreview: " + e.getMessage());
            }
            previewing = false;
            // onPreviewStopped runs while camera is still set, before release.
            onPreviewStopped();
            camera.release();
            camera = null;
        }
    }

    protected void resetPreviewState() {
        previewing = false;
        switching = false;
        previewSuspended = false;
    }

    protected void restartPreview() {
        // Reopens only when the view is prepared and no camera is open; a successful open starts
        // preview at once through the same checks as the posted start.
        if (viewPrepared && camera == null && openCamera()) {
            startPreviewRunnable.run();
        }
    }

    /**
     * 切换摄像头前暂停绘制，新摄像头配置好后由渲染器恢复
     */
    protected void prepareSwitch() {
        // Removing a pending previewStartedRunnable keeps the old camera's layout update from
        // running during the switch.
        previewSuspended = true;
        mainHandler.removeCallbacks(previewStartedRunnable);
    }

    protected boolean isCoverCaptureSupported() {
        return CoreUtils.hasJELLY_BEAN_MR2();
    }

    protected void updateLayout() {
        // Padding is refreshed before requestLayout so the next layout pass uses it.
        RecorderManager.refreshPreviewPadding();
        requestLayout();
    }

    protected void releaseRecorder() {
        recordingStarted = false;
        encoder.release();
    }

    public void releaseResources() {
        // The camera closes before bitmaps are freed, and the shared face target is given up last.
        closeCamera();
        recycleBitmap();
        onPreviewRelease();
        closeFacing();
    }

    public void release() {
        // Pending starts are cancelled and the subclass shut down before the camera closes; the
        // encoder is released last, which also clears recordingStarted.
        cancelScheduledStart();
        shutdown();
        releaseResources();
        releaseRecorder();
    }

    /**
     * 指定的屏幕方向优先，否则为当前屏幕旋转角度
     */
    public int getDisplayRotation() {
        return fixedOrientation >= 0 ? fixedOrientation : DisplayUtils.getDisplayRotation(getContext());
    }

    public void setOrientation(int orientation) {
        // Stores the override, then reapplies the preview orientation and pushes the new output
        // angle to the encoder.
        fixedOrientation = orientation;
        setDisplayOrientation();
        encoder.setRecordOrientation(getOutOrientation());
    }

    /**
     * 预览画面的旋转角度(Camera.setDisplayOrientation的值)
     */
    protected int computeDisplayOrientation() {
        return previewOrientation(getDisplayRotation());
    }

    /**
     * 屏幕未旋转时的预览角度
     */
    protected int computeCameraOrientation() {
        return previewOrientation(0);
    }

    private int previewOrientation(int degrees) {
        Camera.CameraInfo info = getCameraDetail();
        // Front cameras are mirrored, so the sum is negated. Example: front mounted at 270 with
        // rotation 0 gives (360-270)%360 = 90; with rotation 90 it gives (360-0)%360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Example: back mounted at 90 with rotation 0 gives 90; with rotation 270 it gives
        // (90-270+360)%360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }

    int getCameraOrientation() {
        try {
            return getCameraDetail().orientation;
        } catch (RuntimeException e) {
            // Returns 0 when the camera info cannot be read.
            return 0;
        }
    }

    int getPreviewRotation() {
        // Returns the stored field, which nothing in this class assigns.
        return displayOrientation;
    }

    /**
     * 输出视频的旋转角度
     */
    public int getOutOrientation() {
        try {
            Camera.CameraInfo info = getCameraDetail();
            int degrees = getDisplayRotation();
            // Signs are the reverse of previewOrientation: front subtracts the rotation, back adds
            // it. Example: front at 270 with rotation 90 gives (270-90+360)%360 = 180; back at 90
            // with rotation 90 gives 180.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return (info.orientation - degrees + 360) % 360;
            }
            return (info.orientation + degrees) % 360;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    protected boolean isMirrored() {
        // Mirrored only when both the camera faces front and the global config enables front
        // mirroring.
        return isFaceFront() && RecorderManager.getConfig().isFrontMirror();
    }

    /**
     * 闪光灯是否为常亮
     */
    public boolean getFlashMode() {
        // Each call reads fresh parameters; false when no camera is open or the flash mode is
        // anything but torch.
        return camera != null
                && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }

    /**
     * @return 摄像头没有常亮模式时返回false
     */
    public boolean setFlashMode(boolean on) {
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        // Checked before setting, so both turning on and turning off return false on cameras
        // without torch mode.
        if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            return false;
        }
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        return true;
    }

    public void autoFocus() {
        if (camera != null && previewing) {
            try {
                camera.autoFocus(null);
            } catch (RuntimeException e) {
                LogUtil.e(TAG, "autoFocus: " + e.getMessage());
            }
        }
    }

    /**
     * 对焦于视图上的一点：以它为中心的区域换算到摄像头的-1000..1000坐标
     */
    public void focus(int x, int y) {
        // The zero-size guard keeps the scaling below from dividing by zero before the view is
        // laid out.
        if (camera == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getMaxNumFocusAreas() > 0) {
            // Maps view pixels linearly onto -1000..1000. Example: on a 720x1280 view a tap at
            // (360, 320) gives cx = 0 and cy = -500, so the area is (-100,-600) to (100,-400) with
            // weight 1000; near an edge the box is clamped and shrinks.
            int cx = x * 2000 / getWidth() - 1000;
            int cy = y * 2000 / getHeight() - 1000;
            Rect area = new Rect(Math.max(-1000, cx - 100), Math.max(-1000, cy - 100),
                    Math.min(1000, cx + 100), Math.min(1000, cy + 100));
            parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            camera.setParameters(parameters);
        }
        // Runs even when focus areas are unsupported, and only acts while previewing.
        autoFocus();
    }

    public void setCameraZoomHandler(ICameraZoomHandler handler) {
        // Null drops zoom handling; an already open camera gets the new zoom at once, otherwise
        // openCamera applies it.
        zoomHelper = handler == null ? null : new ZoomHelper(handler);
        if (zoomHelper != null && camera != null) {
            zoomHelper.setMainCamera(camera);
            zoomHelper.initializeZoom();
        }
    }

    public void setColorEffect(String effect) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setColorEffect(effect);
            camera.setParameters(parameters);
        }
    }

    public void enableBeautify(boolean enable) {
        refreshFilter(enable);
    }

    public void setMute(boolean mute) {
        this.mute = mute;
        encoder.setAudioMute(mute);
    }

    public boolean isMute() {
        return mute;
    }

    public boolean isFaceShowEnabled() {
        return surfaceCreated;
    }

    public boolean isFacing() {
        return facing;
    }

    public boolean openFacing() {
        facing = true;
        // FaceResource.target is a static field, so one view holds it at a time; opening here
        // takes it from any other view.
        FaceResource.target = this;
        overlayBitmap = FaceResource.getBitmap();
        return true;
    }

    public boolean closeFacing() {
        facing = false;
        // Clears the shared target only if this view still holds it, so closing one view does not
        // detach another.
        if (FaceResource.target == this) {
            FaceResource.target = null;
        }
        overlayBitmap = null;
        return true;
    }

    public void enableOsd(boolean enable) {
        // Disabling sets the builder to null, so applyOsd hands the encoder a null bitmap.
        osdBuilder = enable ? RecorderManager.createOsdBuilder(getContext()) : null;
        applyOsd();
    }

    private void applyOsd() {
        // The overlay is built at the current output size; getOutputSize must return at least
        // width then height.
        int[] size = getOutputSize();
        Bitmap osd = osdBuilder == null ? null : osdBuilder.build(size[0], size[1]);
        encoder.updateOSD(osd, size[0], size[1]);
    }

    public void applyAudioPlayer() {
        encoder.onBind(RecorderManager.getAudioPlayer());
    }

    public void enableMixAudio(boolean mix) {
        encoder.enableMixAudio(mix);
    }

    public void setMixFactor(int factor) {
        encoder.setMixFactor(factor);
    }

    /**
     * @param type  2 本地录制(path为保存文件，music为配乐)，1 直播(path为推流地址)
     * @param speed 变速系数
     */
    public void startRecord(int type, String path, String music, double speed, int volume)
            throws RecorderStateException {
        RecorderConfig config = RecorderManager.getRecorderConfig();
        encoder.setRecordType(type);
        // For RECORDER_TYPE_LIVE_CAR the music argument goes first and path second; for any other
        // type path goes first and the second stream argument is empty.
        if (type == Recorder.RECORDER_TYPE_LIVE_CAR) {
            encoder.setStreamParams(music, path, speed);
        } else {
            encoder.setStreamParams(path, "", speed);
        }
        // All encoder settings, orientation and OSD included, are pushed before
        // encoder.startRecord; the started flag and the subclass notice follow only if nothing
        // before them throws.
        encoder.setAudioConfig(config.getAudioConfig());
        encoder.setVideoConfig(getCameraInfo());
        encoder.setRecordOrientation(getOutOrientation());
        encoder.setAudioEnabled(config.isAudioEnabled());
        encoder.setAudioMute(mute);
        applyOsd();
        startVideoRecord();
        encoder.startRecord();
        recordingStarted = true;
        onRecordingChanged(true);
    }

    /**
     * 新摄像头上继续已开始的录制
     */
    protected void resumeRecording() {
        // Acts only when both the view's flag and the encoder report recording; it pushes the new
        // camera's config and orientation without restarting the encoder.
        if (recordingStarted && encoder.isRecording()) {
            encoder.setVideoConfig(getCameraInfo());
            encoder.setRecordOrientation(getOutOrientation());
            startVideoRecord();
        }
    }

    public boolean stopRecord() {
        // The flag is cleared and the subclass notified before the stop request, whatever
        // requestStop returns.
        recordingStarted = false;
        onRecordingChanged(false);
        return encoder.requestStop();
    }

    public boolean isRecording() {
        return encoder.isRecording();
    }

    public boolean isPausing() {
        return encoder.isPaused();
    }

    public int pauseLocal() {
        return encoder.pauseLive();
    }

    public int continueLocal() {
        return encoder.resumeLive();
    }

    public boolean isScreenshotting() {
        return screenshotting;
    }

    public void setScreenshotting(boolean screenshotting) {
        this.screenshotting = screenshotting;
    }

    /**
     * The caller runs the focus itself before takeScreenshot; nothing is kept here.
     */
    public void setScreenshotAutoFocus(boolean autoFocus) {
    }

    public void setScreenshotPath(String path) {
        screenshotPath = path;
    }

    protected String getOutputPath() {
        return screenshotPath;
    }

    /**
     * @param notifyResult 截图完成后是否发出结果广播
     */
    public void setScreenshotParams(int width, int height, int quality, boolean notifyResult) {
        screenshotConfig.width = width;
        screenshotConfig.height = height;
        screenshotConfig.quality = quality;
        screenshotConfig.notifyResult = notifyResult;
    }

    /**
     * 截图的大小、质量和通知标志
     */
    static class ScreenshotConfig {
        volatile int width;
        volatile int height;
        /**
         * 80 until setScreenshotParams overrides it.
         */
        volatile int quality = 80;
        volatile boolean notifyResult;
        /**
         * 一次截图取的画面数
         */
        final int coverCount = 1;
        /**
         * Guarded by the object's monitor through the synchronized accessors, unlike the volatile
         * fields above.
         */
        private boolean busy;

        synchronized boolean isBusy() {
            return busy;
        }

        synchronized void setBusy(boolean busy) {
            this.busy = busy;
        }
    }

    /**
     * 变焦：摄像头打开后按ICameraZoomHandler给出的值设置
     */
    static class ZoomHelper {
        private final ICameraZoomHandler handler;
        private Camera camera;

        ZoomHelper(ICameraZoomHandler handler) {
            this.handler = handler;
        }

        void setMainCamera(Camera camera) {
            this.camera = camera;
        }

        void initializeZoom() {
            // Needs setMainCamera first; both callers in this class set the camera right before
            // calling.
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.isZoomSupported()) {
                int max = parameters.getMaxZoom();
                // Clamps the handler's value into 0..max. Example: with max 30, a handler value of
                // 45 gives 30 and -5 gives 0.
                parameters.setZoom(Math.max(0, Math.min(max, handler.getZoom(max))));
                camera.setParameters(parameters);
            }
        }
    }
}
