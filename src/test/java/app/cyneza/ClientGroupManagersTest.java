package app.cyneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
 * Manage a client group's managers: Dana is an admin of the org (the console made her one)
 * and a manager of the client group "Harbor Clients". From her contacts she opens the group, edits
 * its managers and adds her colleague Sam (GROUP_ADD_MANAGER): the group lists him and the server
 * holds him as a manager (a client the org invited is not offered). Then she edits them again,
 * removes him and saves (GROUP_REMOVE_MANAGER).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ClientGroupManagersTest {

    @Test
    public void adminAddsAndRemovesAManager() throws Exception {
        Core core = Core.get();
        core.setOrgTag("enable_cb_proxy", true);
        core.setOrgSetting("enable_client_group", true);
        core.setOrgAdmin("dana.reyes@example.com");
        String sam = core.addOrgMember("sam.ortiz@example.com", "Sam Ortiz");
        core.inviteClient("nora.quinn@example.com", "Nora Quinn");
        String group = core.addClientGroup("Harbor Clients", new String[]{"dana.reyes@example.com"});
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "p06-client-group-managers"));
        host.tap(host.top().getString(R.string.Account));
        host.tap("profile_contacts_group");
        host.tap("Harbor Clients");
        editManagers(host);
        host.tap(host.top().getString(R.string.Add_Managers));
        assertFalse(host.texts().toString(), host.texts().contains("Nora Quinn"));  // an invited client is no manager
        host.tap("Sam Ortiz");
        host.tap(host.top().getString(R.string.Done));
        host.tap(host.top().getString(R.string.Save));
        host.waitFor(1);

        assertTrue(host.texts().toString(), host.texts().contains("Sam Ortiz"));
        assertTrue(managersOf(core, group).contains(sam));

        editManagers(host);
        List<View> removes = new ArrayList<>();
        collect(host.top().getWindow().getDecorView(), R.id.iv_remove, removes);
        for (View remove : removes) {
            TextView name = ((View) remove.getParent()).findViewById(R.id.tv_title);
            if ("Sam Ortiz".contentEquals(name.getText())) {
                remove.performClick();  // Sam's row's remove button
            }
        }
        host.settle();
        host.tap(host.top().getString(R.string.Save));
        host.waitFor(1);

        assertFalse(host.texts().toString(), host.texts().contains("Sam Ortiz"));
        assertFalse(managersOf(core, group).contains(sam));
    }

    /** Taps the managers' Edit: the one in the row titled Group Managers. */
    private static void editManagers(Host host) {
        List<View> edits = new ArrayList<>();
        collect(host.top().getWindow().getDecorView(), R.id.button_edit_groups, edits);
        String title = host.top().getString(R.string.Group_Managers);
        for (View edit : edits) {
            View row = (View) edit.getParent();
            TextView t = row.findViewById(R.id.group_profile_title_item);
            if (t != null && title.contentEquals(t.getText())) {
                edit.performClick();
            }
        }
        host.settle();
    }

    private static void collect(View v, int id, List<View> out) {
        if (v.getId() == id && v.isShown()) {
            out.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    /** The user ids of the group's managers, as the server holds them. */
    private static List<String> managersOf(Core core, String group) {
        List<String> out = new ArrayList<>();
        for (String m : core.arrayValue(group, null, "group_manager_users")) {
            out.add(core.stringValue(group, m, "user_id"));
        }
        return out;
    }
}
