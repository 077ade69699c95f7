/*
 * Value holder for a detected number, its bit array, and two points on the same clipY row, at
 * textX and at binX. Equality and hash use the number alone, so results with equal numbers
 * collapse into one entry in a set.
 */
package pattern;

import O5.q_2;

public final class DetectionResult {

  private final int number;
  private final int[] bits;
  private final q_2[] points;

  public DetectionResult(int number, int[] bits, int textX, int binX, int clipY) {
    this.number = number;
    this.bits = bits;
    points = new q_2[] { new q_2(textX, clipY), new q_2(binX, clipY) };
  }

  public q_2[] getPoints() {
      return points;
  }

  public int[] getBits() { return bits; }

  public int getNumber() { return number; }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof DetectionResult)) {
      return false;
    }
    DetectionResult other = (DetectionResult)o;
    return number == other.number;
  }

  @Override
  public int hashCode() {
    return number;
  }

}
