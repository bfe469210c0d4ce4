/*
 * Holds a 2x3 matrix that map-to-view code builds with translate and scale and then applies to
 * packed x,y arrays; inverseTransform solves the same matrix for view-to-map. Each builder call
 * multiplies on the right, so the call made last acts on the points first.
 */
package geom;

/**
 * Two-dimensional affine transformation in double precision, from map to view coordinates.
 * translate and scale are applied before the transformation built so far, as in java.awt.geom.
 */
public class AffineTransform {

    // x' = m00 * x + m01 * y + m02, y' = m10 * x + m11 * y + m12
    private double m00 = 1.0;
    private double m01 = 0.0;
    private double m02 = 0.0;
    private double m10 = 0.0;
    private double m11 = 1.0;
    private double m12 = 0.0;

    public AffineTransform() {
    }

    public void translate(double tx, double ty) {
        // The translation is given in the coordinates before the current matrix: after scale(2,2),
        // translate(5,0) moves view points by 10.
        m02 += m00 * tx + m01 * ty;
        m12 += m10 * tx + m11 * ty;
    }

    public void scale(double sx, double sy) {
        // Scaling multiplies only the matrix columns, so the existing offset m02/m12 stays as it
        // is.
        m00 *= sx;
        m10 *= sx;
        m01 *= sy;
        m11 *= sy;
    }

    /**
     * Transforms n points given as x,y pairs.
     */
    public void transform(double[] src, int srcOff, double[] dst, int dstOff, int n) {
        for (int i = 0; i < n; i++) {
            // Both values of a pair are read before it is written, so src and dst may be the same
            // array at the same offset.
            double x = src[srcOff + 2 * i];
            double y = src[srcOff + 2 * i + 1];
            dst[dstOff + 2 * i] = m00 * x + m01 * y + m02;
            dst[dstOff + 2 * i + 1] = m10 * x + m11 * y + m12;
        }
    }

    /**
     * Transforms n view points back to map coordinates.
     *
     * @throws TransformException when the transformation can't be inverted
     */
    public void inverseTransform(double[] src, int srcOff, double[] dst, int dstOff, int n) {
        double det = m00 * m11 - m01 * m10;
        // A zero scale such as scale(0,1) gives det 0; NaN or infinite entries are refused too,
        // before any point is written.
        if (det == 0.0 || Double.isNaN(det) || Double.isInfinite(det)) {
            throw new TransformException("transformation can't be inverted, determinant " + det);
        }
        for (int i = 0; i < n; i++) {
            double x = src[srcOff + 2 * i] - m02;
            double y = src[srcOff + 2 * i + 1] - m12;
            // The offset is removed first, then the inverse of the 2x2 part is applied.
            dst[dstOff + 2 * i] = (m11 * x - m01 * y) / det;
            dst[dstOff + 2 * i + 1] = (m00 * y - m10 * x) / det;
        }
    }

    public void transformToFloat(double[] src, int srcOff, float[] dst, int dstOff, int n) throws TransformException {
        for (int i = 0; i < n; i++) {
            double x = src[srcOff + 2 * i];
            double y = src[srcOff + 2 * i + 1];
            dst[dstOff + 2 * i] = (float) (m00 * x + m01 * y + m02);
            dst[dstOff + 2 * i + 1] = (float) (m10 * x + m11 * y + m12);
        }
    }
}
