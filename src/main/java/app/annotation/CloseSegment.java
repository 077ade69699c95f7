/*
 * Ends a subpath and always reports the fixed command "Z", with no coordinates.
 */
package app.annotation;

public class CloseSegment implements PathSegment {

    public String getCommand() {
        return "Z";
    }

    public SegmentType getType() {
        return SegmentType.close;
    }

}
