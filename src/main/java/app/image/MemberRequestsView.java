package app.image;

/**
 * A size in pixels (UIDeviceHelper.getScreenSize: the display's width and height; some callers
 * read them as x and y, as of a Point).
 */
public class MemberRequestsView {

    public float width;

    public float height;

    public int x;

    public int y;
}
