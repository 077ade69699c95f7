package app.team.contract;

import androidx.annotation.NonNull;

import app.mvp.MxView;

import app.model.UserBinder;

import java.util.Collection;

/**
 * View for the members screen, which shows active, pending, guest and removed members as separate
 * lists.
 */
public interface MembersView extends MxView {

    void showActiveMembers(@NonNull Collection<UserBinder> list);

    void showPendingMembers(@NonNull Collection<UserBinder> list);

    void showGuests(@NonNull Collection<UserBinder> list);

    void showRemovedMembers(@NonNull Collection<UserBinder> list);

    /**
     * Toggles the pull-to-refresh indicator.
     */
    void setRefreshing(boolean value);
}
