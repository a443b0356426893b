/*
 * Blurs a bitmap with a stack blur of the given radius and returns the result in a new mutable
 * copy, leaving the caller's bitmap unchanged. blur reads all pixels into one ARGB array and runs
 * a horizontal sliding-window pass into three per-channel arrays. It then runs a vertical pass
 * from those arrays back into the pixel array and writes that array to the copy. Both passes share
 * one circular stack, one edge-index table and one division table, so the per-pixel work after
 * each row's or column's setup does not grow with the radius.
 */
package com.garrobex.mobile.mail.utils;

import android.graphics.Bitmap;

public final class BlurUtils {

    /**
     * Stack blur: a horizontal pass over each row, then a vertical pass over each column.
     * Returns null if the radius is below 1.
     */
    public static Bitmap blur(Bitmap sentBitmap, int radius) {

        Bitmap bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);

        if (radius < 1) {
            return (null);
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);

        int wm = w - 1;
        int hm = h - 1;
        int wh = w * h;
        int div = radius + radius + 1;

        int redSum;
        int greenSum;
        int blueSum;
        int inPixelRedValue;
        int inPixelGreenValue;
        int inPixelBlueValue;
        int outPixelRedValue;
        int outPixelGreenValue;
        int outPixelBlueValue;
        // Results of the horizontal pass, one channel each, indexed like pix. The vertical pass
        // reads only these, so pix keeps its original values until the vertical pass overwrites
        // them.
        int[] barPixelRed = new int[wh];
        int[] barPixelGreen = new int[wh];
        int[] barPixelBlue = new int[wh];

        // Clamped index of the pixel entering the window, cached per column in the horizontal pass
        // and per row in the vertical pass; it is sized for whichever dimension is larger.
        int[] sum = new int[Math.max(w, h)];

        // The weights radius+1-|i| sum to (radius+1)^2, e.g. radius 2 gives 1+2+3+2+1 = 9, and
        // dv[s] = s / 9 turns a weighted sum into an average by lookup. The largest sum, 255 * 9 =
        // 2295, stays below the table size 256 * 9.
        int divsum = (div + 1) >> 1;
        divsum *= divsum;
        int[] dv = new int[256 * divsum];
        for (int i = 0; i < 256 * divsum; i++) {
            dv[i] = (i / divsum);
        }

        int[][] stack = new int[div][3];
        int stackPointer;
        int stackStart;
        int pixelPos;
        int barPosition;
        int x;
        int position;
        int y;
        int r1 = radius + 1;
        int weight;

        int offset;

        int tempPix;
        int[] stackPixelValues;

        offset = 0;
        barPosition = 0;
        for (y = 0; y < h; y++) {
            redSum = 0;
            greenSum = 0;
            blueSum = 0;
            inPixelRedValue = 0;
            inPixelGreenValue = 0;
            inPixelBlueValue = 0;
            outPixelRedValue = 0;
            outPixelGreenValue = 0;
            outPixelBlueValue = 0;

            // Fill the window centred on column 0. Positions left of the image repeat pixel 0 and
            // positions past the right edge repeat the last pixel. Pixels at or left of the centre
            // go into the out sums and pixels right of it into the in sums.
            for (int i = -radius; i <= radius; i++) {
                x = Math.min(wm, Math.max(i, 0)) + barPosition;
                stackPixelValues = stack[i + radius];
                tempPix = pix[x];
                stackPixelValues[0] = (tempPix & 0xff0000) >> 16;
                stackPixelValues[1] = (tempPix & 0x00ff00) >> 8;
                stackPixelValues[2] = tempPix & 0x0000ff;

                weight = r1 - Math.abs(i);
                redSum += stackPixelValues[0] * weight;
                greenSum += stackPixelValues[1] * weight;
                blueSum += stackPixelValues[2] * weight;

                if (i > 0) {

                    inPixelRedValue += stackPixelValues[0];
                    inPixelGreenValue += stackPixelValues[1];
                    inPixelBlueValue += stackPixelValues[2];
                } else {

                    outPixelRedValue += stackPixelValues[0];
                    outPixelGreenValue += stackPixelValues[1];
                    outPixelBlueValue += stackPixelValues[2];
                }
            }

            stackPointer = radius;

            for (x = 0; x < w; x++) {

                barPixelRed[barPosition] = dv[redSum];
                barPixelGreen[barPosition] = dv[greenSum];
                barPixelBlue[barPosition] = dv[blueSum];

                // Slide the window one step: subtracting the out sums lowers the weight of every
                // pixel at or left of the centre by one, which drops the oldest pixel's weight to
                // zero. The oldest slot is then reused for the incoming pixel.
                redSum -= outPixelRedValue;
                greenSum -= outPixelGreenValue;
                blueSum -= outPixelBlueValue;

                stackStart = (stackPointer - radius + div) % div;
                stackPixelValues = stack[stackStart];

                outPixelRedValue -= stackPixelValues[0];
                outPixelGreenValue -= stackPixelValues[1];
                outPixelBlueValue -= stackPixelValues[2];

                if (y == 0) {
                    // Incoming column x + radius + 1, clamped to the last column. It is computed
                    // on the first row only and reused for all rows, since it does not depend on
                    // y.
                    sum[x] = Math.min(x + r1, wm);
                }

                tempPix = pix[sum[x] + offset];

                inPixelRedValue += stackPixelValues[0] = (tempPix & 0xff0000) >> 16;
                inPixelGreenValue += stackPixelValues[1] = (tempPix & 0x00ff00) >> 8;
                inPixelBlueValue += stackPixelValues[2] = tempPix & 0x0000ff;

                // Adding the in sums raises each right-half pixel's weight by one, so the new
                // pixel enters at weight 1. The slot that becomes the centre then moves from the
                // in sums to the out sums.
                redSum += inPixelRedValue;
                greenSum += inPixelGreenValue;
                blueSum += inPixelBlueValue;

                stackPointer = (stackPointer + 1) % div;
                stackPixelValues = stack[(stackPointer) % div];

                outPixelRedValue += stackPixelValues[0];
                outPixelGreenValue += stackPixelValues[1];
                outPixelBlueValue += stackPixelValues[2];

                inPixelRedValue -= stackPixelValues[0];
                inPixelGreenValue -= stackPixelValues[1];
                inPixelBlueValue -= stackPixelValues[2];

                barPosition++;
            }
            offset += w;
        }

