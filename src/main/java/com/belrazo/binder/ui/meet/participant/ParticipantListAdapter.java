/*
 * Feeds a grouped list of meeting participants: a flat roster is sorted, then split into a
 * waiting-room group, a joined group and an invited group, and each group's header and rows are
 * bound to views. The add, remove, set, refresh and non-null selection methods each take the lock,
 * rebuild the groups through updateGroups, cancel pending handler callbacks and call
 * notifyDataChanged, so rows are always rebound from freshly built groups. The group type drives
 * everything downstream. It picks the header layout and maps to a child view type (1 to 4, 2 to 5,
 * 3 to 6), which in turn picks the row layout and the binding branch. Row buttons and the header
 * admit-all button report back through ParticipantListener, and a posted handler callback later
 * ends a speaking animation.
 */
package com.belrazo.binder.ui.meet.participant;

import app.core2.ApplicationDelegate;

import app.common.MeetUiUtil;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.mepsdk.R;

import app.update.JoinStatus;

import app.model.SessionRoster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import app.binder.SessionManager;

import app.image.AvatarUtils;

import app.feed.model.ContactInfo;

import app.config.FeatureFlags;

import theme.ThemeColors;

/**
 * Supplies the GroupedAdapter hooks (group and child counts, header and child view types, layouts
 * and binding) from the groups list that updateGroups builds.
 */
public class ParticipantListAdapter extends GroupedAdapter {

    /**
     * Used by updateGroups to order the whole roster before it is split, so every group inherits
     * the same ordering.
     */
    private static Comparator<SessionRoster> sortComparator = (participant1, participant2) -> ParticipantListAdapter.compare(participant1, participant2);

    /**
     * Guards structural changes to participants; updateGroups re-enters it through
     * sortParticipants, which works because Java monitors are reentrant.
     */
    protected final Object lock = new Object();
    /**
     * Rebuilt from scratch by each updateGroups call; it stays empty when the roster is empty, so
     * getGroupCount is then 0.
     */
    private List<AttachmentFolder> groups = new ArrayList();
    /**
     * The master roster; after setUsers it is a private copy, so the later adds and removes here
     * do not touch the caller's list.
     */
    private List<SessionRoster> participants = new ArrayList();
    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that builds the
     * adapter; it carries the delayed speaking-indicator resets.
     */
    private Handler handler = new Handler();
    /**
     * May be null; the click handlers then do nothing.
     */
    private ParticipantListener listener;
    /**
     * Holds the last non-null list given to updateSelection.
     */
    private List<SessionRoster> selectedParticipants;

    public ParticipantListAdapter(Context context) {
        super(context);
    }

    /**
     * Ordering keys in priority: myself first, then host, presenter, audible audio, then
     * case-insensitive display name. Entries without a name sort after named ones and keep their
     * relative position under the stable sort.
     */
    static int compareParticipants(SessionRoster participant1, SessionRoster participant2) {
        // Each pair of checks puts the side that has the flag first. For example, a host and a
        // plain participant compare as -1, so the host sorts first. Names compare only when all
        // earlier flags are equal: "bob" and "Alice" become "bob" and "alice", and "alice" is
        // smaller, so Alice comes first.
        if (participant1.isMyself() && !participant2.isMyself()) {
            return -1;
        }
        if (!participant1.isMyself() && participant2.isMyself()) {
            return 1;
        }
        if (participant1.isHost() && !participant2.isHost()) {
            return -1;
        }
        if (!participant1.isHost() && participant2.isHost()) {
            return 1;
        }
        if (participant1.isPresenter() && !participant2.isPresenter()) {
            return -1;
        }
        if (!participant1.isPresenter() && participant2.isPresenter()) {
            return 1;
        }
        if (isAudioUnmuted(participant1) && !isAudioUnmuted(participant2)) {
            return -1;
        }
        if (!isAudioUnmuted(participant1) && isAudioUnmuted(participant2)) {
            return 1;
        }

        String name1 = participant1.getDisplayName();
        String name2 = participant2.getDisplayName();

        if (name1 != null && name2 != null) {
            return name1.toLowerCase().compareTo(name2.toLowerCase());
        }
        if (name1 != null) {
            return -1;
        }
        if (name2 != null) {
            return 1;
        }

        return 0;
    }

