package app.meetinglink;

import java.io.File;
import java.util.Map;
import java.util.TimeZone;

import app.binder.ResultCallback2;
import app.binder.UserMeetsInteractor;
import app.model.UserBinder;
import standin.Host;

/** The opening steps the meeting-link tests share: signed in, with a meeting scheduled. */
public final class MeetingLinks {

    private MeetingLinks() {
    }

    static Host signedIn(String folder) {
        return Host.signedIn(new File(System.getProperty("build.dir", "target"), folder));
    }

    /** The signed-in user schedules a meeting (in ten minutes, half an hour long); its user board. */
    static UserBinder scheduleMeet(Host host, String topic) {
        return scheduleMeet(host, topic, System.currentTimeMillis() + 600_000L, false, null);
    }

    /**
     * The signed-in user schedules a half-hour meeting from start (epoch millis), with a waiting room or not and with
     * those tags (or null); its user board.
     */
    public static UserBinder scheduleMeet(Host host, String topic, long start, boolean waitingRoom,
            Map<String, String> tags) {
        UserBinder[] meet = new UserBinder[1];
        new UserMeetsInteractor().scheduleMeet2(topic, start, start + 1800_000L,
                TimeZone.getDefault().getID(), null, "", false, "", 0, false, false, waitingRoom, 0, tags, false, null,
                null, new ResultCallback2<UserBinder>() {
                    @Override
                    public void onResult(UserBinder binder) {
                        meet[0] = binder;
                    }

                    @Override
                    public void onError(int errorCode, String errorDescription) {
                    }
                });
        host.settle();
        return meet[0];
    }
}
