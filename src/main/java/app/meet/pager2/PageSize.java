/*
 * Holds a page's width and height, with equality and hashing defined on both values.
 */
package app.meet.pager2;

public class PageSize {
    public long width = 0L;
    public long height = 0L;

    public PageSize() {
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof PageSize)) {
            return false;
        } else {
            PageSize size = (PageSize)other;
            // Equal only when both widths and both heights match.
            return this.width != size.width ? false : this.height == size.height;
        }
    }

    @Override
    public int hashCode() {
        // Follows equals; for example, width 1 and height 2 give 1 * 31 + 2 = 33.
        return Long.valueOf(this.width).hashCode() * 31 + Long.valueOf(this.height).hashCode();
    }

    @Override
    public String toString() {
        return "Size{width=" + this.width + ", height=" + this.height + '}';
    }

    public PageSize(long width, long height) {
        this.width = width;
        this.height = height;
    }
}