    /**
     * Counts as audible if either channel is open and unmuted; a participant in both channels
     * needs only one of them unmuted.
     */
    public static boolean isAudioUnmuted(SessionRoster participant) {
        if (participant.isInVoipChannel() && !participant.isAudioMuted()) {
            return true;
        }
        if (participant.isInTelephonySession() && !participant.isTelephoneMuted()) {
            return true;
        }
        return false;
    }

    private void onRemoveClicked(SessionRoster participant, View view) {
        if (listener != null) {
            listener.remove(participant);
        }
    }

    /**
     * Wraps the single participant in a list so one admit callback serves both the row button and
     * admit-all.
     */
    private void onAdmitClicked(SessionRoster participant, View view) {
        if (listener != null) {
            List<SessionRoster> participants = new ArrayList(0);
            participants.add(participant);
            listener.admit(participants);
        }
    }

    /**
     * Runs after the speaking animation's delay. It acts only if the participant is still
     * selected, and it then clears the active flag and swaps the animated icon for the static
     * unmuted icon tinted with the theme colour.
     */
    private void clearSpeakingIndicator(SessionRoster participant, ImageView icon) {
        if (participant.isSelected()) {
            participant.setActive(false);
            icon.setImageResource(getUnmuteIconRes(participant));
            // LightingColorFilter multiplies the RGB channels by zero and then adds the theme
            // colour, so the icon is drawn flat in colorOnSurfaceVariant.
            icon.getDrawable().setColorFilter(new LightingColorFilter(0xff000000, ThemeColors.getColor(icon, R.attr.colorOnSurfaceVariant)));
        }
    }

    /**
     * Admits every entry in the folder at once; folder is the one captured when the header was
     * bound.
     */
    private void onAdmitAllClicked(AttachmentFolder folder, View view) {
        if (listener != null) {
            listener.admit(folder.getItems());
        }
    }

    /**
     * Static bridge for sortComparator.
     */
    private static int compare(SessionRoster participant1, SessionRoster participant2) {
        return ParticipantListAdapter.compareParticipants(participant1, participant2);
    }

    @Override
    public boolean hasFooter(int groupPosition) {
        // Groups never have footers, so the footer hooks below return nothing.
        return false;
    }

    @Override
    public boolean hasHeader(int groupPosition) {
        // An empty group gets no header, so an empty waiting room or invited group takes no space.
        AttachmentFolder folder = groups.get(groupPosition);
        return !folder.getItems().isEmpty();
    }

