/*
 * Copies a meet's data from a UserBinder into immutable fields at construction and exposes it as a
 * CallHost. It keeps the binder for later lookups such as the entry-mute tags and the call flag.
 * Only the binder's id and objectId cross a Parcel: CREATOR builds a new binder from them and runs
 * the same constructor, so every field is derived again. Equality and hashing depend on the binder
 * alone, while sourceType and participantLimit are set by callers after construction.
 */
package app.meet;

import app.core.ParcelableUser;
import app.call.CallHost;
import app.call.CallSettings;
import app.peer.Peer;
import app.model.BoardTag;
import app.model.UserBinder;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.List;
import java.util.Objects;

public class MeetInfo implements CallHost {
    /**
     * Defaults to 10 and setParticipantLimit overrides it, but the value is not written to the
     * Parcel, so an unparcelled copy starts at 10 again.
     */
    private int participantLimit = 10;
    /** Where the meet was handed on from (10 = a forwarded feed, else the chosen recurrence scope). */
    private int sourceType;
    private long joinTime;
    private final String meetId;
    private final String topic;
    private final Peer owner;
    private final boolean secured;
    private final long scheduleStart;
    private final long scheduleEnd;
    private final long createdTime;
    private final long updatedTime;
    private final String ownerId;
    private final boolean joinMuted;
    private final boolean hostOnly;
    private final String passcode;
    private final String joinUrl;
    private final String ownerName;
    private final boolean guestAccess;
    private final boolean lobbyEnabled;
    private final int meetType;
    private final CallSettings settings;
    private final boolean settingsEnabled;
    private final UserBinder session;

    public MeetInfo(UserBinder session) {
        this.joinTime = session.getRevision();
        this.meetId = session.getMeetSessionKey();
        this.topic = session.getDisplayName();
        // getBoardBinder() must return non-null here, or the owner lookup throws a
        // NullPointerException out of the constructor.
        this.owner = new ParcelableUser(session.getBoardBinder().getOwner());
        this.secured = session.isMeetStarted();
        this.scheduleStart = session.getMeetStartTime();
        this.scheduleEnd = session.getMeetEndTime();
        this.createdTime = session.getScheduledStartTime();
        this.updatedTime = session.getScheduledEndTime();
        var record = session.getRecordResource();
        String ownerId = null;
        String ownerName = null;
        // Without a record resource, ownerId and ownerName both stay null, so callers must accept
        // null for them.
        if (record != null) {
            ownerId =record.getUrl();
            ownerName = record.getTitle();
        }
        this.ownerId = ownerId;
        this.joinMuted = session.isRecurringMeet();
        this.hostOnly = session.getRsvpStatusOrIgnored(true) == 10;
        this.passcode = session.getMeetAgenda();
        this.joinUrl = session.getMeetUrl();
        this.ownerName = ownerName;
        this.guestAccess = session.isPasswordProtected();
        this.lobbyEnabled = session.isPrivate();
        this.meetType = session.getVendorServiceType();
        CallSettings settings = null;
        // settings is parsed only for an ended meet with non-empty statistics text, and every
        // other case leaves it null. Malformed JSON makes Gson throw JsonSyntaxException out of
        // the constructor.
        if (session.isMeetEnded()) {
            String stats = session.getMeetStatistics();
            if (!TextUtils.isEmpty(stats)) {
                settings = new Gson().fromJson(stats, CallSettings.class);
            }
        }
        this.settings = settings;
        // This must come after this.settings is assigned. isSettingsEnabled() reads that field,
        // and any earlier read would see null and yield false.
        this.settingsEnabled = isSettingsEnabled();
        this.session = session;
    }

    private boolean isSettingsEnabled() {
        return this.settings != null && this.settings.isEnabled();
    }

    public int getParticipantLimit() {
        return participantLimit;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public int getMeetType() {
        return meetType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only id, then objectId. CREATOR reads them back in the same order, so the two
        // must stay aligned.
        dest.writeString(session.getId());
        dest.writeString(session.getObjectId());
    }

    public UserBinder getSession() {
        return session;
    }

    /**
     * Scans the tags and returns true at the first non-null tag whose key is the entry-mute key
     * and whose value is exactly "1". A null tag list, or a value such as "true", gives false.
     */
    public boolean isMuteOnEntry() {
        List<BoardTag> tags = session.getTags();
        if (tags != null) {
            for (BoardTag tag : tags) {
                if (tag != null && "API_mute_participants_upon_entry".equals(tag.getKey()) && "1".equals(tag.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // hashCode and equals both rest solely on session, which keeps them consistent: two
        // instances built from equal binders match even when their sourceType or participantLimit
        // differ.
        return Objects.hash(session);
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        if (obj instanceof MeetInfo) {
            MeetInfo that = (MeetInfo) obj;
            return session.equals(that.session);
        }

        return false;
    }


    public boolean isAllowedToJoin() {
        return getSession().isCallFlagSet();
    }

    @Override
    public Peer getOwner() {
        return owner;
    }

    public void setParticipantLimit(int participantLimit) {
        this.participantLimit = participantLimit;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    @Override
    public String getMeetId() {
        return meetId;
    }

    @Override
    public String getTopic() {
        return topic;
    }

    @Override
    public boolean isSecured() {
        return secured;
    }

    public static final Parcelable.Creator<MeetInfo> CREATOR = new Parcelable.Creator<MeetInfo>() {
        @Override
        public MeetInfo createFromParcel(Parcel source) {
            // Gives a new binder only the id and objectId and passes it to the normal constructor,
            // so all other fields are derived from that binder and sourceType starts at 0.
            String binderId = source.readString();
            String binderObjectId = source.readString();
            UserBinder binder = new UserBinder();
            binder.setId(binderId);
            binder.setObjectId(binderObjectId);

            return new MeetInfo(binder);
        }

        @Override
        public MeetInfo[] newArray(int size) {
            return new MeetInfo[size];
        }
    };
}
