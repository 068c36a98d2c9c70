/*
 * Schedules reconnect attempts on the main thread, one second apart. reconnect records the time of
 * the first failure. Once the time elapsed since then reaches the timeout (30 s unless changed),
 * it tells RecorderManager and returns -1. Otherwise it reposts the retry runnable, which calls
 * RecorderManager.reconnect. reset clears the failure window and any pending retry.
 */
package com.rd.recorder;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * 断线重连：从第一次失败起超过超时时间后不再重连
 */
final class ReconnectHelper {

    private static final int RETRY_INTERVAL = 1000;
    private static int timeout = 30000;
    private static long firstFailure;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            RecorderManager.reconnect();
        }
    };

    static void setTimeout(int millis) {
        timeout = millis;
    }

    static int getTimeout() {
        return timeout;
    }

    static void reset() {
        firstFailure = 0;
        handler.removeCallbacks(reconnectRunnable);
    }

    /**
     * @return 0 已安排重连; -1 已超时，不再重连
     */
    static int reconnect() {
        long now = SystemClock.elapsedRealtime();
        if (firstFailure == 0) {
            firstFailure = now;
        }
        if (now - firstFailure >= timeout) {
            RecorderManager.onReconnectTimeout();
            return -1;
        }
        // Removing before posting keeps at most one retry pending when reconnect is called
        // repeatedly.
        handler.removeCallbacks(reconnectRunnable);
        handler.postDelayed(reconnectRunnable, RETRY_INTERVAL);
        return 0;
    }
}
