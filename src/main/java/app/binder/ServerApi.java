package app.binder;

import app.model.BoardInfo;
import app.model.MeetResult;
import app.model.UserProfile;
import api.json.JsonWrapper;

import java.util.List;

/**
 * Server operations for meetings, boards, recordings and members, each reporting through a result
 * callback.
 */
public interface ServerApi {
    void getAccountInfo(String userId, ResultCallback2<UserProfile> callback);
    /**
     * The positional string arguments have to be passed in declared order, because nothing checks
     * them by name.
     */
    void createInstantMeeting(String name, boolean enabled, String value2, String value3, String value4, String value5, String value6, String value7, boolean enabled2, String value8, ResultCallback2<String> callback);
    void createMeeting(String name, boolean enabled, String value2, String value3, String value4, String value5, String value6, String value7, String value8, String value9, String value10, boolean enabled2, String value11, ResultCallback2<String> callback);
    void createRecurringMeeting(String name, boolean enabled, String value2, String value3, String value4, String value5, String value6, String value7, boolean enabled2, String value8, ResultCallback2<String> callback);
    void createSharedBoard(String boardUrl, String binder, boolean enabled, String token, String myTeamId, String member, String itemId, String mid, String me_id, ResultCallback2<String> callback);
    void uploadFile(String nonce, String sessionId, String boardId, String fileName, String filePath, String uid, String userId, String accessToken, String pageName, String path2, ResultCallback2<String> callback);
    void listMeetings(String value1, String value2, String value3, String value4, String value5, ResultCallback2<List<String>> callback);
    void listRecordings(String value1, String value2, String value3, ResultCallback2<List<String>> callback);
    void joinMeeting(String sessionId, String id, String secret, ResultCallback2<Void> callback);
    void leaveMeeting(String value1, String value2, String value3, ResultCallback2<Void> callback);
    void getMeetingInfo(String sessionId, ResultCallback2<JsonWrapper> callback);
    void startRecording(String sessionId, ResultCallback2<Void> callback);
    void pauseRecording(String sessionId, ResultCallback2<Void> callback);
    void stopRecording(String sessionId, ResultCallback2<Void> callback);
    void updateMeetingSchedule(String sessionId, String token, String boardUrl, String mycaptureId, int type, ResultCallback2<Void> callback);
    void updateMeetingSettings(String sessionId, String id, String userId, String originalTitle, String newTitle, boolean authToken, String name, String fileUrl, ResultCallback2<Void> callback);
    void getParticipantEmails(String sessionId, String binder, String boardUrl, ResultCallback2<List<String>> callback);
    void deleteMeetingRecord(String value1, String value2, String value3, String value4, ResultCallback2<Void> callback);
    void getMeetingDetails(String sessionId, String value2, ResultCallback2<MeetResult> callback);
    void getUserProfile(ResultCallback2<UserProfile> callback);
    void scheduleMeeting(String binder, String userId, boolean token, String startTime, String endTime, String boardUrl, String uid, String sessionId, String email, String capTime, ResultCallback2<String> callback);
    void getMemberStatus(String capture, String boardId, ResultCallback2<MeetResult> callback);
    void revokeAccess(String id, String sessionId, String boardUrl, ResultCallback2<Void> callback);
    void getMemberInfo(String id, String boardId, ResultCallback2<MeetResult> callback);
    void updateMember(String boardUrl, String name, boolean token, String email, String sessionId, ResultCallback2<Void> callback);
    void getSessionStatus(String value1, String value2, String value3, String value4, ResultCallback2<MeetResult> callback);
    void cancelMeeting(String sessionId, ResultCallback2<Void> callback);
    void setMemberRole(String themeKey, String userId, String role, String page, int type, ResultCallback2<Void> callback);
    void getBoardInfo(String binder, String token, ResultCallback2<BoardInfo> callback);
    void inviteMember(String note, String uid, String itemsJson, String userName, ResultCallback2<MeetResult> callback);
    void removeParticipant(String sessionId, String id, String boardUrl, ResultCallback2<Void> callback);
}
