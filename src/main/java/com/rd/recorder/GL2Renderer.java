/*
 * Runs a camera preview through a GL render loop. onSurfaceCreated gets a camera texture from
 * native code, wraps it in a SurfaceTexture, loads filter assets and sets state 1. onDrawFrame
 * then moves from state 1 to 2, builds the native configuration once preview and surface sizes are
 * known (state 3), and after that renders each camera frame with native calls and hands the result
 * to the host view. onSurfaceChanged and updatePreviewSize drop the state back to 2 so the
 * configuration is rebuilt for new sizes. A Handler fetches bitmaps from ICustomData and passes
 * them to native code under the renderer's monitor, and onSurfaceDestroyed releases the
 * SurfaceTexture and native resources.
 */
package com.rd.recorder;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.rd.lib.utils.LogUtil;
import com.rd.recorder.model.CameraInfo;
import com.rd.recorder.gl.GLPreviewView;
import com.rd.recorder.utils.RecorderLog;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

class GL2Renderer implements GLPreviewView.Renderer {
    /**
     * Replaces the array passed as filter parameters to the native render calls and to
     * host.onFrameDrawn; index 0 is read as the filter id.
     */
    public void setBeautifyParams(int[] params) {
        beautifyParams = params;

    }

    /**
     * Returns 0 when beautify parameters are null, which happens when beautify was disabled at
     * construction or null was set later.
     */
    public int getFilterId() {
        if (beautifyParams != null)
            return beautifyParams[0];
        return 0;
    }

    private int m_nNativeHandle;

    private CameraPreviewView2 host;
    private static String TAG = GL2Renderer.class.getSimpleName();
    /**
     * The preview sizes are already swapped for the display rotation; -1 (from clearPreviewSize)
     * or 0 keeps configuration from running.
     */
    private int previewWidth, previewHeight, surfaceWidth, surfaceHeight, configId;
    /**
     * Render-loop phase: 0 before surface creation, 1 right after it, 2 waiting for valid sizes, 3
     * configured and drawing frames.
     */
    private int state;
    private int cameraTexture;
    private int orientation;
    private SurfaceTexture surfaceTexture;
    private boolean frontFacing;
    /**
     * A 4x4 texture transform that SurfaceTexture fills each frame; it is reused so no array is
     * allocated per frame.
     */
    private final float[] transformMatrix = new float[16];
    private final int filterParams[] = new int[2];
    private int[] beautifyParams;

    {
        // Default filter parameters: index 1 holds 259, and index 0 is the id that getFilterId
        // returns.
        filterParams[1] = 259;
    }


    private final int idHolder[] = new int[1];
    private int method = 0;
    /**
     * Guards the size fields and the state change between updatePreviewSize and the state-2
     * configuration step, which can run on different threads.
     */
    private Object lock = new Object();
    private long frameStamp = 0;
    /**
     * When true, the next state-3 frame is latched but not rendered, and the flag is then cleared,
     * so each set drops one frame.
     */
    public boolean skipFrame = false;
    private int frameCount = 0;
    private boolean paused = false;
    private boolean renderEnabled = true;
    private int[] reservedParams = new int[]{11, 10};

    public void setCustomData(ICustomData data) {
        customData = data;
    }

    private ICustomData customData;

    private Bitmap lastBitmap = null;
    private long lastBitmapTime;
    private boolean firstFrame = true;
    /**
     * Posted once per rendered frame in the non-callback path. It reads the current bitmap from
     * customData and sends MSG_BITMAP, or MSG_CLEAR when there is none.
     */
    private Runnable bitmapTask = new Runnable() {
        @Override
        public void run() {

            long now;
            if (customData != null) {

                now = System.currentTimeMillis();
                lastBitmapTime = now;
                Bitmap bmp = customData.getBmp();
                if (bmp != null && !bmp.isRecycled()) {

                    // The previous bitmap is recycled only when it is a different object, so the
                    // bitmap being sent now is never recycled here.
                    if (lastBitmap != null && lastBitmap != bmp
                            && !lastBitmap.isRecycled()) {
                        lastBitmap.recycle();

                    }
                    messageHandler.obtainMessage(MSG_BITMAP, bmp)
                            .sendToTarget();
                    lastBitmap = bmp;

                } else
                    messageHandler.obtainMessage(MSG_CLEAR).sendToTarget();

            } else
                messageHandler.obtainMessage(MSG_CLEAR).sendToTarget();


        }
    };

