package app.image;

/**
 * A size in pixels (UIDeviceHelper.getScreenSize: the display's width and height).
 */
public class MemberRequestsView {

    public float width;

    public float height;
}
