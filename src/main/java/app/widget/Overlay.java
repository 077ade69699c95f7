package app.widget;

import java.util.List;

import app.chat.ChatFeed;
import session.SessionHelper;

/**
 * What an embedding app lets the meeting screens show (the overlay of an app.meet.MeetControls
 * cached as "MeetSessionController"). A new Overlay shows everything the meeting itself allows:
 * every switch is on except the two automatic behaviours (joining audio, muting attendees on
 * entry), every annotation tool is offered (-1) and there are no extra add-file entries.
 */
public class Overlay implements SessionHelper {
    private boolean chatEnabled = true;
    private boolean inviteEnabled = true;
    private boolean meetLinkEnabled = true;
    private boolean recordingEnabled = true;
    private boolean recordingControlEnabled = true;
    private boolean shareFileEnabled = true;
    private boolean annotationEnabled = true;
    private boolean telephonyEnabled = true;
    private boolean voipEnabled = true;
    private boolean videoEnabled = true;
    private boolean videoControlEnabled = true;
    private boolean attendeeVideoEnabled = true;
    private boolean attendeeUnmuteEnabled = true;
    private boolean unmuteAllowed = true;
    private boolean hostUnmuteAllEnabled = true;
    private boolean presenterUnmuteAllEnabled = true;
    private boolean autoJoinAudioEnabled;
    private boolean attendeeMuteOnEntryEnabled;
    /** A mask of the annotation tools offered; -1: all of them. */
    private int annotationConfig = -1;
    private List<ChatFeed.ChatEntry> meetEntries;

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    public boolean isInviteEnabled() {
        return inviteEnabled;
    }

    @Override
    public boolean canInvite() {
        return inviteEnabled;
    }

    public boolean isMeetLinkEnabled() {
        return meetLinkEnabled;
    }

    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    public boolean isRecordingControlEnabled() {
        return recordingControlEnabled;
    }

    public boolean isShareFileEnabled() {
        return shareFileEnabled;
    }

    public boolean isAnnotationEnabled() {
        return annotationEnabled;
    }

    public boolean isTelephonyEnabled() {
        return telephonyEnabled;
    }

    public boolean isVoipEnabled() {
        return voipEnabled;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean isVideoControlEnabled() {
        return videoControlEnabled;
    }

    public boolean isAttendeeVideoEnabled() {
        return attendeeVideoEnabled;
    }

    public boolean isAttendeeUnmuteEnabled() {
        return attendeeUnmuteEnabled;
    }

    public boolean isUnmuteAllowed() {
        return unmuteAllowed;
    }

    public boolean isHostUnmuteAllEnabled() {
        return hostUnmuteAllEnabled;
    }

    public boolean isPresenterUnmuteAllEnabled() {
        return presenterUnmuteAllEnabled;
    }

    public boolean isAutoJoinAudioEnabled() {
        return autoJoinAudioEnabled;
    }

    public boolean isAttendeeMuteOnEntryEnabled() {
        return attendeeMuteOnEntryEnabled;
    }

    public int getAnnotationConfig() {
        return annotationConfig;
    }

    /** Extra entries of the add-file menu in the meeting; null: none. */
    public List<ChatFeed.ChatEntry> getMeetEntries() {
        return meetEntries;
    }
}
