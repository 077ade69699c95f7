package app.actionitem;

import app.mvp.MxView;

import java.util.List;

/**
 * The "Your team" list screen as BinderPresenter sees it; it is also the view and the status
 * callbacks a call started from the list reports to (MeetActionUtils.handleStartAudioCall).
 */
public interface Attachment extends MxView, ActionItemCallbacks {
    /** Shows the list's entries (already ordered). */
    void showEntries(List<BinderEntry> entries);

    /** The members' presence changed: redraw their presence marks. */
    void refreshPresence();
}
