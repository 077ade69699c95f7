/*
 * Turns a packed RGB color into appearance correlates such as hue, chroma and lightness under a
 * set of viewing conditions. fromRgb uses ViewingConditions.DEFAULT, whose precomputed adaptation
 * factors, luminance factor and white response are read throughout fromRgbAndConditions. The steps
 * are: linearize the channels, convert to XYZ and then to cone-like responses with CAT02, adapt
 * and compress each response, and derive the correlates from opponent and achromatic signals.
 * Results sit in an immutable instance, and Hct reads hue and chroma from it.
 */
package color.appearance;

import com.google.android.material.color.utilities.ColorUtils;

public final class ColorAppearance {
  // Converts XYZ to the RGB space used for chromatic adaptation.
  static final double[][] CAT02 = {
    {0.401288, 0.650173, -0.051461},
    {-0.250268, 1.204414, 0.045854},
    {-0.002079, 0.048952, 0.953127}
  };
  
  static final double[][] CAT02_INVERSE = {
    {1.8620678, -1.0112547, 0.14918678},
    {0.38752654, 0.62144744, -0.00897398},
    {-0.0158415, -0.03412294, 1.0499644}
  };
  
  private final double hue;
  private final double chroma;
  private final double lightness;
  private final double flChroma;
  private final double colorfulness;
  private final double saturation;
  private final double brightness;
  private final double redGreenAxis;
  private final double blueYellowAxis;
  
  private ColorAppearance(double hue,
                          double chroma,
                          double lightness,
                          double flChroma,
                          double colorfulness,
                          double saturation,
                          double brightness,
                          double redGreenAxis,
                          double blueYellowAxis) {
    this.hue = hue;
    this.chroma = chroma;
    this.lightness = lightness;
    this.flChroma = flChroma;
    this.colorfulness = colorfulness;
    this.saturation = saturation;
    this.brightness = brightness;
    this.redGreenAxis = redGreenAxis;
    this.blueYellowAxis = blueYellowAxis;
  }
  
  public static ColorAppearance fromRgb(int rgb) {
    return fromRgbAndConditions(rgb, ViewingConditions.DEFAULT);
  }
  
  
  static ColorAppearance fromRgbAndConditions(int rgb, ViewingConditions viewingConditions) {
    // Only the low 24 bits are read, so any alpha byte is ignored. Each 0..255 channel goes
    // through ColorUtils.linearized before the fixed matrix below produces XYZ.
    double redL = ColorUtils.linearized((rgb & 0xff0000) >> 16);
    double greenL = ColorUtils.linearized((rgb & 0x00ff00) >> 8);
    double blueL = ColorUtils.linearized((rgb & 0x0000ff));
    double x = 0.41233895 * redL + 0.35762064 * greenL + 0.18051042 * blueL;
    double y = 0.2126 * redL + 0.7152 * greenL + 0.0722 * blueL;
    double z = 0.01932141 * redL + 0.11916382 * greenL + 0.95034478 * blueL;
    double rC = CAT02[0][0] * x + CAT02[0][1] * y + CAT02[0][2] * z;
    double gC = CAT02[1][0] * x + CAT02[1][1] * y + CAT02[1][2] * z;
    double bC = CAT02[2][0] * x + CAT02[2][1] * y + CAT02[2][2] * z;
    // Per-channel factors from ViewingConditions scale each response toward the adapted white.
    // With full adaptation the white itself lands at 100 in each channel.
    double rD = viewingConditions.getRgbD()[0] * rC;
    double gD = viewingConditions.getRgbD()[1] * gC;
    double bD = viewingConditions.getRgbD()[2] * bC;
    // Compression runs on the magnitude and signum restores the sign, so a negative response stays
    // negative. A zero response gives 0 through both steps, as it does for black.
    double rAF = Math.pow(viewingConditions.getFl() * Math.abs(rD) / 100.0, 0.42);
    double gAF = Math.pow(viewingConditions.getFl() * Math.abs(gD) / 100.0, 0.42);
    double bAF = Math.pow(viewingConditions.getFl() * Math.abs(bD) / 100.0, 0.42);
    double rA = (Math.signum(rD) * 400.0 * rAF) / (rAF + 27.13);
    double gA = (Math.signum(gD) * 400.0 * gAF) / (gAF + 27.13);
    double bA = (Math.signum(bD) * 400.0 * bAF) / (bAF + 27.13);
    double a = (11.0 * rA + -12.0 * gA + bA) / 11.0;
    double b = (rA + gA - 2.0 * bA) / 9.0;
    double u = (20.0 * rA + 20.0 * gA + 21.0 * bA) / 20.0;
    double p2 = (40.0 * rA + 20.0 * gA + bA) / 20.0;
    double atan2 = Math.atan2(b, a);
    double atanDegrees = Math.toDegrees(atan2);
    // atan2 returns -180..180 degrees, so negative values are shifted up: -30 becomes 330, which
    // keeps hue in 0..360.
    double hue =
        atanDegrees < 0
            ? atanDegrees + 360.0
            : atanDegrees >= 360 ? atanDegrees - 360.0 : atanDegrees;
    double hueRadians = Math.toRadians(hue);
    double ac = p2 * viewingConditions.getNbb();
    // Lightness compares the achromatic signal with the white's aw. An ac equal to aw gives 100,
    // and black (ac 0) gives 0.
    double j = 100.0 * Math.pow(ac / viewingConditions.getAw(), viewingConditions.getSurround()
        * viewingConditions.getZ());
    double q =
        (4.0 / viewingConditions.getSurround())
            * Math.sqrt(j / 100.0)
            * (viewingConditions.getAw() + 4.0)
            * (viewingConditions.getFLRoot());
    // Hues below 20.14 wrap past 360 (10 becomes 370) before the cosine. The cosine takes the
    // angle in radians with 2 radians added.
    double huePrime = (hue < 20.14) ? hue + 360 : hue;
    double eHue = 0.25 * (Math.cos(Math.toRadians(huePrime) + 2.0) + 3.8);
    double p1 = 50000.0 / 13.0 * eHue * viewingConditions.getNc() * viewingConditions.getNcb();
    double t = p1 * Math.hypot(a, b) / (u + 0.305);
    double alpha = Math.pow(1.64 - Math.pow(0.29, viewingConditions.getN()), 0.73)
        * Math.pow(t, 0.9);
    double c = alpha * Math.sqrt(j / 100.0);
    double m = c * viewingConditions.getFLRoot();
    double s =
        50.0
            * Math.sqrt(
            (alpha * viewingConditions.getSurround()) / (viewingConditions.getAw() + 4.0));
    double jstar = (1.7000000000000002 * j) / (1.0 + 0.007 * j);
    double mstar = 1.0 / 0.0228 * Math.log1p(0.0228 * m);
    double astar = mstar * Math.cos(hueRadians);
    double bstar = mstar * Math.sin(hueRadians);
    return new ColorAppearance(hue, c, j, q, m, s, jstar, astar, bstar);
  }
  
  public double getChroma() {
    return chroma;
  }
  
  public double getHue() {
    return hue;
  }
}
