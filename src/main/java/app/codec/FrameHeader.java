package app.codec;

import android.util.Log;

import java.nio.charset.StandardCharsets;

/**
 * Header fields of one frame: variable-width bit fields followed by one pixel per palette color.
 * readFrom and writeTo must walk the fields in the same order. The version 2 flags and the
 * first-frame content fields are the only optional parts.
 */
public class FrameHeader {
    private static final String TAG = "f";
    public int version;  // 3 bits
    /**
     * Stays -1 until readFrom or writeTo has run. getHeaderSize rejects any value of zero or
     * below.
     */
    public int headerSize = -1;
    public int[] colors;  // 5 bits (length - 1), then one pixel per color
    public int headerExtras;
    public int headerChecksum = 0;
    public int bodyChecksum;
    public int contentFingerprint;  // 8 bits
    public int contentFrames, contentFrame;
    public int contentSize, contentChecksum;
    public byte[] contentName;  // interpreted as UTF-8 string
    public int flags;  // only present in version 2

    public FrameHeader(int[] colors) {
        this.colors = colors;
    }

    public int getHeaderSize() {
        if (headerSize <= 0) throw new IllegalStateException("Header size has not yet been calculated. Has the header ever been written to or read from a pixel matrix?");
        return headerSize;
    }

    public String getContentName() {
        return contentName != null ? new String(contentName, StandardCharsets.UTF_8) : null;
    }

    /**
     * Reads the header fields from the given pixel matrix.
     *
     * @param matrix the pixel matrix holding the header.
     * @return true if successful, false otherwise.
     */
    public boolean readFrom(PixelMatrix matrix) {
        int pixelPos = 0;
        int jumpBits;

        // stream version
        jumpBits = 3;
        version = matrix.readBits(pixelPos, jumpBits);
        // Only versions 1 and 2 are understood. Anything else, including 0, fails the read before
        // any other field is read.
        if (version <= 0) {
            return false;
        } else if (version != 1 && version != 2) {  // unsupported version
            return false;
        }
        pixelPos += jumpBits;

        // header checksum
        jumpBits = matrix.readBits(pixelPos, 5);
        // The += inside the argument runs first, so the value is read right after its 5-bit width
        // field.
        headerChecksum = matrix.readBits(pixelPos += 5, jumpBits);
        pixelPos += jumpBits;

        // body checksum
        jumpBits = matrix.readBits(pixelPos, 5);
        bodyChecksum = matrix.readBits(pixelPos += 5, jumpBits);
        pixelPos += jumpBits;

        headerExtras = matrix.readBits(pixelPos, jumpBits = 12);
        pixelPos += jumpBits;

        // frame flags exist only in version 2
        if (2 == version) {
            flags = matrix.readBits(pixelPos, jumpBits = 3);
            pixelPos += jumpBits;
        } else {
            flags = 0;
        }

        // content fingerprint
        jumpBits = 8;
        contentFingerprint = matrix.readBits(pixelPos, jumpBits);
        pixelPos += jumpBits;

        // frame count and current frame index
        jumpBits = matrix.readBits(pixelPos, 5);  // framesOfChunkLength
        pixelPos += 5;
        // Frame count and frame index share the one width read above.
        contentFrames = matrix.readBits(pixelPos, jumpBits);
        pixelPos += jumpBits;
        contentFrame = matrix.readBits(pixelPos, jumpBits);
        pixelPos += jumpBits;

        if (isFirstFrame()) {
            // content length
            jumpBits = matrix.readBits(pixelPos, 6);  // contentLengthLength
            pixelPos += 6;
            contentSize = matrix.readBits(pixelPos, jumpBits);
            pixelPos += jumpBits;

            contentChecksum = matrix.readBits(pixelPos, jumpBits = 32);
            pixelPos += jumpBits;

            // only first frame has content name
            jumpBits = matrix.readBits(pixelPos, 8);
            pixelPos += 8;
            try {
                contentName = matrix.readBytes(pixelPos, 8, jumpBits, Palette.defaultPalette.length);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "readFrom: error reading content name");
                return false;
            }
            pixelPos += (contentName != null ? contentName.length : 0) * 8;
        }

        // palette colors: 5 bits (length - 1), then one pixel per color
        jumpBits = 5;
        // Stored as length minus one, so the 5-bit field allows 1 to 32 colors.
        int newPaletteLength = matrix.readBits(pixelPos, jumpBits) + 1;
        pixelPos += jumpBits;
        // The existing array is reused only when its length already matches.
        if (colors == null || colors.length != newPaletteLength) {
            colors = new int[newPaletteLength];
        }
        try {
            for (int i = 0; i < colors.length; i++, pixelPos++) {
                colors[i] = matrix.getPixel(pixelPos);
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "readFrom: error getting pixel");
            e.printStackTrace();
            return false;
        }

