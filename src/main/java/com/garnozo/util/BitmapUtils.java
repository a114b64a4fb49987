package com.garnozo.util;

import android.graphics.Bitmap;

public final class BitmapUtils {
    /**
     * Returns a copy of the bitmap in which every pixel of the given color
     * is replaced by the same color with zero alpha.
     */
    public static Bitmap replaceColor(Bitmap bitmapSource, int sourceColor) {
        int width = bitmapSource.getWidth();
        int height = bitmapSource.getHeight();

        int[] argbSource = new int[width * height];
        bitmapSource.getPixels(argbSource, 0, width, 0, 0, width, height);

        // Clearing the top 8 bits keeps the RGB part with alpha 0, e.g. 0xFFFF0000 becomes
        // 0x00FF0000.
        int targetColor = sourceColor;
        int RGB_MASK = 0x00FFFFFF;
        targetColor &= RGB_MASK;

        for (int i = 0; i < argbSource.length; i++) {
            // Only exact ARGB matches change; the same RGB at another alpha stays as is.
            if (argbSource[i] == sourceColor) {
                argbSource[i] = targetColor;
            }
        }
        // ARGB_8888 keeps the alpha channel that the replaced pixels rely on.
        return Bitmap.createBitmap(argbSource, 0, width, width, height, Bitmap.Config.ARGB_8888);
    }

}
