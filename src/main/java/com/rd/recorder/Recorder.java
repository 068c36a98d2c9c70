/*
 * Drives a native encoder and streamer for one recorder id, with a dedicated HandlerThread that
 * runs each start, stop, frame-encode and status-poll request posted to it through handleMessage.
 * Callers on other threads set configuration through initialize request codes, then call
 * startRecord, which formats a pipe-separated parameter string and posts it; the worker calls
 * startStreamTransmission and reports the outcome as a broadcast. Frames arrive through
 * setPreviewData (NV21 bytes) or queueFrame (an OES texture), each collapsing to one pending
 * message. The flags recording, starting, stopping and paused are shared across threads and mostly
 * guarded by the object's monitor, and native error codes become app result codes through
 * findError.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.model.AudioConfig;
import com.rd.recorder.model.CameraInfo;
import com.rd.recorder.utils.RecorderLog;
import com.rd.recorder.utils.StreamFlags;

import java.security.InvalidParameterException;
import java.util.Locale;

/**
 * 录制器
 */
@SuppressLint("NewApi")
class Recorder implements Handler.Callback {
    private final static String TAG = "Recorder";

    private Context context;

    private int m_nNativeHandle;

    /**
     * Identifies this recorder in the start parameter string, the worker thread name and the start
     * and stop broadcasts.
     */
    private int recorderId = 0;

    /**
     * Must be RECORDER_TYPE_LIVE or RECORDER_TYPE_LIVE_CAR for startRecord to accept it; any other
     * value makes startRecord throw with code -1.
     */
    private int recordType = 0;

    /**
     * Filled by setStreamParams from its audioPath argument and placed third in both start
     * parameter formats.
     */
    private String streamUrl = null;

    /**
     * Filled from setStreamParams' savePath; only the LIVE_CAR parameter string carries it, and it
     * stays empty until set.
     */
    private String extraParam = "";

    /**
     * Rate written into LIVE_CAR starts, kept within [minSpeed, maxSpeed] by setStreamParams.
     */
    private double speed = 1;

    // NV21 或 -1(OES纹理)
    private int colorSpace = ImageFormat.NV21;

    /**
     * Message-driven native calls run one after another on this thread, so a start, a stop and
     * frame encodes posted here never overlap.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;

    /**
     * Receives encode-error notices from notifyResult; release clears it so later notices are
     * dropped.
     */
    private Handler eventHandler;
    /**
     * Supplied from another thread through setShareContext; onStartRecord spins until it is
     * non-null when the color space is -1.
     */
    private EGLContext shareContext;

    private boolean recording;
    /**
     * starting blocks a second start while one is queued and stopping blocks duplicate stop
     * requests; the worker thread resets each once its request completes.
     */
    private boolean starting, stopping;

    /**
     * Texture name handed to the native texture encoder for each MSG_WHAT_VIDEO_TEXTURE message.
     */
    private int textureId;
    /**
     * Holds the value from queryTimeout, stored by onStartRecord on each start attempt that
     * reaches it.
     */
    private int timeoutValue ;

