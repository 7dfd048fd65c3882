package app.codec;

import android.util.Log;

import java.util.Arrays;

// Gaussian-weighted sampling of YUV image planes
public class GaussianBlur {
    public static final String TAG = "g";
    /**
     * The loops below hard-code offsets -2..2 and a row width of 5, so changing this size means
     * changing them too.
     */
    private static final int KERNEL_SIZE = 5;  // 5x5 kernel, sigma 2
    public static final int[] GAUSS_KERNEL;
    public static final int KERNEL_SUM;


    static {
        // G(x, y) = 1 / (2 pi sigma^2) * exp(-(x^2 + y^2) / (2 sigma^2)), scaled so that the corner entry is 1
        int[] kernel = new int[KERNEL_SIZE * KERNEL_SIZE];
        // The first entry computed is the corner (-2, -2), the smallest weight, so dividing by it
        // scales the corner to 1. With sigma 2 the rounded rows are 1 1 2 1 1, 1 2 2 2 1 and 2 2 3
        // 2 2, mirrored below, for a sum of 39.
        float max = -1, v, sigma;
        sigma = KERNEL_SIZE >> 1;
        float sigSquare = 2 * (sigma * sigma);
        for (int norm, row = -2; row <= 2; row++) {
            for (int col = -2; col <= 2; col++) {
                norm = col + 2 + (row + 2) * 5;
                v = (float) (Math.exp(-(col * col + row * row) / sigSquare) * (1 / (2 * Math.PI * sigma * sigma)));
                if (max < 0) {
                    max = v;
                }
                kernel[norm] = Math.round(v / max);
            }
        }
        Log.i(TAG, "Using generated Gauss matrix (size=" + KERNEL_SIZE + "x" + KERNEL_SIZE + ", sigma=" + sigma + ", scale=" + sumOf(kernel) + "): " + Arrays.toString(kernel));
        GAUSS_KERNEL = kernel;
        KERNEL_SUM = sumOf(GAUSS_KERNEL);
    }

    public static int sumOf(int[] arr) {
        float sum = 0;
        for (float v : arr) {
            sum += v;
        }
        return (int) sum;
    }

    /**
     * Blurs the YUV image around the given point and converts the result to an ARGB color.
     */
    public static int interpolatePixel(final int width, final int height, int x, int y,
                                       final byte[] inputFrameY, int pixStrideY, int rowStrideY,
                                       byte[] inputFrameU, byte[] inputFrameV, int pixStrideUV, int rowStrideUV) {

        float _r = .0f, _g = .0f, _b = .0f;
        int norm, y8, clrU, clrV, uvIndex;

        for (int row = -2; row <= 2; row++) {
            for (int col = -2; col <= 2; col++) {
                norm = col + 2 + (row + 2) * 5;
                // Samples outside the image are clamped to the nearest edge pixel.
                int i = Math.min(Math.max(x + col, 0), width - 1);
                int j = Math.min(Math.max(y + row, 0), height - 1);
                norm = GAUSS_KERNEL[norm];
                y8 = inputFrameY[i * pixStrideY + j * rowStrideY] & 255;

                // chroma planes are subsampled by 2; both planes are read at the same index
                uvIndex = i / 2 * pixStrideUV + j / 2 * rowStrideUV;
                // An index past the end of a chroma plane falls back to that plane's last element.
                clrU = inputFrameU[uvIndex < inputFrameU.length ? uvIndex : inputFrameU.length - 1] & 0xff;
                clrV = inputFrameV[uvIndex < inputFrameV.length ? uvIndex : inputFrameV.length - 1] & 0xff;
                float u = clrU - 128;
                float v = clrV - 128;
                // Full-range BT.601 YUV to RGB. Each sample is weighted by its kernel entry over
                // KERNEL_SUM, so the weights add up to 1.
                _r += (1.402f * v + y8) * norm / KERNEL_SUM;
                _g += (y8 - 0.34414f * u - v * 0.71414f) * norm / KERNEL_SUM;
                _b += (u * 1.772f + y8) * norm / KERNEL_SUM;
            }
        }

        // Each channel is clamped to 0..255 before packing, and alpha is forced to opaque.
        return 0xff000000
                | (int) Math.min(Math.max(_r, 0f), 255f) << 16
                | (int) Math.min(Math.max(_g, 0f), 255f) << 8
                | (int) Math.min(Math.max(_b, 0f), 255f);
    }

    /**
     * Blurs the luma plane around the given point and returns it as an opaque grey ARGB color.
     */
    public static int blurLuma(final int width, final int height, int x, int y,
                                       final byte[] inputFrameY, int pixStrideY, int rowStrideY) {
        float _pVal = .0f;
        int norm, y8;
        for (int row = -KERNEL_SIZE / 2; row <= KERNEL_SIZE / 2; row++) {
            for (int col = -KERNEL_SIZE / 2; col <= KERNEL_SIZE / 2; col++) {
                norm = (col + KERNEL_SIZE / 2 + (row + KERNEL_SIZE / 2) * KERNEL_SIZE);
                int i = Math.min(Math.max(x + col, 0), width - 1);
                int j = Math.min(Math.max(y + row, 0), height - 1);
                y8 = inputFrameY[i * pixStrideY + j * rowStrideY] & 255;
                norm = GAUSS_KERNEL[norm];
                _pVal += (float) (y8 * norm) / KERNEL_SUM;
            }
        }
        return 0xff000000
                | (((int) Math.min(Math.max(_pVal, 0f), 255f)) << 16)  // R
                | (((int) Math.min(Math.max(_pVal, 0f), 255f)) << 8)  // G
                | ((int) Math.min(Math.max(_pVal, 0f), 255f));  // B
    }

    public static int nearestPaletteIndex(int argbColor) {
        return nearestColorIndex(argbColor, Palette.defaultPalette);
    }

    /**
     * Finds the palette color nearest to the given color.
     *
     * @param argbColor the RGB color to look for
     * @param palette the colors to choose from
     * @return the index of the nearest palette color
     */
    public static int nearestColorIndex(int argbColor, int[] palette) {
        int i, diff, nearest = 0, r = (argbColor >> 16) & 255, g = (argbColor >> 8) & 255, b = (argbColor) & 255;
        int minDiff = 255 * 255 * 3;
        for (i = 0; i < palette.length; i++) {
            // Squared RGB distance; alpha is ignored. An empty palette returns index 0.
            diff = ((r - ((palette[i] >> 16) & 255)) * (r - ((palette[i] >> 16) & 255)))
                    + ((g - ((palette[i] >> 8) & 255)) * (g - ((palette[i] >> 8) & 255)))
                    + ((b - (palette[i] & 255)) * (b - (palette[i] & 255)));

            if (diff < minDiff) {
                nearest = i;
                minDiff = diff;
            }  // in case of a tie, the first color wins
        }
        return nearest;
    }
}
