package com.belrazo.mepsdk.calendar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.binder.ResultCallback2;
import app.binder.UserMeetsInteractor;
import app.model.UserBinder;
import standin.Host;

/** S01: the calendar tab lists the meetings the backend holds for the signed-in user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CalendarTest {

    @Test
    public void calendarListsTheUsersMeetings() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "s01-test"));
        long start = System.currentTimeMillis() + 3600_000L;
        UserBinder[] meet = new UserBinder[1];
        new UserMeetsInteractor().scheduleMeet2("Budget check-in", start, start + 1800_000L,
                TimeZone.getDefault().getID(), null, "", false, "", 0, false, false, false, 0, null, false, null,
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
        assertTrue(meet[0] != null);
        assertFalse(host.texts().contains("Budget check-in"));
        host.tap("Calendar");
        assertTrue(host.texts().toString(), host.texts().contains("Budget check-in"));
        String hostedBy = host.top().getString(com.belrazo.mepwl.R.string.Hosted_by, "Dana Reyes");
        assertTrue(host.texts().toString(), host.texts().contains(hostedBy));
    }
}
