/*
 * Round-trip tests for the frame codec, run under Robolectric. A Palette streams a fixed text as
 * bitmaps, and each bitmap is read back into a PixelMatrix the way a receiver would. The tests
 * check that the header is parsed, that the content reassembles into the text, and that the
 * checksums and frame capacities agree. They also check that a single altered pixel is detected
 * and that bad header fields fail the read.
 */
package app.codec;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FrameCodecTest {

    /**
     * All ASCII, so its character count equals its UTF-8 byte count; it is long enough to span
     * more than two frames.
     */
    static final String TEXT = "Pixels carry this text across several frames, byte by byte, in four colours. "
            + "Pixels carry this text across several frames, byte by byte, in four colours.";

    static Palette configuredPalette(int colors) {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.widthPixels = 320;
        metrics.heightPixels = 480;
        metrics.xdpi = metrics.ydpi = 160;
        Palette palette = new Palette(3, null, new ByteArrayInputStream(TEXT.getBytes(StandardCharsets.UTF_8)));
        // configure must succeed for the frame count and capacities below to be meaningful.
        assertTrue(palette.configure(320, 480, metrics, new PixelConfig(20f, colors, 10f)));
        return palette;
    }

    /** The matrix a receiver reads: the frame's pixels, and a header it has not written. */
    static PixelMatrix readBack(Bitmap frame) {
        // The header starts with the default palette; readFrom replaces it with the colours
        // recorded in the frame.
        PixelMatrix read = new PixelMatrix(frame.getWidth(), frame.getHeight(), Palette.defaultPalette);
        // Copies the bitmap row-major with a stride of the matrix width, so pixels[y * width + x]
        // is the pixel at (x, y).
        frame.getPixels(read.pixels, 0, read.width, 0, 0, read.width, read.height);
        assertTrue(read.header.readFrom(read));
        return read;
    }

    @Test
    public void framesOfATextReadBackIntoTheText() {
        Palette palette = configuredPalette(4);
        int frames = palette.getFrameCount();
        assertTrue(frames > 2);
        byte[] received = new byte[TEXT.length()];
        for (int f = 0; f < frames; f++) {
            PixelMatrix read = readBack(palette.nextFrame());
            assertEquals(f, read.header.contentFrame);
            assertEquals(frames, read.header.contentFrames);
            assertEquals(read.header.headerChecksum, FrameHeader.computeHeaderChecksum(read));
            assertEquals(read.header.bodyChecksum, FrameHeader.computeBodyChecksum(read));
            int step = read.getPixelStep();
            // Stops at the end of the text, so padding in the last frame is never written into
            // received.
            for (int i = 0; i < read.getBytesInFrame(f) && read.getFrameStart(f) + i < received.length; i++) {
                // Content byte i begins i * step pixels after the header and is decoded from step
                // pixels using that frame's own colours.
                received[read.getFrameStart(f) + i] =
                        (byte) read.readByte(read.header.getHeaderSize() + i * step, step, read.header.colors);
            }
        }
        assertEquals(TEXT, new String(received, StandardCharsets.UTF_8));
        // the stream loops back to its first frame
        assertEquals(0, readBack(palette.nextFrame()).header.contentFrame);
    }

    @Test
    public void frameCountFollowsFromTheFirstAndLaterCapacities() {
        // With two colours, each byte takes 8 pixels, which keeps the capacities small and makes
        // several frames necessary.
        Palette palette = configuredPalette(2);
        PixelMatrix matrix = palette.pixelMatrix;
        int first = matrix.getBytesInFrame(0), later = matrix.getBytesInFrame(1);
        assertTrue(first < later);
        // One first frame plus the remaining bytes divided by the later capacity, rounded up: for
        // example, 40 and 60 bytes for 154 bytes give 1 + ceil(114 / 60) = 3 frames.
        assertEquals(1 + (int) Math.ceil((TEXT.length() - first) / (float) later), palette.getFrameCount());
        assertTrue(matrix.getByteCount() >= TEXT.length());
        // Frame 2 starts after the content of frames 0 and 1.
        assertEquals(first + later, matrix.getFrameStart(2));
    }

    @Test
    public void aFlippedPixelIsCaughtByTheChecksums() {
        Palette palette = configuredPalette(4);
        Bitmap frame = palette.nextFrame().copy(Bitmap.Config.ARGB_8888, true);
        PixelMatrix body = readBack(frame);
        // One pixel past the header lies in the body, so only the body checksum should change.
        int index = QuadDetection.pixelToMatrixIndex(body, body.header.getHeaderSize() + 1);
        // Swaps between two palette colours, so the pixel stays a valid colour and only the
        // checksum can reveal the change.
        body.pixels[index] = body.pixels[index] == body.header.colors[1] ? body.header.colors[2] : body.header.colors[1];
        assertEquals(body.header.headerChecksum, FrameHeader.computeHeaderChecksum(body));
        assertNotEquals(body.header.bodyChecksum, FrameHeader.computeBodyChecksum(body));

        PixelMatrix head = readBack(frame);
        // the content size field of the first frame lies inside the checksummed header section
        int sizeField = QuadDetection.pixelToMatrixIndex(head, head.header.getHeaderSize() - head.header.colors.length - 60);
        // Toggles between black and white.
        head.pixels[sizeField] = head.pixels[sizeField] == Color.WHITE ? Color.BLACK : Color.WHITE;
        assertNotEquals(head.header.headerChecksum, FrameHeader.computeHeaderChecksum(head));

        // a name length running past the frame fails the read
        PixelMatrix name = readBack(frame);
        // Sets the name length field to 255, its largest 8-bit value.
        name.writeBits(name.header.getHeaderSize() - name.header.colors.length - 5 - 8, new BitArray(8, 255));
        assertFalse(name.header.readFrom(name));
    }

    @Test
    public void pixelsPerByteIsTheFewestDigitsForAByte() {
        // Each entry is the smallest d with n^d ≥ 256: 2^8 = 256, 3^5 = 243 falls short so 3 needs
        // 6, 5^3 = 125 so 5 needs 4, and 6^3 = 216 so 6 needs 4, while 7^3 = 343 is enough.
        assertArrayEquals(new int[]{8, 6, 4, 4, 4, 3, 3, 3},
                new int[]{PixelMatrix.pixelsPerByte(2), PixelMatrix.pixelsPerByte(3), PixelMatrix.pixelsPerByte(4),
                        PixelMatrix.pixelsPerByte(5), PixelMatrix.pixelsPerByte(6), PixelMatrix.pixelsPerByte(7),
                        PixelMatrix.pixelsPerByte(8), PixelMatrix.pixelsPerByte(9)});
    }
}
