package com.belrazo.mepsdk.internal.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.fenvaria.MeetingRequestTest;
import standin.Host;

/**
 * A new group conversation from the home fab menu opens as a workspace; its New Group page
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
        // Where the page under it lists her contact Leo, the screen shows just what the New Group page draws.
        View leo = ((ListView) host.top().findViewById(android.R.id.list)).getChildAt(0);
        assertTrue(covers(host.top(), (View) host.top().findViewById(com.belrazo.mepsdk.R.id.recyclerView).getParent(), leo));
        // The signed-in user is the group's first member; the row above the members reads Add Members.
        assertTrue(host.texts().toString(), host.texts().contains("Dana Reyes"));
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(com.belrazo.mepsdk.R.string.Add_Members)));
        host.type("et_topic", "Harbor launch plan");
        host.tap(host.top().getString(com.belrazo.mepsdk.R.string.Create));
        host.waitFor(2);

        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(com.belrazo.mepsdk.R.string.Chat)));
    }

    /** Whether the screen, as drawn, shows over the view's place what the page draws there, nothing of what lies under it. */
    private static boolean covers(Activity activity, View page, View under) {
        Bitmap screen = drawn(activity.getWindow().getDecorView());
        Bitmap own = drawn(page);
        int[] at = new int[2];
        int[] origin = new int[2];
        under.getLocationInWindow(at);
        page.getLocationInWindow(origin);
        for (int x = at[0]; x < at[0] + under.getWidth(); x++) {
            for (int y = at[1]; y < at[1] + under.getHeight(); y++) {
                if (screen.getPixel(x, y) != own.getPixel(x - origin[0], y - origin[1])) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
