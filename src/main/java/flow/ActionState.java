package flow;

/**
 * What a member may do on a binder's pages, as a mask of privilege bits (the server's
 * board_owner/editor/viewer_privileges). No bit set means the actions are off.
 */
public class ActionState {
    private final long privileges;

    public ActionState(long privileges) {
        this.privileges = privileges;
    }

    public boolean isEnabled() {
        return privileges != 0;
    }
}
