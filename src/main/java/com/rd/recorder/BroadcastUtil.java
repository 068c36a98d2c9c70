/*
 * Receives recorder messages that all share one action and carry the message kind, record type,
 * result and text as intent extras. onReceive drops intents with any other action, then maps the
 * message kind, and for start, stop and result messages whether the record type is
 * RECORDER_TYPE_LIVE_CAR, to one abstract callback. The static create methods build these intents,
 * so the receiver and the builders must agree on the extra keys and message codes below.
 */
package com.rd.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 录制消息广播：各类结果都以同一action发出，由onReceive按消息类型和录制类型分发到回调
 */
public abstract class BroadcastUtil extends BroadcastReceiver {

    public static final String ACTION = "com.rd.recorder.RECORDER_MESSAGE";

    private static final String EXTRA_MESSAGE = "message_type";
    private static final String EXTRA_RECORD_TYPE = "recordType";
    private static final String EXTRA_RECORDER_ID = "recorderId";
    private static final String EXTRA_RESULT = "result";
    private static final String EXTRA_RESULT_INFO = "result_info";

    /**
     * Values of the message_type extra, shared by the builders and onReceive; 0, which a missing
     * extra yields, matches none, so such intents fall to the default case and are ignored.
     */
    private static final int MSG_START = 1;
    private static final int MSG_STOP = 2;
    private static final int MSG_RESULT = 3;
    private static final int MSG_RECONNECTION = 4;
    private static final int MSG_MESSAGE = 5;
    private static final int MSG_SCREENSHOT = 6;
    private static final int MSG_BIND_RESULT = 7;
    private static final int MSG_STATE = 8;

    /**
     * 准备重连的消息码
     */
    static final int RECONNECTION_PREPARE = 1;

    /**
     * 重连超时等结束直播的消息码
     */
    static final int RECONNECTION_END = -23;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION.equals(intent.getAction())) {
            return;
        }
        // Missing extras read as 0 and null. local is true only for RECORDER_TYPE_LIVE_CAR, so
        // every other type, including a missing one, takes the live branches.
        int result = intent.getIntExtra(EXTRA_RESULT, 0);
        String info = intent.getStringExtra(EXTRA_RESULT_INFO);
        boolean local = intent.getIntExtra(EXTRA_RECORD_TYPE, 0) == Recorder.RECORDER_TYPE_LIVE_CAR;
        switch (intent.getIntExtra(EXTRA_MESSAGE, 0)) {
            case MSG_START:
                // A local start that failed (result below 1) is a local failure; the live begin
                // callback handles its own failures.
                if (local && result < 1) {
                    onLocalRecordFailed(context, result, info);
                } else if (local) {
                    onLocalRecordBegin(context, result, info);
                } else {
                    onLiveRecordBegin(context, result, info);
                }
                break;
            case MSG_STOP:
                if (local) {
                    onLocalRecordEnd(context, result, info);
                } else {
                    onLiveRecordEnd(context, result, info);
                }
                break;
            // Failure results go to the local or live failure callback with no check on the result
            // value.
            case MSG_RESULT:
                if (local) {
                    onLocalRecordFailed(context, result, info);
                } else {
                    onLiveRecordFailed(context, result, info);
                }
                break;
            // Reconnection and plain messages both reach onReconnection; their result codes,
            // RECONNECTION_PREPARE (1) or RECONNECTION_END (-23), tell them apart.
            case MSG_RECONNECTION:
            case MSG_MESSAGE:
                onReconnection(result, info);
                break;
            case MSG_SCREENSHOT:
                onScreenShot(context, result, info);
                break;
            case MSG_BIND_RESULT:
                // Bind results reach onCamera with the -2 that createBindResultIntent sets.
                onCamera(result, info);
                break;
            case MSG_STATE:
                onError(result, info);
                break;
            default:
                break;
        }
    }

    public abstract void onScreenShot(Context context, int flag, String path);

    public abstract void onCamera(int flag, String errorInfo);

    public abstract void onLocalRecordPrepare(Context context);

    public abstract void onLocalRecordPaused(Context context, int flag, String errorInfo);

    public abstract void onLocalRecordFailed(Context context, int flag, String errorInfo);

    public abstract void onLocalRecordEnd(Context context, int flag, String errorInfo);

    public abstract void onLocalRecordBegin(Context context, int flag, String errorInfo);

    public abstract void onLiveRecordFailed(Context context, int flag, String errorInfo);

    public abstract void onLiveRecordEnd(Context context, int flag, String errorInfo);

    public abstract void onLiveRecordBegin(Context context, int flag, String errorInfo);

    public abstract void onRecordStatus(Context context, int status, int progress);

    public abstract void onError(int flag, String errorInfo);

    public abstract void onReconnection(int flag, String content);

    public abstract void onLiveStopped();

    /**
     * Carries only the message kind; onReceive then reads 0 for result and record type and null
     * for info unless the caller adds them.
     */
    private static Intent create(int message) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        return intent;
    }

    /**
     * Writes all five extras; info may be null, which onReceive passes through unchanged.
     */
    private static Intent create(int message, int recorderId, int recordType, int result, String info) {
        Intent intent = create(message);
        intent.putExtra(EXTRA_RECORDER_ID, recorderId);
        intent.putExtra(EXTRA_RECORD_TYPE, recordType);
        intent.putExtra(EXTRA_RESULT, result);
        intent.putExtra(EXTRA_RESULT_INFO, info);
        return intent;
    }

    static Intent createStartIntent(int recorderId, int recordType, int result, String info) {
        return create(MSG_START, recorderId, recordType, result, info);
    }

    static Intent createStopIntent(int recorderId, int recordType, int result, String info) {
        return create(MSG_STOP, recorderId, recordType, result, info);
    }

    /**
     * 录制失败的结果，调用方再放入result和result_info
     */
    static Intent createResultIntent(int recorderId, int recordType) {
        // If the caller adds nothing, the placeholder result 0 and null info reach the failure
        // callback.
        return create(MSG_RESULT, recorderId, recordType, 0, null);
    }

    static Intent createReconnectionIntent(String content) {
        // Record type 0 has no effect here, since onReceive does not check locality for
        // reconnection or message intents.
        return create(MSG_RECONNECTION, 0, 0, RECONNECTION_PREPARE, content);
    }

    static Intent createMessageIntent(String msg) {
        return create(MSG_MESSAGE, 0, 0, RECONNECTION_END, msg);
    }

    /**
     * The path travels in the result_info extra, which onReceive hands to onScreenShot as its path
     * argument.
     */
    static Intent createScreenShotIntent(int flag, String path) {
        return create(MSG_SCREENSHOT, 0, 0, flag, path);
    }

    static Intent createBindResultIntent(String msg) {
        return create(MSG_BIND_RESULT, 0, 0, -2, msg);
    }

    /**
     * 录制状态错误，调用方再放入recorderSourceType、result和result_info
     */
    static Intent createStateIntent() {
        // Until the caller adds them, onError receives result 0 and null info.
        return create(MSG_STATE);
    }
}
