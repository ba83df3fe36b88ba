/*
 * Bitmap helpers for the widget: decoding a file, shrinking by an integer factor, and rendering
 * text into a transparent bitmap sized to fit it.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class BitmapUtil {

    public static Bitmap loadBitmap(String path) {
        // BitmapFactory returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * 按比例缩小图片，使RemoteViews不会过大
     */
    public static Bitmap adjustBitmap(Bitmap bitmap, int scale) {
        if (bitmap == null) {
            return null;
        }
        // Integer division with a floor of one pixel; scale must be at least 1. A 40x20 image at
        // scale 2 becomes 20x10, and a 3x1 one becomes 1x1.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / scale),
                Math.max(1, bitmap.getHeight() / scale), true);
    }

    /**
     * 把文字画在刚好容纳它的透明图片上
     */
    public static Bitmap textToBitmap(Context context, String text, Typeface typeface, int sizePx, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(sizePx);
        paint.setColor(color);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int width = (int) Math.ceil(paint.measureText(text));
        // ascent is negative, so descent minus ascent is the full line height.
        int height = (int) Math.ceil(metrics.descent - metrics.ascent);
        // An empty string measures 0 wide; the floor of one keeps createBitmap from throwing.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        // Placing the baseline at -ascent puts the top of the tallest glyph at row 0.
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }
}
