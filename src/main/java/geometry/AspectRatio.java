package geometry;

import android.os.Parcel;
import android.os.Parcelable;

import indexGroup.CallNotifier;

/**
 * Immutable aspect ratio such as 4:3 or 16:9.
 */
public class AspectRatio implements Comparable<AspectRatio>, Parcelable {
    // Two-level cache: width -> (height -> ratio)
    private static final CallNotifier<CallNotifier<AspectRatio>> CACHE = new CallNotifier<CallNotifier<AspectRatio>>(
            16);

    private final int width;
    private final int height;

    private AspectRatio(int x, int y) {
        width = x;
        height = y;
    }

    /**
     * Returns the aspect ratio for the given width and height. Normalization is
     * performed on the dimensions (e.g. 10:5 is returned as 2:1)
     */
    public static AspectRatio of(int width, int height) {
        // Dividing by the gcd first means 10:5 and 2:1 land on the same cache slot and return the
        // same instance, e.g. gcd(10,5)=5 gives 2:1.
        int gcd = gcd(width, height);
        width /= gcd;
        height /= gcd;

        // The cache is keyed by the reduced width, then by the reduced height, so each distinct
        // ratio is built at most once per key pair.
        CallNotifier<AspectRatio> sub = CACHE.get(width);
        if (sub == null) {
            // Not in cache, insert
            AspectRatio ratio = new AspectRatio(width, height);
            // A new inner map is made for a width seen for the first time, then stored under that
            // width.
            sub = new CallNotifier<AspectRatio>();
            sub.put(height, ratio);
            CACHE.put(width, sub);
            return ratio;
        } else {
            AspectRatio ratio = sub.get(height);
            if (ratio == null) {
                ratio = new AspectRatio(width, height);
                sub.put(height, ratio);
            }

            return ratio;
        }
    }

    /**
     * Parses an input string formatted as "x:y" (e.g. "16:9") returning the
     * corresponding AspectRatio.
     *
     * @throws IllegalArgumentException if the string is malformed
     */
    public static AspectRatio parse(String desc) {
        // Only the first colon splits the string, so "4:3:1" passes "3:1" to parseInt and fails as
        // malformed.
        int colon = desc.indexOf(':');
        if (colon == -1) {
            throw new IllegalArgumentException("Malformed aspect ratio: " + desc);
        }

        try {
            // Negative values parse and go on to of() like any other numbers.
            int x = Integer.parseInt(desc.substring(0, colon));
            int y = Integer.parseInt(desc.substring(colon + 1));
            return AspectRatio.of(x, y);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Malformed aspect ratio: " + desc, e);
        }
    }

    /**
     * Euclid's algorithm on the raw arguments, e.g. (16,9) gives 1 and (1920,1080) gives 120. With
     * a zero height it returns the width, and gcd(0,0) is 0, so callers dividing by it would throw
     * ArithmeticException.
     */
    private static int gcd(int width, int height) {
        int a, b;
        a = width;
        b = height;
        while (b != 0) {
            int temp = a % b;
            a = b;
            b = temp;
        }

        return a;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int compareTo(AspectRatio another) {
        // Equal ratios return 0. Otherwise the sign of the float difference decides, so two
        // different ratios that round to the same float compare as -1 both ways.
        if (this.equals(another)) {
            return 0;
        } else if (this.getRatio() - another.getRatio() > 0) {
            return 1;
        } else {
            return -1;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (this == o)
            return true;

        if (o instanceof AspectRatio) {
            AspectRatio c = (AspectRatio) o;
            return (this.width == c.width) && (this.height == c.height);
        } else {
            return false;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public int hashCode() {
        // Rotate x around 16 bits and xor y to it
        return (width << 16 | width >>> 16) ^ height;
    }

    /**
     * Returns the inverse of this ratio simply by swapping x and y. For instance 16:9
     * returned as 9:16.*/
    public AspectRatio inverse() {
        return AspectRatio.of(height, width);
    }

    /**
     * @return true if this aspect ratio matches the one of given size.
     */
    public boolean matchesSize(Size2 size) {
        // The size is reduced the same way of() reduces, so 1920x1080 becomes 16:9 and matches
        // that ratio.
        int gcd = gcd(size.getWidth(), size.getHeight());
        int width = size.getWidth() / gcd;
        int height = size.getHeight() / gcd;
        return this.width == width && this.height == height;
    }

    /**
     * Returns the ratio formed by the dimensions as a float (e.g. 16:9 -> 1.778) */
    public float getRatio() {
        // The float division happens after the cast, so 16:9 gives about 1.778 rather than the
        // integer 1.
        return (float) width / height;
    }

    @Override
    public String toString() {
        return width + ":" + height;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Width is written before height, and createFromParcel reads them back in that same order.
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Parcelable.Creator<AspectRatio> CREATOR = new Parcelable.Creator<AspectRatio>() {
        public AspectRatio createFromParcel(Parcel in) {
            // This goes through of(), so the unparcelled value comes out reduced and cached.
            return AspectRatio.of(in.readInt(), in.readInt());
        }

        public AspectRatio[] newArray(int size) {
            return new AspectRatio[size];
        }
    };
}
