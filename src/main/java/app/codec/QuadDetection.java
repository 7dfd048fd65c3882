/*
 * Draws and locates the square finder patterns kept in the four corners of a PixelMatrix.
 * drawFinderPatterns paints them so that a line through a pattern's middle reads palette indices
 * 0, 1, 0, 0, 1, 0, the 1:1:2:1:1 ratio that scanLineCenter looks for in image bytes. locateCenter
 * scans rows with scanLineCenter and confirms each hit with a vertical scan, and findEdge measures
 * the runs that fix the final centre and module size. locateCenterWithGuess first tries a window
 * around an earlier result. The static transitions and centerAndModule arrays are shared scratch
 * space, which is why the scanning methods are synchronized on the class.
 */
package app.codec;

public abstract class QuadDetection {
    /**
     * Reused between calls and passed as the result array to scanLineCenter, so its third slot
     * also serves as the module-size hint.
     */
    public static final float centerAndModule[] = new float[3];
    /**
     * Start positions, along the scan axis, of the five runs found so far by scanLineCenter;
     * meaningful only within one call.
     */
    public static final int transitions[] = new int[5];

    public static class Corners {
        public float weights[];
        public float bounds[];
        public float samples[];
        public float offsets[];
        /** Image position of each finder centre in grid order: x, y and module size; x < 0 when not found. */
        public float topLeft[], topRight[], bottomRight[], bottomLeft[];
    }