    void reset() {
        resetFrameCount(0);
    }

    public GL2Renderer(CameraPreviewView2 host) {

        this.host = host;
        // Beautify is chosen once: the default filterParams array when RecorderManager reports
        // beautify enabled, otherwise null.
        beautifyParams = RecorderManager.isBeautifyEnabled() ? filterParams : null;

    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void setFrontFacing(boolean front) {
        RecorderLog.writeLog("setCameraIsFacingFront-》" + front);
        frontFacing = front;
        // Passes the facing and the host's current camera orientation to native code at once, not
        // waiting for the next configuration.
        setFacingFrontCamera(frontFacing, host.getCameraOrientation());
    }

    private void setRenderMode(int mode) {
        host.getGlView().setRenderMode(mode);
    }


    public void clearPreviewSize() {
        synchronized (this) {
            previewWidth = previewHeight = -1;
        }
    }

    @Override
    public void onPause(GL10 gl) {
    }

    @Override
    public void onResume(GL10 gl) {
    }

    public boolean hasCustomBitmap=false;
    private final int MSG_BITMAP = 56;
    private final int MSG_CLEAR = 57;
    /**
     * Handler() binds to the Looper of the thread that builds the renderer, so these messages run
     * there and not on the GL thread; locking the renderer's monitor keeps native bitmap calls
     * apart from the state-3 render block.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
                case MSG_CLEAR:

                    synchronized (GL2Renderer.this) {

                        hasCustomBitmap = false;
                        initilizeCustomFrameBmp(null);

                    }

                    break;
                case MSG_BITMAP:
                    synchronized (GL2Renderer.this) {
                        Bitmap bmp = (Bitmap) msg.obj;
                        initilizeCustomFrameBmp(bmp);

                        hasCustomBitmap = true;
                    }
                    break;

            }
            // Removing pending bitmapTask posts after each message drops the requests queued
            // meanwhile, so a backlog of per-frame posts collapses into one.
            messageHandler.removeCallbacks(bitmapTask);
        }

    };

    long frameTime;

    @Override
    public void onDrawFrame(GL10 gl) {
        frameTime = System.currentTimeMillis();
        switch (state) {

            // Moving to state 2 here puts at least one drawn frame between surface creation and
            // configuration.
            case 1:
                state = 2;
                break;
            case 2:
                // If any size is not positive the frame does nothing, and the check repeats on the
                // next frame.
                if (previewWidth > 0 && previewHeight > 0 && surfaceWidth > 0 && surfaceHeight > 0) {
                    synchronized (lock) {
                        orientation = host.getCameraOrientation();
                        LogUtil.i(TAG, "Initialize range oritation:" + orientation + ",preview: " + previewWidth + "*" + previewHeight + "----" + surfaceWidth + "*" + surfaceHeight);
                        CameraInfo info = new CameraInfo();
                        info.setPictureSize(surfaceWidth, surfaceHeight);
                        info.setPreviewSize(previewWidth, previewHeight);
                        info.setEnabled(frontFacing);
                        configId = initilizeConfiguration(info.getValues(), orientation);
                        // A result of -1 leaves the state at 2, so configuration is tried again on
                        // the next frame.
                        if (-1 != configId) {
                            GLES20.glClearColor(0, 0, 0, 1);
                            state = 3;
                        }
                        host.previewSuspended = false;
                        // With a texture callback installed, the first frame after configuration
                        // is skipped.
                        if (RecorderManager.faceUnity && RecorderManager.getTextureCallBack() != null) {
                            setSkipFrame(true);
                        }
                    }
                }
                break;
            case 3:

                // From here frames are drawn only on request; updatePreviewSize and surface
                // creation or destruction switch back to continuous rendering.
                setRenderMode(GLPreviewView.RENDERMODE_WHEN_DIRTY);
                int previewTexture = 0;
                synchronized (this) {
                    // updateTexImage runs even for skipped frames, so the camera queue keeps
                    // draining and the newest image is latched.
                    surfaceTexture.updateTexImage();
                    if (!skipFrame && !host.previewSuspended) {
                        surfaceTexture.getTransformMatrix(transformMatrix);
                        if (RecorderManager.faceUnity && RecorderManager.getTextureCallBack() != null) {

                            // The beautified texture (type 1) goes to the callback. A positive
                            // result that differs from cameraTexture is rendered again with type 0
                            // and no parameters to form the preview. Otherwise previewTexture
                            // stays 0.
                            int preTex = renderTexture(cameraTexture, transformMatrix, 1, beautifyParams, RecorderManager.getBeautifyLevel());
                            int tex = RecorderManager.getTextureCallBack().onDrawFrame(preTex, transformMatrix, 0);

                            if (tex > 0 && tex != cameraTexture) {
                                previewTexture = renderTexture(tex, transformMatrix, 0, null, RecorderManager.getBeautifyLevel());

                            }
                        } else {
                            // Without a callback, a bitmap refresh is scheduled, the host overlay
                            // is drawn and the preview is rendered with the beautify parameters.
                            messageHandler.post(bitmapTask);
                            renderFrameFace(host.overlayBitmap);
                            previewTexture = renderPreivewData(beautifyParams, transformMatrix, RecorderManager.getBeautifyLevel());

                        }


                        host.onFrameDrawn(EGL14.eglGetCurrentContext(), surfaceTexture, previewTexture, transformMatrix, beautifyParams, cameraTexture, orientation, previewWidth, previewHeight, frontFacing, previewTexture);
                    } else {
                        // Skipped frame: the overlay is cleared and the host is told. Then
                        // skipFrame is reset, and glFinish blocks until queued GL work completes.
                        renderFrameFace(null);
                        host.onFrameSkipped();
                        setSkipFrame(false);
                        GLES20.glFlush();
                        GLES20.glFinish();
                    }
                }


        }

    }

    @Override
    public void onSurfaceDestroyed(GL10 gl) {
        // The host is told to shut down before the texture and native state are released.
        host.handler.obtainMessage(host.MSG_SHUTDOWN).sendToTarget();
        if (null != surfaceTexture) {

            // The listener is removed before release so no frame callback reaches a released
            // texture.
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
        }
        setRenderMode(GLPreviewView.RENDERMODE_CONTINUOUSLY);
        release();

    }

    /**
     * Runs only for previews wider or taller than 640. For a Mali renderer string such as
     * "Mali-T678", the text after the first "T" is "678", which parses to 678, and since that is
     * below 800 the low-preview flag is set. Text that does not parse as an integer returns
     * without setting it.
     */
    private void checkMaliGpu() {
        CameraInfo info = host.getCameraInfo();

        if (info.getPreviewWidth() > 640 || info.getPreviewHeight() > 640) {
            String vendor = GLES20.glGetString(GLES20.GL_RENDERER);
            if (!TextUtils.isEmpty(vendor) && vendor.contains("Mali-")) {
                String version = "";
                if (vendor.contains("T"))
                    version = vendor.substring(vendor.indexOf("T") + 1, vendor.length());
                else if (vendor.contains("MP"))
                    version = vendor.substring(vendor.indexOf("-") + 1, vendor.indexOf("MP"));
                if (!TextUtils.isEmpty(version)) {
                    int v;
                    try {
                        v = Integer.parseInt(version.trim());
                    } catch (NumberFormatException e) {
                        // renderer name has no plain version number
                        return;
                    }
                    //Mali-T678, Mali-G71 MP20
                    if (v < 800) {

                        // The flag is set from host.mainHandler's thread, not the GL thread.
                        host.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                RecorderManager.setDeviceLowPreview(true);

                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {


        // The GPU check needs glGetString, so it must run here, where a GL context is current.
        if (RecorderManager.faceUnity) {
            checkMaliGpu();
        }
        host.surfaceCreated = true;
        cameraTexture = initilize();

        // The native texture id becomes the target that camera frames are streamed into.
        surfaceTexture = new SurfaceTexture(cameraTexture);
        state = 1;

        // Filters are registered with the host before the host receives the camera texture.
        loadFilters();
        host.onSetCameraTexture(surfaceTexture, EGL14.eglGetCurrentContext(), cameraTexture);
        setRenderMode(GLPreviewView.RENDERMODE_CONTINUOUSLY);
        host.onRendererCreated();

    }


    public void resetFrameCount(int frameCount) {
        this.frameCount = 0;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        host.previewSuspended = false;
        // Pending refresh and start-preview runnables are removed before one start is posted, so
        // only a single start stays queued; the next frame is skipped while sizes are recomputed.
        host.handler.removeCallbacks(host.refreshRunnable);
        host.mainHandler.removeCallbacks(host.startPreviewRunnable);
        host.mainHandler.post(host.startPreviewRunnable);
        setSkipFrame(true);
        updatePreviewSize();
    }


    public void updatePreviewSize() {
        synchronized (lock) {
            CameraInfo info = host.getCameraInfo();
            int theta = host.getPreviewRotation();
            // A running renderer is sent back to state 2 to reconfigure on the next frame; states
            // 0 and 1 are left alone so initialization keeps its order.
            if (state > 2)
                state = 2;
            // For 90 or 270 degrees the sizes are swapped: a 1280x720 camera preview becomes
            // previewWidth 720, previewHeight 1280.
            if (theta % 180 != 0) {
                previewWidth = info.getPreviewHeight();
                previewHeight = info.getPreviewWidth();
            } else {
                previewWidth = info.getPreviewWidth();
                previewHeight = info.getPreviewHeight();
            }

            if (state >= 2)
                state = 2;
            setRenderMode(GLPreviewView.RENDERMODE_CONTINUOUSLY);
        }
    }

    /**
     * The filter id is the integer before the first "-" in each asset name under "filter". Names
     * without a numeric prefix are skipped by the inner catch. The first loaded filter is flagged
     * as first to the host. An empty folder falls back to host.initDefaultOptions, and a listing
     * failure is ignored.
     */
    private void loadFilters() {

        String[] names = null;
        try {
            names = host.getResources().getAssets().list("filter");
            if (names != null && names.length > 0) {

                boolean isFirst = true;
                for (int i = 0; i < names.length; i++) {
                    try {
                        String filterFile = names[i];
                        String[] parts = filterFile.split("-");
                        if (null != parts && parts.length > 0) {
                            int filterId = Integer.parseInt(parts[0]);
                            host.addFilter(filterId, isFirst);
                            loadFilter(filterId, "filter/" + filterFile);
                            isFirst = false;
                        }
                    } catch (Exception exception) {

                    }
                }
            } else {
                host.initDefaultOptions();
            }

        } catch (IOException e) {


        }

    }

    /**
     * Reads the asset into a buffer sized by available() and passes the bytes to native
     * initilizeFilter; a negative result is logged.
     */
    private boolean loadFilter(int id, String assetPath) {
        boolean result = true;

        try {
            InputStream is = host.getResources().getAssets().open(assetPath);
            byte[] file = new byte[is.available()];
            is.read(file);
            is.close();
            id = initilizeFilter(id, file);
            if (id < 0) {
                LogUtil.e(TAG, "Initilize camera filter failed!");
            }
            result = false;
        } catch (Exception e) {


        }
        return result;
    }

    private native void setFacingFrontCamera(boolean isFrontFacing, int orientation);

    /**
     * Returns the texture id that onSurfaceCreated wraps in the SurfaceTexture.
     */
    private native int initilize();

    private native int initilizeFilter(int id, byte[] param);

    private native int initilizeConfiguration(int[] cameraInfo, int orientation);

    /**
     * Returns the id of the rendered preview texture that onDrawFrame passes to the host.
     */
    private native int renderPreivewData(int[] params, float[] matrix, int filterLevel);

    private native int renderTexture(int tex, float[] matrix, int type, int[] filterParams, int filterLevel);

    public native void initilizeCustomFrameBmp(Bitmap bmp);

    native void release();

    public native void renderFrameFace(Bitmap bmp);

    public native void renderOSD(Bitmap bmp, int pts, int size);

    public void setSkipFrame(boolean skip) {
        skipFrame = skip;
    }

}
