/*
 * The base watermark builder returns null, which means no watermark. Subclasses override build to
 * draw an image at the requested output size.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 水印构建器，子类须有以Context为参数的公开构造方法
 */
public class OSDBuilder {

    protected final Context context;

    public OSDBuilder(Context context) {
        this.context = context;
    }

    /**
     * @return 指定输出大小的水印图，null表示不加水印
     */
    public Bitmap build(int width, int height) {
        return null;
    }
}
