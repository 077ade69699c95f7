/*
 * Decides whether to show a persistent Snackbar banner warning that binder members are out of
 * office, offline or idle, and keeps that banner current. checkAndShowAlert stores its arguments,
 * narrows the members with getEffectMembers and queries their presence. checkPresence then sends
 * the results to an out-of-office-only check for internal users, or to an
 * offline/idle/out-of-office check for everyone else. Those checks build a message and an optional
 * detail, hand them to the inner PingUserAlertsDialog to create or update the Snackbar, and then
 * record each shown user's recurringEnd in the static cacheValue so an unchanged state is skipped
 * next time. While the banner is shown, a presence listener is registered; updates for users in
 * the banner can call refreshOooBanner, which clears the cache and reruns the check with isUpdate
 * true.
 */
package com.belrazo.binder.ui.common;

import app.binder.PresenceInteractor.PresenceData;

import app.binder.ResultCallback2;
import app.binder.SessionManager;
import app.branding.BrandingManager;
import app.collab.MepCoreManager;
import app.collab.PresenceManager;
import app.core2.ApplicationDelegate;
import app.image.BinderUtil;
import app.image.UserNames;
import app.meet.client.FeatureConfig;
import app.model.BoardUserGroup;
import app.model.User;
import app.model.UserBinder;
import app.util.StringUtils;

import android.content.Context;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXBackupUserItemView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one anchor view and owns one dialog; the binder, ids, members and listener
 * from the latest checkAndShowAlert call are kept so refreshOooBanner can repeat the same query.
 */
public final class PingUserAlertsManager {

    private static final String TAG = "PingUserAlertsManager";

    /**
     * Static, so every instance shares it; holds a JSON object whose values are strings, written
     * by updateUserTag, read by getLastShowTime and reset to empty by refreshOooBanner.
     */
    public static String cacheValue = ""; // userId -> recurringEnd

    /**
     * Taken from the org manager once; used both to query presence and to add or remove the batch
     * presence listener.
     */
    private final PresenceManager presenceManager;
    private Context context;
    private View anchorView;
    /**
     * Filled by getEffectMembers with the filtered members keyed by user id;
     * checkOfflineIdleStatus reads it to tell whether a backup user is already a binder member.
     */
    private final Map<String, BoardUserGroup> membersById;
    /**
     * Reset to null at the start of every offline/idle check and set only when the binder owner's
     * presence names an owner who is not a member; read by the presence listener and
     * getBackupUser.
     */
    private User backupUser;
    /**
     * Set to the binder's session user by checkOfflineIdleStatus and cleared by the snackbar's
     * onDismissed callback, so the presence listener compares against it only while a banner is
     * up.
     */
    private User binderOwner;
    /**
     * Only assigned here, in the constructor, so the dialog's snackbar and entity persist across
     * checks of this manager.
     */
    private PingUserAlertsDialog dialog;

    public PingUserAlertsManager(Context context, View anchorView) {
        this.context = context;
        this.anchorView = anchorView;
        this.presenceManager = MepCoreManager.getInstance().getOrgManager();
        this.dialog = new PingUserAlertsDialog();
        this.membersById = new HashMap<>();
    }

    /**
     * Called by the banner's invite button with the user that was bound when the backup row was
     * shown, after the network check passes.
     */
    public interface InviteListener {
        void onInvite(User user);
    }

    /**
     * Snapshot of what one banner shows; the three presence lists are set after construction by
     * showAlert and are what containsMember searches.
     */
    class AlertEntity {
        Context context;
        View view;
        String message; // display message
        String detail; // detail message
        /**
         * Callers pass true for several users or a single offline user; together with hasIdleUser
         * it picks the banner icon in getIconRes.
         */
        boolean hasOfflineUser;
        final boolean hasIdleUser;
        User backupUser;
        User binderOwner;
        List<PresenceData> oooUsers;
        List<PresenceData> offlineUsers;
        List<PresenceData> idleUsers;

        public AlertEntity(
                Context context,
                View view,
                String message,
                String detail,
                boolean hasOfflineUser,
                boolean hasIdleUser,
                User backupUser,
                User binderOwner) {
            this.context = context;
            this.view = view;
            this.message = message;
            this.detail = detail;
            this.hasOfflineUser = hasOfflineUser;
            this.hasIdleUser = hasIdleUser;
            this.backupUser = backupUser;
            this.binderOwner = binderOwner;
        }

        /**
         * Used in debug logs; it leaves out the three presence lists and binderOwner.
         */
        @Override
        public String toString() {
            return "Entity{"
                    + "context="
                    + context
                    + ", view="
                    + view
                    + ", message='"
                    + message
                    + '\''
                    + ", detail='"
                    + detail
                    + '\''
                    + ", hasOfflineUser='"
                    + hasOfflineUser
                    + '\''
                    + ", hasIdleUser='"
                    + hasIdleUser
                    + '\''
                    + ", backupUser='"
                    + backupUser
                    + '\''
                    + '}';
        }
    }

    /**
     * Wraps at most one Snackbar at a time; the Snackbar is rebuilt when the anchor view changes
     * or after hideSnackbar has dropped it, and is otherwise updated in place.
     */
    class PingUserAlertsDialog {

