/*
 * Declares the meeting API, with every result delivered asynchronously through ResultCallback2. It
 * covers fetching or subscribing to meets by time range, by session key or all at once;
 * scheduling, updating, deleting and dismissing them; inviting people; changing RSVP status; and
 * creating reminders. Change events arrive through three listener types, each registered with its
 * own setter. VendorMeetServiceData carries a vendor service's meeting URLs, id, owner and type
 * into the two scheduling calls.
 */
package app.binder;

import app.model.UserBinder;
import flow.Invitees;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The user's meetings: scheduling, updating and inviting, RSVPs, reminders, and the meet lists
 * and their change events (implemented by UserMeetsInteractor).
 */
public interface MeetInteractor {

    /**
     * Receives meets in batches as lists, with one method per kind of change; registered through
     * setMeetListener.
     */
    interface MeetChangeListener {
        void onMeetsCreated(List<UserBinder> meets);

        void onMeetsUpdated(List<UserBinder> meets);

        void onMeetsDeleted(List<UserBinder> meets);
    }

    /**
     * Registered through setRsvpListener; the status is the new RSVP value as an int.
     */
    interface MeetListener {
        void onRSVPStatusChanged(UserBinder meet, int status);
    }

    /** The scheduled workspaces of meetings. */
    interface MeetMemberListener {
        /**
         * Registered through setWorkspaceListener; uses the same created, updated and deleted
         * batching as MeetChangeListener.
         */
        void onWorkspacesAdded(List<UserBinder> workspaces);

        void onWorkspacesUpdated(List<UserBinder> workspaces);

        void onWorkspacesDeleted(List<UserBinder> workspaces);
    }

    boolean isReady();

    void cleanup();

    void fetchMeets(long startTime, long endTime, String originalBoardId, ResultCallback2<Collection<UserBinder>> callback);

    void subscribeMeets2(long startTime, long endTime, ResultCallback2<Collection<UserBinder>> callback);

    void fetchMeetsInRange(long startTime, long endTime, ResultCallback2<Collection<UserBinder>> callback);

    void setMeetListener(MeetChangeListener listener);

    /**
     * Every setting here is a primitive, so all must be supplied; tags is a plain string map.
     */
    void scheduleMeet2(String topic, long startTime, long endTime, String timezone, String originalBoardId, String agenda, boolean autoRecording, String rruleStr, long alertInterval, boolean privateMeet, boolean passwordProtected, boolean enableWaitingRoom, int waitingRoomAudience, Map<String, String> tags, boolean silent, String location, VendorMeetServiceData vendorMeetSessionData, ResultCallback2<UserBinder> callback);

    void setRsvpTentative(UserBinder meet, ResultCallback2<Void> callback);

    void reset();

    void inviteToMeet4(UserBinder meet, String email, Invitees invitees, ResultCallback2<Void> callback);

    void updateAosmRsvp(String userId, int rsvpStatus, ResultCallback2<Void> callback);

    void subscribeAllScheduleWorkspaces(ResultCallback2<Collection<UserBinder>> callback);

    void setRsvpAccepted(UserBinder meet, ResultCallback2<Void> callback);

    void setRsvpAcceptedNoRrule(UserBinder meet, ResultCallback2<Void> callback);

    void setWorkspaceListener(MeetMemberListener listener);

    /**
     * The optional settings are boxed (Boolean, Long, Integer), so callers can pass null for them,
     * unlike the primitive parameters of scheduleMeet2.
     */
    void updateMeetSimple(UserBinder meet, String topic, long startTime, long endTime, String timezone, String agenda, Boolean autoRecording, String rruleStr, String exdateStr, Long alertInterval, Boolean privateMeet, Boolean passwordProtected, Boolean enableWaitingRoom, Integer waitingRoomAudience, ResultCallback2<UserBinder> callback);

    void fetchMeetsBySessionKey(String sessionKey, ResultCallback2<Collection<UserBinder>> callback);

    /**
     * Takes scheduleMeet2's parameters plus originalMeetId and meetPassword, with silent and
     * location moved after the new ones.
     */
    void scheduleMeetWithSession(String topic, long startTime, long endTime, String timezone, String originalBoardId, String agenda, boolean autoRecording, String rruleStr, long alertInterval, boolean privateMeet, boolean passwordProtected, boolean enableWaitingRoom, int waitingRoomAudience, Map<String, String> tags, String originalMeetId, boolean silent, String meetPassword, String location, VendorMeetServiceData vendorSessionData, ResultCallback2<UserBinder> callback);

