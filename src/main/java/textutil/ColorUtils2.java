/*
 * Replaces a colour int's top byte: withAlpha(0xFF112233, 0x80) gives 0x80112233.
 */
package textutil;

public abstract class ColorUtils2 {
    public static int withAlpha(int color, int alpha2) {
        return color & 0x00ffffff | (alpha2 << 24);
    }
    
}