        private static final String TAG = "PingUserAlertsDialog";

        /**
         * These view fields are looked up again from the freshly inflated layout each time
         * createSnackbar runs, so they always point at the current banner.
         */
        TextView messageView;
        TextView detailView;
        private View entityView;
        private Snackbar snackbar;
        private ImageView logoView;
        private MXBackupUserItemView backupUserView;
        private TextView dismissView;
        private TextView inviteView;
        private ImageView closeView;
        private ImageView foldView;

        /**
         * Both are replaced on every showAlert call; callback is registered on each Snackbar that
         * createSnackbar builds.
         */
        private InviteListener listener;
        private Snackbar.Callback callback;

        /**
         * Last entity passed to showAlert; containsMember and isStatusChanged compare incoming
         * presence against it.
         */
        private AlertEntity entity;
        private boolean shown = false;

        public PingUserAlertsDialog() {}

        /**
         * Builds an indefinite Snackbar on the entity's view, hides the Snackbar's own first child
         * and inserts the custom layout at index 0 in its place; it also stores the result in the
         * snackbar field, which showEntity relies on.
         */
        private Snackbar createSnackbar(AlertEntity entity) {
            Log.d(TAG, "createSnackbar: entity: {}", entity.toString());
            snackbar = Snackbar.make(entity.view, entity.message, Snackbar.LENGTH_INDEFINITE);
            Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
            // Hiding the built-in content child means the message passed to Snackbar.make is never
            // visible; the text shown comes from messageView instead.
            layout.getChildAt(0).setVisibility(View.GONE);
            int theme = BrandingManager.getInstance().getThemeRes(entity.context);
            // The inflater is cloned into a context wrapped with the branding theme, so the custom
            // layout resolves theme attributes from that theme rather than the caller's.
            ContextThemeWrapper contextWrapper = new ContextThemeWrapper(entity.context, theme);
            LayoutInflater inflater = LayoutInflater.from(entity.context);
            inflater = inflater.cloneInContext(contextWrapper);
            View view =
                    inflater.inflate(R.layout.layout_ping_user_alerts_dialog, null);
            messageView = view.findViewById(R.id.tv_message);
            detailView = view.findViewById(R.id.tv_detail);
            logoView = view.findViewById(R.id.iv_logo);
            backupUserView = view.findViewById(R.id.backup_user_view);
            dismissView = view.findViewById(R.id.tv_dismiss);
            inviteView = view.findViewById(R.id.tv_invite);
            closeView = view.findViewById(R.id.iv_close);
            foldView = view.findViewById(R.id.iv_fold);
            // Each new banner starts with the fold arrow in its collapsed position.
            foldView.setRotation(0);
            closeView.setOnClickListener(v -> onCloseClick(v));
            dismissView.setOnClickListener(v -> onDismissClick(v));
            // Padding is removed so the inserted layout fills the Snackbar edge to edge.
            layout.setPadding(0, 0, 0, 0);
            layout.addView(view, 0);
            // this.callback must already be set, which showAlert does before calling showEntity.
            snackbar.addCallback(callback);
            return snackbar;
        }

        /**
         * Offline icon when either flag is set, otherwise the out-of-office icon; for example two
         * out-of-office users arrive with hasOfflineUser true and so get the offline icon.
         */
        private int getIconRes(AlertEntity entity) {
            return entity.hasOfflineUser || entity.hasIdleUser
                    ? R.drawable.ic_offline
                    : R.drawable.ic_out_of_office_solid;
        }

        private void onCloseClick(View view) {
            hideSnackbar();
        }

        private void onDismissClick(View view) {
            hideSnackbar();
        }

        /**
         * When the network check fails the method returns early, so the banner stays open and the
         * listener is not called.
         */
        private void onInviteClick(User user, View view) {
            if (!AndroidUtils.checkNetworkAndBiz(context)) {
                Log.w(TAG, "onClick: no internet connection!");
                return;
            }
            if (listener != null) {
                listener.onInvite(user);
            }
            hideSnackbar();
        }

        /**
         * Toggles the quoted detail text; the arrow sits at 90 degrees while the detail is
         * expanded and at 0 while collapsed.
         */
        private void onFoldClick(View view) {
            if (detailView.getVisibility() == View.VISIBLE) {
                detailView.setVisibility(View.GONE);
                foldView.setRotation(0);
            } else {
                detailView.setVisibility(View.VISIBLE);
                foldView.setRotation(90);
            }
        }

        /**
         * Packs the arguments into a new entity and records the listener and callback before
         * showEntity, because createSnackbar registers this.callback on the Snackbar it builds.
         */
        private void showAlert(
                Context context,
                View anchorView,
                String message,
                final String detail,
                boolean hasOfflineUser,
                boolean hasIdleUser,
                User backupUser,
                User binderOwner,
                List<PresenceData> oooUsers,
                List<PresenceData> offlineUsers,
                List<PresenceData> idleUsers,
                InviteListener listener,
                Snackbar.Callback callback) {
            AlertEntity entity =
                    new AlertEntity(
                            context,
                            anchorView,
                            message,
                            detail,
                            hasOfflineUser,
                            hasIdleUser,
                            backupUser,
                            binderOwner);
            this.entity = entity;
            entity.oooUsers = oooUsers;
            entity.offlineUsers = offlineUsers;
            entity.idleUsers = idleUsers;
            this.listener = listener;
            this.callback = callback;
            showEntity(entity);
        }

