/*
 * Holds one precomputed wave outline for drawing. The constructor scales the width, derives the
 * amplitude and builds a closed Path once; the offsets are only stored, for whatever code draws
 * the path. The outline runs from the top-left corner down the left edge, along two sine periods
 * near the bottom, and back up the right edge.
 */
package com.scwang.wave;

import android.graphics.Path;

/** 波浪路径 */
class WavePath {
    Path path;
    int waveWidth;
    float offsetX;
    float offsetY;
    float offsetZ;
    int amplitudeFactor;
    private float scale;
    private float amplitudeRatio;

    WavePath(int offsetX, int offsetY, int offsetZ, float scale, float amplitudeRatio, int waveWidth, int bottom, int amplitudeFactor) {
        // Example: waveWidth 100 with scale 1.5 gives 300 px.
        this.waveWidth = (int) (2 * scale * waveWidth);
        this.amplitudeFactor = amplitudeFactor;
        this.scale = scale;
        this.amplitudeRatio = amplitudeRatio;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
        this.path = buildPath(this.waveWidth, bottom);
    }

    private Path buildPath(int width, int bottom) {
        // 采样步长,至少1像素
        int px = DensityUtil.dp2px(1.0F);
        if (px < 1) {
            px = 1;
        }
        //波峰振幅
        int waveTop = (int) (amplitudeRatio * amplitudeFactor);
        //开始绘制path
        Path path = new Path();
        //左上角为原点,逆时针方向开始画线
        path.moveTo(0, 0);
        path.lineTo(0, bottom - waveTop);
        //画出两个周期的波浪形状
        for (int x = px; x < width; x += px) {
            // 4π·x/width spans two periods; y ranges from bottom − 2·waveTop at the crests to
            // bottom at the troughs.
            float y = bottom - waveTop - waveTop * (float) Math.sin(4 * Math.PI * x / width);
            path.lineTo(x, y);
        }
        path.lineTo(width, bottom - waveTop);
        path.lineTo(width, 0);
        path.close();
        return path;
    }
}
