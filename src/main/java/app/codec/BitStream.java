/*
 * Turns one YUV camera image into a grid of colour cells that are sampled on demand. The public
 * decode first searches near the previous result's finder centres and falls back to a full search
 * of each image quarter. The private decode then tries each rotation and three even grid sizes per
 * axis, and each candidate holds a Homography from grid cells to image points. verify reads the
 * header and checksums through getPixel, which samples a cell from the shared plane copies the
 * first time it is read, and the best-ranked candidate is returned.
 */
package app.codec;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * A pixel matrix read from one camera image. decode finds the four finder patterns, works out the
 * grid from them and samples each cell it needs only when it is first read.
 */
public class BitStream extends PixelMatrix {

    /** Degrees by which the grid stands turned clockwise in the image. */
    public int rotation;

    public QuadDetection.Corners corners = new QuadDetection.Corners();

    /** Finder results in image order (top left, top right, bottom right, bottom left quarter), used as the next guesses. */
    private float[][] finders;

    /**
     * Maps grid cell coordinates to camera image coordinates; it stays null in a partial result.
     */
    private Homography transform;
    private int imageWidth, imageHeight, pixStrideY, rowStrideY, pixStrideUV, rowStrideUV;
    private byte[] planeY, planeU, planeV;

    public BitStream(int width, int height) {
        // A copy: reading a header may write its colours into the matrix's palette
        super(width, height, Palette.defaultPalette.clone());
    }

    /**
     * Decodes the frame shown in the given YUV_420_888 image.
     * @param yuv the camera image
     * @param previous the previous result, whose finder positions are searched first, or null
     * @return the decoded matrix with its status, or null when no finder pattern was found
     */
    public static BitStream decode(Image yuv, BitStream previous) {
        // The previous result may itself be partial, with null entries, so a frame that showed
        // only some finders still steers the next search.
        float[][] guesses = previous != null ? previous.finders : null;
        // The Y plane is copied once here and shared by both searches and by every candidate grid.
        final byte[] y = bytesOf(yuv.getPlanes()[0].getBuffer());
        BitStream guessed = decode(yuv, y, guesses);
        if (guesses == null || guessed != null && guessed.status == 1) {
            return guessed;
        }
        // Data cells near a guess may pass for a finder: look again over the whole quarters
        BitStream unguessed = decode(yuv, y, null);
        // The guessed result is kept only when it ranks strictly better. On equal rank, or when
        // the guessed search found nothing, the full search's result wins, and two nulls give
        // null.
        return unguessed == null || guessed != null && rank(guessed.status) < rank(unguessed.status) ? guessed : unguessed;
    }

    private static BitStream decode(Image yuv, byte[] y, float[][] guesses) {
        final int w = yuv.getWidth(), h = yuv.getHeight();
        final Image.Plane[] planes = yuv.getPlanes();
        final int yPix = planes[0].getPixelStride(), yRow = planes[0].getRowStride();

        // One finder in each quarter, scanned from the image's corner inwards
        final int[][] areas = {
                {0, 0, w / 2, h / 2}, {w - 1, 0, w / 2, h / 2},
                {w - 1, h - 1, w / 2, h / 2}, {0, h - 1, w / 2, h / 2}};
        // Each entry is null or an array whose [0] and [1] are the image point and whose [2] is
        // averaged below as the module size.
        float[][] finders = new float[4][];
        int found = 0;
        for (int i = 0; i < 4; i++) {
            float[] guess = guesses != null ? guesses[i] : null;
            finders[i] = QuadDetection.locateCenterWithGuess(w, h, areas[i][0], areas[i][1], areas[i][2], areas[i][3],
                    1, guess, y, yPix, yRow);
            if (finders[i] != null) {
                found++;
            }
        }
        if (found == 0) {
            return null;
        }
        // A partial result is a 16x16 grid with status 2 and no transform; it carries the finders
        // for the next guess and the corners, with the missing ones marked.
        if (found < 4) {
            BitStream partial = new BitStream(16, 16);
            partial.status = 2;
            partial.finders = finders;
            partial.setCorners(finders, 0);
            return partial;
        }

        // The chroma planes are copied only once all four finders have been found.
        final byte[] u = bytesOf(planes[1].getBuffer()), v = bytesOf(planes[2].getBuffer());
        // For example, finder sizes 4, 4, 5 and 5 give a module of 4.5 pixels.
        final float module = (finders[0][2] + finders[1][2] + finders[2][2] + finders[3][2]) / 4;
        BitStream best = null;
        // The finders look alike, so each of the four rotations is tried; the grid size measured from
        // the finder distances may be off by one even step either way
        for (int turn = 0; turn < 4 && (best == null || best.status != 1); turn++) {
            // Turn t takes finders[t] as the top-left and goes on clockwise in image order, so
            // turn 1 treats the image's top-right finder as the grid's top-left.
            float[] tl = finders[turn], tr = finders[(turn + 1) % 4], br = finders[(turn + 2) % 4], bl = finders[(turn + 3) % 4];
            // The width averages the top and bottom edges in modules, and the height averages the
            // left and right edges.
            int width = evenCells((distance(tl, tr) + distance(bl, br)) / 2 / module);
            int height = evenCells((distance(tl, bl) + distance(tr, br)) / 2 / module);
            for (int dw = 0; dw < 3 && (best == null || best.status != 1); dw++) {
                for (int dh = 0; dh < 3 && (best == null || best.status != 1); dh++) {
                    // dw and dh of 0, 1 and 2 give offsets of 0, +2 and -2, so a measured width of
                    // 46 tries 46, 48 and 44 in that order.
                    int gw = width + (dw == 2 ? -2 : dw * 2), gh = height + (dh == 2 ? -2 : dh * 2);
                    if (gw < 16 || gh < 16) {
                        continue;
                    }
                    BitStream stream = new BitStream(gw, gh);
                    stream.rotation = turn * 90;
                    stream.finders = finders;
                    stream.setCorners(finders, turn);
                    // Grid coordinates 2.5 and size - 3.5 are the finder centres, so the transform
                    // takes a cell's grid coordinates to its point in the camera image.
                    stream.transform = Homography.computeTransform(
                            2.5f, 2.5f, gw - 3.5f, 2.5f, gw - 3.5f, gh - 3.5f, 2.5f, gh - 3.5f,
                            tl[0], tl[1], tr[0], tr[1], br[0], br[1], bl[0], bl[1]);
                    stream.imageWidth = w;
                    stream.imageHeight = h;
                    // All candidates share these plane copies; only their pixels caches differ,
                    // because each grid samples different image points.
                    stream.planeY = y;
                    stream.planeU = u;
                    stream.planeV = v;
                    stream.pixStrideY = yPix;
                    stream.rowStrideY = yRow;
                    stream.pixStrideUV = planes[1].getPixelStride();
                    stream.rowStrideUV = planes[1].getRowStride();
                    stream.status = stream.verify();
                    // Only a strictly better rank replaces best, so among equal ranks the earliest
                    // rotation and size tried is kept, and all loops stop at the first verified
                    // candidate.
                    if (best == null || rank(stream.status) < rank(best.status)) {
                        best = stream;
                    }
                }
            }
        }
        return best;
    }

