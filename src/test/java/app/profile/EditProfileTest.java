package app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import android.view.View;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/** A title typed on the edit page of the own profile is saved and shown on the profile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditProfileTest {

    @Test
    public void savedTitleIsKeptAndShown() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "r03-test"));
        host.tap(host.top().getString(R.string.Account));
        host.tap("profile_abstract_group");
        host.tap("int_profile_edit");
        // The avatar's menu offers what it does: take or choose a photo, no Next.
        host.tap("edit_profile_avatar");
        assertTrue(host.texts().toString(), host.texts().contains("Take photo") && !host.texts().contains("Next"));
        host.back();
        // The name and the title sit in their wrappers, which show the fields' labels.
        for (int[] field : new int[][] {{R.id.edit_profile_name_group, R.string.Full_name}, {R.id.edit_profile_title_group, R.string.Title}}) {
            View group = host.top().findViewById(field[0]);
            assertEquals(host.top().getString(field[1]),
                    group instanceof TextInputLayout && group.isShown() ? String.valueOf(((TextInputLayout) group).getHint()) : null);
        }
        // The company comes from the org and is not saved here: its field shows it and takes no typing.
        assertFalse(host.top().findViewById(R.id.edit_profile_company).isEnabled());
        host.type("edit_profile_title", "Senior Advisor");
        host.tap(host.top().getString(R.string.Save));
        host.waitFor(1);
        assertEquals("Senior Advisor", Core.get().stringValue(Core.get().signedInUser(), "", "title"));
        assertTrue(host.texts().toString(), host.texts().contains("Senior Advisor"));
    }
}