    /**
     * Mixes boxed optional settings with primitive ones: resetMemberStatus, noAlert and the two
     * timestamps must always be given.
     */
    void updateMeet2(UserBinder meet, String originalBoardId, String topic, long startTime, long endTime, String timezone, String agenda, Boolean autoRecording, String rruleStr, String exdateStr, boolean resetMemberStatus, boolean noAlert, Boolean hostVideoOn, Boolean participantVideoOn, Long alertInterval, Boolean muteParticipantsUponEntry, Boolean isPrivate, Boolean isPasswordProtected, Boolean enableWaitingRoom, Integer waitingRoomAudience, String location, long sessionUpdatedTimestamp, long sessionCanceledTimestamp, Boolean sendEmail, ResultCallback2<UserBinder> callback);

    void setRsvpListener(MeetListener listener);

    void deleteMeet2(UserBinder meet, ResultCallback2<UserBinder> callback);

    void setRsvpDeclined(UserBinder meet, ResultCallback2<Void> callback);

    void createMeetReminder2(UserBinder meet, long alertInterval, ResultCallback2<Void> callback);

    void fetchMeetsIncludingSchedule(long startTime, long endTime, boolean includeSchedule, ResultCallback2<Collection<UserBinder>> callback);

    void dismissMeet(UserBinder meet, ResultCallback2<Void> callback);

    void subscribeAllMeets(ResultCallback2<Collection<UserBinder>> callback);

    /**
     * Extends inviteToMeet4's parameters with alreadyJoined, noAlert, instantMeeting and
     * originalBoardId.
     */
    void inviteToMeetDetailed(UserBinder meet, String email, Invitees invitees, boolean alreadyJoined, boolean noAlert, boolean instantMeeting, String originalBoardId, ResultCallback2<Void> callback);

    /** The user's meets in the time range (fetchMeetsInRange). */
    default void queryMeets(long startTime, long endTime, ResultCallback2<Collection<UserBinder>> callback) {
        // Plain delegation; the range and callback pass through unchanged.
        fetchMeetsInRange(startTime, endTime, callback);
    }

    /** Sets the RSVP status of the meet board (updateAosmRsvp). */
    default void updateMeet(String meetBoardId, int rsvpStatus, ResultCallback2<Void> callback) {
        updateAosmRsvp(meetBoardId, rsvpStatus, callback);
    }

    /**
     * Value holder for six strings with no setters, so its contents are fixed once it is
     * constructed.
     */
    class VendorMeetServiceData {
        private String extra;
        private String serviceOwner;
        private String startMeetUrl;
        private String joinMeetUrl;
        private String meetId;
        private String serviceType;

        /**
         * The argument order differs from the field order: serviceType comes first and extra last.
         */
        public VendorMeetServiceData(String serviceType, String startMeetUrl, String joinMeetUrl,
                                     String meetId, String serviceOwner, String extra) {
            super();
            this.serviceType = serviceType;
            this.startMeetUrl = startMeetUrl;
            this.joinMeetUrl = joinMeetUrl;
            this.meetId = meetId;
            this.serviceOwner = serviceOwner;
            this.extra = extra;
        }

        public String getJoinMeetUrl() {
            return joinMeetUrl;
        }

        public String getMeetId() {
            return meetId;
        }

        public String getServiceOwner() {
            return serviceOwner;
        }

        public String getServiceType() {
            return serviceType;
        }

        public String getStartMeetUrl() {
            return startMeetUrl;
        }

        public String getExtra() {
            return extra;
        }

        /** The vendor's occurrence id of one meeting of a series (sent for Teams meetings): the extra field. */
        public String getOccurrenceId() {
            return extra;
        }

        /**
         * Alias of getServiceOwner; both return the same field.
         */
        public String getOwner() {
            return serviceOwner;
        }

        @Override
        public String toString() {
            // extra is left out, and serviceType is the only value not wrapped in quotes.
            StringBuilder sb = new StringBuilder("VendorMeetServiceData{");
            sb.append("serviceType=").append(serviceType);
            sb.append(", startMeetUrl='").append(startMeetUrl).append('\'');
            sb.append(", joinMeetUrl='").append(joinMeetUrl).append('\'');
            sb.append(", meetId='").append(meetId).append('\'');
            sb.append(", serviceOwner='").append(serviceOwner).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }
}
