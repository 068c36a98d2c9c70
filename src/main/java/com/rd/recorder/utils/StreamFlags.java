/*
 * getLiveStreamType always returns the audio-video type, the only flag defined.
 */
package com.rd.recorder.utils;

/**
 * 推流类型标志
 */
public class StreamFlags {

    /**
     * 音视频流
     */
    public static final int STREAM_AUDIO_VIDEO = 0;

    public static int getLiveStreamType() {
        return STREAM_AUDIO_VIDEO;
    }
}
