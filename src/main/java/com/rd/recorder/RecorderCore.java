/*
 * Exposes the recorder to apps as static calls that keep no state of their own, nearly all of them
 * forwarding directly to RecorderManager. startRecord is the one that checks its arguments first,
 * rejecting a speed change without an audio path and audio paths of other formats. The member docs
 * place initilize in the Application callback and onPrepare before the camera, filter, mute and
 * recording controls, with unRegisterReceiver and onExit at the end.
 */
package com.rd.recorder;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import java.util.List;

/**
 * 录制接口
 *
 */
public class RecorderCore {

    /**
     * 相机资源数据类型(摄像头)
     */
    public static final int RECORDER_SOURCE_TYPE_CAMERA = 0;


    public final static int BASE_FILTER_ID_NORMAL = 0;

    /**
     * 灰色
     */
    public final static int BASE_FILTER_ID_GRAY = 1;

    /**
     * 深褐色
     */
    public final static int BASE_FILTER_ID_SEPIA = 2;

    /**
     * 淡蓝
     */
    public final static int BASE_FILTER_ID_COLD = 3;

    /**
     * 淡黄
     */
    public final static int BASE_FILTER_ID_WARM = 4;

    /**
     * 录制器初始化,Application回调中执行
     *
     * @param context    上下文
     * @param appKey 应用正式appKey或者对应的测试appKey
     */
    public static void initilize(Context context, String appKey)
            throws PackageManager.NameNotFoundException {
        // Only the app key is passed on; the other four arguments are empty strings.
        RecorderManager.initilize(context, "", "", "", "", appKey);
    }

    /**
     * 是否开启调试模式
     *
     * @param isDebugable true表示开启,false表示关闭
     */
    public static void setDebugable(boolean isDebugable) {
        RecorderManager.setDebugable(isDebugable);
    }

    /**
     * 设置编码配置
     *
     * @param configuration 编码配置
     */
    public static void setEncoderConfig(LiveConfig configuration) {
       RecorderManager.setEncoderConfig(configuration);
    }

    /**
     * 初始化准备工作
     *
     * @param cameraPreviewContainer 相机预览视图
     */
    public static void onPrepare(RelativeLayout cameraPreviewContainer,
                                 IRecorderListener listener) {
        RecorderManager.onPrepare(cameraPreviewContainer, listener);
    }

    /**
     * 回收相机预览视图
     */
    public static void recycleCameraView() {
        RecorderManager.recycleCameraView();
    }

    /**
     * 切换摄像头前置或后置
     *
     * @return 返回true表示成功，反之失败
     */
    public static boolean switchCamera() {
        return RecorderManager.switchCamera();
    }

    /**
     * 手动触发一次自动对焦
     */
    public static void cameraAutoFocus() {
        RecorderManager.cameraAutoFocus();

    }

    /**
     * 是否美化图片
     *
     * @param enable 是否美化
     */
    public static void enableBeautify(boolean enable) {
        RecorderManager.enableBeautify(enable);
    }

    /**
     * 是否美化图片
     *
     * @return 返回true表示美化,反之不美化
     */
    public static boolean isBeautifyEnabled() {
        return RecorderManager.isBeautifyEnabled();
    }

    /**
     * 是否支持美化功能
     *
     * @return 返回true表示支持,反之不支持
     */
    public static boolean isSupportBeautify() {
        return RecorderManager.isSupportBeautify();
    }

    /**
     * 摄像头放大缩小
     *
     * @param listener 变焦监听器
     */
    public static void setCameraZoomHandler(ICameraZoomHandler listener) {
        RecorderManager.setCameraZoomHandler(listener);
    }

    /**
     * 判断当前摄像头是否正对着脸
     *
     * @return 返回true表示正对着,反之背对着
     */
    public static boolean isFaceFront() {
        return RecorderManager.isFaceFront();
    }

    /**
     * 获取闪光灯模式
     *
     * @return 返回ture为开，false为关
     */
    public static boolean getFlashMode() {
        return RecorderManager.getFlashMode();
    }

    /**
     * 设置闪光灯模式
     *
     * @param flashMode 闪光灯模式 true 为开 false为关闭
     * @return 是否支持闪光灯  true 为支持 false为不支持
     */
    public static boolean setFlashMode(boolean flashMode) {
        return RecorderManager.setFlashMode(flashMode);
    }

    /**
     * set mute status
     *
     * @param mute 是否静音
     */
    public static void setMute(boolean mute) {
        RecorderManager.setMute(mute);
    }

    /**
     * get mute status
     */
    public static boolean isMute() {
        return RecorderManager.isMute();
    }

    /**
     * 获取支持的滤镜
     *
     * @return 滤镜名列表
     */
    public static List<String> getSupportedColorEffects() {
        return RecorderManager.getSupportedColorEffects();
    }

    /**
     * 设置滤镜
     *
     * @param key 滤镜名
     */
    public static void setColorEffect(String key) {
        RecorderManager.setColorEffect(key);
    }

    public static boolean isRecording() {
        return RecorderManager.isLiving();
    }

    public static boolean isPausing() {
        return RecorderManager.isPausing();
    }

    /**
     * 开始录制(不带音频路径，原速)
     *
     * @param url 本地保存路径或者服务器地址
     */
    public static void startRecord(String url) throws Exception {
        // Defaults are no audio path, speed 1 and saveType -1, so the overload's checks pass.
        startRecord(url, "", 1, -1);
    }

    /**
     * 开始录制(带音频处理)
     *
     * @param url   服务器地址(保存路径)
     * @param mix   音频路径(mp4或m4a)
     * @param speed 倍速，非1时必须指定音频路径
     */
    public static void startRecord(String url, String mix, double speed, int saveType) throws Exception {
        // A speed other than 1 needs an audio path, and any non-empty path must end in mp4 or m4a.
        // Example: speed 2 with an empty path throws the empty-path error, speed 1 with a path
        // ending in mp3 throws the format error, and speed 1 with no path passes.
        boolean noMix = TextUtils.isEmpty(mix);
        if (speed != 1 && noMix) {
            throw new Exception("不支持空的音频路径");
        } else if (!noMix && !(mix.endsWith("mp4") || mix.endsWith("m4a"))) {
            throw new Exception("不支持的音频格式");
        }
        // The two null arguments go through as given, alongside url, mix, speed and saveType.
        RecorderManager.startLive(url, null, null, mix, speed, saveType);
    }

    /**
     * 停止录制
     */
    public static void stopRecord() {
        RecorderManager.stopRecord();
    }

    /**
     * 暂停录制
     */
    public static int onPauseRecord(){
        // Returns whatever RecorderManager.onPauseLocal reports.
        return RecorderManager.onPauseLocal();
    }

    /**
     *  继续 录制
     */
    public static int onContinueRecord(){
        // Returns whatever RecorderManager.onContinueLocal reports.
        return RecorderManager.onContinueLocal();
    }

    /**
     * 注销广播接收器
     */
    public static void unRegisterReceiver() {
        RecorderManager.unRegisterReceiver();
    }

    /**
     * 录制器反初始化操作
     *
     * @param context 上下文
     */
    public static void onExit(Context context) {
        RecorderManager.onExit(context);
    }

}
