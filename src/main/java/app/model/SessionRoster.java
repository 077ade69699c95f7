/*
 * Models one participant of a meet roster: an entity read by key like other store users, exposed
 * through the MeetParticipant interface. Most answers come straight from stored fields. Audio
 * state can be overridden locally through updateAudioComponentStatus, after which getAudioStatus
 * and isInVoipChannel use the pushed state instead of the stored voip flags. The active, selected
 * and order fields live only in this object and change only through their setters. Stored codes
 * become enums through getUpdateType's bit test and InviteState.fromValue.
 */
package app.model;

import api.Remote.ApiClient;
import app.update.JoinStatus;
import app.util.StringUtils;
import app.util2.NameUtils;

import android.text.TextUtils;

import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.util.Log;

import java.util.Objects;

public class SessionRoster extends User implements MeetParticipant {
    /**
     * Audio state pushed through updateAudioComponentStatus; null means none has been pushed, and
     * the stored voip fields are used instead.
     */
    private MeetParticipant.AudioMuteState audioComponentStatus = null;
    private boolean active;
    private boolean selected;
    /**
     * Sort position set by callers; 0 until setOrder is called.
     */
    private int order = 0;
    /**
     * Last UserTeam built by getTeam, kept while the stored team id is unchanged.
     */
    private UserTeam team;

    public SessionRoster(ApiClient client, String objectId, String id) {
        super(objectId, id);
    }

    @Override
    public String describe() {
        // Builds the summary without the email; calling isInVoipChannel here writes a log line
        // each time the summary is built.
        return "[RosterId=" + this.getRosterId() + ", identityId=" + this.getUniqueId() + ", isPresenter=" + this.isPresenter() + ", isHost=" + this.isHost() + ", inviteState=" + this.getInviteState() + ", orgId=" + this.getUserGroupId() + ", ssrc=" + this.getSsrc() + ",isInVoip=" + this.isInVoipChannel() + ", audioStatus=" + this.getAudioStatus() + "]";
    }

    /**
     * Keeps one UserTeam while the team id is unchanged, bound to the store's user id; an empty id
     * clears it and returns null.
     */
    public UserTeam getTeam() {
        String id = this.getString("team");
        if (StringUtils.isNullOrEmpty(id)) this.team = null;
        else if (this.team == null || !id.equals(this.team.getId())) {
            (this.team = new UserTeam()).setId(id);
            this.team.setObjectId(this.store.getUserId());
        }
        return this.team;
    }

    /**
     * update_types is a bit set tested lowest bit first, so only one type is reported. For
     * example, 6 (bits 2 and 4) gives Telephony, while 0, or a value with none of the bits 1, 2, 4
     * and 8 set such as 16, gives None.
     */
    public SessionRoster.UpdateType getUpdateType() {
        int type = getInt("update_types");
        if (type != 0) {
            if ((type & 1) == 1)
                return UpdateType.Voip;
            if ((type & 2) == 2)
                return UpdateType.Telephony;
            if ((type & 4) == 4)
                return UpdateType.Video;
            if ((type & 8) == 8)
                return UpdateType.Tag;
        }

        return UpdateType.None;
    }

    public JoinStatus getWaitingUserStatus() {
        return JoinStatus.fromValue(super.getInt("waiting_user_status"));
    }

    /**
     * True only for Voip or Telephony, as chosen by getUpdateType's order; for example, 6 reports
     * Telephony and so counts as audio even though its video bit is set.
     */
    public boolean isAudioUpdate() {
        SessionRoster.UpdateType type = this.getUpdateType();
        return type == UpdateType.Voip || type == UpdateType.Telephony;
    }

    @Override
    public String getDisplayName() {
        // The roster's name is passed to NameUtils only when the entity id is non-empty; otherwise
        // an empty string takes its place.
        return NameUtils.buildDisplayName(this.getFirstName(), this.getLastName(), this.getEmail(), this.getPhoneNumber(), TextUtils.isEmpty(this.id) ? "" : this.getName());
    }

    @Override
    public boolean isAnonymous() {
        // Anonymity is decided by an empty user id alone.
        return TextUtils.isEmpty(this.getUserId());
    }

