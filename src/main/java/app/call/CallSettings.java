package app.call;

/**
 * The statistics an ended meeting carries (UserBinder.getMeetStatistics(), JSON read with Gson by
 * app.meet.MeetInfo): whether they are on for the meeting.
 */
public class CallSettings {
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }
}
