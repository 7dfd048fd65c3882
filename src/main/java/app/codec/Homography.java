package app.codec;

/**
 * A homography represents a perspective transform from a plane to another. It can be used to
 * map points from one plane to another. A homography is represented by a 3x3 matrix.
 */
public final class Homography {
    /**
     * The first digit is the output coordinate (0 x, 1 y, 2 w) and the second the input coordinate
     * (0 x, 1 y, 2 constant 1), as mapPoints shows. Each group of three constructor arguments is
     * therefore one input coordinate's column.
     */
    public final float m00;
    public final float m10;
    public final float m20;
    public final float m01;
    public final float m11;
    public final float m21;
    public final float m02;
    public final float m12;
    public final float m22;

    /**
     * Constructor
     *
     * @param m00 element 0,0
     * @param m10 element 1,0
     * @param m20 element 2,0
     * @param m01 element 0,1
     * @param m11 element 1,1
     * @param m21 element 2,1
     * @param m02 element 0,2
     * @param m12 element 1,2
     * @param m22 element 2,2
     */
    public Homography(float m00, float m10, float m20,
                      float m01, float m11, float m21,
                      float m02, float m12, float m22) {

        this.m00 = m00;
        this.m10 = m10;
        this.m20 = m20;

        this.m01 = m01;
        this.m11 = m11;
        this.m21 = m21;

        this.m02 = m02;
        this.m12 = m12;
        this.m22 = m22;
    }

    /**
     * Creates a homography that transforms the unit square to an arbitrary quadrilateral.
     *
     * @param x0 x of first point.
     * @param y0 y of first point.
     * @param x1 x of second point.
     * @param y1 y of second point.
     * @param x2 x of third point.
     * @param y2 y of third point.
     * @param x3 x of fourth point.
     * @param y3 y of fourth point.
     * @return The homography that transforms the unit square to the given quadrilateral.
     */
    public static Homography squareToQuad(
            float x0, float y0,
            float x1, float y1,
            float x2, float y2,
            float x3, float y3) {

        // Unit square corners (0,0), (1,0), (1,1) and (0,1) map to points 0, 1, 2 and 3 in that
        // order. dx3 and dy3 are both zero exactly when the quadrilateral is a parallelogram.
        float dx3 = x0 - x1 + x2 - x3;
        float dy3 = y0 - y1 + y2 - y3;

        // Exact float comparison, so a near-parallelogram takes the projective path.
        if ((dx3 == 0.0f) && (dy3 == 0.0f)) {
            // affine case
            return new Homography(
                    x1 - x0, y1 - y0, 0, // 1st row
                    x2 - x1, y2 - y1, 0, // 2nd row
                    x0, y0, 1); // 3rd row
        } else {
            float dx1 = x1 - x2;
            float dx2 = x3 - x2;
            float dy1 = y1 - y2;
            float dy2 = y3 - y2;

            // Zero when points 1, 2 and 3 are collinear. Float division then gives infinities or
            // NaN rather than an exception.
            float denominator = dx1 * dy2 - dx2 * dy1;
            float a = (dx3 * dy2 - dx2 * dy3) / denominator;
            float b = (dx1 * dy3 - dx3 * dy1) / denominator;

            return new Homography(
                    x1 - x0 + a * x1, y1 - y0 + a * y1, a, // 1st row
                    x3 - x0 + b * x3, y3 - y0 + b * y3, b, // 2nd row
                    x0, y0, 1); // 3rd row
        }
    }