    public String getUniqueId() {
        return this.getString("unique_id");
    }

    @Override
    public String getPhoneNumber() {
        return this.getString("phone_number");
    }

    /**
     * Without a pushed audio state, the local user is reported out of voip and others follow
     * is_in_voip_session. With one, another participant in a telephony session is reported out,
     * and otherwise the participant counts as in voip unless the pushed state is None.
     */
    public boolean isInVoipChannel() {
        if (this.audioComponentStatus == null) {
            if (!this.isMyself()) {
                boolean isInCall = this.getBoolean("is_in_voip_session");
                Log.i("SessionRoster", "isInVoipChannel is_in_voip_session: " + isInCall);
                return isInCall;
            } else {
                Log.i("SessionRoster", "isInVoipChannel: false");
                return false;
            }
        } else {
            Log.d("SessionRoster", "isInVoipChannel: isInTelephonyChannel() = " + this.isInTelephonySession() + " isMyself() = " + this.isMyself());
            if (!this.isMyself() && this.isInTelephonySession()) return false;
            else return this.audioComponentStatus != MeetParticipant.AudioMuteState.None;

        }
    }

    public boolean isInVideoSession() {
        return this.getBoolean("is_in_video_session");
    }

    public boolean isHost() {
        return this.getBoolean("is_host");
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public boolean isInTelephonySession() {
        return this.getBoolean("is_in_telephony_Session");
    }

    public boolean isTelephoneMuted() {
        return this.getBoolean("is_telephone_muted");
    }

    public boolean isPresenter() {
        return this.getBoolean("is_presenter");
    }

    @Override
    public String getUserGroupId() {
        return this.getString("org_id");
    }

    @Override
    public String getEmail() {
        return this.getString("email");
    }

    @Override
    public boolean isMyself() {
        return this.getBoolean("is_myself");
    }

    public boolean isTeam() {
        return this.getBoolean("is_team");
    }

    public boolean isAudioMuted() {
        return this.getAudioStatus() == MeetParticipant.AudioMuteState.Mute;
    }

    public boolean isOnline() {
        return this.getBoolean("isonline");
    }

    @Override
    public String getDisplayEmail() {
        // The stored email wins; display_email is used only when it is null or empty.
        String result = this.getEmail();
        if (!StringUtils.isNullOrEmpty(result)) return result;
        return super.getString("display_email");
    }

    @Override
    public String getDisplayPhoneNumber() {
        // Same fallback as getDisplayEmail, to display_phone_number.
        String result = this.getPhoneNumber();
        if (!StringUtils.isNullOrEmpty(result)) return result;
        return super.getString("display_phone_number");
    }

    @Override
    public String getRosterId() {
        return this.getString("id");
    }

    @Override
    public String getName() {
        return this.getString("name");
    }

    @Override
    public String getFirstName() {
        return this.getString("first_name");
    }

    @Override
    public String getLastName() {
        return this.getString("last_name");
    }

    @Override
    public MeetParticipant.AudioMuteState getAudioStatus() {
        // A pushed state wins. Otherwise the local user gets None, and others get Mute or Unmute
        // from is_voip_muted.
        if (this.audioComponentStatus != null) {
            return this.audioComponentStatus;
        } else {
            return this.isMyself() ? MeetParticipant.AudioMuteState.None : (this.getBoolean("is_voip_muted") ? MeetParticipant.AudioMuteState.Mute : MeetParticipant.AudioMuteState.Unmute);
        }
    }

    @Override
    public MeetParticipant.CallAudioStatus getAudioStatusFromCall() {
        // None outside a telephony session; inside one, Mute or Unmute follows is_telephone_muted.
        return !this.isInTelephonySession() ? MeetParticipant.CallAudioStatus.None : (this.isTelephoneMuted() ? MeetParticipant.CallAudioStatus.Mute : MeetParticipant.CallAudioStatus.Unmute);
    }

    @Override
    public MeetParticipant.VideoStatus getVideoStatus() {
        // NotIn outside the video session; inside it, the broadcast flag chooses camera on or off.
        if (this.isInVideoSession()) {
            return this.isBroadcast() ? MeetParticipant.VideoStatus.InCameraOn : MeetParticipant.VideoStatus.InCameraOff;
        } else {
            return MeetParticipant.VideoStatus.NotIn;
        }
    }

    public SessionRoster.InviteState getInviteState() {
        // Unknown invite_response codes fall back to WAIT_FOR_RESPONSE; see InviteState.fromValue.
        return SessionRoster.InviteState.fromValue(this.getInt("invite_response"));
    }

    public long getParticipantNumber() {
        return super.getLong2("participant_number");
    }

    public long getSsrc() {
        return this.getLong2("ssrc");
    }

    @Override
    public boolean isOnlineFlag() {
        return this.getBoolean("isonline");
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isBroadcast() {
        return this.getBoolean("is_broadcast");
    }

    public boolean isPureTelephonyRoster() {
        return this.getBoolean("is_pure_telephony_roster");
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String toString() {
        // Same as describe plus the email, and it also logs through isInVoipChannel.
        return "[RosterId=" + this.getRosterId() + ", identityId=" + this.getUniqueId() + ", email=" + this.getEmail() + ", isPresenter=" + this.isPresenter() + ", isHost=" + this.isHost() + ", inviteState=" + this.getInviteState() + ", orgId=" + this.getUserGroupId() + ", ssrc=" + this.getSsrc() + ",isInVoip=" + this.isInVoipChannel() + ", audioStatus=" + this.getAudioStatus() + "]";
    }

    public static String lookupId(ApiClient client, String objectId, String id) {
        // Returns null without a lookup when client, objectId or id is null; otherwise it reads
        // that object's id property through the client.
        return client != null && objectId != null && id != null ? client.getStringProperty(objectId, id, "id") : null;
    }

    @Override
    public boolean equals(Object o) {
        // Equality needs the same runtime class and equal roster ids, so two rosters that both
        // have null ids are equal.
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            SessionRoster user = (SessionRoster) o;
            String rosterId = this.getRosterId();
            return Objects.equals(user.getRosterId(), rosterId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Passing null drops the pushed state, so the stored voip fields decide again.
     */
    public void updateAudioComponentStatus(MeetParticipant.AudioMuteState audioComponentStatus) {
        this.audioComponentStatus = audioComponentStatus;
        Log.d("SessionRoster", "updateAudioComponentStatus mAudioComponentStatus=" + this.audioComponentStatus);
    }

    public enum InviteState {
        WAIT_FOR_RESPONSE(0),
        NO_RESPONSE(1),
        JOINED(2),
        LEFT(3);

        int value;

        private InviteState(int value) {
            this.value = value;
        }

        /**
         * Linear scan of the four states; any code outside 0 to 3, e.g. 7, maps to
         * WAIT_FOR_RESPONSE.
         */
        public static SessionRoster.InviteState fromValue(int type) {
            SessionRoster.InviteState[] states = values();

            for (SessionRoster.InviteState state : states) {
                if (state.getValue() == type) {
                    return state;
                }
            }

            return WAIT_FOR_RESPONSE;
        }

        public int getValue() {
            return this.value;
        }
    }

    public enum UpdateType {
        None,
        Voip,
        Telephony,
        Video,
        Tag
    }


    /*
     * Members under the names the meet screens use; each hands on to the member above that reads
     * the same field.
     */

    /**
     * The invite states under the name some callers use (SessionRoster.Status.JOINED): the same
     * values.
     */
    public static final class Status {
        public static final InviteState WAIT_FOR_RESPONSE = InviteState.WAIT_FOR_RESPONSE;
        public static final InviteState NO_RESPONSE = InviteState.NO_RESPONSE;
        public static final InviteState JOINED = InviteState.JOINED;
        public static final InviteState LEFT = InviteState.LEFT;

        private Status() {
        }
    }

    public InviteState getStatus() {
        return getInviteState();
    }

    public InviteState getState() {
        return getInviteState();
    }

    public String getParticipantId() {
        return getRosterId();
    }

    public String getUniqueKey() {
        return getUniqueId();
    }

    public String getUniqueId2() {
        return getUniqueId();
    }

    public String getAvatarUrl() {
        return getPicture();
    }
}
