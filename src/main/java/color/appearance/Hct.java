/*
 * Wraps an ARGB color together with its hue and chroma, taken from ColorAppearance under default
 * viewing conditions, and its tone as L* from ColorUtils. All four fields are set together in
 * setInternalArgb, which the private constructor calls, so fromInt and fromXyz both return fully
 * computed values.
 */
package color.appearance;

import com.google.android.material.color.utilities.ColorUtils;
import com.google.android.material.color.utilities.HctSolver;

public final class Hct {
  private double hue;
  private double chroma;
  private double tone;
  private int argb;
  
  private Hct(int argb) {
    setInternalArgb(argb);
  }
  
  
  public static Hct fromXyz(double x, double y, double z) {
    int argb = ColorUtils.argbFromXyz(x, y, z);
    return new Hct(argb);
  }
  
  public static Hct fromInt(int argb) {
    return new Hct(argb);
  }
  
  private void setInternalArgb(int argb) {
    this.argb = argb;
    ColorAppearance appearance = ColorAppearance.fromRgb(argb);
    hue = appearance.getHue();
    chroma = appearance.getChroma();
    tone = ColorUtils.lstarFromArgb(argb);
  }
  
  public double getChroma() {
    return chroma;
  }
  
  public double getHue() {
    return hue;
  }
  
  public int toInt() {
    return argb;
  }
}
