/*
 * Supplies the light sans-serif typeface used for temperature digits.
 */
package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

public class ColorUtil {

    /**
     * 温度数字的字体
     */
    public static Typeface getTypeface() {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }
}
