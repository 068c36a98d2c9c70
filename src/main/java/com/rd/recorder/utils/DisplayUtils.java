/*
 * Converts the default display's Surface rotation constant into degrees.
 */
package com.rd.recorder.utils;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

/**
 * 屏幕参数
 */
public class DisplayUtils {

    /**
     * 屏幕旋转角度: 0, 90, 180 或 270
     */
    public static int getDisplayRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Queries the window manager on every call, so the result follows the current rotation.
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                // ROTATION_0 and any unlisted value map to 0 degrees.
                return 0;
        }
    }
}
