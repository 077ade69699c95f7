/*
 * Holds meeting participants as SessionRoster items for a list adapter and decides how they are
 * ordered. compareParticipants ranks them, and subclasses apply it inside their own sort. The
 * class also picks the audio-state drawable for a participant, finds a row by its ssrc, and keeps
 * an invite-enabled flag that subclasses read when they bind views.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;

import com.belrazo.binder.ui.common.BaseItemAdapter;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.mepsdk.R;

import app.model.SessionRoster;

import java.util.Comparator;

public abstract class ParticipantAdapter extends BaseItemAdapter<SessionRoster> {

    private static Comparator<SessionRoster>
            itemOrder = (a, b) -> compareItems(a, b);
    public boolean inviteEnabled;

    public ParticipantAdapter(final Context context) {
        super(context);
    }

    // Orders by self first, then hosts, then presenters, then by display name.
    static int compareParticipants(final SessionRoster a, final SessionRoster b) {
        // Each tier decides only when exactly one side has the property. When both or neither have
        // it, the next tier is tried, so two hosts are ordered by presenter status and then by
        // name.
        if (a.isMe() && !b.isMe()) {
            return -1;
        } else if (!a.isMe() && b.isMe()) {
            return 1;
        }

        if (a.isHost() && !b.isHost()) {
            return -1;
        } else if (!a.isHost() && b.isHost()) {
            return 1;
        }

        if (a.isPresenter() && !b.isPresenter()) {
            return -1;
        } else if (!a.isPresenter() && b.isPresenter()) {
            return 1;
        }

        final String aName = a.getDisplayName();
        final String bName = b.getDisplayName();

        // String.compareTo is case-sensitive, so uppercase names sort before lowercase ones. A
        // participant without a name sorts after named ones.
        if (aName != null && bName != null) {
            return aName.compareTo(bName);
        } else if (aName != null) {
            return -1;
        } else if (bName != null) {
            return 1;
        }

        // Two participants with no name count as equal, as do two with identical names and roles.
        return 0;
    }

    private static int compareItems(final SessionRoster a, final SessionRoster b) {
        return compareParticipants(a, b);
    }

    public abstract void sort();

    /**
     * Being in the VoIP channel takes precedence over telephony, so telephony is not checked for
     * such a participant. The result -1 means there is no icon to show, and callers test for it
     * before using the value as a resource. It also comes back for a VoIP participant whose mute
     * state is neither Mute nor Unmute.
     */
    protected int getAudioIconRes(SessionRoster item, boolean withPhone) {
        if (item.isInVoipChannel()) {
            if (item.getAudioStatus() == MeetParticipant.AudioMuteState.Mute) {
                return R.drawable.audio_state_muted;
            }

            if (item.getAudioStatus() == MeetParticipant.AudioMuteState.Unmute) {
                return R.drawable.audio_state_unmuted;
            }
        } else if (item.isInTelephonySession()) {
            if (item.isTelephoneMuted()) {
                return R.drawable.phone_state_muted;
            }
            return R.drawable.phone_state_unmuted;
        }
        return -1;
    }


    /**
     * Scans the items in adapter order, skips null slots and returns the first item whose ssrc
     * matches, or null if none does. The grid subclass's invite tile reports ssrc -1, so a lookup
     * for -1 can return that tile.
     */
    public SessionRoster findItemById(long ssrc) {
        long itemSsrc;
        for (int i = 0, icount = super.getCount(); i < icount; i++) {
            SessionRoster roster = super.getItem(i);
            if (roster != null) {
                itemSsrc = roster.getSsrc();
                if (ssrc == itemSsrc) {
                    return roster;
                }
            }
        }
        return null;
    }

    public boolean isInviteEnabled() {
        return inviteEnabled;
    }

    public void setInviteEnabled(boolean inviteEnabled) {
        this.inviteEnabled = inviteEnabled;
    }

}
