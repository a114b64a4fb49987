package com.garnozo.util;

import android.graphics.Color;

import com.garnozo.common.Logger;
import com.garnozo.common.LoggerFactory;
import com.garnozo.common.Strings;

public final class ColorUtils {

    private static final Logger LOG = LoggerFactory.getLogger("Garnozo.ColorUtils");

    /**
     * Adjust the brightness of a color
     *
     * @param color color to adjust
     * @param diff value in range -1.0f to 1.0f
     * @return adjusted color value
     */
    public static int adjustBrightness(int color, float diff) {
        if (diff < -1.0f || diff > 1.0f) {
            throw new IllegalArgumentException("diff should be between -1.0 and 1.0");
        }

        float[] hsvVals = new float[3];
        Color.colorToHSV(color, hsvVals);

        // Positive diff darkens and negative diff brightens, clamped to 0..1. Example: value 0.8
        // with diff 0.3 becomes 0.5.
        float brightness = hsvVals[2] - diff;
        if (brightness < 0.0f) {
            brightness = 0.0f;
        }
        if (brightness > 1.0f) {
            brightness = 1.0f;
        }
        hsvVals[2] = brightness;

        return Color.HSVToColor(hsvVals);
    }

    /**
     * Parses a hexadecimal color value spec with an optional leading '#'.
     * <p/>
     * RGB and RRGGBB get full alpha; other lengths are parsed as they are.
     *
     * @param color color value spec, as defined above.
     * @return parsed color
     * @throws NumberFormatException if the spec is not parseable.
     */
    public static int parseColor(String color) {
        if (color.startsWith("#")) {
            color = color.substring(1);
        }
        // Short form doubles each digit, e.g. "f0a" becomes "ff00aa".
        if (color.length() == 3) {
            char[] c = color.toCharArray();
            char[] newC = new char[]{c[0], c[0], c[1], c[1], c[2], c[2]};
            color = new String(newC);
        }

        // Unsigned, so that eight digits with an alpha of 0x80 or more fit.
        int result = Integer.parseUnsignedInt(color, 16);
        // By this point 3-digit input has already been expanded to 6. Six digits get alpha 0xFF,
        // while other lengths keep whatever alpha bits they parsed to.
        if (color.length() == 3 || color.length() == 6) {
            result |= 0xFF000000;
        }
        return result;
    }

    public static boolean isDark(int color) {
        // 128 * 3 / 2 is 192, so a color is dark when its average channel is below 64 on the
        // 0..255 scale.
        return Color.red(color) + Color.green(color) + Color.blue(color) < 128 * 3 / 2;
    }

    public static String toHex(int color) {
        // Alpha is masked off so only the RGB digits reach Strings.padHex.
        return Strings.padHex(Integer.toHexString(color & 0x00ffffff));
    }
}
