package app.actionitem;

import java.util.List;

/** The "Your team" list screen as BinderPresenter sees it. */
public interface Attachment {
    /** Shows the list's entries (already ordered). */
    void showEntries(List<BinderEntry> entries);

    /** The members' presence changed: redraw their presence marks. */
    void refreshPresence();
}
