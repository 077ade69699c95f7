/*
 * Immutable width and height pair ordered by area; equality needs both sides to match, and the
 * hash rotates width by half an int and XORs height.
 */
package geometry;

public class Size2 implements Comparable<Size2> {

    private final int width;
    private final int height;

    public Size2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int compareTo(Size2 another) {
        // Returns the difference of areas: 4x3 against 2x2 gives 12 - 4 = 8, and 6x2 against 4x3
        // gives 0 although they are not equal.
        return width * height - another.width * another.height;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (o instanceof Size2) {
            Size2 size = (Size2) o;
            return width == size.width && height == size.height;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // rotate width by 16 bits and xor height to it
        return height ^ ((width << (Integer.SIZE / 2)) | (width >>> (Integer.SIZE / 2)));
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
