/*
 * Drives the app as a person would through Host, after requests sent as another member and an
 * admin give the signed-in user three notifications: a workspace invite, an action assigned in
 * that workspace, and a team membership. The Account tab's Updates row is read through the updates
 * helper, which walks that row's view tree with textsIn and keeps each shown TextView's text. The
 * count is checked once before the list opens and again after back returns from it.
 */
package notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.ui.pageview.ViewFinder;
import com.belrazo.mepsdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * Sam invites Dana to his workspace and gives her an action there, and the admin adds her to a team; the
 * Account tab's Updates counts three new notifications and opens the list, which shows them (and can be cleared);
 * back from it, none is new.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NotificationsListTest {

    @Test
    public void anActionGivenToTheUserIsListed() throws Exception {
        // Snapshots and logs go to a folder under the build.dir property's directory, or under
        // target when that property is unset.
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b06-test"));
        Core core = Core.get();
        core.addOrgMember("sam.ortiz@example.com", "Sam Ortiz");
        // The signed-in user's id, used below both as the invitee and as the assignee of the
        // action's one step.
        String dana = core.signedInUser();
        // The new workspace's id is read from the data object of the JSON reply; each later
        // request names it as its object_id.
        String board = new JSONObject(core.sendAs("sam.ortiz@example.com", "{\"type\":\"CREATE_BOARD\",\"request_id\":\"b06\","
                + "\"data\":{\"name\":\"Pier Lease\",\"type\":100}}")).getJSONObject("data").getString("board_id");
        core.sendAs("sam.ortiz@example.com", "{\"type\":\"BOARD_INVITE\",\"request_id\":\"b06-i\",\"object_id\":\""
                + board + "\",\"data\":{\"user_ids\":[\"" + dana + "\"],\"access_type\":200}}");
        core.sendAs("sam.ortiz@example.com", "{\"type\":\"CREATE_TRANSACTION\",\"request_id\":\"b06-t\",\"object_id\":\""
                + board + "\",\"data\":{\"title\":\"Review the lease\",\"type\":10,\"steps\":[{\"assignee_user_id\":\""
                + dana + "\",\"order_number\":100,\"type\":0}]}}");
        core.addTeam("Dock Crew", "dana.reyes@example.com");
        // Gives the app one second of clock and real time to receive the three changes before the
        // Account tab is opened.
        host.waitFor(1);
        host.tap(host.top().getString(R.string.Account));
        // List.contains compares whole texts, so one shown text in the row must be exactly 3, one
        // for each request above that concerns the user.
        assertTrue(updates(host).toString(), updates(host).contains("3"));

        host.tap("profile_updates_group");
        // Tapping the row by its id name opens a new top activity, whose class is checked by
        // simple name.
        assertEquals("MXStackActivity", host.top().getClass().getSimpleName());
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains(host.top().getString(R.string.l8_profile_updates)));
        assertTrue(texts.toString(), texts.contains("Review the lease")
                && texts.contains(host.top().getString(R.string.Transaction_assigned_to_you)));
        assertTrue(texts.toString(), texts.contains("Pier Lease") && texts.contains(host.top().getString(R.string.Join_workspace)));
        assertTrue(texts.toString(), texts.contains("Dock Crew")
                && texts.contains(host.top().getString(R.string.You_were_added_to_a_team)));
        assertTrue(host.top().getWindow().getDecorView().findViewById(R.id.btn_menu).isEnabled());
        // Each row is its cover beside its texts, as high as they are.
        for (String title : new String[] {"Review the lease", "Pier Lease", "Dock Crew"}) {
            View row = ViewFinder.rowOf(host.top().getWindow().getDecorView(), title);
            // 96 dp is turned into pixels with the screen density; the xhdpi qualifier gives
            // density 2, so each row may be at most 192 px high.
            assertTrue(title + " " + row, row != null && row.getHeight() <= 96 * host.top().getResources().getDisplayMetrics().density);
        }
        host.back();
        host.waitFor(1);
        // Again an exact whole text: once the list has been seen and left, the count shows 0.
        assertTrue(updates(host).toString(), updates(host).contains("0"));
    }

    /** The texts of the Account tab's Updates row. */
    private static List<String> updates(Host host) {
        List<String> out = new ArrayList<>();
        textsIn(host.top().findViewById(R.id.profile_updates_group), out);
        return out;
    }

    private static void textsIn(View view, List<String> out) {
        // Only shown text views count, so hidden ones add nothing; a TextView is never walked
        // further, since only a ViewGroup's children are visited.
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                textsIn(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