        for (x = 0; x < w; x++) {
            redSum = 0;
            greenSum = 0;
            blueSum = 0;
            inPixelRedValue = 0;
            inPixelGreenValue = 0;
            inPixelBlueValue = 0;
            outPixelRedValue = 0;
            outPixelGreenValue = 0;
            outPixelBlueValue = 0;
            // pixelPos starts radius rows above row 0, and Math.max clamps those rows to row 0.
            // The i < hm guard stops advancing at the last row, e.g. h 3 and radius 4 advance six
            // times from -4w to 2w and then repeat the last row.
            pixelPos = -radius * w;

            for (int i = -radius; i <= radius; i++) {
                y = Math.max(0, pixelPos) + x;

                stackPixelValues = stack[i + radius];

                stackPixelValues[0] = barPixelRed[y];
                stackPixelValues[1] = barPixelGreen[y];
                stackPixelValues[2] = barPixelBlue[y];

                weight = r1 - Math.abs(i);
                redSum += barPixelRed[y] * weight;
                greenSum += barPixelGreen[y] * weight;
                blueSum += barPixelBlue[y] * weight;

                if (i > 0) {
                    inPixelRedValue += stackPixelValues[0];
                    inPixelGreenValue += stackPixelValues[1];
                    inPixelBlueValue += stackPixelValues[2];
                } else {
                    outPixelRedValue += stackPixelValues[0];
                    outPixelGreenValue += stackPixelValues[1];
                    outPixelBlueValue += stackPixelValues[2];
                }

                if (i < hm) {
                    pixelPos += w;
                }
            }

            barPosition = x;
            stackPointer = radius;
            for (y = 0; y < h; y++) {
                // Keeps this pixel's original alpha, since only red, green and blue are blurred;
                // the pixel has not been written yet in this pass.
                pix[barPosition] = (0xff000000 & pix[barPosition]) | (dv[redSum] << 16)
                        | (dv[greenSum] << 8) | dv[blueSum];

                redSum -= outPixelRedValue;
                greenSum -= outPixelGreenValue;
                blueSum -= outPixelBlueValue;

                stackStart = (stackPointer - radius + div) % div;
                stackPixelValues = stack[stackStart];

                outPixelRedValue -= stackPixelValues[0];
                outPixelGreenValue -= stackPixelValues[1];
                outPixelBlueValue -= stackPixelValues[2];

                if (x == 0) {
                    // Offset of row y + radius + 1, clamped to the last row. It is filled while x
                    // is 0 and reused for later columns, overwriting the horizontal pass's column
                    // table.
                    sum[y] = Math.min(y + r1, hm) * w;
                }

                position = x + sum[y];

                stackPixelValues[0] = barPixelRed[position];
                stackPixelValues[1] = barPixelGreen[position];
                stackPixelValues[2] = barPixelBlue[position];

                inPixelRedValue += stackPixelValues[0];
                inPixelGreenValue += stackPixelValues[1];
                inPixelBlueValue += stackPixelValues[2];

                redSum += inPixelRedValue;
                greenSum += inPixelGreenValue;
                blueSum += inPixelBlueValue;

                stackPointer = (stackPointer + 1) % div;
                stackPixelValues = stack[stackPointer];

                outPixelRedValue += stackPixelValues[0];
                outPixelGreenValue += stackPixelValues[1];
                outPixelBlueValue += stackPixelValues[2];

                inPixelRedValue -= stackPixelValues[0];
                inPixelGreenValue -= stackPixelValues[1];
                inPixelBlueValue -= stackPixelValues[2];

                barPosition += w;
            }
        }

        bitmap.setPixels(pix, 0, w, 0, 0, w, h);

        return (bitmap);
    }


}
