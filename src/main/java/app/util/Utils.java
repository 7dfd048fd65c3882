/*
 * Holds two stateless helpers: a fixed mapping from content-type codes to analytics names, and a
 * box blur. The blur reads a bitmap's pixels into an int array, blurs them in two transposing
 * passes and writes the result into a new bitmap.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;

/** Helpers shared by the send and receive screens. */
public class Utils {

    /**
     * Name of a content type as used in analytics events.
     *
     * @param contentType the content type (1 file, 2 file set, 3 text)
     * @return "file", "fileset" or "text", or null for any other type
     */
    public static String contentTypeName(int contentType) {
        switch (contentType) {
            case 1:
                return "file";
            case 2:
                return "fileset";
            case 3:
                return "text";
            default:
                return null;
        }
    }

    /**
     * Blur a bitmap with a separable box blur (edges clamped).
     *
     * @param context unused
     * @param bitmap the bitmap to blur (not changed)
     * @param radius the blur radius in pixels (0 to 5), rounded; 0 or less gives an unblurred copy
     * @return a new ARGB_8888 bitmap
     */
    public static Bitmap blur(Context context, Bitmap bitmap, float radius) {
        // Math.round rounds halves up, so a radius of 2.5 becomes 3 and 0.4 becomes 0.
        int r = Math.round(radius);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        if (r > 0) {
            int[] transposed = new int[pixels.length];
            // Each pass blurs rows and writes them as columns, so two passes blur both
            // directions and end in the original layout.
            blurRowsTransposed(pixels, transposed, width, height, r);
            blurRowsTransposed(transposed, pixels, height, width, r);
        }
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }

    /** Box blur each row of in (width x height) and write it as a column of out (height x width). */
    private static void blurRowsTransposed(int[] in, int[] out, int width, int height, int radius) {
        // A radius of 2 averages over 5 pixels.
        int window = 2 * radius + 1;
        int last = width - 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0, r = 0, g = 0, b = 0;
            // The first window is summed with indices clamped to the row, so for radius 2 the edge
            // pixel counts three times.
            for (int i = -radius; i <= radius; i++) {
                int c = in[row + Math.min(Math.max(i, 0), last)];
                a += c >>> 24;
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
            }
            for (int x = 0; x < width; x++) {
                // Writing to x * height + y stores the row as column y of the output; integer
                // division truncates each channel's mean, which stays within 0 to 255.
                out[x * height + y] = ((a / window) << 24) | ((r / window) << 16)
                        | ((g / window) << 8) | (b / window);
                // The window slides by adding the pixel that enters on the right and removing the
                // one that leaves on the left, both clamped to the row.
                int added = in[row + Math.min(x + radius + 1, last)];
                int removed = in[row + Math.max(x - radius, 0)];
                a += (added >>> 24) - (removed >>> 24);
                r += ((added >> 16) & 0xff) - ((removed >> 16) & 0xff);
                g += ((added >> 8) & 0xff) - ((removed >> 8) & 0xff);
                b += (added & 0xff) - (removed & 0xff);
            }
        }
    }
}
