/*
 * Immutable pair of ints compared by both values, whose toString gives first(second), for example
 * 3(5). The hash is first XOR second, so (3,5) and (5,3) both hash to 6 yet stay unequal.
 */
package pattern;

public class GridPoint {

  private final int first;
  private final int second;

  public GridPoint(int first, int second) {
    this.first = first;
    this.second = second;
  }

  public final int getSecond() {
    return second;
  }

  public final int getFirst() {
    return first;
  }

  @Override
  public final boolean equals(Object o) {
    if (!(o instanceof GridPoint)) {
      return false;
    }
    GridPoint other = (GridPoint) o;
    return first == other.first && second == other.second;
  }

  @Override
  public final int hashCode() {
    return first ^ second;
  }

  @Override
  public final String toString() {
    return first + "(" + second + ')';
  }
}
