/*
 * Static Bitmap helpers for filtered scaling, centre cropping and JPEG saving.
 */
package com.rd.recorder.utils;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片缩放、裁剪与保存
 */
public class BitmapSaver {

    public static Bitmap scaleToSize(Bitmap bmp, int width, int height) {
        return Bitmap.createScaledBitmap(bmp, width, height, true);
    }

    /**
     * 从中心裁剪出指定大小
     */
    public static Bitmap cropToSize(Bitmap bmp, int width, int height) {
        // Each offset is half the surplus on its axis. For example, cropping 720x1280 to 360x640
        // starts at (180, 320). A target larger than the source gives negative offsets, which
        // createBitmap rejects.
        return Bitmap.createBitmap(bmp, (bmp.getWidth() - width) / 2, (bmp.getHeight() - height) / 2,
                width, height);
    }

    /**
     * 以JPEG格式保存
     */
    public static void save(Bitmap bmp, int quality, String path) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } finally {
            // Closes the stream even if compress throws.
            out.close();
        }
    }
}
