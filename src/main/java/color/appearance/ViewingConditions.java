/*
 * Precomputes the viewing-condition terms that ColorAppearance.fromRgbAndConditions reads:
 * per-channel adaptation factors, the luminance factor fl and its fourth root, the background
 * ratio n, induction factors and the white's achromatic response aw. create derives all of them in
 * one pass from a white point, an adapting luminance, a background L*, a surround and a
 * discounting flag. All fields are final after that. DEFAULT is built from the D65 white, a
 * background of L* 50 and surround 2.
 */
package color.appearance;

import com.google.android.material.color.utilities.ColorUtils;
import com.google.android.material.color.utilities.MathUtils;

public final class ViewingConditions {
  
  public static final ViewingConditions DEFAULT =
      create(
          new double[]{
              ColorUtils.whitePointD65()[0],
              ColorUtils.whitePointD65()[1],
              ColorUtils.whitePointD65()[2],
          },
          (ColorUtils.yFromLstar(50.0) * 63.66197723675813) / 100.0,
          50.0,
          2.0,
          false);
  
  private final double n;
  private final double aw;
  private final double nbb;
  private final double ncb;
  private final double surround;
  private final double nc;
  private final double[] rgbD;
  private final double fl;
  private final double fLRoot;
  private final double z;
  
  private ViewingConditions(double n,
                            double aw,
                            double nbb,
                            double ncb,
                            double surround,
                            double nc,
                            double[] rgbD,
                            double fl,
                            double fLRoot,
                            double z) {
    this.n = n;
    this.aw = aw;
    this.nbb = nbb;
    this.ncb = ncb;
    this.surround = surround;
    this.nc = nc;
    this.rgbD = rgbD;
    this.fl = fl;
    this.fLRoot = fLRoot;
    this.z = z;
  }
  
  
  static ViewingConditions create(double[] whitePoint,
                                  double adaptingLuminance,
                                  double backgroundLstar,
                                  double surround,
                                  boolean discountingIlluminant) {
    double[][] matrix = ColorAppearance.CAT02;
    double[] xyz = whitePoint;
    double rW = xyz[0] * matrix[0][0] + xyz[1] * matrix[0][1] + xyz[2] * matrix[0][2];
    double gW = xyz[0] * matrix[1][0] + xyz[1] * matrix[1][1] + xyz[2] * matrix[1][2];
    double bW = xyz[0] * matrix[2][0] + xyz[1] * matrix[2][1] + xyz[2] * matrix[2][2];
    // Surround 2 gives f = 1.0, which picks the upper interpolation: lerp(0.59, 0.69, 1) = 0.69.
    // Surround 0 gives f = 0.8 and c = 0.525.
    double f = 0.8 + (surround / 10.0);
    double c =
        (f >= 0.9)
            ? MathUtils.lerp(0.59, 0.69, ((f - 0.9) * 10.0))
            : MathUtils.lerp(0.525, 0.59, ((f - 0.8) * 10.0));
    double d =
        discountingIlluminant
            ? 1.0
            : f * (1.0 - ((1.0 / 3.6) * Math.exp((-adaptingLuminance - 42.0) / 92.0)));
    // The degree of adaptation d is clamped to 0..1. Discounting the illuminant forces full
    // adaptation.
    d = MathUtils.clampDouble(0.0, 1.0, d);
    double nc = f;
    // With d = 1 each factor is 100 divided by the white's response, which normalizes the white to
    // 100. With d = 0 each factor is 1 and responses pass through unscaled.
    double[] rgbD = new double[]{
        d * (100.0 / rW) + 1.0 - d,
        d * (100.0 / gW) + 1.0 - d,
        d * (100.0 / bW) + 1.0 - d
    };
    double k = 1.0 / (5.0 * adaptingLuminance + 1.0);
    double k4 = k * k * k * k;
    double k4F = 1.0 - k4;
    double fl = (k4 * adaptingLuminance) + (0.1 * k4F * k4F * Math.cbrt(5.0 * adaptingLuminance));
    // n is the background's Y relative to the white's Y, so whitePoint[1] must be nonzero.
    double n = ColorUtils.yFromLstar(backgroundLstar) / whitePoint[1];
    double z = 1.48 + Math.sqrt(n);
    double nbb = 0.725 / Math.pow(n, 0.2);
    double ncb = nbb;
    double[] rgbAFactors = new double[]{
        Math.pow((fl * rgbD[0] * rW) / 100.0, 0.42),
        Math.pow((fl * rgbD[1] * gW) / 100.0, 0.42),
        Math.pow((fl * rgbD[2] * bW) / 100.0, 0.42)
    };
    double[] rgbA = new double[]{
        (400.0 * rgbAFactors[0]) / (rgbAFactors[0] + 27.13),
        (400.0 * rgbAFactors[1]) / (rgbAFactors[1] + 27.13),
        (400.0 * rgbAFactors[2]) / (rgbAFactors[2] + 27.13)
    };
    // aw runs the adapted white through the same compression ColorAppearance uses, so a color with
    // the white's response gets lightness 100.
    double aw = ((2.0 * rgbA[0]) + rgbA[1] + (0.05 * rgbA[2])) * nbb;
    // The surround slot receives c, not the surround argument, and nc receives f. getSurround and
    // getNc therefore return those derived values.
    return new ViewingConditions(n, aw, nbb, ncb, c, nc, rgbD, fl, Math.pow(fl, 0.25), z);
  }
  
  public double getAw() {
    return aw;
  }
  
  double getSurround() {
    return surround;
  }
  
  double getFl() {
    return fl;
  }
  
  public double getFLRoot() {
    return fLRoot;
  }
  
  public double getN() {
    return n;
  }
  
  public double getNbb() {
    return nbb;
  }
  
  double getNc() {
    return nc;
  }
  
  double getNcb() {
    return ncb;
  }

  public double[] getRgbD() {
    return rgbD;
  }
  
  double getZ() {
    return z;
  }
}
