/*
 * Runs tasks on the pool that RecorderInitializer.init creates; execute needs init first, since
 * executor starts null.
 */
package com.rd.recorder.utils;

import java.util.concurrent.ExecutorService;

/**
 * 后台任务，线程池由RecorderInitializer创建
 */
public class TaskExecutor {

    static ExecutorService executor;

    public static void execute(Runnable task) {
        executor.execute(task);
    }
}
