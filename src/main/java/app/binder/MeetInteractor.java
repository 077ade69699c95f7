package app.binder;

import app.model.UserBinder;
import flow.Invitees;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Meet scheduling, update and listing operations; results arrive through the callbacks.
 */
public interface MeetInteractor {
    void cleanup();

    boolean isReady();

    void reset();

    /**
     * Invitees map keys to values as the implementation defines them; data is only needed for
     * vendor-hosted meets.
     */
    void scheduleMeet(String sessionKey, long startTime, long endTime, String topic,
                      String agenda, String timezone, boolean recurring, String recurrenceRule, long duration,
                      boolean hostVideoOn, boolean participantVideoOn, boolean waitingRoom, int passwordPolicy,
                      Map<String, String> invitees, String password, boolean notify, String host, String serviceType,
                      VendorMeetServiceData data, ResultCallback2<UserBinder> callback);

    /**
     * The email and push flags control notification of the new invitees.
     */
    void updateMeetInvitees(UserBinder meet, String recurrenceRule, Invitees invitees,
                            boolean sendEmail, boolean forceEmail, boolean forcePush, String message,
                            ResultCallback2<Void> callback);

    /**
     * members maps keys to values as the implementation defines them; sendInvite controls whether
     * invitations are sent.
     */
    void createMeet(String hostId, long meetTime, long duration,
                    String topic, String password, String accountId,
                    boolean isRecurring, String recurrenceRule, long period,
                    boolean openVideoForHost,
                    boolean openVideoForAttendee, boolean muteUponEntry, int encryptType,
                    Map<String, String> members, boolean sendInvite,
                    String serviceType, VendorMeetServiceData data,
                    ResultCallback2<UserBinder> callback);

    /**
     * Start Meet
     */
    void startMeet(UserBinder meet, ResultCallback2<Void> callback);

    /**
     * Stop Meet
     */
    void stopMeet(UserBinder meet, ResultCallback2<Void> callback);

    /**
     * Cancel Meet
     */
    void cancelMeet(UserBinder meet, ResultCallback2<Void> callback);

    /**
     * Delete Meet
     */
    void deleteMeet(UserBinder meet, ResultCallback2<Void> callback);

    /**
     * Set meet timeout
     */
    void updateMeetTime(UserBinder meet, long extraTime, ResultCallback2<Void> callback);

    /**
     * Update this meet, including its passcode.
     */
    void updateMeet(UserBinder meet, String agenda, long startTime, long duration, String passcode,
                    String recurrenceRule, Boolean isHost, String hostId,
                    String meetingId, Long period, Boolean isParticipant, Boolean isJoinBefore,
                    Boolean isWaitingRoom, Integer encryptType, ResultCallback2<UserBinder> callback);

    /**
     * Boxed parameters allow null. The original start and end times identify an occurrence of a
     * recurring meet, and updateSeries decides whether the whole series changes.
     */
    void updateMeetSettings(UserBinder meet, String topic, String agenda, long startTime, long duration,
                            String passcode, String recurrenceRule, Boolean isHost, String hostId,
                            String meetingId, boolean sendEmail, boolean sendPush, Boolean isParticipant,
                            Boolean isJoinBefore, Long period, Boolean isWaitingRoom, Boolean isMuteUponEntry,
                            Boolean isAutoRecord, Boolean isRecurring, Integer encryptType, String timezone,
                            long originalStartTime, long originalEndTime, Boolean updateSeries,
                            ResultCallback2<UserBinder> callback);

    /**
     * Invite new members into Meet group
     */
    void inviteMembers(UserBinder meet, String recurrenceRule, Invitees users, ResultCallback2<Void> callback);

    /**
     * Refreshes the given meet from the server.
     */
    void fetchMeet(UserBinder meet, ResultCallback2<UserBinder> callback);

    /**
     * List a user's meets between start and end time span.
     */
    void listMeets(long start, long end, String accountId,
                   ResultCallback2<Collection<UserBinder>> callback);

    /**
     * Like listMeets, but paged and optionally limited to webinars.
     */
    void listMeetsPaged(long start, long end, boolean isWebinar,
                        ResultCallback2<Collection<UserBinder>> callback);

    /**
     * List a user's meets between start and end time span.
     */
    void listUserMeets(long start, long end, ResultCallback2<Collection<UserBinder>> callback);

    /**
     * List all the Meets the user has been involved in.
     */
    void listAllMeets(ResultCallback2<Collection<UserBinder>> callback);

    /**
     * List all the meets of the board
     */
    void listBoardMeets(String boardFlow, ResultCallback2<Collection<UserBinder>> callback);

    /**
     * Leave a meet
     */
    void leaveMeet(UserBinder meet, ResultCallback2<Void> callback);

    /**
     * Lists meets that recur.
     */
    void listRecurringMeets(ResultCallback2<Collection<UserBinder>> callback);

    /**
     * Change notifications come in batches, as lists.
     */
    interface MeetChangeListener {
        void onMeetsAdded(List<UserBinder> meets);

        void onMeetsUpdated(List<UserBinder> meets);

        void onMeetsRemoved(List<UserBinder> meets);
    }

    interface MeetListener {
        void onMeetEvent(UserBinder meet, int event);
    }

    interface MeetMemberListener {
        void onMembersAdded(List<UserBinder> ids);

        void onMembersUpdated(List<UserBinder> ids);

        void onMembersRemoved(List<UserBinder> idList);
    }

    void addMeetChangeListener(MeetChangeListener listener);

    void addMeetListener(MeetListener listener);

    void addMeetMemberListener(MeetMemberListener listener);

    /**
     * Value holder for an externally hosted meet; it has no setters.
     */
    class VendorMeetServiceData {
        private String extra;
        private String serviceOwner;
        private String startMeetUrl;
        private String joinMeetUrl;
        private String meetId;
        private String serviceType;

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

        /**
         * extra is left out of the string.
         */
        @Override
        public String toString() {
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


    /**
     * The meaning of status values is defined by the implementation.
     */
    public void setMeetStatus(String meetId, int status, ResultCallback2<Void> result);
}
