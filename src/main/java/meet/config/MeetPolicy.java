/*
 * Holds one process-wide set of meeting policy switches, created lazily by getInstance(), with
 * each switch starting at the default written on its field. getFlags() hands back the live
 * PolicyFlags object rather than a copy, so a field written through it is what every later reader
 * sees, including the checks in MeetFeatureConfig. toString() renders every switch in one
 * bracketed line, including the private ones.
 */
package meet.config;

public class MeetPolicy {
    private static MeetPolicy instance;
    /**
     * Built once with the instance, so the defaults below apply until a holder of getFlags()
     * changes them.
     */
    private PolicyFlags flags = new PolicyFlags();

    public static MeetPolicy getInstance() {
        if (instance == null) {
            instance = new MeetPolicy();
        }
        return instance;
    }

    public PolicyFlags getFlags() {
        return flags;
    }

    public static class PolicyFlags {
        public boolean telephonyEnabled = true;
        public boolean voiceIPEnabled = true;
        public boolean videoEnabled = true;
        public boolean shareScreenEnabled = true;
        public boolean shareDocumentEnabled = true;
        public boolean meetRecordingEnabled = true;
        /**
         * Private, like inviteViaEmail, so outside code sees it only in toString() output.
         */
        private boolean scheduleMeetEnabled = false;
        public boolean autoJoinVoip = false;
        public boolean autoStartVideo = false;
        public boolean autoMuteOnEntry = false;
        public boolean inviteParticipants = true;
        public boolean inviteForAttendee = true;
        public boolean inviteViaSms = true;
        private boolean inviteViaEmail = true;
        public boolean meetLinkEnabled = true;
        public boolean enableAnnotateForParticipants = true;
        @Deprecated
        public boolean hasParticipantsList = true;
        public boolean attendeeJoinMuted = false;
        public boolean hasUnmuteForAttendee = true;
        public boolean hasVideoForAttendee = true;
        /**
         * Both start false, so isHostUnmuteEnabled and isPresenterUnmuteEnabled answer false until
         * one is set.
         */
        public boolean unMuteAttendeeForHost = false;
        public boolean unMuteAttendeeForPresenter = false;
        public boolean supportMeetFloatMode = true;
        public boolean clipMeetScreenEnabled = true;
        public boolean saveMeetFileEnabled = true;
        public boolean chatDisabled = false;
        /**
         * Negative sense: true hides the participant panel, and isParticipantPanelEnabled inverts
         * it before applying the level rule.
         */
        public boolean participantPanelDisabled = false;
        public boolean ringCallEnabled = true;
        public boolean hideMeetId = false;

        @Override
        public String toString() {
            // Some labels differ from the field names, such as autoJoinVOIP for autoJoinVoip and
            // hideMeetID for hideMeetId, and the list ends with ",]".
            return PolicyFlags.class.getSimpleName() + "[" +
                    "telephonyEnabled=" + telephonyEnabled +
                    ",voiceIPEnabled=" + voiceIPEnabled +
                    ",videoEnabled=" + videoEnabled +
                    ",shareScreenEnabled=" + shareScreenEnabled +
                    ",shareDocumentEnabled=" + shareDocumentEnabled +
                    ",meetRecordingEnabled=" + meetRecordingEnabled +
                    ",scheduleMeetEnabled=" + scheduleMeetEnabled +
                    ",autoJoinVOIP=" + autoJoinVoip +
                    ",autoStartVideo=" + autoStartVideo +
                    ",inviteParticipants=" + inviteParticipants +
                    ",inviteForAttendee=" + inviteForAttendee +
                    ",inviteViaSMS=" + inviteViaSms +
                    ",inviteViaEmail=" + inviteViaEmail +
                    ",meetLinkEnabled=" + meetLinkEnabled +
                    ",enableAnnotateOfPartcipants=" + enableAnnotateForParticipants +
                    ",hasParticipantsList=" + hasParticipantsList +
                    ",attendeeJoinMeetMuted=" + attendeeJoinMuted +
                    ",hasUnmuteForAttendee=" + hasUnmuteForAttendee +
                    ",hasVideoForAttendee=" + hasVideoForAttendee +
                    ",unMuteAttendeeForHostEnabled=" + unMuteAttendeeForHost +
                    ",unMuteAttendeeForPresenter=" + unMuteAttendeeForPresenter +
                    ",supportMeetFloatMode=" + supportMeetFloatMode +
                    ",clipMeetScreenEnabled=" + clipMeetScreenEnabled +
                    ",saveMeetFileEnabled=" + saveMeetFileEnabled +
                    ",chatDisabled=" + chatDisabled +
                    ",participantPanelDisabled=" + participantPanelDisabled +
                    ",ringCallEnabled=" + ringCallEnabled +
                    ",hideMeetID=" + hideMeetId +
                    ",]";
        }
    }

}
