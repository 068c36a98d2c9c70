/*
 * Creates the shared cached thread pool in TaskExecutor once; later calls keep the existing pool.
 */
package com.rd.recorder.utils;

import java.util.concurrent.Executors;

/**
 * 录制器初始化时准备后台线程池
 */
public class RecorderInitializer {

    public static synchronized void init() {
        if (TaskExecutor.executor == null) {
            TaskExecutor.executor = Executors.newCachedThreadPool();
        }
    }
}
