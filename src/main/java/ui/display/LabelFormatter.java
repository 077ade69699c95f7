package ui.display;

import media.Format;

/** Provides a textual representation of a {@link Format}. */
public interface LabelFormatter {

  /**
   * Returns a textual representation of the specified {@link Format}.
   *
   * @param format A {@link Format}.
   * @return A textual representation of the {@link Format}.
   */
  String getTrackLabel(Format format);
}
