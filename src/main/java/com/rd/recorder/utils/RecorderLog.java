/*
 * Appends timestamped lines or stack traces to a daily file, recorder_yyyyMMdd.log, in the log
 * directory, opening and closing it on every write. Nothing is written unless RecorderManager
 * reports debug mode and a log directory is known. Open failures are dropped silently.
 */
package com.rd.recorder.utils;

import com.rd.recorder.RecorderManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 调试日志，调试模式下写入StoragePaths的log目录(每天一个文件)
 */
public class RecorderLog {

    public static void writeLog(String msg) {
        PrintWriter out = open();
        if (out != null) {
            out.println(now("HH:mm:ss.SSS") + " " + msg);
            out.close();
        }
    }

    public static void writeThrowable(Throwable e) {
        PrintWriter out = open();
        if (out != null) {
            out.print(now("HH:mm:ss.SSS") + " ");
            e.printStackTrace(out);
            out.close();
        }
    }

    private static PrintWriter open() {
        String dir = StoragePaths.getLogDir();
        if (!RecorderManager.isDebugable() || dir == null) {
            return null;
        }
        try {
            // FileWriter opens in append mode, so repeated writes and runs accumulate in that
            // day's file.
            return new PrintWriter(new FileWriter(new File(dir, "recorder_" + now("yyyyMMdd") + ".log"), true));
        } catch (IOException e) {
            return null;
        }
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}
