package image;

/**
 * The size of the device screen in pixels (the floating meet window docks against it).
 */
public class ScreenSize {
    public float width;
    public float height;

    @Override
    public String toString() {
        return "ScreenSize{width=" + width + ", height=" + height + "}";
    }
}
