package app.events2;

/**
 * Posted on the EventBus when the user is active in an activity (it resumes or is touched) and
 * when the app has gone to the background.
 */
public class ActivityEvent {
}
