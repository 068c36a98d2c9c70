package com.rd.recorder;

/**
 * 纹理帧回调，在GL线程中执行
 */
public interface IRecorderTextureCallBack {

    /**
     * @return 处理后的纹理id，不大于0时不绘制
     */
    int onDrawFrame(int textureId, float[] matrix, int type);
}
