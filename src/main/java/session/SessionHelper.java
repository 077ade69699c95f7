package session;

/**
 * What an embedding app decides about the people of a meeting (app.widget.Overlay, the overlay of
 * a cached MeetControls): whether someone who has not answered may be invited again.
 */
public interface SessionHelper {
    boolean canInvite();
}
