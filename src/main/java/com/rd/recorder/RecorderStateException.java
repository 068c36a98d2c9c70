/*
 * Checked exception (a RemoteException subclass) that carries a result code with its message. The
 * message-only constructor uses -1.
 */
package com.rd.recorder;

import android.os.RemoteException;

/**
 * 录制状态异常，带结果码
 */
public class RecorderStateException extends RemoteException {

    private final int result;

    public RecorderStateException(String message) {
        this(-1, message);
    }

    public RecorderStateException(int result, String message) {
        super(message);
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
