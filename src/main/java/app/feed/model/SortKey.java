/*
 * Key built from a range code and a visibility flag, with an enabled flag that defaults to true.
 * Equality compares range codes only, except for code 22, which compares ordering entries and is
 * false when this key's ordering is null. hashCode always uses only the range code.
 */
package app.feed.model;

import app.chat.ChatFeed;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SortKey {

  /**
   * Shared keys with range codes -10 and 500, neither of them visible.
   */
  public static final SortKey LOW_PRIORITY = new SortKey(-10, false);
  public static final SortKey HIGH_PRIORITY = new SortKey(500, false);

  private ChatFeed.ChatEntry ordering;
  private boolean visible;
  private boolean enabled = true;
  private int rangeCode;

  public SortKey(int rangeCode, boolean visible) {
    this.rangeCode = rangeCode;
    this.visible = visible;
  }

  public ChatFeed.ChatEntry getOrdering() {
    return ordering;
  }

  public int getRangeCode() {
    return rangeCode;
  }

  public boolean isVisible() {
    return visible;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final SortKey sortKey = (SortKey) o;

    if (getRangeCode() == 22) {
      return (ordering != null) ? ordering.equals(sortKey.getOrdering()) : false;
    } else {
      return new EqualsBuilder().append(rangeCode, sortKey.rangeCode).isEquals();
    }
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public int hashCode() {
    // Seeds 17 and 37 with rangeCode as the only input, matching the non-22 branch of equals.
    return new HashCodeBuilder(17, 37).append(rangeCode).toHashCode();
  }
}