    @Override
    public void onBindChildViewHolder(ParticipantViewHolder holder, int groupPosition, int childPosition) {
        // Child view type follows from the group's type, so rows in one group share one layout.
        AttachmentFolder folder = groups.get(groupPosition);
        final SessionRoster participant = folder.getItems().get(childPosition);
        int viewType = getChildViewType(groupPosition, childPosition);
        // A null entry leaves the recycled row's previous contents in place.
        if (participant == null) {
            return;
        }

        MXAvatarImageView avatarView = holder.findView(R.id.iv_avatar);
        // Returns early when the inflated layout has no avatar view.
        if (avatarView == null) {
            return;
        }

        // An empty user id marks a private guest; the subtitle and title choices below depend on
        // this flag.
        boolean isPrivateGuest = TextUtils.isEmpty(participant.getUserId());

        TextView titleView = holder.findView(R.id.tv_title);
        TextView subtitleView = holder.findView(R.id.tv_subtitle);
        if (participant.isTeam()) {
            String displayName = participant.getDisplayName();
            titleView.setText(TextUtils.isEmpty(displayName) ? ApplicationDelegate.getString2(R.string.Unknown) : displayName);
            avatarView.setAvatarPictureResource(R.drawable.mx_team_avatar);
            subtitleView.setVisibility(View.GONE);
        } else {
            String avatarUrl = null;
            // Guests without a user id get their avatar from a Uri built from the participant;
            // registered users get a URL.
            if (TextUtils.isEmpty(participant.getUserId())) {
                Uri uri = AvatarUtils.getAvatarUri(participant);
                avatarUrl = uri != null ? uri.toString() : null;
            } else {
                avatarUrl = AvatarUtils.getAvatarUrl(participant);
            }
            avatarView.showAvatar(avatarUrl, ContactInfo.buildDisplayName(participant));

            String displayName = participant.getDisplayName();
            ImageView external_indicator = (ImageView) holder.findView(R.id.external_indicator);
            if (external_indicator != null) {
                // The external badge needs the feature flag on, a verified session, and a group id
                // that does not match the session value.
                if (FeatureFlags.getInstance().getBoolean(R.bool.enable_external_indicator) && SessionManager.getInstance().isVerified() && !Objects.equals(participant.getUserGroupId(), SessionManager.getInstance().getAvatarUrl())) {
                    external_indicator.setVisibility(View.VISIBLE);
                } else {
                    external_indicator.setVisibility(View.GONE);
                }
            }
            // An empty name shows the Unknown string; the local user's name goes through the x_Me
            // format string.
            if (TextUtils.isEmpty(displayName)) {
                titleView.setText(R.string.Unknown);
            } else {
                if (participant.isMyself()) {
                    titleView.setText(ApplicationDelegate.getFormattedString(R.string.x_Me, displayName));
                } else {
                    titleView.setText(displayName);
                }
            }
        }
        // Type 6 rows come from the invited group and are drawn at half opacity.
        if (viewType == 6) {
            avatarView.setAlpha(0.5f);
            titleView.setAlpha(0.5f);
            subtitleView.setAlpha(0.5f);
            // In this branch private guests show the Guest string in place of their name.
            if (isPrivateGuest) {
                titleView.setText(ApplicationDelegate.getString2(R.string.Guest));
            }
            // An order value of 20 shows the Declined string; any other value shows the display
            // id.
            if (participant.getOrder() == 20) {
                subtitleView.setText(R.string.Declined);
            } else {
                subtitleView.setText(MeetUiUtil.getDisplayId(participant));
            }
            // The deny and approve views are hidden in invited rows.
            holder.findView(R.id.iv_participant_deny).setVisibility(View.GONE);
            holder.findView(R.id.iv_participant_participant_approve).setVisibility(View.GONE);

        } else if (viewType == 4) {
            if (isPrivateGuest && !participant.isMyself()) {
                if (!TextUtils.isEmpty(participant.getEmail())) {
                    subtitleView.setText(String.format("%s, %s", ApplicationDelegate.getString2(R.string.Guest), participant.getEmail()));
                } else {
                    subtitleView.setText(R.string.Guest);
                }
            } else {
                subtitleView.setText(MeetUiUtil.getDisplayId(participant));
            }

            MaterialButton btnRemove = holder.findView(R.id.btn_remove);
            MaterialButton btnAdmit = holder.findView(R.id.btn_admit);
            // Listeners are re-set on every bind, so a recycled row always acts on the participant
            // it now shows.
            btnRemove.setOnClickListener(v -> onRemoveClicked(participant, v));
            btnAdmit.setOnClickListener(v -> onAdmitClicked(participant, v));

            View divider_short = holder.findView(R.id.divider_short);
            View divider_long = holder.findView(R.id.divider_long);

            // The last row in the group gets the full-width divider and the others get the short
            // one. In a group of 3, only child 2 shows divider_long.
            if (childPosition == getChildrenCount(groupPosition) - 1) {
                divider_long.setVisibility(View.VISIBLE);
                divider_short.setVisibility(View.GONE);
            } else {
                divider_long.setVisibility(View.GONE);
                divider_short.setVisibility(View.VISIBLE);
            }
        } else {
            // Joined rows build the subtitle from the roles joined by commas in the order Guest,
            // Host, Presenter. For example, a guest who is host but not presenter shows "Guest,
            // Host".
            boolean isGuest = isPrivateGuest && !participant.isMyself();
            if (participant.isHost()) {
                subtitleView.setVisibility(View.VISIBLE);
                if (!participant.isPresenter()) {
                    if (isGuest) {
                        subtitleView.setText(String.format("%s, %s", ApplicationDelegate.getString2(R.string.Guest), ApplicationDelegate.getString2(R.string.Host)));
                    } else {
                        subtitleView.setText(String.format("%s", ApplicationDelegate.getString2(R.string.Host)));
                    }
                } else {
                    if (isGuest) {
                        subtitleView.setText(String.format("%s, %s, %s", ApplicationDelegate.getString2(R.string.Guest), ApplicationDelegate.getString2(R.string.Host), ApplicationDelegate.getString2(R.string.Presenter)));
                    } else {
                        subtitleView.setText(String.format("%s, %s", ApplicationDelegate.getString2(R.string.Host), ApplicationDelegate.getString2(R.string.Presenter)));
                    }
                }
            } else if (participant.isPresenter()) {
                subtitleView.setVisibility(View.VISIBLE);
                if (isGuest) {
                    subtitleView.setText(String.format("%s, %s", ApplicationDelegate.getString2(R.string.Guest), ApplicationDelegate.getString2(R.string.Presenter)));
                } else {
                    subtitleView.setText(String.format("%s", ApplicationDelegate.getString2(R.string.Presenter)));
                }
            } else {
                if (isGuest) {
                    if (!TextUtils.isEmpty(participant.getEmail())) {
                        subtitleView.setText(String.format("%s, %s", ApplicationDelegate.getString2(R.string.Guest), participant.getEmail()));
                    } else {
                        subtitleView.setText(R.string.Guest);
                    }
                } else {
                    subtitleView.setText(MeetUiUtil.getDisplayId(participant));
                }
            }

            holder.findView(R.id.iv_indicator).setVisibility(View.VISIBLE);
            if (!participant.isInTelephonySession()) {
                participant.isInVoipChannel();
            }
            // -1 means neither voice channel is open or the VoIP mute state is neither Mute nor
            // Unmute. The indicator is then made INVISIBLE, not GONE, so it keeps its space.
            if (getAudioIconRes(participant, false) == -1) {
                ((ImageView) holder.findView(R.id.iv_indicator)).setVisibility(View.INVISIBLE);
            } else {
                ImageView icon = (ImageView) holder.findView(R.id.iv_indicator);
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(getAudioIconRes(participant, false));
                Drawable drawable = icon.getDrawable();

                // Tints every icon that is not active; active icons keep their own drawable
                // colours.
                if (!participant.isActive()) {
                    drawable.setColorFilter(new LightingColorFilter(0xff000000, ThemeColors.getColor(icon, R.attr.colorOnSurfaceVariant)));
                }

                // Only the active-speaker drawables can be animations. A selected participant's
                // animation starts, and clearSpeakingIndicator is posted 1010 ms later to put back
                // the static icon.
                if (drawable instanceof AnimationDrawable) {
                    if (participant.isSelected()) {
                        ((AnimationDrawable) drawable).start();
                        handler.postDelayed(() -> clearSpeakingIndicator(participant, icon), 1010);
                    } else {
                        ((AnimationDrawable) drawable).stop();
                    }
                }
            }
        }
    }