    /** Reads the header and checks both checksums. */
    private int verify() {
        try {
            // The header and both checksums are read through getPixel, so only the cells they
            // touch get sampled; any RuntimeException while reading counts as unparsable.
            if (!header.readFrom(this)) {
                return 2;
            }
            if (FrameHeader.computeHeaderChecksum(this) != header.headerChecksum) {
                return 3;
            }
            return FrameHeader.computeBodyChecksum(this) != header.bodyChecksum ? 4 : 1;
        } catch (RuntimeException e) {
            return 2;
        }
    }

    /** Samples the cell on first use; a sampled colour is always opaque, so 0 marks a cell not yet read. */
    @Override
    public int getPixel(int n) {
        int index = QuadDetection.pixelToMatrixIndex(this, n);
        if (pixels[index] == 0) {
            float[] point = {index % width, index / width};
            transform.mapPoints(point);
            // The mapped point is rounded and clamped, so (-3.2, 719.6) in a 1280x720 image
            // samples pixel (0, 719).
            int x = Math.min(Math.max(Math.round(point[0]), 0), imageWidth - 1);
            int y = Math.min(Math.max(Math.round(point[1]), 0), imageHeight - 1);
            pixels[index] = GaussianBlur.interpolatePixel(imageWidth, imageHeight, x, y, planeY, pixStrideY, rowStrideY,
                    planeU, planeV, pixStrideUV, rowStrideUV);
        }
        return pixels[index];
    }

    private void setCorners(float[][] imageOrder, int turn) {
        // This one array marks every corner whose finder is null, with -1 coordinates.
        float[] missing = {-1, -1, 0};
        corners.topLeft = imageOrder[turn] != null ? imageOrder[turn] : missing;
        corners.topRight = imageOrder[(turn + 1) % 4] != null ? imageOrder[(turn + 1) % 4] : missing;
        corners.bottomRight = imageOrder[(turn + 2) % 4] != null ? imageOrder[(turn + 2) % 4] : missing;
        corners.bottomLeft = imageOrder[(turn + 3) % 4] != null ? imageOrder[(turn + 3) % 4] : missing;
    }

    /** Verified first, then a body checksum error, a header checksum error and unparsable. */
    private static int rank(int status) {
        return status == 1 ? 0 : status == 4 ? 1 : status == 3 ? 2 : 3;
    }

    /** Grid cells from the finder distance in modules: the finder centres lie 2.5 cells inside each edge. */
    private static int evenCells(float modules) {
        // The finder centres lie 6 cells closer together than the grid edges, so 40 modules give
        // round(23) * 2 = 46 cells and 41 give round(23.5) * 2 = 48.
        return Math.round((modules + 6) / 2) * 2;
    }

    private static float distance(float[] a, float[] b) {
        return (float) Math.hypot(a[0] - b[0], a[1] - b[1]);
    }

    private static byte[] bytesOf(ByteBuffer buffer) {
        // A rewound duplicate copies the plane from 0 to its limit without moving the plane
        // buffer's own position.
        ByteBuffer source = buffer.duplicate();
        source.rewind();
        byte[] bytes = new byte[source.remaining()];
        source.get(bytes);
        return bytes;
    }
}
