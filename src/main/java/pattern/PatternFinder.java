package pattern;

import O5.l_2;

import g6.r_2;

/**
 * <p>Base for readers that keep reusable count buffers and match counts against a set of patterns.</p>
 */
public abstract class PatternFinder extends r_2 {

  /**
   * Hide class constructor
   */
  protected PatternFinder() {
  }

  /**
   * Only strictly larger weights replace the pick, so ties go to the lowest index. weights must be
   * at least as long as buckets.
   */
  protected static void incrementMax(int[] buckets, float[] weights) {
    int bucket = 0;
    float maxValue = weights[0];
    for (int i = 1; i < buckets.length; i++) {
      float value = weights[i];
      if (value > maxValue) {
        bucket = i;
        maxValue = value;
      }
    }
    buckets[bucket]++;
  }

  /**
   * Mirror of incrementMax. Ties keep the lowest index.
   */
  protected static void decrementMin(int[] buckets,
                                   float[] weights) {
    int bucket = 0;
    float minValue = weights[0];
    for (int i = 1; i < buckets.length; i++) {
      float value = weights[i];
      if (value < minValue) {
        bucket = i;
        minValue = value;
      }
    }
    buckets[bucket]--;
  }

  /**
   * Checks whether the first two counts make up a fitting share of the first four counts
   * and the largest count stays below ten times the smallest one.
   *
   * @param counts the counts to check
   * @return true if both conditions hold
   */
  protected static boolean isFinderRatio(int[] counts) {
    int firstTwo = counts[0] + counts[1];
    // For example, counts 10,10,2,2 give 20/24 = 0.833, which is in range. If all four are zero,
    // 0/0 is NaN, fails both bounds, and the method returns false.
    float ratio = (float) firstTwo / (counts[2] + firstTwo + counts[3]);
    if (ratio >= 0.7916667f && ratio <= 0.89285713f) {
      int minCount = Integer.MAX_VALUE;
      int maxCount = Integer.MIN_VALUE;
      for (int count : counts) {
        if (count > maxCount) {
          maxCount = count;
        }
        if (count < minCount) {
          minCount = count;
        }
      }
      // Every entry of counts is checked here. For example, 10 < 2*10 passes.
      if (maxCount < minCount * 10) {
        return true;
      }
    }
    return false;
  }

  /**
   * Finds the first pattern that matches the given counts closely enough.
   *
   * @return the index of the matching pattern
   * @throws l_2 if no pattern matches
   */
  protected static int findBestPattern(int[] loadedCounts, int[][] patterns) throws l_2 {
    int numPatterns = patterns.length;
    // Pattern order matters: the first one scoring under 0.20 wins, not the lowest score.
    for (int i = 0; i < numPatterns; i++) {
      int[] pattern = patterns[i];
      float variance = e(loadedCounts, pattern, 0.45f);
      if (variance < 0.20f) {
        return i;
      }
    }
    // Also thrown when patterns is empty.
    throw l_2.a();
  }

  protected final int[] getCounts() {
    return counts;
  }

  protected final int[] getFullCounts() {
    return fullCounts;
  }

  protected final int[] getHalfCounts() {
    return halfCounts;
  }

  protected final int[] getHalfCountsB() {
    return halfCountsB;
  }

  protected final float[] getWeights() {
    return weights;
  }

  protected final float[] getValues() {
    return values;
  }

  private final int[] counts = new int[4];
  private final int[] fullCounts = new int[8];
  /**
   * Each half buffer is half the length of fullCounts, so 4 entries.
   */
  private final int[] halfCounts = new int[fullCounts.length / 2];
  private final int[] halfCountsB = new int[fullCounts.length / 2];
  private final float[] values = new float[4];
  private final float[] weights = new float[4];
}