    @Override
    public void onBindFooterViewHolder(ParticipantViewHolder holder, int groupPosition) {

    }

    @Override
    public void onBindHeaderViewHolder(ParticipantViewHolder holder, int groupPosition) {
        AttachmentFolder folder = groups.get(groupPosition);
        // Type 1 is the waiting-room header, the only header with an action button.
        if (getHeaderViewType(groupPosition) == 1) {
            TextView tv_header = holder.findView(R.id.tv_header);
            tv_header.setText(folder.getTitle());

            Button btn_admit = holder.findView(R.id.btn_action);
            btn_admit.setText(R.string.Admit_All);
            // Admit All shows only when more than one person is waiting; with one, the row's own
            // admit button is enough.
            btn_admit.setVisibility(folder.getItems().size() > 1 ? View.VISIBLE : View.GONE);
            // onclick
            btn_admit.setOnClickListener(v -> onAdmitAllClicked(folder, v));

        } else {
            TextView tv_header = holder.findView(R.id.tv_header);
            // The header view is looked up first because the plain header layout may lack
            // tv_header.
            if (tv_header != null) {
                holder.setText2(R.id.tv_header, folder.getTitle());
            }
        }
    }

    /**
     * Entries are not checked against the roster before adding, so adding the same participant
     * twice lists it twice.
     */
    public void addParticipant(SessionRoster participant) {
        synchronized (lock) {
            participants.add(participant);
            updateGroups(participants);
            // Cancels any pending speaking resets before the rebind; a reset left pending would
            // touch an icon view that may now show someone else.
            handler.removeCallbacksAndMessages(null);
            notifyDataChanged();
        }
    }

    /** Shows these people (the list replaces the current one). */
    public void setUsers(List<SessionRoster> users) {
        synchronized (lock) {
            updateGroups(new ArrayList<>(users));
            handler.removeCallbacksAndMessages(null);
            notifyDataChanged();
        }
    }

    /**
     * Same flow as addParticipant, with one sort and one refresh for the whole batch.
     */
    public void addParticipants(List<SessionRoster> moreParticipant) {
        synchronized (lock) {
            participants.addAll(moreParticipant);
            updateGroups(participants);
            handler.removeCallbacksAndMessages(null);
            notifyDataChanged();
        }
    }

