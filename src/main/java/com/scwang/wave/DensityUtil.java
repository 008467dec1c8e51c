/*
 * Converts dp to pixels with the system density, rounding half up.
 */
package com.scwang.wave;

import android.content.res.Resources;

/** 像素密度转换 */
class DensityUtil {

    static int dp2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
