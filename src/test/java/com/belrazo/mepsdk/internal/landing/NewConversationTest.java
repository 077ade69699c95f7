package com.belrazo.mepsdk.internal.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.fenvaria.MeetingRequestTest;
import standin.Host;

/**
 * B10: a new group conversation from the home fab menu opens as a workspace; its New Group page
 * covers the page it was opened from (whose contacts no longer show through it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewConversationTest {

    @Test
    public void groupConversationWithATopicIsCreatedAndOpened() throws Exception {
        MeetingRequestTest.leoIsDanasContact();
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b10-test"));
        host.tap("fab_home");
        host.tap("fab_new_conversation");
        assertEquals("CreateChatActivity", host.top().getClass().getSimpleName());
        host.tap("chat_type_new_group");
        // Where the page under it lists her contact Leo, the screen shows the New Group page's plain background.
        View leo = ((ListView) host.top().findViewById(android.R.id.list)).getChildAt(0);
        assertEquals(1, coloursOver(host.top(), leo));
        // The signed-in user is the group's first member.
        assertTrue(host.texts().toString(), host.texts().contains("Dana Reyes"));
        host.type("et_topic", "Harbor launch plan");
        host.tap(host.top().getString(com.belrazo.mepsdk.R.string.Create));
        host.waitFor(2);

        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(com.belrazo.mepsdk.R.string.Chat)));
    }

    /** The number of colours the screen, as drawn, shows over the view's place. */
    private static int coloursOver(Activity activity, View view) {
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        Set<Integer> colours = new HashSet<>();
        for (int x = at[0]; x < at[0] + view.getWidth(); x++) {
            for (int y = at[1]; y < at[1] + view.getHeight(); y++) {
                colours.add(screen.getPixel(x, y));
            }
        }
        return colours.size();
    }
}
