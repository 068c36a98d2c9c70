/*
 * A single method that supplies the Bitmap used as the custom picture.
 */
package com.rd.recorder;

import android.graphics.Bitmap;

/**
 * 自定义推流画面
 */
public interface ICustomData {

    Bitmap getBmp();
}