    /**
     * Each 6x6 corner block is filled with palette[0], then a ring of palette[1] is drawn one
     * pixel in, leaving a 2x2 palette[0] core. The top-left block spans x and y from 0 to 5, with
     * the ring on rows and columns 1 and 4. The same layout is then repeated, shifted to the
     * top-right, bottom-right and bottom-left corners.
     */
    public static void drawFinderPatterns(PixelMatrix matrix) {
        final int width = matrix.width;
        final int height = matrix.height;
        final int palette[] = Palette.defaultPalette;

        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 6; x++) {
                matrix.setPixel(x, y, palette[0]);
            }
        }

        // Top and bottom edges of the ring, then its left and right edges, each four pixels long.
        for (int x = 1; x <= 4; x++) {
            matrix.setPixel(x, 1, palette[1]);
        }

        for (int x = 1; x <= 4; x++) {
            matrix.setPixel(x, 4, palette[1]);
        }

        for (int y = 1; y <= 4; y++) {
            matrix.setPixel(1, y, palette[1]);
        }

        for (int y = 1; y <= 4; y++) {
            matrix.setPixel(4, y, palette[1]);
        }

        // Top-right corner: the block starts at width - 6 and the ring sits at width - 5 and width
        // - 2, the same offsets 1 and 4 from the block's left edge.
        for (int y = 0; y < 6; y++) {
            for (int x = width - 6; x < width; x++) {
                matrix.setPixel(x, y, palette[0]);
            }
        }

        for (int x = width - 5; x <= width - 2; x++) {
            matrix.setPixel(x, 1, palette[1]);
        }

        for (int x = width - 5; x <= width - 2; x++) {
            matrix.setPixel(x, 4, palette[1]);
        }

        for (int y = 1; y <= 4; y++) {
            matrix.setPixel(width - 5, y, palette[1]);
        }

        for (int y = 1; y <= 4; y++) {
            matrix.setPixel(width - 2, y, palette[1]);
        }

        // Bottom-right corner, with height - 6 as the block's first row.
        for (int y = height - 6; y < height; y++) {
            for (int x = width - 6; x < width; x++) {
                matrix.setPixel(x, y, palette[0]);
            }
        }

        for (int x = width - 5; x <= width - 2; x++) {
            matrix.setPixel(x, height - 5, palette[1]);
        }

        for (int x = width - 5; x <= width - 2; x++) {
            matrix.setPixel(x, height - 2, palette[1]);
        }

        for (int y = height - 5; y <= height - 2; y++) {
            matrix.setPixel(width - 5, y, palette[1]);
        }

        for (int y = height - 5; y <= height - 2; y++) {
            matrix.setPixel(width - 2, y, palette[1]);
        }

        // Bottom-left corner.
        for (int y = height - 6; y < height; y++) {
            for (int x = 0; x < 6; x++) {
                matrix.setPixel(x, y, palette[0]);
            }
        }

        for (int x = 1; x <= 4; x++) {
            matrix.setPixel(x, height - 5, palette[1]);
        }

        for (int x = 1; x <= 4; x++) {
            matrix.setPixel(x, height - 2, palette[1]);
        }

        for (int y = height - 5; y <= height - 2; y++) {
            matrix.setPixel(1, y, palette[1]);
        }

        for (int y = height - 5; y <= height - 2; y++) {
            matrix.setPixel(4, y, palette[1]);
        }
    }

    /**
     * Maps the n-th data pixel to its index in the full matrix by adding the reserved pixels that
     * come before it. An index beyond getPixelCount, or beyond the total minus 168 reserved
     * pixels, throws IllegalArgumentException.
     */
    public static int pixelToMatrixIndex(PixelMatrix matrix, int pixelIndex) {
        final int width = matrix.width;
        final int height = matrix.height;
        final int usableMatrixDataBytes = matrix.getPixelCount();
        if (pixelIndex < 0 || pixelIndex >= usableMatrixDataBytes) {
            throw new IllegalArgumentException("Pixel offset " + pixelIndex + " is outside of usable matrix capacity (" +
                    usableMatrixDataBytes + " pixels)");
        }

        final int totalPixelCapacity = width * height;
        final int usablePixelCapacity = totalPixelCapacity - 3 * 48 - 24;
        if (pixelIndex < 0 || pixelIndex >= usablePixelCapacity) {
            throw new IllegalArgumentException("Pixel offset " + pixelIndex + " is outside of usable capacity (" +
                    usablePixelCapacity + " pixels)");
        }

        // Three bands. In the first six rows, each row's width - 16 data pixels have 8 skipped
        // pixels on either side; middle rows add a constant 96 (six rows of 16); the last six rows
        // skip 6 on either side. With width 100, index 0 maps to 8, and index 84, the first pixel
        // of the second row, maps to 84 + 24 = 108.
        final int firstPixelRow =
                pixelIndex < (width - 8 * 2) * 6 ?
                        pixelIndex / (width - 8 * 2) * 8 * 2 + 8 :
                        ((pixelIndex < (width - 8 * 2) * 6 + width * (height - 6 * 2)) ?
                                8 * 12 :
                                8 * 12 + (pixelIndex - (width - 8 * 2) * 6 - width * (height - 6 * 2)) / (width - 6 * 2) * 6 * 2 + 6);
        return pixelIndex + firstPixelRow;
    }

    /**
     * Scans a horizontal or vertical line for runs of indices 0,1,0,1,0 sized 1:1:2:1:1. On
     * success it writes center x, center y and module size into result and returns true. A
     * positive result[2] on entry is used as the module size instead of measuring the first
     * index-1 run. pixelStep must be positive, since zero never advances the loop.
     */
    public static synchronized boolean scanLineCenter(int imageWidth,
                                                      int imageHeight,
                                                      int x1,
                                                      int y1,
                                                      int x2,
                                                      int y2,
                                                      int pixelStep,
                                                      float result[],
                                                      byte data[],
                                                      int pixelStride,
                                                      int rowStride) {
        // fixedXCoord is true for a horizontal line and fixedYCoord for a vertical one; either
        // way, current below is the coordinate that changes.
        final boolean fixedXCoord = y1 == y2;
        final boolean fixedYCoord = x1 == x2;
        if (fixedXCoord && fixedYCoord) {
            throw new IllegalArgumentException("Supplied coordinates (" + x1 + ", " + y1 + ") and (" + x2 + ", " + y2 + ") must not be a single point");
        } else if (fixedXCoord ^ fixedYCoord) {
            if (result.length != 3) {
                throw new IllegalArgumentException("Result array may not be null and must be exactly three elements long");
            }
        } else {
            throw new IllegalArgumentException("A line from (" + x1 + ", " + y1 + ") to (" + x2 + ", " + y2 + ") is neither horizontal nor vertical");
        }

        // visitedGroups counts the runs of palette indices 0, 1, 0, 1, 0 seen so far; in group 5 the
        // last run of index 0 has to last at least three quarters of a module
        int visitedGroups = 0;
        // Module width in pixels, either taken from result[2] or measured from the first index-1
        // run; every later run check compares against it.
        float modulePixels = 0.0f;
        int center = 0;

        // One of the two ranges holds a single value, so the nested loops cover a single row or
        // column, stepping pixelStep toward the end point inclusively in either direction.
        for (int y = y1; y1 < y2 ? y <= y2 : y >= y2; y += y1 < y2 ? pixelStep : -pixelStep) {
            for (int x = x1; x1 < x2 ? x <= x2 : x >= x2; x += x1 < x2 ? pixelStep : -pixelStep) {
                // Each sample is classified by the palette index that nearestPaletteIndex gives
                // for the blurLuma value at that pixel.
                final int paletteIndex = GaussianBlur.nearestPaletteIndex(
                        GaussianBlur.blurLuma(imageWidth, imageHeight, x, y, data, pixelStride, rowStride));
                final int current = fixedXCoord ? x : y;

                switch (visitedGroups) {
                    case 0:
                        if (paletteIndex == 0) {
                            // Start of the leading index-0 run, needed later to check its length.
                            transitions[0] = current;
                            visitedGroups++;
                        }
                        break;
                    case 1:
                        if (paletteIndex == 1) {
                            transitions[1] = current;
                            visitedGroups++;
                        }
                        break;
                    case 2:
                        if (paletteIndex == 0) {
                            transitions[2] = current;
                            // Without a hint, runs starting at 50 and 60 give a module of 10
                            // pixels.
                            modulePixels = result[2] > 0 ? result[2] :
                                    Math.abs(transitions[2] - transitions[1]);

                            // Accepts only modules of at least 4 pixels and a leading index-0 run
                            // of at least 0.75 modules. Otherwise this index-0 run becomes the new
                            // leading run and the search waits for an index-1 run again.
                            if (modulePixels >= 4 && Math.abs(transitions[1] - transitions[0]) >= modulePixels * 0.75f) {
                                visitedGroups++;
                            } else {
                                transitions[0] = current;
                                visitedGroups--;
                            }
                        }
                        break;
                    case 3:
                        if (paletteIndex == 1) {
                            transitions[3] = current;
                            // The centre run should be two modules wide: with a 10-pixel module,
                            // runs of 15 to 25 pixels pass the 25% tolerance, while a 30-pixel run
                            // gives 15 and fails by 50%.
                            final float moduleFraction = Math.abs(Math.abs(transitions[3] - transitions[2]) / 2.0f - modulePixels) / modulePixels;

                            if (moduleFraction <= 0.25f) {
                                visitedGroups++;
                            } else {
                                // On failure the runs shift left by two: the old centre run
                                // becomes the leading run and the inner index-1 run becomes the
                                // first, so a pattern starting there can still match.
                                transitions[0] = transitions[2];
                                transitions[1] = transitions[3];
                                visitedGroups--;
                            }
                        }
                        break;
                    case 4:
                        if (paletteIndex == 0) {
                            transitions[4] = current;
                            // The second index-1 run should be one module, within the same 25%
                            // tolerance.
                            final float moduleFraction = Math.abs(Math.abs(transitions[4] - transitions[3]) - modulePixels) / modulePixels;

                            if (moduleFraction <= 0.25f) {
                                visitedGroups++;
                            } else {
                                // Same two-run shift as in group 3. The state drops to 2 and this
                                // pixel is not recorded, so transitions[2] comes from the next
                                // index-0 pixel.
                                transitions[0] = transitions[2];
                                transitions[1] = transitions[3];
                                visitedGroups -= 2;
                            }
                        }
                        break;
                    case 5:
                        if (paletteIndex == 0) {
                            if (Math.abs(current - transitions[4]) >= modulePixels * 0.75f) {
                                // Midpoint of the centre run: starts at 40 and 60 give (40 + 60 +
                                // 0.5) / 2 = 50.25, truncated to 50. It is only a coarse point for
                                // the edge searches below.
                                center = (int) ((transitions[2] + transitions[3] + 0.5f) / 2.0f);
                            } else {
                                break;
                            }
                        } else {
                            // An index-1 pixel before the trailing run is long enough abandons the
                            // match, and the scan restarts in state 1 from this pixel.
                            transitions[0] = current;
                            visitedGroups = 1;
                            break;
                        }

                        // Both edge searches start from the coarse centre on the scan line. Steps
                        // of 1 walk a row and steps of imageWidth walk a column, so they follow
                        // the scan direction.
                        final int sx = fixedYCoord ? x : center;
                        final int sy = fixedXCoord ? y : center;
                        final int firstEdge = findEdge(imageWidth, imageHeight, sx, sy, fixedYCoord ? -imageWidth : -1, data, pixelStride, rowStride);
                        final int secondEdge = findEdge(imageWidth, imageHeight, sx, sy, fixedYCoord ? imageWidth : 1, data, pixelStride, rowStride);

                        // Both edges are the last pixels of the centre run, as linear indices y *
                        // imageWidth + x. On a row, ends at 100 and 119 give centre x 109.5 and
                        // module 19 / 2 = 9.5.
                        if (firstEdge >= 0 && secondEdge >= 0) {
                            final int px1 = firstEdge % imageWidth;
                            final int py1 = firstEdge / imageWidth;
                            final int px2 = secondEdge % imageWidth;
                            final int py2 = secondEdge / imageWidth;
                            final float centerX = (px1 + px2) / 2.0f;
                            final float centerY = (py1 + py2) / 2.0f;
                            final float moduleSize = Math.abs(fixedXCoord ? px1 - px2 : py1 - py2) / 2.0f;
                            result[0] = centerX;
                            result[1] = centerY;
                            result[2] = moduleSize;

                            // One pixel past each end lies in an index-1 run. Walking on to their
                            // far ends spans 1 + 2 + 1 = 4 modules, which gives a finer module
                            // size: last pixels 90 and 129 give 10.
                            final int tx1 = fixedXCoord ? px1 - 1 : x;
                            final int ty1 = fixedYCoord ? py1 - 1 : y;
                            final int tx2 = fixedXCoord ? px2 + 1 : x;
                            final int ty2 = fixedYCoord ? py2 + 1 : y;
                            final int tpx1 = findEdge(imageWidth, imageHeight, tx1, ty1, fixedXCoord ? -1 : -imageWidth, data, pixelStride, rowStride);
                            final int tpx2 = findEdge(imageWidth, imageHeight, tx2, ty2, fixedXCoord ? 1 : imageWidth, data, pixelStride, rowStride);

                            if (tpx1 >= 0 && tpx2 >= 0) {
                                final int tdx = fixedXCoord ? tpx1 % imageWidth : tpx1 / imageWidth;
                                final int tdx2 = fixedXCoord ? tpx2 % imageWidth : tpx2 / imageWidth;
                                final float td = (Math.abs(tdx - tdx2) + 1) / 4.0f;
                                result[2] = td;
                            }

                            // If the outer edges can't be found, the run-based module size set
                            // above is kept and the match still succeeds.
                            return true;
                        } else {
                            // The centre run reached the image border or a row wrap, so the
                            // trailing index-0 run becomes the new leading run.
                            transitions[0] = transitions[4];
                            visitedGroups = 1;
                        }
                        break;
                }
            }
        }

        // No pattern on the whole line; result is left untouched, since it is written only on
        // success.
        return false;
    }

    /**
     * Walks from (x, y) by direction in linear pixel indices (plus or minus 1 along a row, plus or
     * minus width along a column). It returns the index of the last pixel whose palette index
     * matches the start pixel's, or -1 if the walk leaves the image, reaches its last pixel, or
     * wraps onto another row first.
     */
    public static int findEdge(int width, int height, int x, int y, int direction, byte data[], int pixelStride, int rowStride) {
        final int refColor = GaussianBlur.nearestPaletteIndex(GaussianBlur.blurLuma(width, height, x, y, data, pixelStride, rowStride));
        final int lastEdge = width * height - 1;
        int iterated = y * width + x + direction;

        if (iterated >= 0 && iterated < lastEdge) {
            while (iterated >= 0 && iterated < lastEdge) {
                final int px = iterated % width;
                final int py = iterated / width;

                // Exactly one coordinate must still equal the start; a step of 1 that wraps to the
                // next row changes both, which ends the walk.
                if (px == x ^ py == y) {
                    final int paletteIndex = GaussianBlur.nearestPaletteIndex(GaussianBlur.blurLuma(width, height, px, py, data, pixelStride, rowStride));
                    if (paletteIndex != refColor) {
                        // Steps back one to the last matching pixel.
                        return iterated - direction;
                    } else {
                        iterated += direction;
                    }
                } else {
                    break;
                }
            }
        }

        return -1;
    }

    /**
     * Scans rows y1 to y2 every pixelStep pixels and confirms each hit with a vertical scan
     * through it. Returns {center x, center y, module size} or null. Corners outside the image
     * throw IllegalArgumentException. A clone is returned because centerAndModule is reused by the
     * next call.
     */
    public static synchronized float[] locateCenter(int width, int height, int x1, int y1, int x2, int y2, int pixelStep, byte data[], int pixelStride, int rowStride) {
        if (x1 >= 0 && x1 < width && x2 >= 0 && x2 < width &&
                y1 >= 0 && y1 < height && y2 >= 0 && y2 < height) {
            // Zeroed so that a module size left over from an earlier call isn't taken as the hint.
            centerAndModule[0] = centerAndModule[1] = centerAndModule[2] = 0.0f;

            for (int y = y1; y1 < y2 ? y <= y2 : y >= y2; y += y1 < y2 ? pixelStep : -pixelStep) {
                // scanLineCenter treats a positive third slot as a fixed module size, so it is
                // cleared before every row to force a fresh measurement.
                centerAndModule[2] = 0;

                if (scanLineCenter(width, height, x1, y, x2, y, pixelStep, centerAndModule, data, pixelStride, rowStride)) {
                    int centerX = Math.round(centerAndModule[0]);
                    int centerY = Math.round(centerAndModule[1]);
                    float moduleSize = centerAndModule[2];
                    boolean anyLinePassing = true;
                    while (anyLinePassing) {
                        // Confirm the center with a vertical scan reaching six modules to either side of it
                        final int vstart = Math.min(Math.max(centerY - (int) (moduleSize * 6 * (y1 < y2 ? 1 : -1)), 0), height - 1);
                        final int vend = Math.min(Math.max(centerY + (int) (moduleSize * 6 * (y1 < y2 ? 1 : -1)), 0), height - 1);
                        if (scanLineCenter(width, height, centerX, vstart, centerX, vend, pixelStep,
                                centerAndModule, data, pixelStride, rowStride) && Math.abs(centerAndModule[1] - centerY) < moduleSize * 2) {
                            return centerAndModule.clone();
                        } else {
                            // Otherwise the row scan resumes one step past the rejected centre;
                            // the loop ends once the row yields no further match or the next x
                            // falls outside the image.
                            final int nextX = centerX + (x1 < x2 ? pixelStep : -pixelStep);
                            if (nextX >= 0 && nextX < width) {
                                centerAndModule[2] = 0;
                                anyLinePassing = scanLineCenter(width, height, nextX, y, x2, y, pixelStep, centerAndModule,
                                        data, pixelStride, rowStride);
                                centerX = Math.round(centerAndModule[0]);
                                centerY = Math.round(centerAndModule[1]);
                                moduleSize = centerAndModule[2];
                            } else {
                                anyLinePassing = false;
                            }
                        }
                    }
                }
            }

            return null;
        } else {
            throw new IllegalArgumentException("Area described by points (" + x1 + ", " +
                    y1 + ") and (" + x2 + ", " + y2 + ") is outside of pixel array boundaries");
        }
    }

    /**
     * g holds an earlier x, y and module size. When all three are positive, the search first
     * covers a box six modules each way from it, clamped to the image, and falls back to the full
     * area only if that finds nothing; g = {300, 200, 10} searches x 240 to 360 and y 140 to 260.
     */
    public static float[] locateCenterWithGuess(int width, int height, int x1, int y1, int x2, int y2, int pixelStep, float g[], byte data[], int pixelStride, int rowStride) {
        float center[];

        // A null guess is allowed and skips the box search; a non-null guess of the wrong length
        // throws.
        if (g != null && g.length != 3) {
            throw new IllegalArgumentException("Any guess array must be exactly three elements long");
        } else if (g == null || !(g[0] > 0 && g[1] > 0 && g[2] > 0)) {
            center = null;
        } else {
            center = locateCenter(width, height,
                    (int) Math.max(g[0] - g[2] * 6, 0),
                    (int) Math.max(g[1] - g[2] * 6, 0),
                    (int) Math.min(g[0] + g[2] * 6, width - 1),
                    (int) Math.min(g[1] + g[2] * 6, height - 1),
                    pixelStep, data, pixelStride, rowStride);
        }

        if (center == null) {
            center = locateCenter(width, height, x1, y1, x2, y2, pixelStep, data, pixelStride, rowStride);
        }

        return center;
    }
}