        /**
         * Takes one of two paths: if a Snackbar is already shown on the same anchor it only
         * refreshes its views; otherwise it builds a Snackbar when needed and calls show.
         */
        private void showEntity(AlertEntity entity) {
            // Updating in place avoids show() on a visible banner; the entity's lists and callback
            // have already been replaced by showAlert.
            if (snackbar != null && shown && entityView == entity.view) {
                Log.d(TAG, "showEntity: isShown, entity={}", entity);
                if (messageView != null && !TextUtils.isEmpty(entity.message)) {
                    messageView.setText(entity.message);
                }
                if (detailView != null) {
                    detailView.setVisibility(View.GONE);
                    if (!StringUtils.isNullOrEmpty(entity.detail)) {
                        // The detail text is shown wrapped in double quotes; an empty or null
                        // detail leaves the view hidden.
                        detailView.setText("\"" + entity.detail + "\"");
                        detailView.setVisibility(View.VISIBLE);
                    }
                }
                logoView.setImageResource(getIconRes(entity));
                updateBackupUserInfoView(
                        entity.binderOwner,
                        entity.backupUser,
                        !TextUtils.isEmpty(entity.detail));
                shown = true;
                return;
            }
            Log.d(TAG, "showEntity: entity={}", entity);
            // A Snackbar that still exists on the same anchor but is not shown is reused rather
            // than rebuilt.
            if (snackbar == null || entityView != entity.view) {
                entityView = entity.view;
                createSnackbar(entity);
            }
            if (messageView != null && !TextUtils.isEmpty(entity.message)) {
                messageView.setText(entity.message);
            }
            if (detailView != null) {
                detailView.setVisibility(View.GONE);
                if (!StringUtils.isNullOrEmpty(entity.detail)) {
                    detailView.setText("\"" + entity.detail + "\"");
                    detailView.setVisibility(View.VISIBLE);
                }
            }
            logoView.setImageResource(getIconRes(entity));
            // The hasDetail flag lets updateBackupUserInfoView collapse the detail just made
            // visible when a backup row is present.
            updateBackupUserInfoView(entity.binderOwner, entity.backupUser, !TextUtils.isEmpty(entity.detail));
            shown = true;
            snackbar.show();
        }

        /**
         * Switches between two layouts: a backup row with dismiss and invite buttons, or a bare
         * close button.
         */
        private void updateBackupUserInfoView(User binderOwner, User backupUser, final boolean hasDetail) {
            Log.d(
                    TAG,
                    "updateBackupUserInfoView: backupUser={}, hasDetailMessage={}",
                    backupUser,
                    hasDetail);
            // The out-of-office path always passes a null backup user, so only the offline/idle
            // path can reach the backup layout.
            if (backupUser != null && BinderUtil.canAddUserToMeet(binder)) {
                backupUserView.setVisibility(View.VISIBLE);
                dismissView.setVisibility(View.VISIBLE);
                inviteView.setVisibility(View.VISIBLE);
                closeView.setVisibility(View.GONE);
                backupUserView.setUser(backupUser, false);
                // The invite button passes binderOwner to onInviteClick, not the backup user shown
                // in the row.
                inviteView.setOnClickListener(v -> onInviteClick(binderOwner, v));
                if (hasDetail) {
                    // With a backup row the detail starts collapsed behind the fold arrow,
                    // overriding the visibility that showEntity set just before this call.
                    detailView.setVisibility(View.GONE);
                    foldView.setVisibility(View.VISIBLE);
                    foldView.setOnClickListener(v -> onFoldClick(v));
                } else {
                    foldView.setVisibility(View.GONE);
                }
            } else {
                backupUserView.setVisibility(View.GONE);
                dismissView.setVisibility(View.GONE);
                inviteView.setVisibility(View.GONE);
                closeView.setVisibility(View.VISIBLE);
                foldView.setVisibility(View.GONE);
            }
        }

        /**
         * True only when the member's id appears in the current entity and the banner is marked
         * shown.
         */
        boolean isShowingFor(PresenceData presenceData) {
            return containsMember(presenceData) && shown;
        }

        /**
         * Clears shown, then dismisses and drops the Snackbar so the next showEntity builds a
         * fresh one.
         */
        public void hideSnackbar() {
            shown = false;
            if (snackbar != null && (snackbar.isShown() || shown)) {
                snackbar.dismiss();
                snackbar = null;
            }
        }

