/*
 * Keeps static directory paths for logs and images under a root given to init, and builds
 * timestamped file names inside per-day subfolders. Every directory it touches is created if
 * missing and given a .nomedia file so the Android media scanner skips it.
 */
package com.rd.recorder.utils;

import android.text.format.DateFormat;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 文件路径。
 *
 */
public class StoragePaths {

    private static String rootDir;
    private static String logDir;

    private static String imageDir;

    private static SimpleDateFormat dateFormat;

    /**
     * Must run before imageFilePath, which passes the image directory to new File and would fail
     * on null.
     */
    public static void init(String rootDir) {
        File file = new File(rootDir);
        ensureDir(file);
        StoragePaths.rootDir = file.toString();
        file = new File(StoragePaths.rootDir, "log/");
        ensureDir(file);
        StoragePaths.logDir = file.toString();
        file = new File(StoragePaths.rootDir, "images/");
        ensureDir(file);
        imageDir = file.toString();
    }

    /**
     * Failures of mkdirs and createNewFile are not reported, and the IOException is swallowed, so
     * callers cannot tell whether the directory exists.
     */
    private static void ensureDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File noMediaFile = new File(dir, ".nomedia");
        if (!noMediaFile.exists()) {
            try {
                noMediaFile.createNewFile();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Null before init.
     */
    public static String getLogDir() {
        return logDir;
    }

    public static String imageFilePath(String extension) {
        return buildFilePath(imageDir, "IMAGE", extension);
    }

    /**
     * 文件名
     *
     * @param saveDir
     * @param prefix
     * @param extension
     * @return
     */
    public static String buildFilePath(String saveDir, String prefix, String extension) {
        File file = new File(saveDir);
        ensureDir(file);
        Date date = new Date();
        File dayDir = new File(saveDir + "/"
                + DateFormat.format("yyyyMMdd", date));
        ensureDir(dayDir);
        if (dateFormat == null) {
            // HH prints hours 00 to 23, so 00:05:07.042 becomes 000507042; names are unique only to
            // the millisecond.
            dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
        }
        // For prefix IMAGE and extension jpg, the result is
        // saveDir/<yyyyMMdd>/IMAGE_<yyyyMMdd>_<HHmmssSSS>.jpg, with both dates taken from the same
        // instant.
        file = new File(dayDir, String.format("%s_%s.%s", prefix,
                dateFormat.format(date), extension));
        return file.toString();
    }
}