    /**
     * Creates a homography that transforms a quadrilateral to another.
     *
     * @param srcX0 x of first source point.
     * @param srcY0 y of first source point.
     * @param srcX1 x of second source point.
     * @param srcY1 y of second source point.
     * @param srcX2 x of third source point.
     * @param srcY2 y of third source point.
     * @param srcX3 x of fourth source point.
     * @param srcY3 y of fourth source point.
     * @param dstX0 x of first destination point.
     * @param dstY0 y of first destination point.
     * @param dstX1 x of second destination point.
     * @param dstY1 y of second destination point.
     * @param dstX2 x of third destination point.
     * @param dstY2 y of third destination point.
     * @param dstX3 x of fourth destination point.
     * @param dstY3 y of fourth destination point.
     * @return The homography that transforms an arbitrary quadrilateral to an other.
     */
    public static Homography computeTransform(
            float srcX0, float srcY0,
            float srcX1, float srcY1,
            float srcX2, float srcY2,
            float srcX3, float srcY3,
            float dstX0, float dstY0,
            float dstX1, float dstY1,
            float dstX2, float dstY2,
            float dstX3, float dstY3) {

        // adjugate of the source transform (its inverse up to scale)
        Homography toSource = squareToQuad(srcX0, srcY0, srcX1, srcY1, srcX2, srcY2, srcX3, srcY3);
        float adj00 = toSource.m11 * toSource.m22 - toSource.m21 * toSource.m12;
        float adj01 = toSource.m20 * toSource.m12 - toSource.m10 * toSource.m22;
        float adj02 = toSource.m10 * toSource.m21 - toSource.m20 * toSource.m11;
        float adj10 = toSource.m21 * toSource.m02 - toSource.m01 * toSource.m22;
        float adj11 = toSource.m22 * toSource.m00 - toSource.m20 * toSource.m02;
        float adj12 = toSource.m20 * toSource.m01 - toSource.m21 * toSource.m00;
        float adj20 = toSource.m01 * toSource.m12 - toSource.m11 * toSource.m02;
        float adj21 = toSource.m02 * toSource.m10 - toSource.m12 * toSource.m00;
        float adj22 = toSource.m00 * toSource.m11 - toSource.m10 * toSource.m01;

        Homography toDestination = squareToQuad(dstX0, dstY0, dstX1, dstY1, dstX2, dstY2, dstX3, dstY3);

        // toDestination times the adjugate maps the source quadrilateral to the unit square, then
        // the unit square to the destination. The scale left by the adjugate cancels in the
        // division by w in mapPoints.
        float out00 = ((toDestination.m00 * adj00) + (toDestination.m01 * adj01) + (toDestination.m02 * adj02));
        float out10 = ((toDestination.m10 * adj00) + (toDestination.m11 * adj01) + (toDestination.m12 * adj02));
        float out20 = ((toDestination.m20 * adj00) + (toDestination.m21 * adj01) + (toDestination.m22 * adj02));

        float out01 = ((toDestination.m00 * adj10) + (toDestination.m01 * adj11) + (toDestination.m02 * adj12));
        float out11 = ((toDestination.m10 * adj10) + (toDestination.m11 * adj11) + (toDestination.m12 * adj12));
        float out21 = ((toDestination.m20 * adj10) + (toDestination.m21 * adj11) + (toDestination.m22 * adj12));

        float out02 = ((toDestination.m00 * adj20) + (toDestination.m01 * adj21) + (toDestination.m02 * adj22));
        float out12 = ((toDestination.m10 * adj20) + (toDestination.m11 * adj21) + (toDestination.m12 * adj22));
        float out22 = ((toDestination.m20 * adj20) + (toDestination.m21 * adj21) + (toDestination.m22 * adj22));

        return new Homography(
                out00, out10, out20,
                out01, out11, out21,
                out02, out12, out22);
    }

    /**
     * @param points The input points that will be transformed.
     *               The result is also stored in it.
     */
    public void mapPoints(float[] points) {
        // Points are x, y pairs overwritten in place, and a trailing odd element is left
        // untouched. A point where w is 0 becomes infinite or NaN.
        for (int i = 0; i < points.length - 1; i += 2) {
            float srcX = points[i];
            float srcY = points[i + 1];

            float dstW = (srcX * m20) + (srcY * m21) + m22;
            float dstX = ((srcX * m00) + (srcY * m01) + m02) / dstW;
            float dstY = ((srcX * m10) + (srcY * m11) + m12) / dstW;

            points[i] = dstX;
            points[i + 1] = dstY;
        }
    }
}
