/*
 * Turns meeting restrictions into integer levels for the checks in MeetFeatureConfig: 2 means no
 * setting, 0 means a match with the expected value, and 1 means any other value. getLevels() picks
 * the source. With no meeting in progress it builds a fresh set from the cached session overlay;
 * otherwise it refreshes one cached set from account settings read through LiveMeetManager.
 */
package meet.config;

import android.text.TextUtils;

import app.core.KeyedCache;
import app.meet.MeetControls;
import app.widget.Overlay;

import com.belrazo.binder.ui.meet.LiveMeetManager;

public class MeetRestrictions {

    private static MeetRestrictions instance;

    /**
     * Reused across in-meeting calls to getLevels(), so every caller holds the same object and
     * sees it rewritten by the next call.
     */
    private RestrictionLevels levels;

    public static MeetRestrictions getInstance() {
        if (instance == null) {
            instance = new MeetRestrictions();
        }
        return instance;
    }

    /**
     * Clears the static instance, so the next getInstance() builds a new one with no cached
     * levels.
     */
    public void reset() {
        instance = null;
    }

    public RestrictionLevels readSessionLevels() {
        // Every field starts at 2, and only the eight below are filled from the overlay, so the
        // other six stay 2. With no cached session or overlay, all fourteen stay 2.
        RestrictionLevels levels = new RestrictionLevels();
        MeetControls controls = (MeetControls) KeyedCache.getInstance()
                .get(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if (controls != null && controls.getOverlay() != null) {
            Overlay overlay = controls.getOverlay();
            // Audio is open when either telephony or voice is on.
            levels.audioLevel = (overlay.isTelephonyEnabled() || overlay.isVoipEnabled()) ? 0 : 1;
            levels.videoLevel = (overlay.isVideoEnabled()) ? 0 : 1;
            levels.inviteLevel = (overlay.isInviteEnabled()) ? 0 : 1;
            levels.autoJoinAudioLevel = (overlay.isAutoJoinAudioEnabled()) ? 0 : 1;
            levels.attendeeUnmuteLevel = (overlay.isAttendeeUnmuteEnabled()) ? 0 : 1;
            levels.attendeeMuteOnEntryLevel = (overlay.isAttendeeMuteOnEntryEnabled()) ? 0 : 1;
            levels.hostUnmuteAllLevel = (overlay.isHostUnmuteAllEnabled()) ? 0 : 1;
            levels.presenterUnmuteAllLevel = (overlay.isPresenterUnmuteAllEnabled()) ? 0 : 1;
        }

        return levels;
    }

    public int getFlagValue(String key) {
        // Expects "0": for example, MEET_WITHOUT_AUDIO of "0" gives 0, "1" gives 1, and no value
        // gives 2.
        return compareSetting(key, "0");
    }

    // 2: no setting, 0: setting equals expectedValue, 1: any other value
    public int compareSetting(String key, String expectedValue) {
        // Reads the account value with a null default; null and empty both count as unset.
        String setting = LiveMeetManager.getInstance().getDisplayNameForAccount(key, null);
        if (TextUtils.isEmpty(setting)) {
            return 2;
        }

        if (expectedValue.equals(setting)) {
            return 0;
        }

        return 1;
    }

    public RestrictionLevels getLevels() {
        if (!LiveMeetManager.getInstance().isMeetInProgress()) {
            return readSessionLevels();
        }

        if (levels == null) {
            levels = new RestrictionLevels();
        }
        // Every field is rewritten on each call, so a setting removed since the last call falls
        // back to 2.
        levels.audioLevel = getFlagValue("MEET_WITHOUT_AUDIO");
        levels.videoLevel = getFlagValue("MEET_WITHOUT_VIDEO");
        levels.sharingLevel = getFlagValue("MEET_WITHOUT_SHARING");
        levels.shareFileLevel = getFlagValue("MEET_WITHOUT_SHARE_FILE");
        levels.inviteLevel = getFlagValue("MEET_WITHOUT_INVITE");
        levels.attendeeAnnotateLevel = getFlagValue("MEET_ATTENDEE_WITHOUT_ANNOTATE");
        levels.attendeeInviteLevel = getFlagValue("MEET_ATTENDEE_WITHOUT_INVITE");
        // These keys expect "1", so for them level 0 means the setting is "1".
        levels.participantLevel = compareSetting("MEET_WITHOUT_PARTICIPANT", "1");
        levels.autoJoinAudioLevel = compareSetting("MEET_AUTO_JOIN_AUDIO", "1");
        levels.attendeeUnmuteLevel = getFlagValue("MEET_ATTENDEE_AUDIO_WITHOUT_UNMUTE");
        levels.attendeeMuteOnEntryLevel = compareSetting("MEET_ATTENDEE_AUDIO_MUTEONENTRY", "1");
        levels.attendeeVideoLevel = getFlagValue("MEET_ATTENDEE_WITHOUT_VIDEO");
        levels.hostUnmuteAllLevel = compareSetting("MEET_HOST_ENABLE_UNMUTE_ALL", "1");
        levels.presenterUnmuteAllLevel = compareSetting("MEET_PRESENTER_ENABLE_UNMUTE_ALL", "1");

        return levels;
    }

    public static class RestrictionLevels {
        public int audioLevel = 2;
        public int videoLevel = 2;
        public int sharingLevel = 2;
        public int shareFileLevel = 2;
        public int inviteLevel = 2;
        public int attendeeInviteLevel = 2;
        public int attendeeAnnotateLevel = 2;
        public int participantLevel = 2;
        public int autoJoinAudioLevel = 2;
        public int attendeeMuteOnEntryLevel = 2;
        public int attendeeUnmuteLevel = 2;
        public int attendeeVideoLevel = 2;
        public int hostUnmuteAllLevel = 2;
        public int presenterUnmuteAllLevel = 2;
    }
}
