/*
 * Holds one annotation tool entry: a fixed numeric id set at construction, a mutable selected flag
 * that the list toggles, and a badge number that stays zero until setBadge is called.
 */
package annotation.tools;

public class AnnotationTool {
    private int toolId;
    private int badge;
    private boolean selected;

    public AnnotationTool(int id, boolean selected) {
        this.toolId = id;
        this.selected = selected;
    }

    public int getToolId() {
        return toolId;
    }

    public int getBadge() {
        return badge;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }
}
