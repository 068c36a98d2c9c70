/*
 * Keeps camera and encoding settings as ints in one 20-slot array, each at the fixed index named
 * by a constant. Setters write slots directly and getters read them back. The exception is preview
 * width and height, which fall back to the video size while their slot is 0. Values move in
 * through the int[] constructor and out through getValues.
 */
package com.rd.recorder.model;

import java.io.Serializable;

/**
 * 摄像头的信息
 * 分辨率
 */
public class CameraInfo implements Serializable {
    private static final int ENABLED = 9;
    private static final int ENCODEMODE = 10;
    private static final int KEYFRAME = 11;
    private static final int PREVIEWWIDTH = 7;
    private static final int PREVIEWHEIGHT = 8;
    public static final int VIDEOWIDTH = 5; // 拍摄出来视频的宽
    public static final int VIDEOHEIGHT = 6; // 拍摄除视频的高
    public static final int PICTUREWIDTH = 1;
    public static final int PICTUREHEIGHT = 2;
    public static final int FRAMERATE = 4; // 帧率
    public static final int BITRATE = 3; // 比特率

    /**
     * Slots without a constant are unused. Every slot starts at 0, so unset settings read 0 and
     * isEnabled is false.
     */
    private int[] values = new int[20]; // max values(for extention)

    public CameraInfo() {
    }

    /**
     * Uses the preview getters, so an unset preview counts as equal to a preview set to the video
     * size. Picture size, key-frame interval and the enabled flag take no part in the comparison.
     */
    public boolean isSameAs(CameraInfo p) {
        return getVideoWidth() == p.getVideoWidth() && getVideoHeight() == p
                .getVideoHeight()
                && getPreviewWidth() == p.getPreviewWidth()
                && getPreviewHeight() == p.getPreviewHeight()
                && getFrameRate() == p.getFrameRate()
                && getEncodeMode() == p.getEncodeMode()
                && getBitrate() == p.getBitrate();
    }

    @Override
    public String toString() {
        return String.format("vw:%d,vh:%d,pw:%d,ph:%d,bitrate:%d,frame rate:%d", getVideoWidth(), getVideoHeight(),
                getPreviewWidth(), getPreviewHeight(), getBitrate(), getFrameRate());
    }

    /**
     * Copies v into this object's own array, so later changes to v do not reach it. More than 20
     * values makes arraycopy throw, and fewer leave the remaining slots at 0.
     */
    public CameraInfo(int[] v) {
        System.arraycopy(v, 0, values, 0, v.length);
    }

    public void setBitrate(int b) {
        values[BITRATE] = b;
    }

    public int getBitrate() {
        return values[BITRATE];
    }

    public void setFrameRate(int f) {
        values[FRAMERATE] = f;
    }

    public int getFrameRate() {
        return values[FRAMERATE];
    }

    public void setKeyFrameInterval(int t) {
        if (t >= 0) {
            values[KEYFRAME] = t;
        }
    }

    public void setPictureSize(int width, int height) {
        values[PICTUREWIDTH] = width;
        values[PICTUREHEIGHT] = height;
    }

    public void setPreviewSize(int width, int height) {
        setPreviewSize(width, height, false);
    }

    /**
     * With setResolution, the video size is replaced by the preview size only when the preview's
     * longer side is smaller. For example, with video 480x640 and preview 320x240, 640 > 320, so
     * the video becomes 320x240; a preview of 1280x720 leaves the video unchanged.
     */
    public void setPreviewSize(int width, int height, boolean setResolution) {
        values[PREVIEWWIDTH] = width;
        values[PREVIEWHEIGHT] = height;
        if (setResolution) {
            int max = Math.max(getVideoWidth(), getVideoHeight());
            int vmax = Math.max(getPreviewWidth(), getPreviewHeight());
            if (max > vmax) {
                setVideoSize(width, height);
            }
        }
    }

    public void setVideoSize(int width, int height) {
        values[VIDEOWIDTH] = width;
        values[VIDEOHEIGHT] = height;
    }

    public int getVideoWidth() {
        return values[VIDEOWIDTH];
    }

    public int getVideoHeight() {
        return values[VIDEOHEIGHT];
    }

    public int getEncodeMode() {
        return values[ENCODEMODE];
    }

    /**
     * The front camera gets 524288 bits per second at 15 fps and the other camera 2097152 at 24
     * fps. Both use a 480x640 video size.
     */
    public void setQualityPreset(boolean frontCamera) {
        if (frontCamera) {
            setBitrate(1024 * 512);
            setFrameRate(15);
            setVideoSize(480, 640);
        } else {
            setBitrate(1024 * 2048);
            setFrameRate(24);
            setVideoSize(480, 640);
        }
    }

    /**
     * Returns the backing array itself, so writes through it change this object.
     */
    public int[] getValues() {
        return values;
    }

    public int getPreviewWidth() {
        return values[PREVIEWWIDTH] == 0 ? getVideoWidth()
                : values[PREVIEWWIDTH];
    }

    public int getPreviewHeight() {
        return values[PREVIEWHEIGHT] == 0 ? getVideoHeight()
                : values[PREVIEWHEIGHT];
    }

    public void setEnabled(boolean b) {
        values[ENABLED] = b ? 1 : 0;
    }

    public boolean isEnabled() {
        return values[ENABLED] == 1;
    }
}
