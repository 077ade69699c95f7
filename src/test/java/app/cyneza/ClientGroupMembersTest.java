package app.cyneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import androidx.fragment.app.FragmentActivity;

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
 * Manage a client group's membership: the org keeps client groups (an admin made "Harbor
 * Clients" with Dana as its manager). From her contacts Dana opens the group, edits its clients and
 * adds Leo (her client contact, GROUP_ADD_MEMBER): the group lists him and the server holds him as
 * a client of it. Then she removes him (hold, Remove, GROUP_REMOVE_MEMBER): he is gone from both.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ClientGroupMembersTest {

    @Test
    public void managerAddsAndRemovesAClient() throws Exception {
        Core core = Core.get();
        core.setOrgTag("enable_cb_proxy", true);
        core.setOrgSetting("enable_client_group", true);
        String group = core.addClientGroup("Harbor Clients", new String[]{"dana.reyes@example.com"});
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "p06-client-group"));
        String dana = core.userId("dana.reyes@example.com");
        String leo = core.userId("leo.marsh@example.com");
        String answer = core.sendAs("dana.reyes@example.com",
                "{\"type\":\"CREATE_QR_TOKEN\",\"request_id\":\"q1\",\"object_id\":\"" + dana + "\"}");
        String key = new JSONObject(answer.substring(answer.indexOf('{'))).getJSONObject("data").getString("qr_token");
        core.sendAs("leo.marsh@example.com", "{\"type\":\"CREATE_RELATION_VIA_QR_TOKEN\",\"request_id\":\"q2\","
                + "\"object_id\":\"" + leo + "\",\"data\":{\"qr_token\":\"" + key + "\"}}");
        host.settle();
        host.tap(host.top().getString(R.string.Account));
        host.tap("profile_contacts_group");
        host.tap("Harbor Clients");
        // The group's name titles its profile, not the app's.
        assertFalse(host.texts().toString(), host.texts().contains(host.top().getString(R.string.app_name)));
        assertEquals("Harbor Clients", String.valueOf(((androidx.appcompat.widget.Toolbar) host.top().findViewById(R.id.toolbar)).getTitle()));
        // The clients' header tells who may edit, which holds for Dana, a manager (not an admin) with a working Edit.
        assertTrue(host.texts().contains(host.top().getString(R.string.profile_edit_message)));
        assertTrue(host.top().getString(R.string.profile_edit_message).contains("managers"));
        host.top().findViewById(R.id.button_edit_groups).performClick();  // the clients' Edit (the first)
        host.settle();
        // The Edit page, added over the profile, hides it and takes its taps.
        View edit = ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag("EditClientFragment").requireView();
        assertTrue(edit.getBackground() != null && edit.isClickable());
        assertFalse(host.texts().toString(), host.texts().contains("Progress"));  // shown only while saving
        host.tap(host.top().getString(R.string.Add_Clients));
        host.tap("Leo Marsh");
        host.tap(host.top().getString(R.string.Done));
        host.tap(host.top().getString(R.string.Save));
        host.waitFor(1);

        assertEquals("TeamProfileDetailsActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("Leo Marsh"));
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Clients_x, 1)));
        assertEquals(List.of(leo), clientsOf(core, group));

        host.hold("Leo Marsh");
        host.tap(host.top().getString(R.string.Remove));
        host.tap(host.top().getString(R.string.Remove));
        host.waitFor(1);

        assertFalse(host.texts().toString(), host.texts().contains("Leo Marsh"));
        assertTrue(clientsOf(core, group).isEmpty());
    }

    /** The user ids of the group's clients, as the server holds them. */
    private static List<String> clientsOf(Core core, String group) {
        List<String> out = new ArrayList<>();
        for (String m : core.arrayValue(group, null, "group_users")) {
            out.add(core.stringValue(group, m, "user_id"));
        }
        return out;
    }
}
