package app.codec;

import android.util.DisplayMetrics;

import java.util.Comparator;

/**
 * One candidate encoding: cell size in dp, the palette created from the color count, and the frame
 * rate.
 */
public class PixelConfig {

    public float pixelSize;

    public int[] colors;

    public float frameRate;

    /**
     * Creates a new pixel configuration.
     * @param pixelSize the size in <b>device-independent pixels</b> of a pixel in the pixel
     *  stream
     * @param colorCount the number of colors (at least 2, no more than 9) in each frame
     * @param frameRate the number of frames per second
     */
    public PixelConfig(float pixelSize, final int colorCount, float frameRate) {
        this.pixelSize = pixelSize;
        this.colors = Palette.createPalette(colorCount);
        this.frameRate = frameRate;
    }

    /**
     * Estimates the number of content bytes per second this configuration can transfer
     * on a display with the given metrics.
     * @param displayMetrics
     * @return
     */
    public float computeBandwidth(final DisplayMetrics displayMetrics) {
        // Uses the same cell-size derivation as Palette.configure, applied to the full display.
        // The result is (cells - 168) / pixelsPerByte × frameRate. For example, a 90×160 grid with
        // 4 pixels per byte at 10 fps gives 14232 / 4 × 10 = 35580.
        float dp = pixelSize, dpi = Math.max(displayMetrics.xdpi, displayMetrics.ydpi);
        float pixelDensity = dp * dpi / 160;
        int pixelWidth = Palette.toPixelSize(Math.round(displayMetrics.widthPixels / pixelDensity));
        int pixelHeight = Palette.toPixelSize(Math.round(displayMetrics.heightPixels / pixelDensity));
        return (pixelWidth * pixelHeight - 168)
                /(float)PixelMatrix.pixelsPerByte(colors.length) * frameRate;
    }

    /**
     * Returns the frame rate relative to the pixel size and the pixels needed per byte.
     * @return
     */
    public float getDensity() {
        return frameRate / pixelSize / PixelMatrix.pixelsPerByte(colors.length);
    }

    @Override
    public String toString() {
        return PixelConfig.class.getSimpleName() + "{pixelSize=" + pixelSize + ", colors=" + colors.length
                + ", frameRate=" + frameRate + ", density=" + getDensity() + "}";
    }

    /**
     * A comparator that orders pixel configs by their estimated transfer speed
     * for the given display metrics.
     */
    public static class FrameRateComparator implements Comparator {

        public DisplayMetrics displayMetrics;

        public FrameRateComparator(final DisplayMetrics displayMetrics) {
            this.displayMetrics = displayMetrics;
        }

        @Override
        public int compare(Object leftO, Object rightO) {
            PixelConfig left = (PixelConfig) leftO, right = (PixelConfig) rightO;
            // Orders configs by ascending estimate. The difference is rounded, so configs less
            // than 0.5 apart compare as equal. Any element that is not a PixelConfig throws
            // ClassCastException.
            int bandwidthDiff = Math.round(left.computeBandwidth(displayMetrics)
                    - right.computeBandwidth(displayMetrics));
            return Integer.signum(bandwidthDiff);
        }
    }

}
