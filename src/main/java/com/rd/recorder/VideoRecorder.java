package com.rd.recorder;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Cover capture for API 18+: a screenshot of the drawn preview texture, read back on the GL
 * thread and handed to a callback as a Bitmap.
 */
class VideoRecorder {
    private static final String TAG = "VideoRecorder";

    /**
     * Receives a captured cover, or null when the capture failed.
     */
    interface BitmapCallback {
        void onBitmap(Bitmap bmp);
    }

    private final BitmapCallback callback;
    /**
     * These are volatile because the GL thread writes them and the saver may read them from
     * another thread.
     */
    private volatile int coverQuality;
    private volatile String coverPath;

    VideoRecorder(BitmapCallback callback) {
        this.callback = callback;
    }

    /**
     * Reads the 2D texture textureId back into a width x height Bitmap and passes it to the
     * callback, or null on failure. Must be called on the GL thread with eglContext current.
     * One cover is captured per call, whatever count asks for; quality is kept for the saver.
     */
    void captureCover(EGLContext eglContext, int width, int height, int textureId,
            SurfaceTexture texture, int count, int quality) {
        // Quality is stored even when the capture then fails.
        coverQuality = quality;
        Bitmap bmp = null;
        try {
            bmp = readTexture(width, height, textureId);
        } catch (RuntimeException | OutOfMemoryError e) {
            Log.e(TAG, "cover capture failed", e);
        }
        // Always called on this thread, with null on any failure.
        callback.onBitmap(bmp);
    }

    /** Returns the quality given to the last {@link #captureCover}. */
    int getCoverQuality() {
        return coverQuality;
    }

    /** Returns the path set by {@link #setCoverPath(String)}. */
    String getCoverPath() {
        return coverPath;
    }

    /** Sets the path the cover is saved to. */
    void setCoverPath(String path) {
        coverPath = path;
    }

    private static Bitmap readTexture(int width, int height, int textureId) {
        if (width <= 0 || height <= 0) {
            Log.e(TAG, "invalid cover size " + width + "x" + height);
            return null;
        }
        int[] previous = new int[1];
        // The current framebuffer is saved so that the finally block can restore it for the
        // caller's drawing.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previous, 0);
        int[] framebuffer = new int[1];
        GLES20.glGenFramebuffers(1, framebuffer, 0);
        try {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
            // Attaching the texture as the colour target makes glReadPixels read it.
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textureId, 0);
            // 4 bytes per RGBA pixel, e.g. 720x1280 gives 3,686,400 bytes.
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4)
                    .order(ByteOrder.nativeOrder());
            // Row 0 is the texture's bottom row in GL coordinates; it becomes the Bitmap's top
            // row.
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                    pixels);
            int error = GLES20.glGetError();
            if (error != GLES20.GL_NO_ERROR) {
                Log.e(TAG, "glReadPixels failed: 0x" + Integer.toHexString(error));
                return null;
            }
            // copyPixelsFromBuffer reads from the buffer's current position.
            pixels.rewind();
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // ARGB_8888 stores bytes as R,G,B,A, so the RGBA readback copies without conversion.
            bmp.copyPixelsFromBuffer(pixels);
            return bmp;
        } finally {
            // This runs on every path, including the error return, so no framebuffer is leaked.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previous[0]);
            GLES20.glDeleteFramebuffers(1, framebuffer, 0);
        }
    }
}
