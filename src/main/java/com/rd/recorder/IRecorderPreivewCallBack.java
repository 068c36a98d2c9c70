/*
 * Receives a raw preview frame buffer together with its width and height.
 */
package com.rd.recorder;

/**
 * 预览帧回调(NV21)
 */
public interface IRecorderPreivewCallBack {

    void onPreviewFrame(byte[] data, int width, int height);
}
