package app.common;

/**
 * Whether a fragment's list is on screen: resumed, not hidden and visible to the user (a fragment
 * starts visible to the user, not resumed, not hidden).
 */
public class RequestFlags {
    private boolean hidden;
    private boolean resumed;
    private boolean userVisible = true;

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setResumed(boolean resumed) {
        this.resumed = resumed;
    }

    public void setUserVisible(boolean userVisible) {
        this.userVisible = userVisible;
    }

    public boolean isVisible() {
        return resumed && !hidden && userVisible;
    }
}
