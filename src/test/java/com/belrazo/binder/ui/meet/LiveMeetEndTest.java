package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;

/**
 * M04 in the meeting: the host ends it for all. Its own class (JVM): a meeting LiveMeetTest leaves running
 * would keep Start from starting another.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveMeetEndTest {

    @Test
    public void hostEndsTheMeetingForAll() {
        Host host = LiveMeetTest.startMeetNow("m04-test");
        host.tap(host.top().getString(com.belrazo.mepwl.R.string.Leave));
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 0, 0);
        host.settle();
        assertEquals("MainActivity", host.top().getClass().getSimpleName());
        assertNull(LiveMeetManager.getInstance().getMeetId());
    }
}
