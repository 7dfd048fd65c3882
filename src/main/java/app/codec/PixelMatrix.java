/*
 * Holds a frame as a row-major array of ARGB cells and converts between content bytes and numbered
 * data pixels, writing each byte as base-N digits in the header's palette. The capacity methods
 * start from the data-pixel count less the header, count only whole grid rows, and adjust for
 * frame 0's longer header. BitStream overrides getPixel, so readByte, readBytes and readBits read
 * through whatever the subclass's getPixel does.
 */
package app.codec;

import android.graphics.Bitmap;

/**
 * The grid of coloured cells that one frame is. Data pixels are numbered around the four finder
 * corners (see QuadDetection.pixelToMatrixIndex): the header comes first, then the content bytes,
 * each written as getPixelStep() pixels of the header's palette.
 */
public class PixelMatrix {

    public final int width;

    public final int height;

    /** ARGB cells, row-major. */
    public final int[] pixels;

    public final Bitmap bitmap;

    public final FrameHeader header;

    /** Verification result of a decoded matrix: 1 verified, 2 unparsable, 3 header checksum error, 4 body checksum error. */
    public int status;

    public PixelMatrix(int width, int height, int[] colors) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
        this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.header = new FrameHeader(colors);
    }

    /**
     * The fewest pixels k with colorCount^k >= 256: 2 colours 8, 3 colours 6, 4 colours 4, 7 colours 3.
     */
    public static int pixelsPerByte(int colorCount) {
        int k = 1;
        // values is a long so the powers cannot overflow; for 3 colours it runs 3, 9, 27, 81, 243,
        // 729 and returns 6.
        for (long values = colorCount; values < 256; values *= colorCount) {
            k++;
        }
        return k;
    }

    public int getWidth() {
        return width;
    }

    /** Number of data pixels: the whole grid less the four 6x6 finder corners and the 8x6 margins beside the top ones. */
    public int getPixelCount() {
        // A 16x16 grid, for example, has 256 - 168 = 88 data pixels.
        return width * height - 168;
    }

    public int getPixelStep() {
        return pixelsPerByte(header.colors.length);
    }

    /** Whole rows of data pixels after the header. */
    public int getBodyHeight() {
        return (getPixelCount() - header.getHeaderSize()) / width;
    }

    public int getMaxBodyChecksum() {
        // For 88 pixels and 4 colours, which take 4 pixels per byte, this is 255 * (22 + 1) =
        // 5865.
        return 255 * (getPixelCount() / getPixelStep() + 1);
    }

    public int getSeed() {
        return 0;
    }

    /**
     * Returns the content bytes the given frame carries: the body rows that follow that frame's
     * header, getPixelStep() pixels per byte. Frame 0's header is longer by header.headerExtras.
     */
    public int getBytesInFrame(int frame) {
        int headerSize = header.getHeaderSize();
        // The current header's size includes the extras only when it belongs to frame 0, so it is
        // brought to the size that the asked frame's header has.
        if (header.isFirstFrame() && frame != 0) {
            headerSize -= header.headerExtras;
        } else if (!header.isFirstFrame() && frame == 0) {
            headerSize += header.headerExtras;
        }
        // Only whole rows count: width 16, 88 pixels and a 20-pixel header give 68 / 16 = 4 rows,
        // which is 64 pixels, or 16 bytes at 4 pixels per byte.
        return (getPixelCount() - headerSize) / width * width / getPixelStep();
    }

    public int getBytesPerFrame() {
        return getBytesInFrame(header.contentFrame);
    }

    public int getFrameStart(int frame) {
        // With 16 bytes in frame 0 and 20 in each later frame, frame 3 starts at 16 + 2 * 20 = 56.
        return frame == 0 ? 0 : getBytesInFrame(0) + (frame - 1) * getBytesInFrame(1);
    }

    /** Capacity of all header.contentFrames frames. */
    public int getByteCount() {
        return getBytesInFrame(0) + (header.contentFrames - 1) * getBytesInFrame(1);
    }

    /** Readies the grid for the next frame: the finder patterns are drawn again. */
    public void advance() {
        QuadDetection.drawFinderPatterns(this);
    }

    public void setPixel(int x, int y, int color) {
        pixels[y * width + x] = color;
    }

    public void setPixel(int n, int color) {
        pixels[QuadDetection.pixelToMatrixIndex(this, n)] = color;
    }

    public int getPixel(int n) {
        return pixels[QuadDetection.pixelToMatrixIndex(this, n)];
    }

    /** Writes one content byte as getPixelStep() base-N digits of the header's palette, least significant first. */
    public void setPixel(int n, byte value) {
        int[] colors = header.colors;
        // Masking maps negative bytes to 128 to 255. With 4 colours, 180 is written as the digits
        // 0, 1, 3, 2, since 0 + 1*4 + 3*16 + 2*64 = 180.
        int v = value & 0xff;
        for (int i = 0, step = getPixelStep(); i < step; i++) {
            setPixel(n + i, colors[v % colors.length]);
            v /= colors.length;
        }
    }

    /** Decodes count pixels as base-N digits, least significant first, each the nearest palette colour. */
    public int readByte(int n, int count, int[] palette) {
        int value = 0;
        // The sum is not cut to 8 bits here, so 6 digits of 3 colours can reach 728; the cast in
        // readBytes keeps only the low 8 bits.
        for (int i = 0, factor = 1; i < count; i++, factor *= palette.length) {
            value += GaussianBlur.nearestColorIndex(getPixel(n + i), palette) * factor;
        }
        return value;
    }

    public byte[] readBytes(int n, int pixelsPerByte, int byteCount, int colorCount) {
        int[] palette = Palette.createPalette(colorCount);
        byte[] bytes = new byte[byteCount];
        for (int i = 0; i < byteCount; i++) {
            // Byte i starts i * pixelsPerByte pixels after n.
            bytes[i] = (byte) readByte(n + i * pixelsPerByte, pixelsPerByte, palette);
        }
        return bytes;
    }

    /** Writes the bits as data pixels of Palette.defaultPalette, least significant first. */
    public void writeBits(int n, BitArray bits) {
        for (int i = 0; i < bits.bits.length; i++) {
            setPixel(n + i, Palette.defaultPalette[bits.bits[i]]);
        }
    }

    public int readBits(int n, int count) {
        return readByte(n, count, Palette.defaultPalette);
    }
}
