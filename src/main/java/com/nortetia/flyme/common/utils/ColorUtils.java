/*
 * Color helpers that work on packed ARGB ints through the android.graphics.Color channel
 * accessors: brightness tests, tolerant parsing of color strings, averaging a bitmap region and
 * formatting colors as hex. The methods keep no state; colorToHex(int) simply forwards to the
 * two-argument form with alpha included.
 */
package com.nortetia.flyme.common.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ColorUtils {

    /**
     * Counts as light only when all four channels, alpha included, exceed 200; e.g. 0xFFF0F0F0 has
     * 240 in every channel and passes, while white at alpha 128 fails.
     */
    public static boolean isLightColor(int color) {
        return Color.red(color) > 200
                && Color.blue(color) > 200
                && Color.green(color) > 200
                && Color.alpha(color) > 200;
    }

    /**
     * Returns defaultValue for null or for any string Color.parseColor rejects, logging the
     * throwable instead of propagating it.
     */
    public static int parseColorSafe(String color, int defaultValue) {
        if (color != null) {
            try {
                return Color.parseColor(color);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    /**
     * Averages each channel over the half-open rectangle [fromX, toX) by [fromY, toY); right and
     * bottom are clamped to the bitmap size, so an end past the edge reads only existing pixels.
     */
    public static Integer averageColor(Bitmap bitmap, int fromX, int fromY, int toX, int toY) {

        int averageAlpha, averageRed, averageGreen, averageBlue;
        int redSum = 0;
        int greenSum = 0;
        int blueSum = 0;
        int alphaSum = 0;

        int right = bitmap.getWidth();
        if (right > toX) {
            right = toX;
        }
        int bottom = bitmap.getHeight();
        if (bottom > toY) {
            bottom = toY;
        }

        for (int x = fromX; x < right; x++) {
            for (int y = fromY; y < bottom; y++) {
                int color = bitmap.getPixel(x, y);
                redSum = redSum + Color.red(color);
                greenSum = greenSum + Color.green(color);
                blueSum = blueSum + Color.blue(color);
                alphaSum = alphaSum + Color.alpha(color);
            }
        }

        // The count uses the clamped bounds so it matches the pixels actually summed; e.g. (0,0)
        // to (4,2) on a 3-pixel-wide bitmap gives 3 * 2 = 6.
        int pixelCount = (right - fromX) * (bottom - fromY);

        // Integer division truncates each average; channel values 10, 10 and 11 over 3 pixels
        // average to 10.
        averageAlpha = alphaSum / pixelCount;
        averageRed = redSum / pixelCount;
        averageGreen = greenSum / pixelCount;
        averageBlue = blueSum / pixelCount;

        return Color.argb(averageAlpha, averageRed, averageGreen, averageBlue);
    }

    public static String colorToHex(int color) {

        return colorToHex(color, true);

    }

    public static String colorToHex(int color, boolean alphaFlag) {

        StringBuffer stringBuffer = new StringBuffer();

        String color_r = Integer.toHexString(Color.red(color));
        String color_g = Integer.toHexString(Color.green(color));
        String color_b = Integer.toHexString(Color.blue(color));
        String color_a = Integer.toHexString(Color.alpha(color));

        // Integer.toHexString drops leading zeros, so each channel is padded to two characters;
        // e.g. red 10 becomes "a", then "0a".
        if (color_r.length() == 1) {
            color_r = "0" + color_r;
        }

        if (color_g.length() == 1) {
            color_g = "0" + color_g;
        }

        if (color_b.length() == 1) {
            color_b = "0" + color_b;
        }

        if (color_a.length() == 1) {
            color_a = "0" + color_a;
        }

        stringBuffer.append("#");
        // With alphaFlag the result is #AARRGGBB in upper case, otherwise #RRGGBB; e.g. opaque red
        // gives "#FFFF0000" or "#FF0000".
        if (alphaFlag) {
            stringBuffer.append(color_a.toUpperCase());
        }
        stringBuffer.append(color_r.toUpperCase());
        stringBuffer.append(color_g.toUpperCase());
        stringBuffer.append(color_b.toUpperCase());

        return stringBuffer.toString();

    }

    /**
     * Alpha is ignored; tolerance 10 accepts channel values from 245 up, and tolerance 0 accepts
     * only 255.
     */
    public static boolean isWhiteWithinTolerance(int color, int tolerance) {
        return Color.blue(color) >= (255 - tolerance)
                && Color.red(color) >= (255 - tolerance)
                && Color.green(color) >= (255 - tolerance);
    }

}
