/*
 * Reads a position comment's index and its x and y coordinates as long properties narrowed to int.
 */
package app.model;

public class BinderPositionComment extends Feed {
    public int getPositionCommentIndex() {
        return (int) super.getLong2("position_comment_index");
    }

    public int getX() {
        return (int) super.getLong2("x");
    }

    public int getY() {
        return (int) super.getLong2("y");
    }
}
