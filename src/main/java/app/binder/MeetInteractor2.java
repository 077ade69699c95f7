/*
 * Declares meet operations: creating, scheduling and retrieving a meet as a UserRelation, fetching
 * join and invite URLs, and updating presence data. Every call except reset and init reports
 * through a ResultCallback2, and init supplies the ApiClient and a Listener.
 */
package app.binder;

import app.model.UserRelation;

import java.util.Map;
import api.Remote.ApiClient;

public interface MeetInteractor2 {

    void reset();

    void updatePresenceData(String presenceAction, String reasonType, String customizedReason, String otherReason, String status, String duration, boolean needNotify, final ResultCallback2<Void> callback);

    void createMeet(String title, String accessCode, String language, String agenda, String timeZoneId, String agendaUrl, String userId, final ResultCallback2<UserRelation> callback);

    void retrieveMeetEntry(String entryId, final ResultCallback2<Map.Entry<UserRelation, String>> callback);

    void init(ApiClient connection, Listener listener);

    void scheduleMeet(String userId, String title, String pwd, String startTime, String duration, String timeZoneId, String agenda, String remindMinutes, boolean isRecurring, final ResultCallback2<UserRelation> callback);

    void retrieveJoinUrl(UserRelation hostRelation, String sdkToken, boolean mustUAAS, final ResultCallback2<String> callback);

    void retrieveMeet(final String entryId, final String sdkToken, final ResultCallback2<UserRelation> callback);

    void retrieveInviteUrl(UserRelation meet, boolean mustUAAS, final ResultCallback2<String> callback);

    /**
     * Declares no methods, so any class can be passed to init as one.
     */
    public static interface Listener {
    }
}
