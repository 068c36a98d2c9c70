/*
 * Holds live-stream settings with defaults: bitrate, frame rate, output size, key-frame interval,
 * beautify level and flags, and camera facing and mirror flags. Setters return this so calls can
 * be chained. Several getters are package-private, so only code in com.rd.recorder reads those
 * values. Serializable lets the whole object be written with Java serialization.
 */
package com.rd.recorder;

import java.io.Serializable;

public class LiveConfig implements Serializable {

    private int liveBitrate = 600000;//直播码率
    private int frameRate = 15;//直播帧率
    private boolean lowBeautify = false;
    private int beautifyLevel = 3;//美颜级别
    private int outWidth = 360;//输出分辨率
    private int outHeight = 640;
    private int keyFrameTime = 2;//关键帧间隔
    private boolean enableBeautify = false;//是否启用美颜
    private boolean front = true;

    /**
     * Package-private, unlike isFront.
     */
    boolean isFrontMirror() {
        return frontMirror;
    }

    public LiveConfig enableFrontMirror(boolean frontMirror) {
        this.frontMirror = frontMirror;
        return this;
    }

    private boolean frontMirror = false;
    private boolean recordingHit = false;

    public LiveConfig enableRecordingHit(boolean v) {
        recordingHit = v;
        return this;
    }

    public boolean isFront() {
        return front;
    }

    public LiveConfig setFront(boolean front) {
        this.front = front;
        return this;
    }

    public boolean isEnableBeautify() {
        return enableBeautify;
    }

    public LiveConfig enableBeautify(boolean enableBeautify) {
        this.enableBeautify = enableBeautify;
        return this;
    }

    int getKeyFrameTime() {
        return keyFrameTime;
    }

    /**
     * Clamps to 1..10 before storing: 0 becomes 1, 15 becomes 10, and 4 is kept.
     */
    public LiveConfig setKeyFrameTime(int keyFrameTime) {
        keyFrameTime = Math.max(1, keyFrameTime);
        keyFrameTime = Math.min(10, keyFrameTime);
        this.keyFrameTime = keyFrameTime;
        return this;
    }


    int getFrameRate() {
        return frameRate;
    }

    /**
     * Stored as given, with no range check.
     */
    public LiveConfig setFrame(int frameRate) {
        this.frameRate = frameRate;
        return this;
    }


    int getOutWidth() {
        return outWidth;
    }

    /**
     * Both values are stored as given; the defaults are 360x640.
     */
    public LiveConfig setOutSize(int outWidth, int outHeight) {
        this.outWidth = outWidth;
        this.outHeight = outHeight;
        return this;
    }

    int getOutHeight() {
        return outHeight;
    }

    int getLiveBitrate() {
        return liveBitrate;
    }


    public boolean isEnableLowBeautify() {
        return lowBeautify;
    }

    public int getBeautifyLevel() {
        return beautifyLevel;
    }

    public LiveConfig setLiveBit(int liveBitrate) {
        this.liveBitrate = liveBitrate;
        return this;
    }

    /**
     * Stored without a range check; the default level is 3.
     */
    public LiveConfig setBeauitifyLevel(int beautifyLevel) {
        this.beautifyLevel = beautifyLevel;
        return this;
    }


    public LiveConfig setEnableLowBeautify(boolean enable) {
        this.lowBeautify = enable;
        return this;
    }

}