    /**
     * Zero until a start attempt has reached queryTimeout.
     */
    public int getTimeoutValue() {
        return timeoutValue;
    }
    /**
     * Read by startRecord to choose the parameter format, so it must be set before starting.
     */
    public void setRecordType(int type) {
        recordType = type;
    }
    /**
     * Request code 7 sends log level 1 in debug mode, else 0; the thread is started before the
     * handler is bound, since getLooper needs a running thread.
     */
    Recorder(Context ctx, int recorderId, Handler eventHandler) {
        context = ctx;
        this.recorderId = recorderId;
        this.eventHandler = eventHandler;
        int nLogLevel = RecorderManager.isDebugable() ? 1 : 0;
        initialize(7, new int[]{nLogLevel});
        workerThread = new HandlerThread("LiveCarRecorderThread" + recorderId);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), this);
    }

    /**
     * 释放资源
     */
    @SuppressLint("NewApi")
    void release() {
        // Request code 8 goes to native before pending frame messages are dropped and the thread
        // is stopped.
        initialize(8, null);

        if (workerHandler != null) {
            // Start, stop and poll messages may stay queued, but handleMessage ignores them once
            // workerHandler is null.
            workerHandler.removeMessages(MSG_WHAT_PREVIEW_DATA);
            workerHandler.removeMessages(MSG_WHAT_VIDEO_TEXTURE);
            workerHandler = null;
        }
        if (workerThread != null) {
            // quitSafely exists from API 18; older levels use quit, which discards every pending
            // message.
            if (CoreUtils.hasJELLY_BEAN_MR2()) {
                workerThread.quitSafely();
            } else {
                workerThread.quit();
            }
            workerThread = null;
        }
        eventHandler = null;
    }

    int getColorSpace() {
        return colorSpace;
    }

    void setColorSpace(int colorSpace) {
        // -1 (OES texture input) is allowed only from API 18; NV21 is accepted on any level, and
        // any other value throws InvalidParameterException without touching the field.
        boolean isSupportOES = colorSpace == -1
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
        if (colorSpace != ImageFormat.NV21 && !isSupportOES)
            throw new InvalidParameterException("颜色空间不支持");

        this.colorSpace = colorSpace;
    }

    void setShareContext(EGLContext context) {
        shareContext = context;
    }

    void setTextureId(int textureId) {
        // Set from a caller thread and read on the worker when a texture frame is encoded.
        synchronized (this) {
            this.textureId = textureId;
        }
    }

    /**
     * Written only on the worker thread (onStartRecord and stopInternal) but read from threads
     * that deliver frames.
     */
    private void setRecording(boolean recording) {
        synchronized (this) {
            this.recording = recording;
        }
    }

    boolean isRecording() {
        synchronized (this) {
            return recording;
        }
    }

    /**
     * 初始化
     *
     * @return errorCode value
     */
    private native int initialize(int requestCode, int[] options);

    /**
     * 是否启用混音
     *
     * @param enable true, 将在音频编码的时候混入另外一段音频
     */
    public native void enableMixAudio(boolean enable);

    // 混音因子
    private native void setMixAudioFactor(double scale);

    private int defaultScale = 10000;
    private final int percentScale = 10000;

    /**
     * 设置混音因子(按百分比换算后传给底层)
     */
    public void setMixFactor(int factor) {
        // factor is a percentage: 50 becomes 0.5, 100 becomes 1.0, and values above 100 pass
        // through as scales above 1.
        double scale = factor / 100.0;
        setMixAudioFactor(scale);
    }

    // 询问超时时间
    private int queryTimeout() {
        // Request code 9 carries the upload timeout from RecorderManager; the native return value
        // is taken as the timeout.
        return initialize(9, new int[] { RecorderManager.getUploadTimeout() });
    }

    void setAudioEnabled(boolean enable) {
        // Request code 6 with 1 to enable audio, 0 to disable it.
        initialize(6, new int[] { enable ? 1 : 0 });
    }

    void setVideoConfig(CameraInfo info) {
        if (info != null) {
            // Request code 3 carries the camera's value array; a nonzero return is only logged.
            int errorNo = initialize(3, info.getValues());
            if (errorNo != 0)
                LogUtil.e(TAG, "配置了无效视频参数！");
        }
        // Request code 10 sends the facing flag from the global config even when info is null.
        initialize(10, new int[] { RecorderManager.getConfig().isFront() ? 1 : 0 });
    }

    void setAudioConfig(AudioConfig config) {
        if (config != null) {
            // Request code 2 with the audio configuration; a failure is logged, not thrown.
            int errorNo = initialize(2, config.getConfiguration());
            if (errorNo != 0)
                LogUtil.e(TAG, "配置了无效音频参数！");
        }
    }

    void setRecordOrientation(int orientation) {
        RecorderLog.writeLog("setRecordOrientation-》" + orientation);
        // Request code 5 with the orientation unchanged.
        initialize(5, new int[] { orientation });
    }

    /**
     * 启动录制(开始编码)
     */
    private native int startStreamTransmission(String strTimeout, int nType, long nEGLShareContextHandle,
                                               long nPacketSize, int nStreamtype,
                                               AudioPlayer pPlayer);
    /**
     * 绑定音频播放对象
     */
    public native int onBind(AudioPlayer pPlayer);

    // 倍速[0.1,10]
    private final double minSpeed = 0.1;
    private final double maxSpeed = 10;//倍速最大只能到10倍

    /**
     * 设置录制参数及倍速(倍速限制在[0.1,10])
     */
    void setStreamParams(String audioPath, String savePath, double speedRate) {
        this.streamUrl = audioPath;
        this.extraParam = savePath;
        // Clamped into [0.1, 10]: 20 becomes 10, 0.05 becomes 0.1, 1.5 stays 1.5.
        this.speed = Math.max(minSpeed, Math.min(maxSpeed, speedRate));
    }

    /**
     * 开始录制
     *
     * @throws RecorderStateException state check failed!
     */
    @SuppressLint("DefaultLocale")
    synchronized void startRecord() throws RecorderStateException {
        // A running recording fails with -4 before any state changes.
        if (isRecording())
            throw new RecorderStateException(-4, "录制进行中...");

        RecorderLog.writeLog(this.toString()+"startRecord");
        synchronized (this) {
            String params;
            int message;
            if (recordType == RECORDER_TYPE_LIVE_CAR) {
                if (starting)
                    throw new RecorderStateException(-4, "本地录制正在准备...");

                // LIVE_CAR format id|timeout|url|0|extra|speed; Locale.US keeps a dot as the
                // decimal mark, so speed 1.5 is written as 1.500000 on any device locale.
                params = String.format(Locale.US, "%d|%s|%s|0|%s|%f",
                        recorderId,RecorderManager.getRecorderConfig().getTimeout(),streamUrl,extraParam, speed);
                // Set before posting so another call sees it until onStartRecord clears it.
                starting = true;
                message = MSG_WHAT_START_RECORD ;

            } else if (recordType == RECORDER_TYPE_LIVE){
                if (starting)
                    throw new RecorderStateException(-4, "直播正在准备...");

                // LIVE format id|timeout|url|roomId, with no extra field and no speed.
                params = String.format(Locale.US, "%d|%s|%s|%s", recorderId,RecorderManager.getRecorderConfig().getTimeout(),
                        streamUrl, RecorderManager.getRecorderConfig().getRoomId()+"");
                starting = true;
                RecorderLog.writeLog(this.toString()+"startRecordMSG_WHAT_START_RECORDlive");
                message = MSG_WHAT_START_RECORD ;
            } else {
                RecorderLog.writeLog(this.toString()+"startRecordMSG_WHAT_START_RECORD222");
                throw new RecorderStateException(-1, "Start record  failed,wrong recording type!");
            }

            // Any start still queued is dropped so only this parameter string is handled.
            workerHandler.removeMessages(message);
            workerHandler.obtainMessage(message, params).sendToTarget();
        }
    }
    /**
     * Counts start attempts that reach the native start call, whether they succeed or not.
     */
    int transmitCount = 0;

    /**
     * 开始录制
     * 设置录制参数并启动推流
     */
    private void onStartRecord(String params) {


        RecorderLog.writeLog(this.toString()+"onStartRecord"+params);
        String error = "";
        // Stays -1, a failure, if an exception comes before the native start returns.
        int result = -1;


        try {
            // nullHandler stays 0 and is passed as the packet size argument.
            long shareContextHandle = 0, nullHandler = 0;

            if (getColorSpace() == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // With OES input the worker busy-waits here, without sleeping, until another
                // thread supplies a context; NV21 skips this and passes handle 0.
                while (getColorSpace() == -1 && shareContext == null) {
                    // 等待App更新共享上下文对象
                }
                // getNativeHandle exists from API 21; earlier levels use getHandle.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    shareContextHandle = shareContext.getNativeHandle();
                } else {
                    shareContextHandle = shareContext.getHandle();
                }
            }

            RecorderLog.writeLog(this.toString()+"onStartRecord:start->nEGLShareContextHandle"+shareContextHandle);
            transmitCount++;
            // 0 means success; any other value is mapped below through findError.
            result = startStreamTransmission(params, getColorSpace(), shareContextHandle, nullHandler, StreamFlags.getLiveStreamType(),
                    RecorderManager.getAudioPlayer());
            RecorderLog.writeLog(this.toString()+"startStreamTransmission---"+result);
            // 向API询问超时时间
            int timeout = queryTimeout();
            timeoutValue = timeout;
            RecorderLog.writeLog(this.toString()+"onStartRecord:setApiLiveTimeOut  -time-"+timeout);
            // 设置混音
            enableMixAudio(RecorderManager.isEnableMixAudio());
            // Mixing is read from RecorderManager on each start, so settings changed before a
            // start apply to it.
            setMixFactor(RecorderManager.getMixFactor());

            RecorderLog.writeLog(this.toString()+"onStartRecord:star  -mixaudio-");
        } catch (Exception e) {
            LogUtil.i(this.toString(), "onStartRecordException" + e.getMessage());
            RecorderLog.writeLog(this.toString() + "onStartRecord:Exception：" + error + "ex-" + e.toString());
            e.printStackTrace();
            error = e.getMessage();
        }
        // A table hit replaces result and error with the app code and message, and a miss forces
        // -8 for LIVE but keeps the raw code for LIVE_CAR; for example native -196610 gives error
        // 2 and becomes -8 with its server-connection message.
        if (result != 0) {
            RecorderError e = findError(result);
            if (e.appResult != 0) {
                LogUtil.e(this.toString(), "onStartRecordException" + e.message + "-" + e.appResult);
                error = e.message;
                result = e.appResult;
                RecorderLog.writeLog(this.toString()+"//11-onStartRecord:"+result+"-"+error);

            } else if (recordType == RECORDER_TYPE_LIVE){
                result = -8;
            }
            RecorderLog.writeLog(this.toString()+"--onStartRecord:"+result);
            synchronized (this) {
                starting = false;
            }
            RecorderLog.writeLog(this.toString()+"///onStartRecord:"+ starting);
        } else {
            // Success is reported to the app as 1, not the native 0.
            result = 1;

            RecorderLog.writeLog(this.toString()+"///onStartRecord设置start成功的标识isRecording:"+starting);
            setRecording(true);
            // Starts the stats poll, which reschedules itself while recording.
            workerHandler.sendEmptyMessage(MSG_WHAT_READ_LIVE_UPLOADED_TIME);

        }
        // Cleared on both paths so a later startRecord can post again.
        synchronized (this) {
            starting = false;

        }

        RecorderLog.writeLog(this.toString()+"//send-onStartRecord:"+result+"-"+error);

        LogUtil.i(TAG, "onStartRecord successed");
        // Sent for success and failure alike, with the mapped result and any error text.
        context.sendBroadcast(BroadcastUtil.createStartIntent(recorderId, recordType, result, error));
    }

    /**
     * 请求停止(异步)
     *
     * @return false 已在停止中 , true 已发出停止请求
     * @see #stopInternal
     */
    boolean requestStop() {
        // Returns false without posting while a stop is in flight; otherwise it cancels the status
        // poll and any queued stop, then posts a stop with arg1 0 so stopInternal broadcasts its
        // result.
        synchronized (this) {
            if (stopping) {
                return false;
            }

            stopping = true;

            if (workerHandler != null) {
                workerHandler.removeMessages(MSG_WHAT_READ_LIVE_UPLOADED_TIME);
                workerHandler.removeMessages(MSG_WHAT_STOP_RECORD);
                workerHandler.obtainMessage(MSG_WHAT_STOP_RECORD, 0, 0).sendToTarget();
            }
        }

        return true;
    }

    /**
     * 停止录制(停止编码)
     *
     * @param isAppEvent 为true时不发送停止广播
     * @see #requestStop
     */
    protected void stopInternal(boolean isAppEvent) {
        // When not recording, only stopping is cleared so requestStop works again, and nothing is
        // broadcast.
        synchronized (this) {
            if (!recording) {
                stopping = false;
                return;
            }
        }

        String error = "";
        int result = 0;
        // Queued frame messages are discarded before the native stop.
        workerHandler.removeMessages(MSG_WHAT_VIDEO_TEXTURE);
        workerHandler.removeMessages(MSG_WHAT_PREVIEW_DATA);
        result = stopStreamTransmission(RecorderManager.getAudioPlayer());
        setRecording(false);
        // App mapping: negative codes go through findError, with a table miss becoming -1; native
        // 1 becomes 4; 0 or any other positive value becomes 1.
        if (!isAppEvent) {
            // 向外通知停止结果
            if (result < 0) {
                RecorderError e = findError(result);
                if (e.appResult != 0) {
                    error = e.message;
                    result = e.appResult;
                } else {
                    result = -1;
                }
            }else if (result == 1){
                result = 4;
            } else {
                result = 1;
            }
            context.sendBroadcast(BroadcastUtil.createStopIntent(recorderId, recordType, result, error));
        }


        synchronized (this) {
            stopping = false;
        }

    }

    /**
     * 直播推流暂停
     */
    public native int pauseStreamTransmission(AudioPlayer pAudioPlayer);

    /**
     * 继续推流
     */
    public native int continueStreamTransmission(AudioPlayer pAudioPlayer);

    /**
     * 直播推流停止
     */
    private native int stopStreamTransmission(AudioPlayer pAudioPlayer);
    /**
     * 设置预览帧数据
     */
    private native void setCameraPreviewData(byte[] data);

    private native void setCustomData(Bitmap bitmap, byte[] data);



    /**
     * 设置帧
     *
     * @param data The frame data
     */
    void setPreviewData(byte[] data) {
        // The bytes go to native at once under the monitor; the message only asks the worker to
        // encode, and replacing any pending one collapses a burst of frames into one encode
        // request.
        synchronized (this) {
            if (recording && workerHandler != null) {
                setCameraPreviewData(data);

                workerHandler.removeMessages(MSG_WHAT_PREVIEW_DATA);
                workerHandler.sendEmptyMessage(MSG_WHAT_PREVIEW_DATA);
            }
        }
    }

    /**
     * Carries the texture transform matrix and option ints from queueFrame to the worker inside
     * one message.
     */
    private static class FrameData {

        float[] floats;

        int[] ints;

        public FrameData(float[] floats, int[] ints) {
            this.floats = floats;
            this.ints = ints;
        }
    }

    /**
     * Set by pauseLive and cleared by resumeLive outside the monitor; isPaused reads it under the
     * monitor.
     */
    private boolean paused = false;

    public boolean isPaused() {
        synchronized (this) {
            return paused;
        }
    }

    /**
     * 暂停直播
     *
     * @return 未在录制时返回-1，否则返回推流暂停结果
     */
    int pauseLive() {
        // Only while recording: a pending preview encode is dropped, paused is set and the native
        // pause result is returned; a queued texture message is left in place.
        if (isRecording()) {
            // 停止推送预览数据
            workerHandler.removeMessages(MSG_WHAT_PREVIEW_DATA);
            paused = true;

            int result = pauseStreamTransmission(RecorderManager.getAudioPlayer());
             LogUtil.e("onLivePause", result+"...");
            return result;
        }

        // 失败
        return -1;
    }

    /**
     * 继续直播
     *
     * @return 未暂停时返回-1，否则返回继续推流结果
     */
    int resumeLive() {
        // Clears paused before resuming, so a second call returns -1.
        if (isPaused()) {
            paused = false;
            return continueStreamTransmission(RecorderManager.getAudioPlayer());
        }
        return -1;
    }

    /**
     * 处理视频帧
     *
     * @param msg msg
     */
    private void handleVideoFrame(Message msg) {
        // Frames that arrive after recording has ended are ignored.
        if (isRecording()) {
            int result = 0;
            // send video frame(YUV or RGBA)
            if (msg.what == MSG_WHAT_PREVIEW_DATA) {
                // 推送预览数据
                synchronized (this) {
                    // Runs under the monitor so setPreviewData cannot pass native new bytes while
                    // this encode is running.
                    result = videoEncodeAndTransmit();
                }
            } else {
                // 推送图像纹理
                long ts = (((long) msg.arg1) << 32) | (((long) msg.arg2) & 0xffffffffL);
                FrameData fd = (FrameData) msg.obj;


                result = videoTextureEncodeAndTransmit(RecorderManager.isFaceFront(), textureId, ts,
                        fd.floats, fd.ints);

            }

            handleEncodeResult(result);
        }
    }

    private int encodeFailures = 0;

    /**
     * 处理编码结果和通知消息
     *
     * @param nEcodeResultOrNotifyStatus 状态
     */
    private void handleEncodeResult(int nEcodeResultOrNotifyStatus) {

        String error = "";

        // Zero or negative means the encode failed; positive values, including the poll's 1, only
        // report progress.
        if (nEcodeResultOrNotifyStatus <= 0) { //出现异常

            RecorderLog.writeLog("handleVideoEncodeOrNotify--nEcodeResultOrNotifyStaus <= 0:"+ nEcodeResultOrNotifyStatus);

            // Codes from -65535 upward are looked up as 0 and miss the table, so the per-type
            // fallback below applies.
            RecorderError e = findError(nEcodeResultOrNotifyStatus);

            if (e.appResult != 0) {
                error = e.message;
                nEcodeResultOrNotifyStatus = e.appResult;
                RecorderLog.writeLog("handleVideoEncodeOrNotify->"+nEcodeResultOrNotifyStatus+"---kei"+e.message);

            } else {
                // LIVE becomes -10 and LIVE_CAR -1; any other type stays 0 and the check below
                // turns it into -1.
                if(recordType == RECORDER_TYPE_LIVE){
                    nEcodeResultOrNotifyStatus = -10;
                    error = "推送直播数据失败！";
                }else if (recordType == RECORDER_TYPE_LIVE_CAR){
                    nEcodeResultOrNotifyStatus = -1;
                    error = "本地录制失败！";
                }

                RecorderLog.writeLog("handleVideoEncodeOrNotify-live>"+nEcodeResultOrNotifyStatus+"---kei"+error);
            }
            if(nEcodeResultOrNotifyStatus == 0){
                RecorderLog.writeLog("recorder.handleVideoEncodeOrNotify->"+nEcodeResultOrNotifyStatus+"--"+error);
                LogUtil.e("recorder.handleVideoEncodeOrNotify->",nEcodeResultOrNotifyStatus+"--"+error);
                nEcodeResultOrNotifyStatus = -1;
            }

            // isAppEvent true stops without a stop broadcast; the event handler notice and the
            // result intent below report this failure instead.
            stopInternal(true);
            notifyResult(nEcodeResultOrNotifyStatus);

            Intent intent = BroadcastUtil.createResultIntent(0, recordType);
            intent.putExtra("result", nEcodeResultOrNotifyStatus);
            intent.putExtra("result_info", error);
            context.sendBroadcast(intent);



        } else {
            // 记录上传数据
            if (recordType == RECORDER_TYPE_LIVE
                    || recordType == RECORDER_TYPE_LIVE_CAR) {
                // Pushes the native uploaded time and fps to RecorderManager on each progress
                // report.
                RecorderManager.dispatchRecordStatus(getRecordUploadedTime(), getRecordFps());
            }
        }

    }

    /**
     * 视频帧编码并推送
     * 当图像数据是{@code NV21}格式时调用
     */
    private native int videoEncodeAndTransmit();



    /**
     * Only while recording; an unhandled texture message is replaced, so at most the newest queued
     * frame is encoded. Message holds only int args, so arg1 takes bits 63 to 32 of the timestamp
     * and arg2 the low 32 bits.
     */
    void queueFrame(long timestamp, float[] stMatrix, int[] options) {
        synchronized (this) {
            if (recording && workerHandler != null) {
                workerHandler.removeMessages(MSG_WHAT_VIDEO_TEXTURE);

                FrameData fd = new FrameData(stMatrix, options);
                long nHiByte = timestamp >> 32;
                long nLowByte = timestamp;
                workerHandler.obtainMessage(
                        MSG_WHAT_VIDEO_TEXTURE, (int) nHiByte, (int) nLowByte, fd)
                        .sendToTarget();
            }
        }
    }

    /**
     * 纹理帧编码并推送
     */
    private native int videoTextureEncodeAndTransmit(boolean isFaceCamera,
                                                     int nGLESTextureID, long nGLESTextureTimestamp,
                                                     float[] pSTMatrix, int[] nOptions);

    /**
     * 音频编码并传输
     */
    public native int audioEncodeAndTransmit(short[] pPCMBuffer, int nSequenceNumber);

    /**
     * 更新OSD
     */
    public native int updateOSD(Bitmap pBitmap,int Width,int Height);

    private native int setCountdownTime(long timeCount);


    /**
     * 设置静音
     */
    public native int setAudioMute(boolean bHasAudio);

    /**
     * 判断是否加密
     */
    public static native int apiIsRDEncyptVideo(String fileName);

    /**
     * 生成加密文件
     */
    public static native int apiRDVideoEncypt(String fileName);

    private native int getRecordUploadedTime();

    private native int getRecordFps();

    /**
     * Message codes for the worker handler; each is handled by one case in handleMessage.
     */
    private static final int MSG_WHAT_START_RECORD = 5;

    private static final int MSG_WHAT_STOP_RECORD = 6;

    private static final int MSG_WHAT_VIDEO_TEXTURE = 7;

    private static final int MSG_WHAT_PREVIEW_DATA = 4;

    private static final int MSG_WHAT_READ_LIVE_UPLOADED_TIME = 9;

    /**
     * The two record types startRecord accepts.
     */
    final static int RECORDER_TYPE_LIVE = 1;

    final static int RECORDER_TYPE_LIVE_CAR = 2;

    /**
     * Runs on the worker thread and does nothing once release has cleared workerHandler;
     * exceptions from any branch are logged and swallowed, and the message is always reported
     * handled.
     */
    @Override
    public boolean handleMessage(Message msg) {

        try {

            if (workerHandler != null) {
                switch (msg.what) {
                    case MSG_WHAT_PREVIEW_DATA:
                    case MSG_WHAT_VIDEO_TEXTURE:

                        handleVideoFrame(msg);
                        break;

                    case MSG_WHAT_START_RECORD:
                        RecorderLog.writeLog("handleMessage->MSG_WHAT_START_RECORD5");
                        // 开始上传
                        onStartRecord(String.valueOf(msg.obj));
                        break;

                    case MSG_WHAT_STOP_RECORD: {
                        RecorderLog.writeLog("handleMessage->MSG_WHAT_STOP_RECORD6");
                        // arg1 1 would suppress the stop broadcast; requestStop posts 0.
                        stopInternal(msg.arg1 == 1);
                    }
                    break;

                    case MSG_WHAT_READ_LIVE_UPLOADED_TIME: {
                        // 发送状态到App层
                        RecorderLog.writeLog("handleMessage->MSG_WHAT_READ_LIVE_UPLOADED_TIME9");
                        // Reports progress as 1, then posts itself again 100 ms later while
                        // recording; requestStop removes the pending one.
                        handleEncodeResult(1);
                        workerHandler.removeMessages(MSG_WHAT_READ_LIVE_UPLOADED_TIME);
                        // 检查状态
                        if (isRecording()) {
                            msg = workerHandler.obtainMessage(MSG_WHAT_READ_LIVE_UPLOADED_TIME);
                            workerHandler.sendMessageDelayed(msg, 100L);
                        }
                    }
                    break;

                    default:
                        RecorderLog.writeLog(this.toString()+"handleMessage-default"+msg.what);
                        break;
                }
            }
        } catch (Exception ex) {
            RecorderLog.writeLog(this.toString()+"Check handler"+msg.what+","+ex.getMessage());
            LogUtil.e(TAG, "Check handler" + msg.what + "," + ex.getMessage());
        }
        return true;
    }

    /**
     * Posts MSG_ENCODE_ERROR with the record type as arg1 and the result as arg2; nothing is sent
     * after release.
     */
    private void notifyResult(int nResult) {
        if (eventHandler != null) {
            Message msg = eventHandler.obtainMessage(BaseCameraView.MSG_ENCODE_ERROR,
                    recordType, nResult);
            msg.sendToTarget();
        }

    }

    /**
     * Maps native error numbers (the low 16 bits) to app result codes and messages; numbers not
     * listed fall through to findError's fallback object.
     */
    private static final RecorderError[] errorTable = {
            new RecorderError(2, -8, "连接服务器失败！"),
            new RecorderError(3, -10, "推送直播数据失败！"),
            new RecorderError(4, -11, "打开视频编码器失败！"),
            new RecorderError(5, -12, "打开音频编码器失败！"),
            new RecorderError(6, -13, "打开视频解码器失败！"),
            new RecorderError(7, -14, "打开音频编码器失败！"),
            new RecorderError(8, -15, "视频编码失败！"),
            new RecorderError(9, -16, "音频编码失败！"),
            new RecorderError(10, -17, "视频解码失败！"),
            new RecorderError(11, -18, "音频编码失败！"),
            new RecorderError(14, -19,"无效参数！")};

    /**
     * 错误码高16位为出错行号，低16位为错误号
     *
     * @param code error code
     * @return 表中的错误，找不到时返回新建的错误对象
     */
    public static RecorderError findError(int code) {
        int nErrorLine = 0;
        if (code < -65535) {
            nErrorLine = -code >> 16;
            code = -code & 0x0000FFFF;
        } else {
            code = 0;
        }

        for (int i = 0; i < errorTable.length; i++) {
            if (errorTable[i].errorNo == code) {
                LogUtil.e(TAG, String.format("errorLine:%d,errorNo:%d,appResult:%d",
                        nErrorLine, errorTable[i].errorNo, errorTable[i].appResult));
                return errorTable[i];
            }
        }

        // On a table miss, a new error is built from the negated code, with an empty message and
        // the line found above.
        return new RecorderError(-code, -code, "", nErrorLine);
    }
}
