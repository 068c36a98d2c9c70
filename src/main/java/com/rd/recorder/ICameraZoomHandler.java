package com.rd.recorder;

/**
 * 变焦处理，每次打开或切换摄像头后询问
 */
public interface ICameraZoomHandler {

    /**
     * @param maxZoom 摄像头支持的最大变焦值
     * @return 要使用的变焦值(0..maxZoom)
     */
    int getZoom(int maxZoom);
}
