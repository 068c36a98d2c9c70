/*
 * Immutable record that pairs a lower-level error number with the result code reported to the app.
 * It also holds a message and an optional line number, which defaults to 0.
 */
package com.rd.recorder;

/**
 * 底层错误号与应用结果码的对应
 */
class RecorderError {

    final int errorNo;

    final int appResult;

    final String message;

    final int errorLine;

    RecorderError(int errorNo, int appResult, String message) {
        this(errorNo, appResult, message, 0);
    }

    RecorderError(int errorNo, int appResult, String message, int errorLine) {
        this.errorNo = errorNo;
        this.appResult = appResult;
        this.message = message;
        this.errorLine = errorLine;
    }
}
