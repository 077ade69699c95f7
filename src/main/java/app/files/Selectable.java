package app.files;

public interface Selectable {
    long getItemId();
    int getPosition();

    void setActivated(boolean activated);
    /**
     * Sets whether the hosting view holder is selectable.
     */
    void setSelectable(boolean canSelect);
}
