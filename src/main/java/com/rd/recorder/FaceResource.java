/*
 * Keeps the face-sticker image path and decodes its bitmap lazily, caching it. Setting a new path
 * drops the cached image first. If a preview is registered in target, its overlayBitmap is then
 * given the newly decoded image.
 */
package com.rd.recorder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 人脸贴纸素材
 */
class FaceResource {

    private static String resourcePath;
    private static Bitmap bitmap;
    /**
     * 正在显示贴纸的预览，素材变化时更新它的贴纸
     */
    static BaseCameraView target;

    static void setResourcePath(String path) {
        // Dropping the cache first makes getBitmap decode the new path instead of returning the
        // old image.
        release();
        resourcePath = path;
        if (target != null) {
            target.overlayBitmap = getBitmap();
        }
    }

    /**
     * 素材图片，路径为空或无法解码时返回null
     */
    static synchronized Bitmap getBitmap() {
        if (bitmap == null && resourcePath != null) {
            bitmap = BitmapFactory.decodeFile(resourcePath);
        }
        return bitmap;
    }

    static synchronized void release() {
        bitmap = null;
    }
}