    /**
     * Returns -1 when neither channel is open.
     */
    protected int getUnmuteIconRes(SessionRoster participant) {
        if (participant.isInVoipChannel()) {
            return R.drawable.mic_unmute;
        }
        if (participant.isInTelephonySession()) {
            return R.drawable.call_telephony_unmute;
        }
        return -1;
    }

    /**
     * Matches on getSsrc, not on getId or getUniqueKey. It scans the master roster in sorted order
     * and returns the first match, or null when there is none.
     */
    public SessionRoster findParticipantById(long participantId) {
        for (int i = 0, size = participants.size(); i < size; i++) {
            SessionRoster participant = participants.get(i);
            if (participant != null) {
                if (participantId == participant.getSsrc()) {
                    return participant;
                }
            }
        }
        return null;
    }

    /**
     * Only a position the base class reports as type 2 is mapped to a group and child; any other
     * position type gives null.
     */
    public SessionRoster getParticipant(int position) {
        if (getPositionType(position) == 2) {
            int groupPosition = getGroupPosition(position);
            int childPosition = getChildPosition(groupPosition, position);
            AttachmentFolder folder = groups.get(groupPosition);
            return folder.getItems().get(childPosition);
        }

        return null;
    }

    /**
     * VoIP takes precedence over telephony. The talking argument is not read; the active variants
     * depend only on isSelected and isActive together.
     */
    protected int getAudioIconRes(SessionRoster participant, boolean talking) {
        if (participant.isInVoipChannel()) {
            if (participant.getAudioStatus() == MeetParticipant.AudioMuteState.Mute) {
                return R.drawable.mic_mute;
            } else if (participant.getAudioStatus() == MeetParticipant.AudioMuteState.Unmute) {
                if (participant.isSelected() && participant.isActive()) {
                    return R.drawable.active_speaker;
                } else {
                    return R.drawable.mic_unmute;
                }
            }
        } else if (participant.isInTelephonySession()) {
            if (participant.isTelephoneMuted()) {
                return R.drawable.call_telephony_mute;
            } else {
                if (participant.isSelected() && participant.isActive()) {
                    return R.drawable.active_call_telephony;
                } else {
                    return R.drawable.call_telephony_unmute;
                }
            }
        }
        return -1;
    }

    /**
     * Does not lock or refresh by itself, so callers outside this class must hold lock or call
     * notifyDataChanged themselves. It adopts the given list as the roster, sorts it in place, and
     * routes each entry into at most one group.
     */
    public void updateGroups(List<SessionRoster> participants) {

        this.participants = participants;
        sortParticipants(sortComparator);
        groups.clear();
        List<SessionRoster> joinedParticipants = new ArrayList<SessionRoster>();
        List<SessionRoster> waitingParticipants = new ArrayList<SessionRoster>();
        List<SessionRoster> invitingParticipants = new ArrayList<SessionRoster>();
        if (participants != null && !participants.isEmpty()) {
            for (SessionRoster p : participants) {
                // waiting room
                if ((LiveMeetManager.getInstance().isHost()) && p.getWaitingUserStatus() == JoinStatus.pending) {
                    waitingParticipants.add(p);
                } else if (p.getInviteState() == SessionRoster.InviteState.WAIT_FOR_RESPONSE || p.getInviteState() == SessionRoster.InviteState.NO_RESPONSE || p.getInviteState() == SessionRoster.InviteState.LEFT) {
                    invitingParticipants.add(p);
                } else if (p.getInviteState() == SessionRoster.InviteState.JOINED) {
                    // Joined entries still carrying a waiting status other than none are left out
                    // of every group, as are entries in any other invite state.
                    if (p.getWaitingUserStatus() == JoinStatus.none) {
                        joinedParticipants.add(p);
                    }
                }
            }
            // Groups are added in a fixed order (waiting room, joined, invited) with types 1, 2
            // and 3. Since they are always added together, group positions 0 to 2 stay fixed
            // whenever the roster is non-empty.
            groups.add(new AttachmentFolder(1, ApplicationDelegate.getString2(R.string.Waiting_Room), waitingParticipants));
            groups.add(new AttachmentFolder(2, ApplicationDelegate.getString2(R.string.Joined), joinedParticipants));
            groups.add(new AttachmentFolder(3, ApplicationDelegate.getString2(R.string.Invited), invitingParticipants));
        }
    }

