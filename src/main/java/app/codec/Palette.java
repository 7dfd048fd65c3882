package app.codec;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Holds the content bytes, read once in the constructor, plus the pixel matrix and config that
 * define the current frame layout. LOCK is static, so all instances share it; it guards swapping
 * the matrix in configure and advancing frames in nextFrame.
 */
public class Palette {

    public final static int[] defaultPalette = createPalette(2);

    public int contentType;

    public byte[] contentName;

    public byte[] contentBytes;

    public static final Object LOCK = new Object();

    public PixelMatrix pixelMatrix;

    public PixelConfig currentConfig;

    public int startContentOffset;

    /**
     * Creates a new content stream object initialized with the input stream contents (note that
     * the passed content input stream is fully consumed by the constructor; it is also closed).
     * Afterwards you can proceed with calls to {@link #configure(int, int, DisplayMetrics, PixelConfig)}.
     * @param contentType the content type (1, 2 or 3)
     * @param contentName the content name, or <code>null</code>
     * @param inputStream the content stream whose contents should be sent out
     */
    public Palette(int contentType, String contentName, InputStream inputStream) {
        // Only types 1, 2 and 3 are accepted; configure copies the type into header.flags.
        if(1 != contentType && 2 != contentType && 3 != contentType) {
            throw new IllegalArgumentException("Bad content type: " + contentType);
        }
        this.contentType = contentType;
        this.contentName = encodeName(contentName); // Content type and name do not change
        // The limit counts UTF-8 bytes, not characters, so 100 characters of a three-byte script
        // (300 bytes) are rejected. A null name skips the check.
        if(this.contentName != null && this.contentName.length >= 256) {
            throw new IllegalArgumentException("Content name must not be longer than 255 bytes: name length is "
                    + this.contentName.length + " bytes");
        }
        byte[] buffer = new byte[8192];
        int bytesRead;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // If reading fails, the error is only logged and contentBytes stays null.
        try {
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            output.flush();
            this.contentBytes = output.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            Log.e("a0", "Unable to allocate all the memory needed!");
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Configures this content stream so that you can call {@link #nextFrame()} without any further
     * configuration. If a previous configuration exists, the current frame is moved so that it
     * matches the previous content offset.
     * @param frameWidth
     * @param frameHeight
     * @param displayMetrics
     * @return <code>true</code> iff the given configuration results in a stream that can be sent out
     *  at all (if this method returned <code>false</code> scrap that configuration and try a different
     *  one)
     */
    public boolean configure(int frameWidth, int frameHeight, final DisplayMetrics displayMetrics,
            PixelConfig config) {
        // Converts the cell size from dp to physical pixels using the larger dpi, so both axes
        // share one cell size. For example, 4 dp at 480 dpi is 12 px, and a 1080 px frame becomes
        // 90 cells.
        float dp = config.pixelSize, dpi = Math.max(displayMetrics.xdpi, displayMetrics.ydpi);
        float pixelDensity = dp * dpi / 160;
        int pixelWidth = toPixelSize(Math.round(frameWidth / pixelDensity));
        int pixelHeight = toPixelSize(Math.round(frameHeight / pixelDensity));
        PixelMatrix pixels = new PixelMatrix(pixelWidth, pixelHeight, config.colors);
        FrameHeader header = pixels.header;
        header.bodyChecksum = pixels.getSeed();
        header.flags = this.contentType;
        header.contentSize = contentBytes.length;
        header.contentName = this.contentName;
        if(header.contentSize < 0) {
            throw new IllegalStateException("Content size must be zero or a positive integer (not "
                    + header.contentSize + ")");
        }
        if(!header.isFirstFrame()) {
            throw new IllegalStateException("Current frame " + header.contentFrame
                    + " is not the first frame (content size and name fields are probably unavailable)");
        }
        // For 1000 content bytes (10 bits) and a 5-byte name (40 bits), this is 10 + 6 + 32 + 8 +
        // 40 = 96.
        header.headerExtras = BitArray.bitLength(header.contentSize) + 6 + 32 + 8
                + new BitArray(header.contentName).bits.length;

        CRC32 crc32 = new CRC32();
        crc32.update(contentBytes);
        // The cast keeps all 32 CRC bits, so the value may be negative. The fingerprint is the low
        // 8 bits only (0-255).
        header.contentChecksum = (int) (crc32.getValue() & 0xffffffffL);
        header.contentFingerprint = header.contentChecksum & 0xff;

        // This is a placeholder count, at least 1. The loop below runs only when it is above 1, so
        // content of 0 or 1 bytes stays at one frame.
        header.contentFrames = Math.max(header.contentSize, 1);
        header.contentFrame = 0;
        // A header that cannot be laid out marks the config as unusable. It returns false before
        // any field of this object is changed.
        try {
            header.writeTo(pixels);
        } catch (Exception e) {
            Log.w("a0", "Dismissing invalid configuration: width="
                    + frameWidth + ", height=" + frameHeight + ", config=" + config);
            return false;
        }
        if(header.getHeaderSize() > pixels.getPixelCount()) {
            Log.w("a0", "Output size is too small! Not even the frame header will fit into a "
                    + pixels.width + "x" + pixels.height + " stream. Try decreasing the requested pixel size!");
            return false;
        }
        // The new matrix and config are installed only after validation, and under LOCK, so
        // nextFrame never sees a half-updated stream.
        synchronized (LOCK) {
            PixelMatrix oldPixels = this.pixelMatrix;

            this.pixelMatrix = pixels;
            this.currentConfig = config;

            // The header written into each frame depends on the frame count, so recompute
            // the frame count until it no longer changes
            int contentFrames = -1;
            if (header.contentFrames > 1) {
                // The header size depends on the frame count, and the capacity depends on the
                // header, so this repeats until the count stops changing. For 10000 bytes, a start
                // offset of 200 and 500 bytes per frame: 1 + ceil(9800 / 500) = 21.
                while (contentFrames != header.contentFrames) {
                    this.startContentOffset = this.pixelMatrix.getBytesInFrame(0);
                    int contentBytesPerFrame = this.pixelMatrix.getBytesInFrame(1);
                    contentFrames = header.contentFrames;
                    header.contentFrames = (1 + (this.contentBytes.length > this.startContentOffset
                        ? (int) Math.ceil((float) (this.contentBytes.length - this.startContentOffset) / contentBytesPerFrame) : 0));
                    header.writeTo(this.pixelMatrix);
                }
            }
            // Moves the frame position to where the old layout was. For example, old frame 5 with
            // cp=200 and cb=500 starts at byte 2200. With np=300 and nb=800 this gives (2200 -
            // 300) / 800 + 1 = 3, and frame 3 starts at byte 1900. Resuming therefore repeats a
            // few bytes rather than skipping any.
            if (oldPixels != null) {
                int cp = oldPixels.getBytesInFrame(0), cb = oldPixels.getBytesInFrame(1);
                int currentContentOffset = oldPixels.header.isFirstFrame() ? 0
                        : cp + (oldPixels.header.contentFrame - 1) * cb;
                int np = this.pixelMatrix.getBytesInFrame(0), nb = this.pixelMatrix.getBytesInFrame(1);
                header.contentFrame = currentContentOffset < np ? 0
                        : ((currentContentOffset - np)/nb + 1);
                int nco = header.isFirstFrame() ? 0 : np + (header.contentFrame - 1) * nb;
                Log.d("a0", "Updating current frame to match previous content offset: frame "
                        + oldPixels.header.contentFrame + "/" + oldPixels.header.contentFrames + " (offset " +
                        currentContentOffset + ", body size " + cb + ") -> frame " + header.contentFrame
                        + "/" + header.contentFrames + " (offset " + nco + ", body size " + nb + ")");
            }
        }
        // One full cycle lasts frames / frameRate seconds; 21 frames at 10 fps gives "2s cycle
        // time". Zero seconds is printed only when hours and minutes are both zero.
        float totalStreamTime = header.contentFrames / config.frameRate;
        int totalHours = (int) (totalStreamTime / 60 / 60);
        totalStreamTime -= totalHours * 3600;
        int totalMinutes = (int) (totalStreamTime / 60);
        totalStreamTime -= totalMinutes * 60;
        int totalSeconds = (int) totalStreamTime;
        String totalTimeMessage = (totalHours > 0 ? (totalHours + "h ") : "")
                + (totalMinutes > 0 ? (totalMinutes + "min ") : "")
                + ((totalSeconds > 0 || (totalHours == 0 && totalMinutes == 0)) ? (totalSeconds + "s ") : "")
                + "cycle time";
        // Multiplying by 10 before rounding, then dividing by 10, keeps one decimal place of KB/s
        // over the whole cycle time.
        Log.i("a0", "Configured " + this.pixelMatrix.width + "x" + this.pixelMatrix.height
                + " pixel stream of " + contentBytes.length + " bytes in approx. "
                + header.contentFrames + " frame" + (header.contentFrames > 1 ? "s" : "")
                + " (fingerprint '" + Long.toHexString(header.contentFingerprint) + "'), targeting "
                + Math.round(contentBytes.length * 10/(header.contentFrames / config.frameRate)/1024)/10f + " KB/s or " + config.frameRate + " fps"
                + " (~" + totalTimeMessage + ") using "
                + config.colors.length + " colors and "
                + PixelMatrix.pixelsPerByte(config.colors.length) + " pixels per byte");
        return true;
    }

    /**
     * Returns the total number of frames used to send the whole stream,
     * or -1 if {@link #isConfigured()} returns false.
     * @return
     */
    public int getFrameCount() {
        if(!isConfigured()) {
            Log.w("a0", "Unable to get current frame index as this stream has not yet been configured");
            return -1;
        }
        return this.pixelMatrix.header.contentFrames;
    }

    /**
     * Returns the currently active frame (the one that will be sent out next time
     * {@link #nextFrame()} gets called)
     * @return the current frame number or -1 if {@link #isConfigured()} returns false
     */
    public int getCurrentFrameIndex() {
        if(!isConfigured()) {
            Log.w("a0", "Unable to get current frame index as this stream has not yet been configured");
            return -1;
        }
        return this.pixelMatrix.header.contentFrame;
    }

    /**
     * Supports 2 to 9 colors; any other count throws. The 3- and 5-color palettes contain no
     * black.
     */
    public static int[] createPalette(int colorCount) {
        switch(colorCount) {
            case 2:
                return new int[] { Color.WHITE, Color.BLACK };
            case 3:
                return new int[] { Color.YELLOW, Color.MAGENTA, Color.CYAN };
            case 4:
                return new int[] { Color.WHITE, 0xffff8000, 0xff00ff80, 0xff8000ff };
            case 5:
                return new int[] { Color.WHITE, 0xff808080, Color.YELLOW, Color.MAGENTA, Color.CYAN };
            case 6:
                return new int[] { Color.WHITE, Color.BLACK, 0xff808080, Color.YELLOW, Color.MAGENTA, Color.CYAN };
            case 7:
                return new int[] { Color.WHITE, Color.YELLOW, Color.BLUE, Color.MAGENTA, Color.GREEN, Color.CYAN, Color.RED };
            case 8:
                return new int[] { Color.WHITE, Color.BLACK, Color.YELLOW, Color.BLUE, Color.MAGENTA, Color.GREEN, Color.CYAN, Color.RED };
            case 9:
                return new int[] { Color.WHITE, Color.BLACK, 0xff808080, Color.YELLOW, Color.BLUE, Color.MAGENTA, Color.GREEN, Color.CYAN, Color.RED };
            default:
                throw new IllegalArgumentException("Not possible to generate color palette with " + colorCount + " colors");
        }
    }

    public static byte[] encodeName(String contentName) {
        return contentName != null ? contentName.getBytes(StandardCharsets.UTF_8) : null;
    }

    /**
     * Rounds half up, then rounds down to an even value, with a minimum of 16. For example, 37.6
     * becomes 38, 37.4 becomes 36, and 9 becomes 16. Whole-number input is unchanged by the +0.5.
     */
    public static int toPixelSize(float halfPixels) {
        // Round...
        int pixelSize = (int) (halfPixels + 0.5f);

        // ... down to an even number (so that the matrix can later on be halved):
        pixelSize = pixelSize / 2 * 2;

        // Finally, ensure minimum screen size:
        if(pixelSize < 16) {
            pixelSize = 16;
        }
        return pixelSize;
    }

    /**
     * The result is always at least 8, because toPixelSize returns an even value of at least 16.
     * For example, 37 becomes 36 and then 18.
     */
    public static int toHalfSize(int pixelSize) {
        return toPixelSize(pixelSize)/2;
    }

    /**
     * Decodes the given UTF-8 encoded bytes.
     * @param buf
     * @return the decoded string, or <code>null</code> if the given array is <code>null</code>
     */
    public static String decodeName(byte[] buf) {
        return buf != null ? new String(buf, StandardCharsets.UTF_8)
                : null;
    }

    /**
     * Writes the current content frame of this stream into the pixel matrix, advances to
     * the next frame and returns the resulting bitmap.
     * @return a frame representing the current content frame seeded into this stream
     */
    public Bitmap nextFrame() {
        // configure must have succeeded before this is called.
        if(!isConfigured()) {
            throw new IllegalStateException("Stream output has not yet been properly configured, ignoring request for next frame");
        }
        synchronized (LOCK) {
            FrameHeader header = this.pixelMatrix.header;
            // The header is written before the body. bodyChecksum is reset to 0 and then replaced
            // by the checksum computed over the filled matrix.
            this.pixelMatrix.advance();
            header.writeTo(this.pixelMatrix);

            header.bodyChecksum = 0;
            int bytesPerFrame = this.pixelMatrix.getBytesPerFrame();
            int pixelOffset = this.pixelMatrix.getPixelStep();

            // Frame 0 carries content from offset 0, and later frames start after
            // startContentOffset. With an offset of 200 and 500 bytes per frame, frame 3 starts at
            // 200 + 2*500 = 1200.
            int contentOffset = header.isFirstFrame() ? 0
                    : (header.contentFrame - 1) * bytesPerFrame + this.startContentOffset;
            int pixelPos, byteCount;
            // Each byte takes getPixelStep pixels, starting right after the header. The loop ends
            // at the frame capacity or at the end of the content, so the last frame may be only
            // partly filled.
            for (pixelPos = header.getHeaderSize(), byteCount = 0;
                 byteCount < bytesPerFrame; pixelPos += pixelOffset, byteCount++) {
                int contentPos = contentOffset + byteCount;
                if (contentPos >= this.contentBytes.length) {
                    // No more bytes left to send
                    break;
                }
                int contentByte = this.contentBytes[contentPos] & 0xff;
                // Update frame checksum so that it can be stored in the header:
                header.bodyChecksum += contentByte;
                this.pixelMatrix.setPixel(pixelPos, (byte)contentByte);
            }

            // Clear remaining free space in this frame:
            for(; pixelPos < this.pixelMatrix.getPixelCount(); pixelPos++) {
                this.pixelMatrix.setPixel(pixelPos, header.colors[0]);
            }

            header.bodyChecksum = FrameHeader.computeBodyChecksum(this.pixelMatrix);
            // Now that we have the body checksum set, write it into the current header once again
            header.writeTo(this.pixelMatrix);
            header.contentFrame++;

            // The index wraps to 0, so the whole content is sent again in a loop.
            if(header.contentFrame >= header.contentFrames) {
                header.contentFrame = 0;
            }

            // Copy the matrix pixels into the bitmap
            this.pixelMatrix.bitmap.setPixels(this.pixelMatrix.pixels, 0, this.pixelMatrix.width,
                    0, 0, this.pixelMatrix.width, this.pixelMatrix.height);

            // The same bitmap object is returned on every call and is overwritten by the next
            // call.
            return this.pixelMatrix.bitmap;
        }
    }

    /**
     * Returns <code>true</code> if this content stream has already been configured,
     * <code>false</code> otherwise. {@link #nextFrame()} requires a configured stream.
     * @return <code>true</code> iff the stream was configured
     */
    public boolean isConfigured() {
        return this.pixelMatrix != null;
    }
}
