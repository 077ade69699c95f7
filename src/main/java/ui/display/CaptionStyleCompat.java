package ui.display;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.accessibility.CaptioningManager;

import app.notification3.Util;

/** Represents a caption style. */
public final class CaptionStyleCompat {

  /** Default caption style. */
  public static final CaptionStyleCompat DEFAULT =
      new CaptionStyleCompat(
          /* foregroundColor= */ Color.WHITE,
          /* backgroundColor= */ Color.BLACK,
          /* windowColor= */ Color.TRANSPARENT,
          /* edgeType= */ CaptioningManager.CaptionStyle.EDGE_TYPE_NONE,
          /* edgeColor= */ Color.WHITE,
          /* typeface= */ null);

  /** The preferred foreground color for captions. */
  public final int foregroundColor;

  /** The preferred background color for captions. */
  public final int backgroundColor;

  /**
   * The color of the window for captions. On API levels below 21, the background of the caption
   * window box is not configurable and this field is set to {@link Color#TRANSPARENT}.
   */
  public final int windowColor;

  /** The preferred edge type for captions. */
  public final int edgeType;

  /** The color to use for the edge if {@link #edgeType} is not none. */
  public final int edgeColor;

  /** The preferred {@link Typeface} for displaying captions. May be null. */
  public final Typeface typeface;

  /** Creates a CaptionStyle object from a {@link CaptioningManager.CaptionStyle}. */
  public static CaptionStyleCompat fromCaptionStyle(CaptioningManager.CaptionStyle captionStyle) {
    // The has* checks are used only on API 21 and above. Older levels copy every field as is.
    return Util.SDK_INT >= 21
        ? fromPlatformCaptionStyle(captionStyle)
        : fromLegacyCaptionStyle(captionStyle);
  }

  /**
   * Creates a caption style.
   *
   * @param foregroundColor The preferred foreground color.
   * @param backgroundColor The preferred background color.
   * @param windowColor The preferred window color.
   * @param edgeType The preferred edge type.
   * @param edgeColor The preferred edge color.
   * @param typeface The preferred typeface, or null.
   */
  public CaptionStyleCompat(
      int foregroundColor,
      int backgroundColor,
      int windowColor,
      int edgeType,
      int edgeColor,
      Typeface typeface) {
    // Values are stored unchecked. typeface may be null.
    this.foregroundColor = foregroundColor;
    this.backgroundColor = backgroundColor;
    this.windowColor = windowColor;
    this.edgeType = edgeType;
    this.edgeColor = edgeColor;
    this.typeface = typeface;
  }

  /**
   * windowColor is always TRANSPARENT here, as the windowColor field documents for levels below
   * 21.
   */
  private static CaptionStyleCompat fromLegacyCaptionStyle(
      CaptioningManager.CaptionStyle captionStyle) {
    return new CaptionStyleCompat(
        captionStyle.foregroundColor,
        captionStyle.backgroundColor,
        /* windowColor= */ Color.TRANSPARENT,
        captionStyle.edgeType,
        captionStyle.edgeColor,
        captionStyle.getTypeface());
  }

  /**
   * Any attribute the platform style reports as unset takes the matching DEFAULT field. The
   * typeface is passed through even when null.
   */
  private static CaptionStyleCompat fromPlatformCaptionStyle(
      CaptioningManager.CaptionStyle captionStyle) {
    return new CaptionStyleCompat(
        captionStyle.hasForegroundColor()
            ? captionStyle.foregroundColor
            : DEFAULT.foregroundColor,
        captionStyle.hasBackgroundColor()
            ? captionStyle.backgroundColor
            : DEFAULT.backgroundColor,
        captionStyle.hasWindowColor() ? captionStyle.windowColor : DEFAULT.windowColor,
        captionStyle.hasEdgeType() ? captionStyle.edgeType : DEFAULT.edgeType,
        captionStyle.hasEdgeColor() ? captionStyle.edgeColor : DEFAULT.edgeColor,
        captionStyle.getTypeface());
  }
}