        // Position just past the last palette color. getHeaderSize and both checksums depend on
        // it.
        headerSize = pixelPos;
        return true;
    }

    /**
     * Writes the header into the given pixel matrix.
     *
     * @param matrix the output matrix
     */
    public void writeTo(PixelMatrix matrix) {
        int pixelOffset;
        int elementWidth;
        BitArray binValue;

        // stream version
        version = (2 == flags) ? 2 : 1;
        pixelOffset = 0;
        elementWidth = 3;
        matrix.writeBits(pixelOffset, new BitArray(elementWidth, version));
        pixelOffset += elementWidth;
        if (version != 1 && version != 2) {
            throw new RuntimeException("Unable to find writer for frame header with version " + version);
        }

        // width of the header checksum field, sized for the largest possible header
        int intLength = BitArray.bitLength(Integer.MAX_VALUE);
        // Each decoded byte adds at most 255 to the checksum, so the widest possible header times
        // 255 bounds the sum. This fixes the field width regardless of the actual content.
        int checksumWidth = BitArray.bitLength((BitArray.bitLength(matrix.getMaxBodyChecksum()) + 5 + 12 + 3 + 8 + 5
                + intLength + intLength + 6 + intLength + 32 + 8 + 2048 + 5) * 255);
        elementWidth = 5;
        matrix.writeBits(pixelOffset, new BitArray(elementWidth, checksumWidth));
        // the header checksum itself is written last, once the header size is known
        pixelOffset += elementWidth + checksumWidth;

        // body checksum
        int bodyChecksumWidth = BitArray.bitLength(matrix.getMaxBodyChecksum());
        elementWidth = 5;
        matrix.writeBits(pixelOffset, new BitArray(elementWidth, bodyChecksumWidth));
        pixelOffset += elementWidth;
        binValue = new BitArray(bodyChecksumWidth, bodyChecksum);
        matrix.writeBits(pixelOffset, binValue);
        pixelOffset += bodyChecksumWidth;

        // header extras
        elementWidth = 12;
        matrix.writeBits(pixelOffset, new BitArray(elementWidth, headerExtras));
        pixelOffset += elementWidth;

        if (2 == version) {
            // frame flags
            elementWidth = 3;
            binValue = new BitArray(elementWidth, flags);
            matrix.writeBits(pixelOffset, binValue);
            pixelOffset += elementWidth;
        }

        // content fingerprint
        elementWidth = 8;
        binValue = new BitArray(elementWidth, contentFingerprint);
        matrix.writeBits(pixelOffset, binValue);
        pixelOffset += elementWidth;

        // frame count and current frame index
        elementWidth = BitArray.bitLength(contentFrames);
        binValue = new BitArray(5, elementWidth);
        matrix.writeBits(pixelOffset, binValue);
        pixelOffset += 5;

        binValue = new BitArray(elementWidth, contentFrames);
        matrix.writeBits(pixelOffset, binValue);
        pixelOffset += elementWidth;
        // current frame
        binValue = new BitArray(elementWidth, contentFrame);
        matrix.writeBits(pixelOffset, binValue);
        pixelOffset += elementWidth;

        // if this is the first frame, write information about entire data
        if (isFirstFrame()) {
            int contentLengthLength = BitArray.bitLength(contentSize);
            // content length width
            elementWidth = 6;
            binValue = new BitArray(elementWidth, contentLengthLength);
            matrix.writeBits(pixelOffset, binValue);
            pixelOffset += elementWidth;
            // content length
            elementWidth = contentLengthLength;
            binValue = new BitArray(elementWidth, contentSize);
            matrix.writeBits(pixelOffset, binValue);
            pixelOffset += elementWidth;
            // content checksum
            elementWidth = 32;
            binValue = new BitArray(elementWidth, contentChecksum);
            matrix.writeBits(pixelOffset, binValue);
            pixelOffset += elementWidth;

            // content name length
            elementWidth = 8;
            // The 8-bit length field limits the name to 255 bytes.
            binValue = new BitArray(elementWidth, contentName != null ? contentName.length : 0);
            matrix.writeBits(pixelOffset, binValue);
            pixelOffset += elementWidth;

            // content name
            binValue = new BitArray(contentName);
            matrix.writeBits(pixelOffset, binValue);
            pixelOffset += binValue.bits.length;
        }

        // palette length - 1
        elementWidth = 5;
        // Must hold 1 to 32 colors to fit this field.
        binValue = new BitArray(elementWidth, colors.length - 1);
        matrix.writeBits(pixelOffset, binValue);
        pixelOffset += elementWidth;

        for (int color : colors) {
            matrix.setPixel(pixelOffset++, color);
        }
        headerSize = pixelOffset;

        // Must follow the headerSize assignment, since the checksum reads the size through
        // matrix.header, which therefore has to be this header.
        headerChecksum = computeHeaderChecksum(matrix);
        binValue = new BitArray(checksumWidth, headerChecksum);
        matrix.writeBits(3 + 5, binValue);
    }

    /**
     * Calculates the header checksum of the header held by the given pixel matrix.
     *
     * @param matrix the pixel matrix holding the header
     * @return the header checksum
     */
    public static int computeHeaderChecksum(PixelMatrix matrix) {
        // the checksummed section starts right after the header checksum field
        int offset = matrix.readBits(3, 5) + 8;
        // The offset comes from the checksum width written at position 3. Adding the 3 version
        // bits and the 5 width bits skips past the checksum value. Example: width 20 gives offset
        // 28.
        FrameHeader header = matrix.header;
        // length of header section for checksum, without the color section
        int length = header.getHeaderSize() - offset - header.colors.length;
        // The header section always decodes with the default palette. The body checksum uses the
        // header's own colors instead.
        return length > 0 ? checksum(matrix, offset, length, Palette.defaultPalette) : 0;
    }

    /**
     * Computes the body checksum of the given pixel matrix, using the palette of its header.
     *
     * @param matrix the image data to process
     * @return the body checksum
     */
    public static int computeBodyChecksum(PixelMatrix matrix) {
        FrameHeader header = matrix.header;
        int pixelOffset = header.getHeaderSize();
        int width = matrix.getWidth();
        // The body starts right after the header and spans width times body height pixels.
        int pixelCount = matrix.getBodyHeight() * width;
        int[] palette = header.colors;
        return checksum(matrix, pixelOffset, pixelCount, palette);
    }

    /**
     * Sums the byte values decoded from the given pixel range.
     *
     * @param image      the image data to process
     * @param offset     the pixel offset of the data to process (inclusive)
     * @param length     the number of pixels to process
     * @param paletteCodes the palette used to decode the pixels
     * @return the sum of the decoded byte values
     */
    public static int checksum(PixelMatrix image, int offset, int length, int[] paletteCodes) {
        int pixelCount = image.getPixelCount();  // boundaries check
        // The whole range offset to offset + length - 1 must lie inside the matrix. This is
        // checked before the length itself.
        if ((offset < 0) || (offset + length - 1 >= pixelCount)) {
            throw new IllegalArgumentException("Requested checksum range (pixel offset " + offset + "-" + (offset + length - 1) + ") are not within matrix boundaries (" + pixelCount + " pixels long)");
        } else if (length <= 0) {
            throw new IllegalArgumentException("Length must be a positive integer: length=" + length);
        } else if (paletteCodes.length < 2 || paletteCodes.length > 256) {
            throw new IllegalArgumentException("The color palette must contain 2-256 colors");
        }
        int o = 0, chunkLength, pixelsPerByte;
        pixelsPerByte = PixelMatrix.pixelsPerByte(paletteCodes.length);
        int sum = 0;
        // Sums one decoded byte per group of pixelsPerByte pixels, each byte taken as unsigned.
        // Example: with 4 pixels per byte and length 10, the groups are 4, 4 and 2 pixels.
        while (o < length) {
            int position = offset + o;
            if (pixelsPerByte - 1 + o < length) {
                chunkLength = pixelsPerByte;
            } else {
                // the last chunk may be shorter
                chunkLength = length - o;
            }

            try {
                sum += image.readByte(position, chunkLength, paletteCodes) & 0xFF;
                o += pixelsPerByte;
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "" + e.getMessage());
                break;
            }
        }
        return sum;
    }

    /**
     * Whether this frame holds the first segment of transmitted data.
     *
     * @return true if the current frame holds the first data packet, false otherwise.
     */
    public boolean isFirstFrame() {
        // Frame indices count from 0. Only frame 0 carries the content size, checksum and name.
        return contentFrame == 0;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        int[] palette = colors;
        out.append((palette != null) ? palette.length : "null");
        if (palette != null && palette.length > 0) {
            out.append(" (");
            for (int i = 0; i < palette.length; i++) {
                out.append((i > 0 ? ", " : "")).append(Integer.toHexString(palette[i]));
            }
            out.append(")");
        }
        return "stream version=1, stream version exception for fileset=2, stream version=" + version
                + ", header size=" + headerSize + ", header extras=" + headerExtras
                + ", header checksum=" + headerChecksum + ", body checksum=" + bodyChecksum
                + ", content fingerprint=" + contentFingerprint + ", content frames=" + contentFrames
                + ", content frame=" + contentFrame + ", content size=" + contentSize
                + ", content checksum=" + contentChecksum + ", content name=" + getContentName()
                + ", colors=" + out;
    }
}
