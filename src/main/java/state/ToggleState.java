/*
 * Holds an enabled and a selected flag set at construction; only enabled has a getter.
 */
package state;

public class ToggleState {
    protected boolean enabled;
    protected boolean selected;

    public ToggleState( boolean enabled, boolean selected) {
        this.enabled = enabled;
        this.selected = selected;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
