/*
 * Gathers the settings for one recording session: an audio setup, a CameraInfo, on/off flags, a
 * duration, an output path, a timeout and a room id. The constructor fills everything through
 * resetDefaults, and callers then adjust it through the setters. copyFrom brings another
 * instance's state into this one field by field, building new audio and camera objects rather than
 * keeping the source's.
 */
package com.rd.recorder.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 录制的时候配置
 *
 */
public class RecorderConfig implements Serializable {

    /**
     * Field initializers run before this body, so resetDefaults decides the starting values.
     * Duration (3000) and path (null) keep their initializer values because resetDefaults does not
     * touch them.
     */
    public RecorderConfig() {
        resetDefaults();
    }

    private boolean locked;
    private boolean stabilized;
    private boolean ready = true;
    private boolean active;
    private boolean tracking;
    private boolean audioEnabled = true;
    private AudioConfig audioConfig;
    private CameraInfo cameraInfo;
    private int duration = 3000;
    private String path;
    private boolean beautifyEnabled;
    private boolean supportBeautify;
    private boolean deviceLowBeautify;
    private boolean deviceLowPreview;
    private int timeout;
    private int roomId;

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isStabilized() {
        return stabilized;
    }

    public void setStabilized(boolean stabilized) {
        this.stabilized = stabilized;
    }

    public boolean isTracking() {
        return tracking;
    }

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }

    /**
     * The AAC preset is applied first, so the settings made after it win: 44100 Hz, 16-bit
     * samples, bitrate 65536 and one channel. The camera starts from the front-camera preset.
     */
    public void resetDefaults() {// 默认值
        audioConfig = new AudioConfig();
        audioConfig.setDefaultAACConfiguration();
        audioConfig.setInSamplerate(44100);
        audioConfig.setBitPerSample(16);
        audioConfig.setBitrate(65536);
        audioConfig.setNumChannels(1);
        cameraInfo = new CameraInfo();
        cameraInfo.setQualityPreset(true);
        active = false;
        ready = true;
        tracking = false;
        audioEnabled = true;
        stabilized = false;
        locked = false;
        beautifyEnabled = false;
        supportBeautify = false;
        deviceLowBeautify = false;
        deviceLowPreview = false;
        timeout = 30;
        roomId = 0;
    }

    public AudioConfig getAudioConfig() {
        return audioConfig;
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    public void setCameraInfo(CameraInfo info) {
        cameraInfo = info;
    }

    /**
     * The front flag is the camera settings' enabled flag.
     */
    public void setFront(boolean front) {
        cameraInfo.setEnabled(front);
    }

    public boolean isBeautifyEnabled() {
        return beautifyEnabled;
    }

    public void setBeautifyEnabled(boolean enabled) {
        beautifyEnabled = enabled;
    }

    public void setSupportBeautify(boolean support) {
        supportBeautify = support;
    }

    public boolean isDeviceLowBeautify() {
        return deviceLowBeautify;
    }

    public void setDeviceLowBeautify(boolean low) {
        deviceLowBeautify = low;
    }

    public boolean isDeviceLowPreview() {
        return deviceLowPreview;
    }

    public void setDeviceLowPreview(boolean low) {
        deviceLowPreview = low;
    }

    /**
     * Seconds the engine waits on the network.
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * Timeout and room id have no setters; they change only through resetDefaults and copyFrom.
     */
    public int getRoomId() {
        return roomId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Zero or negative durations are ignored, and the old value stays.
     */
    public void setDuration(int duration) {
        if (duration > 0) {
            this.duration = duration;
        }
    }

    /**
     * Never returns null; until a non-empty path is set, it returns an empty string.
     */
    public String getPath() {
        return path == null ? "" : path;
    }

    /**
     * Null or empty input is ignored, so a path that has been set cannot be cleared here.
     */
    public void setPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            this.path = path;
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void copyFrom(RecorderConfig props) {

        // A new AudioConfig is built only when the source's audio differs by equals. A null source
        // audio keeps the current one.
        if (props.audioConfig != null
                && !props.audioConfig.equals(audioConfig)) {
            audioConfig = new AudioConfig(props.audioConfig.getConfiguration());
        }
        // Camera values are copied only when isSameAs reports a difference. A source that differs
        // only in picture size, key-frame interval or enabled flag therefore leaves the current
        // camera in place.
        if (props.cameraInfo != null
                && !props.cameraInfo.isSameAs(cameraInfo)) {
            cameraInfo = new CameraInfo(props.cameraInfo.getValues());
        }
        active = props.isActive();
        // Going through the guarded setters means a source duration of 0 or an empty source path
        // keeps this object's value instead of copying it.
        setDuration(props.duration);
        setPath(props.path);
        setReady(props.isReady());
        setTracking(props.isTracking());
        setAudioEnabled(props.isAudioEnabled());
        setStabilized(props.stabilized);
        setLocked(props.locked);
        setBeautifyEnabled(props.beautifyEnabled);
        setSupportBeautify(props.supportBeautify);
        setDeviceLowBeautify(props.deviceLowBeautify);
        setDeviceLowPreview(props.deviceLowPreview);
        timeout = props.timeout;
        roomId = props.roomId;
    }
}
