/*
 * Recorder event callbacks. Seven of them pass a result code and a message. onGetRecordStatus
 * passes position, frame rate and delay, and onScreenShot passes a result and a file path.
 */
package com.rd.recorder;

/**
 * 录制回调
 */
public interface IRecorderListener {

    void onPrepared(int result, String resultInfo);

    void onPermissionFailed(int result, String resultInfo);

    void onCamera(int result, String resultInfo);

    void onRecordBegin(int result, String resultInfo);

    void onRecordEnd(int result, String resultInfo);

    void onRecordFailed(int result, String resultInfo);

    void onGetRecordStatus(int position, int recordFPS, int delayed);

    void onReconnection(int result, String resultInfo);

    void onScreenShot(int result, String path);
}
