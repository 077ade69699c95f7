package app.cyneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * An admin's part: Dana, an org admin who manages the client group "Harbor Clients", is offered
 * every client group of the org on her client Leo's profile (Edit). She ticks Sam's "Bay Clients" (a
 * finger on its row: the list's selection tracker) and saves: the profile lists the group and the
 * server holds Leo as a client of it (GROUP_ADD_MEMBER).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditGroupAssignmentTest {

    @Test
    public void adminAssignsHerClientToAnotherManagersGroup() throws Exception {
        Core core = Core.get();
        core.setOrgSetting("enable_client_group", true);
        core.setOrgAdmin("dana.reyes@example.com");
        core.addOrgMember("sam.ortiz@example.com", "Sam Ortiz");
        core.addClientGroup("Harbor Clients", new String[]{"dana.reyes@example.com"});
        String bay = core.addClientGroup("Bay Clients", new String[]{"sam.ortiz@example.com"});
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "p07-group-assignment"));
        host.tap(host.top().getString(R.string.Account));
        host.tap("profile_contacts_group");
        host.tap("Leo Marsh");
        host.tap("button_edit_groups");
        host.waitFor(1);
        RecyclerView groups = host.top().findViewById(R.id.recycler_client_groups);
        for (int i = 0; i < groups.getChildCount(); i++) {
            View row = groups.getChildAt(i);
            if ("Bay Clients".contentEquals(((TextView) row.findViewById(R.id.tv_title)).getText())) {
                float x = row.getLeft() + row.getWidth() / 2f;
                float y = row.getTop() + row.getHeight() / 2f;
                long t = SystemClock.uptimeMillis();
                groups.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                groups.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        host.settle();
        host.tap(host.top().getString(R.string.Save));
        host.waitFor(1);

        assertEquals("ProfileDetailsActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("Bay Clients"));
        List<String> clients = new ArrayList<>();
        for (String m : core.arrayValue(bay, null, "group_users")) {
            clients.add(core.stringValue(bay, m, "user_id"));
        }
        assertEquals(List.of(core.userId("leo.marsh@example.com")), clients);
    }
}
