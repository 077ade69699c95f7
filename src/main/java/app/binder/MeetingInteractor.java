package app.binder;

import app.model.Board;
import app.model.Task2;
import app.model.TodoEntity;

import java.util.List;

public interface MeetingInteractor {

    /**
     * Listener for meeting list changes and the initial load.
     */
    interface MeetingCallback {
        void onMeetingsAdded(List<TodoEntity> added);
        void onMeetingsUpdated(List<TodoEntity> updated);
        void onMeetingsLoaded(List<TodoEntity> results);
    }

    void release();

    /**
     * start and end are ints; their unit is not fixed here, and callers must use the same one as
     * the implementation.
     */
    void createMeeting(final String title, final String description, final List<String> attendees,
                       final int start, final int end, final boolean recording, ResultCallback2<Task2> callback);

    void scheduleMeeting(final String title, final String description, final List<String> attendees,
                         final int start, final int end, ResultCallback2<Task2> callback);

    void fetchMeetings(ResultCallback2<List<TodoEntity>> ResultCallback2);
    void fetchRecentMeetings(ResultCallback2<List<TodoEntity>> callback);

    /**
     * Results arrive through the listener, not a return value.
     */
    void searchMeetings(Board filter, MeetingInteractor.MeetingCallback listener);

}
