package com.rd.recorder;

/**
 * 背景音频播放器，由录制引擎绑定使用
 */
public class AudioPlayer {
}