    /**
     * Matches by getUniqueKey and removes every matching entry, so duplicates go too; each roster
     * entry must have a non-null key.
     */
    public void removeParticipant(SessionRoster participant) {
        synchronized (lock) {
            Iterator<SessionRoster> it = participants.iterator();
            while (it.hasNext()) {
                SessionRoster t = it.next();
                if (t.getUniqueKey().equals(participant.getUniqueKey())) {
                    it.remove();
                }

            }
            updateGroups(participants);
            handler.removeCallbacksAndMessages(null);
            notifyDataChanged();
        }
    }

    /**
     * Matches by getId instead of getUniqueKey. It makes one full pass per requested participant,
     * so the cost is the roster size times the list size.
     */
    public void removeParticipants(List<SessionRoster> toParticipants) {
        synchronized (lock) {
            for (SessionRoster participant : toParticipants) {
                Iterator<SessionRoster> it = participants.iterator();
                while (it.hasNext()) {
                    SessionRoster t = it.next();
                    if (t.getId().equals(participant.getId())) {
                        it.remove();
                    }
                }
            }

            updateGroups(participants);
            handler.removeCallbacksAndMessages(null);
            notifyDataChanged();
        }
    }

    /**
     * A null list is ignored with no refresh. Otherwise each participant's selected and active
     * flags are both set true exactly when its id appears in the list, so an empty list clears
     * every speaker.
     */
    public void updateSelection(List<SessionRoster> selectedParticipants) {
        synchronized (lock) {
            if (selectedParticipants != null) {
                this.selectedParticipants = selectedParticipants;

                for (SessionRoster participant : participants) {
                    boolean isSelected = false;
                    for (SessionRoster selected : this.selectedParticipants) {
                        if (participant.getId().equals(selected.getId())) {
                            isSelected = true;
                        }
                    }
                    participant.setSelected(isSelected);
                    participant.setActive(isSelected);
                }
                updateGroups(participants);
                handler.removeCallbacksAndMessages(null);
                notifyDataChanged();
            }
        }
    }

    public void setListener(ParticipantListener listener) {
        this.listener = listener;
    }

    public void sortParticipants(Comparator comparator) {
        synchronized (lock) {
            if (participants != null) {
                // Collections.sort is stable, so entries the comparator ties, such as two unnamed
                // participants, keep their current relative order.
                Collections.sort(participants, comparator);
            }
        }
    }

    /**
     * Rebuilds groups from the current roster, for example after flags on the roster entries have
     * changed.
     */
    public void refresh() {
        synchronized (lock) {
            updateGroups(participants);
            handler.removeCallbacksAndMessages(null);
            notifyDataChanged();
        }

    }

    @Override
    public int getChildLayout(int viewType) {
        // Maps the child view types from getChildViewType to layouts; any other type gives 0.
        if (viewType == 5) {
            return R.layout.item_meet_participant_list;
        }
        if (viewType == 4) {
            return R.layout.item_meet_participant_list_waiting_room;
        }
        if (viewType == 6) {
            return R.layout.item_meet_participant_list_waiting;
        }
        return 0;
    }

    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        // Header type 1 maps to child type 4, 2 to 5 and 3 to 6; an unknown group type gives 0.
        int groupViewType = getHeaderViewType(groupPosition);

        if (groupViewType == 1) {
            return 4;
        }

        if (groupViewType == 2) {
            return 5;
        }

        if (groupViewType == 3) {
            return 6;
        }

        return 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<SessionRoster> childs = groups.get(groupPosition).getItems();
        // A group whose item list is null counts as empty.
        if (childs == null) {
            return 0;
        }
        return childs.size();
    }

    @Override
    public int getFooterLayout(int groupPosition) {
        return 0;
    }

    @Override
    public int getGroupCount() {
        if (groups == null) {
            return 0;
        }
        return groups.size();
    }

    @Override
    public int getHeaderLayout(int viewType) {
        // Only the waiting room (type 1) uses the header layout with the action button; the joined
        // and invited groups share the plain layout.
        if (viewType == 1) {
            return R.layout.group_header_meet_participant_list;
        }

        return R.layout.layout_participant_type;
    }

    @Override
    public int getHeaderViewType(int groupPosition) {
        return groups.get(groupPosition).getType();
    }

    /**
     * Implemented by the owner of the list to act on row and header buttons. Admit always receives
     * a list, with one entry from a row or all waiting entries from the header.
     */
    public interface ParticipantListener {
        void remove(SessionRoster participant);

        void admit(List<SessionRoster> participants);
    }

}