        /**
         * Matches on user id across the out-of-office, offline and idle lists; returns false
         * before any banner has been shown.
         */
        boolean containsMember(PresenceData member) {
            if (entity == null) {
                return false;
            }

            if (entity.oooUsers != null) {
                for (PresenceData u : entity.oooUsers) {
                    if (TextUtils.equals(member.userId, u.userId)) {
                        return true;
                    }
                }
            }

            if (entity.offlineUsers != null) {
                for (PresenceData u : entity.offlineUsers) {
                    if (TextUtils.equals(member.userId, u.userId)) {
                        return true;
                    }
                }
            }

            if (entity.idleUsers != null) {
                for (PresenceData u : entity.idleUsers) {
                    if (TextUtils.equals(member.userId, u.userId)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Derives the detail the same way the check methods do, index first and message second,
         * and compares it with the banner's detail; for example index 1 yields the fixed
         * out-of-office text, which counts as unchanged if the banner already shows it. Callers
         * reach it only after isShowingFor, so entity is set.
         */
        boolean isStatusChanged(PresenceData member) {
            String detail = null;
            if (member.index >= 0) {
                detail = getOooMessage(member.index);
            } else if (!TextUtils.isEmpty(member.message)) {
                detail = member.message;
            }
            return !TextUtils.equals(detail, entity.detail);
        }

        /**
         * Removing the callback first means onDismissed does not run, so the presence listener
         * stays registered and binderOwner is kept.
         */
        public void removeCallbackAndHide() {
            if (snackbar != null) {
                snackbar.removeCallback(callback);
                hideSnackbar();
            }
        }
    }

    /**
     * Ignores presence for users not in the visible banner. For the binder owner it refreshes when
     * the presence has no owner, the owner's id differs from the current backup user's id (empty
     * when there is none) or the message changed; for others only a message change counts.
     * Example: no backup user and an owner with a non-empty id gives "" versus that id, so it
     * refreshes. Each qualifying entry calls refreshOooBanner, so one batch can trigger several
     * queries.
     */
    private final PresenceManager.PresenceUpdateListener presenceListener = new PresenceManager.PresenceUpdateListener() {

        @Override
        public void onPresenceUpdated(Collection<PresenceData> presenceDataList) {
            for (PresenceData presence : presenceDataList) {
                final boolean canUpdate =
                        dialog != null
                                && (dialog.isShowingFor(presence));
                Log.d(
                        TAG,
                        "onPresentitiesUpdated: presenceUserId={}, canUpdate={}",
                        presence.userId,
                        canUpdate);
                if (!canUpdate) {
                    continue;
                }
                final boolean msgChanged = dialog.isStatusChanged(presence);
                Log.d(
                        TAG,
                        "onPresentitiesUpdated: binderOwner={}, msgChanged={}",
                        binderOwner,
                        msgChanged);

                if (binderOwner != null && binderOwner.getUserId().equals(presence.userId)) {
                    // backup user or message changed
                    String expectedUserId = backupUser == null ? "" : backupUser.getUserId();
                    if (presence.owner == null
                            || !Objects.equals(expectedUserId, presence.owner.getUserId())
                            || msgChanged) {
                        refreshOooBanner();
                    }
                } else if (msgChanged) {
                    refreshOooBanner();
                }
            }
        }
    };

    /**
     * Ties the presence listener's lifetime to the banner: registered when the Snackbar appears,
     * removed when it is dismissed.
     */
    private final Snackbar.Callback snackbarCallback =
            new Snackbar.Callback() {
                @Override
                public void onShown(Snackbar transientBottomBar) {
                    if (presenceManager != null) {
                        presenceManager.addBatchListener(presenceListener);
                    }
                }

                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    if (presenceManager != null) {
                        presenceManager.removeBatchListener(presenceListener);
                    }
                    // Without an owner, the presence listener skips the owner-specific comparison
                    // and only reacts to message changes.
                    binderOwner = null;
                }
            };

    /**
     * Arguments of the latest checkAndShowAlert call, reused by refreshOooBanner; members is the
     * caller's list, which getEffectMembers filters in place.
     */
    private UserBinder binder;
    private List<String> userIds;
    private List<BoardUserGroup> members;
    private InviteListener listener;

    /**
     * Hides the banner without triggering onDismissed, so a refresh keeps listening for presence
     * while it requeries.
     */
    private void softDismiss() {
        Log.d(TAG, "softDismiss: ");
        if (dialog != null) {
            dialog.removeCallbackAndHide();
        }
    }

    /**
     * Merges into the existing JSON cache instead of replacing it; a cache that fails to parse is
     * discarded and the map restarts empty. Example: cache {"a":"100"} plus user b with
     * recurringEnd 200 gives {"a":"100","b":"200"}.
     */
    private void updateUserTag(List<PresenceData> presenceDataList) {
        JSONObject object = new JSONObject();

        if (!TextUtils.isEmpty(cacheValue)) {
            try {
                object = new JSONObject(cacheValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            for (PresenceData data : presenceDataList) {
                object.put(data.userId, String.valueOf(data.recurringEnd));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String value = object.toString();
        Log.d(TAG, "updateUserTag, value: {}", value);
        cacheValue = value;
    }

    /**
     * Used for internal users: only status 400 counts, and a user is kept only if its recurringEnd
     * differs from the cached one.
     */
    private void checkOooStatus(
            List<BoardUserGroup> allAbleAddedMembers, List<PresenceData> presenceDataList, UserBinder binder, boolean isUpdate) {
        Log.d(TAG, "checkOOOStatus: presenceDataList:{}", presenceDataList);
        List<PresenceData> oooList = new ArrayList<>();
        for (PresenceData item : presenceDataList) {
            if (isOoo(item)) {
                // getLastShowTime returns -1 for a user with no cache entry, so such a user is
                // kept unless its recurringEnd is also -1.
                if (item.recurringEnd != getLastShowTime(item.userId)) {
                    oooList.add(item);
                }
            }
        }
        Log.d(TAG, "checkOOOStatus: oooList:{}", oooList);
        // On a refresh, only users already in the current banner survive, so an update can drop or
        // reword entries but never add new users.
        if(isUpdate) {
            filterPresenceData(oooList);
        }

        String message = "";
        String detailMessage = "";
        // When nothing is left, a refresh dismisses the banner and its listener, while a first
        // check just returns and leaves any existing banner untouched.
        if (oooList.isEmpty()) {
            // no need show banner
            if(isUpdate) {
                dismiss();
            }
            return;
        }

        // Names follow the order of oooList; a presence entry with no matching member contributes
        // no name.
        List<String> displayNames = new ArrayList<>();
        for (PresenceData presenceData : oooList) {
            for (final BoardUserGroup item : allAbleAddedMembers) {
                if (TextUtils.equals(item.getUserId(), presenceData.userId)) {
                    String name = UserNames.getDisplayNameForChat(item, binder);
                    displayNames.add(name);
                }
            }
        }

        boolean hasMoreThanOneUser = false;
        int len = oooList.size();
        // For one user the detail comes from the index or the message, choosing the plain or
        // with-detail string. For several users the generic list string is used and the flag is
        // set, which selects the offline icon.
        if (len == 1) {
            String detail = null;
            if (oooList.get(0).index >= 0) {
                detail = getOooMessage(oooList.get(0).index);
            } else if (!TextUtils.isEmpty(oooList.get(0).message)) {
                detail = oooList.get(0).message;
            }

            if (TextUtils.isEmpty(detail)) {
                message =
                        context.getString(
                                R.string.Ping_user_alert_msg_ooo, String.join(", ", displayNames));
            } else {
                message =
                        context.getString(
                                R.string.Ping_user_alert_msg_ooo_2, String.join(", ", displayNames));
                detailMessage = detail;
            }
        } else {
            message =
                    context.getString(
                            R.string.Ping_user_alert_msg_more_than_one_user,
                            String.join(", ", displayNames));
            hasMoreThanOneUser = true;
        }

        // No backup user or owner is passed, so this banner always uses the close-button layout;
        // the offline and idle lists are empty.
        dialog.showAlert(
                context,
                anchorView,
                message,
                detailMessage,
                hasMoreThanOneUser,
                false,
                null,
                null,
                oooList,
                Collections.emptyList(),
                Collections.emptyList(),
                listener,
                snackbarCallback);
        // Written after showing, so the next non-refresh check skips these users until their
        // recurringEnd changes.
        updateUserTag(oooList);
    }

    /**
     * Used for non-internal users. Status 400 goes to the out-of-office list; status 300 with
     * hasPushNtf goes to idle, and only when idle alerts are enabled; any other 300 goes to
     * offline. Each is gated by the cache, and in the same pass it looks for a backup user on the
     * binder owner's presence.
     */
    private void checkOfflineIdleStatus(
            List<BoardUserGroup> allAbleAddedMembers, List<PresenceData> presenceDataList, UserBinder binder, boolean isUpdate) {
        Log.d(TAG, "checkOfflineIdleStatus: presenceDataList:{}", presenceDataList);
        List<PresenceData> oooList = new ArrayList<>();
        List<PresenceData> offlineList = new ArrayList<>();
        List<PresenceData> idleList = new ArrayList<>();
        // Both fields are reset on every run, so a backup user from an earlier check does not leak
        // into this one.
        backupUser = null;
        binderOwner = binder.getSession();
        boolean backendEnablePingUserAlerts =
                SessionManager.getInstance().getPermissions().isPingUserAlertsEnabled();
        // Any status other than 300 or 400 falls through to the backup-user test below without
        // being listed.
        for (PresenceData item : presenceDataList) {
            if (isOoo(item)) {
                if (item.recurringEnd != getLastShowTime(item.userId)) {
                    oooList.add(item);
                }
            } else if (isOffline(item)) {
                if (isIdle(item)) {
                    boolean idleAlertEnabled = isIdleAlertEnabled();
                    if (idleAlertEnabled) {
                        if (item.recurringEnd != getLastShowTime(item.userId)) {
                            idleList.add(item);
                            Log.d(
                                    TAG,
                                    "checkOfflineIdleOooStatus:idleList userId:{} updatedTime:{}",
                                    item.userId,
                                    item.recurringEnd);
                        }
                    }
                } else {
                    if (item.recurringEnd != getLastShowTime(item.userId)) {
                        offlineList.add(item);
                        Log.d(
                                TAG,
                                "checkOfflineIdleOooStatus:offlineList userId:{} updatedTime:{}",
                                item.userId,
                                item.recurringEnd);
                    }
                }
            }
            // Checked for every item regardless of its status; a backup user is taken only when
            // the feature is permitted, the binder is a meet or owned, the item is the owner and
            // the named owner is not already a member.
            if (backendEnablePingUserAlerts
                    && BinderUtil.isMeetOrOwned(binder)
                    && item.userId.equals(binderOwner.getUserId())) {
                if (item.owner != null && !membersById.containsKey(item.owner.getUserId())) {
                    // backup user not binder member
                    backupUser = item.owner;
                }
            }
        }
        Log.d(TAG, "checkOfflineIdleOooStatus: oooList:{}", oooList);
        Log.d(TAG, "checkOfflineIdleOooStatus: offlineList:{}", offlineList);
        Log.d(TAG, "checkOfflineIdleOooStatus: idleList:{}", idleList);

        // As in the out-of-office path, a refresh keeps only users already in the banner, list by
        // list.
        if(isUpdate) {
            filterPresenceData(oooList);
            filterPresenceData(offlineList);
            filterPresenceData(idleList);
        }

        String message = "";
        String detailMessage = "";
        // Same rule as before: a refresh dismisses the banner, a first check returns with nothing
        // shown.
        if (oooList.isEmpty() && offlineList.isEmpty() && idleList.isEmpty()) {
            // no need show banner
            if(isUpdate) {
                dismiss();
            }
            return;
        }

        // Names are collected as out-of-office, then offline, then idle, which sets their order in
        // the joined text.
        List<String> displayNames = new ArrayList<>();
        for (PresenceData presenceData : oooList) {
            for (final BoardUserGroup item : allAbleAddedMembers) {
                if (TextUtils.equals(item.getUserId(), presenceData.userId)) {
                    String name = UserNames.getDisplayNameForChat(item, binder);
                    displayNames.add(name);
                }
            }
        }
        for (PresenceData presenceData : offlineList) {
            for (final BoardUserGroup item : allAbleAddedMembers) {
                if (TextUtils.equals(item.getUserId(), presenceData.userId)) {
                    String name = UserNames.getDisplayNameForChat(item, binder);
                    displayNames.add(name);
                }
            }
        }

        for (PresenceData presenceData : idleList) {
            for (final BoardUserGroup item : allAbleAddedMembers) {
                if (TextUtils.equals(item.getUserId(), presenceData.userId)) {
                    String name = UserNames.getDisplayNameForChat(item, binder);
                    displayNames.add(name);
                }
            }
        }
        Log.d(
                TAG,
                "checkOfflineIdleOooStatus: nameList:{}",
                displayNames.toString());

        // Example for a single user: idle with no message gives the idle string and flags (false,
        // true); offline with a message gives the offline-with-detail string, uses the message as
        // the detail and sets the first flag; out of office works as in checkOooStatus, except
        // that the backup-user variant names the backup contact when one can be added.
        boolean hasMoreThanOneUserOrOneOfflineUser;
        boolean hasIdleUser = false;
        int len = oooList.size() + offlineList.size() + idleList.size();
        if (len == 1) {
            if (idleList.size() == 1) {
                if (TextUtils.isEmpty(idleList.get(0).message)) {
                    message =
                            context.getString(
                                    R.string.Ping_user_alert_msg_idle,
                                    String.join(", ", displayNames));
                } else {
                    message =
                            context.getString(
                                    R.string.Ping_user_alert_msg_offline_with_detail,
                                    String.join(", ", displayNames));
                    detailMessage = idleList.get(0).message;
                }
                hasMoreThanOneUserOrOneOfflineUser = false;
                hasIdleUser = true;
            } else if (offlineList.size() == 1) {
                if (!TextUtils.isEmpty(offlineList.get(0).message)) {
                    message =
                            context.getString(
                                    R.string.Ping_user_alert_msg_offline_with_detail,
                                    String.join(", ", displayNames));
                    detailMessage = offlineList.get(0).message;
                } else {
                    message =
                            context.getString(
                                    R.string.Ping_user_alert_msg_offline,
                                    String.join(", ", displayNames));
                }
                hasMoreThanOneUserOrOneOfflineUser = true;
            } else if (oooList.size() == 1) {
                String detail = null;
                if (oooList.get(0).index >= 0) {
                    detail = getOooMessage(oooList.get(0).index);
                } else if (!TextUtils.isEmpty(oooList.get(0).message)) {
                    detail = oooList.get(0).message;
                }

                if (TextUtils.isEmpty(detail)) {
                    if (backupUser != null && BinderUtil.canAddUserToMeet(binder)) {
                        message =
                                context.getString(
                                        R.string.X_is_currently_out_of_office_if_you_have_any_urgent_issues_feel_free_to_chat_with_Y,
                                        String.join(", ", displayNames),
                                        UserNames.getPlainContactName(backupUser));
                    } else {
                        message =
                                context.getString(
                                        R.string.Ping_user_alert_msg_ooo,
                                        String.join(", ", displayNames));
                    }
                } else {
                    detailMessage = detail;
                    if (backupUser != null && BinderUtil.canAddUserToMeet(binder)) {
                        message =
                                context.getString(
                                        R.string.X_is_currently_out_of_office_if_you_have_any_urgent_issues_feel_free_to_chat_with_Y,
                                        String.join(", ", displayNames),
                                        UserNames.getPlainContactName(backupUser));
                    } else {
                        message =
                                context.getString(
                                        R.string.Ping_user_alert_msg_ooo_2,
                                        String.join(", ", displayNames));
                    }
                }
                hasMoreThanOneUserOrOneOfflineUser = false;
            } else {
                hasMoreThanOneUserOrOneOfflineUser = false;
            }
        } else {
            // With several users the first flag is set, and the backup-user variant is used when a
            // backup exists and users can be added to the meet.
            hasMoreThanOneUserOrOneOfflineUser = true;
            if (backupUser != null && BinderUtil.canAddUserToMeet(binder)) {
                message =
                        context.getString(
                                R.string.The_following_users_are_currently_offline__if_you_have_any_urgent_issues_feel_free_to_chat_with_Y,
                                String.join(", ", displayNames),
                                UserNames.getPlainContactName(backupUser));
            } else {
                message =
                        context.getString(
                                R.string.Ping_user_alert_msg_more_than_one_user,
                                String.join(", ", displayNames));
            }
        }

        // Passing backupUser and binderOwner lets updateBackupUserInfoView show the backup row and
        // bind the invite action.
        dialog.showAlert(
                context,
                anchorView,
                message,
                detailMessage,
                hasMoreThanOneUserOrOneOfflineUser,
                hasIdleUser,
                backupUser,
                binderOwner,
                oooList,
                offlineList,
                idleList,
                listener,
                snackbarCallback);
        // Every user shown, whatever its list, is recorded so that an unchanged state is skipped
        // on the next first check.
        List<PresenceData> lists = new ArrayList<>();
        lists.addAll(oooList);
        lists.addAll(offlineList);
        lists.addAll(idleList);
        updateUserTag(lists);
    }

    /**
     * Read fresh from the board manager each time an idle user is classified.
     */
    private boolean isIdleAlertEnabled() {
        boolean idleAlertEnabled = MepCoreManager.getInstance().getBoardManager().isIdleAlertEnabled();
        Log.d(TAG, "checkOrgConfig: idleAlertEnabled: {}", idleAlertEnabled);
        return idleAlertEnabled;
    }

    /**
     * Internal users see only out-of-office alerts; all others also see offline and idle alerts.
     */
    private void checkPresence(
            List<BoardUserGroup> allAbleAddedMembers, List<PresenceData> presenceDataList, UserBinder binder, boolean isUpdate) {
        boolean isInternalUser = SessionManager.getInstance().getPermissions().isInternalUser();

        if (isInternalUser) {
            Log.d(TAG, "checkPresence: isInternalUser");
            checkOooStatus(allAbleAddedMembers, presenceDataList, binder, isUpdate);
        } else {
            Log.d(TAG, "checkPresence: isExternalUser");
            checkOfflineIdleStatus(allAbleAddedMembers, presenceDataList, binder, isUpdate);
        }
    }

    /**
     * Removes in place every entry that the dialog's current entity does not list; before any
     * banner has been shown, containsMember is false, so everything is removed.
     */
    private void filterPresenceData(List<PresenceData> presenceDataList) {
        Log.d(TAG, "filterPresenceData: before={}", presenceDataList);
        Iterator<PresenceData> iterator = presenceDataList.iterator();
        while (iterator.hasNext()) {
            PresenceData presenceData = iterator.next();
            if ((dialog != null) && !dialog.containsMember(presenceData)) {
                iterator.remove();
            }
        }
        Log.d(TAG, "filterPresenceData: after={}", presenceDataList);
    }

    /**
     * Index 1 maps to a fixed localized out-of-office text; any other index yields an empty
     * string, which callers treat as having no detail.
     */
    private static String getOooMessage(int index) {
        if (index == 1) {
            return ApplicationDelegate.getString2(R.string.Im_currently_out_of_office);
        }
        return "";
    }

    /**
     * Drops team, bot, deleted and removed members from the caller's list in place and indexes the
     * rest in membersById. membersById is cleared first, so it holds only the current members. It
     * returns null (the caller then does nothing) when no users were added and there aren't
     * exactly two members, or when either of the two members has an empty id.
     */
    private List<BoardUserGroup> getEffectMembers(
            UserBinder binder, List<String> addedUserIds, List<BoardUserGroup> members) {
        final List<BoardUserGroup> effectMembers = new ArrayList<>();
        // An empty list, not null, is returned here; the caller stops either way.
        if (binder == null || members == null) {
            Log.d(
                    TAG,
                    "getEffectMemberForPingUserAlerts: {}",
                    effectMembers.toString());
            return effectMembers;
        }

        membersById.clear();
        Iterator<BoardUserGroup> iterator = members.iterator();
        while (iterator.hasNext()) {
            BoardUserGroup member = iterator.next();
            // This loop mutates the caller's list, so the stored members field and later refreshes
            // see the filtered list.
            if (member.isTeam() || member.isBot() || member.isDeleted() || member.isRemoved()) {
                iterator.remove();
            } else {
                membersById.put(member.getUserId(), member);
            }
        }

        // One-on-one case: the non-self member is chosen, and if both members are not the current
        // user the later one wins.
        if (members.size() == 2 && (addedUserIds == null || addedUserIds.isEmpty())) {
            BoardUserGroup effectMember = null;
            for (final BoardUserGroup item : members) {
                if (TextUtils.isEmpty(item.getUserId())) {
                    return null;
                }
                if (!item.isMyself()) {
                    effectMember = item;
                }
            }

            if (effectMember != null
                    && effectMember.isJoined()
                    && !effectMember.isIntegration()
                    && !effectMember.isTeam()) {
                boolean isValid = true;
                if (binder.isMeet()) {
                    // members with access type 10 are skipped here
                    if (effectMember.getAccessType() == 10) {
                        isValid = false;
                    }
                }
                if (isValid) {
                    effectMembers.add(effectMember);
                }
            }
        } else if (addedUserIds != null && !addedUserIds.isEmpty()) {
            for (String userId : addedUserIds) {
                for (final BoardUserGroup item : members) {
                    if (TextUtils.equals(userId, item.getUserId())
                            && item.isJoined()
                            && !item.isIntegration()
                            && !item.isTeam()) {
                        effectMembers.add(item);
                        break;
                    }
                }
            }
        } else {
            return null;
        }
        Log.d(
                TAG,
                "getEffectMemberForPingUserAlerts: {}",
                effectMembers.toString());
        return effectMembers;
    }

    /**
     * A missing key makes JSONObject.get throw JSONException, which is caught, so the result stays
     * -1. Example: cache {"u1":"500"} gives 500 for u1 and -1 for u2. The cast relies on
     * updateUserTag having stored string values.
     */
    private long getLastShowTime(final String userId) {
        // -1 means never shown
        long pingUserAlertLastShowTime = -1;
        Log.d(TAG, "getPingUserAlertLastShowTime: sCacheValue: {}", cacheValue);
        if (!TextUtils.isEmpty(cacheValue)) {
            try {
                JSONObject jsonObject = new JSONObject(cacheValue);
                String value = (String) jsonObject.get(userId);
                Log.d(TAG, "getPingUserAlertLastShowTime: userId: {} -> value: {}", userId, value);
                pingUserAlertLastShowTime = Long.parseLong(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return pingUserAlertLastShowTime;
    }

    // status 300: offline, 400: out of office
    private boolean isIdle(final PresenceData data) {
        // Idle is a subset of offline, which is why checkOfflineIdleStatus tests isIdle only
        // inside its isOffline branch.
        return data.status == 300 && data.hasPushNtf;
    }

    private boolean isOoo(final PresenceData data) {
        return data.status == 400;
    }

    private boolean isOffline(final PresenceData data) {
        return data.status == 300;
    }

    /**
     * Order matters: softDismiss hides the banner but keeps the listener, clearing the cache stops
     * the recurringEnd gate from skipping users already shown, and the stored arguments are rerun
     * as an update.
     */
    private void refreshOooBanner() {
        Log.d(TAG, "refreshOooBanner: ");
        softDismiss();
        cacheValue = ""; // reset cache, refresh banner
        checkAndShowAlert(binder, userIds, members, listener, true);
    }

    /**
     * Entry point. When presence is disabled it does nothing; otherwise it stores the arguments
     * before filtering and queries presence asynchronously, and the result is handled on callback
     * with the same isUpdate flag.
     */
    public void checkAndShowAlert(
            final UserBinder binder,
            List<String> addedUserIds,
            final List<BoardUserGroup> members,
            InviteListener listener,
            boolean isUpdate) {

        if (!FeatureConfig.isUserPresenceEnabled()) {
            return;
        }
        this.binder = binder;
        this.userIds = addedUserIds;
        this.members = members;
        this.listener = listener;
        final List<BoardUserGroup> effectMembers = getEffectMembers(binder, addedUserIds, members);
        // Null means the member set did not qualify; empty means no member passed the filters;
        // either way no query is made.
        if (effectMembers == null || effectMembers.isEmpty()) {
            return;
        }
        presenceManager.queryUsersPresence(
                effectMembers,
                new ResultCallback2<List<PresenceData>>() {
                    @Override
                    public void onResult(List<PresenceData> presenceDataList) {
                        checkPresence(effectMembers, presenceDataList, binder,isUpdate);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.d(
                                TAG,
                                "checkIfNeedShowAlert mPresenceManager.queryList: errorCode {} message {}",
                                errorCode,
                                message);
                    }
                });
    }

    /**
     * Hiding through the dialog fires onDismissed when a Snackbar exists; the listener is also
     * removed here directly, so it is unregistered even when there is no Snackbar.
     */
    public void dismiss() {
        Log.d(TAG, "dismiss: ");
        if (dialog != null) {
            dialog.hideSnackbar();
        }
        if (presenceManager != null) {
            presenceManager.removeBatchListener(presenceListener);
        }
    }

    /**
     * Returns the backup user found by the most recent offline/idle check, or null when that check
     * found none.
     */
    public User getBackupUser() {
        return backupUser;
    }
}
