package app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/** R03: a title typed on the edit page of the own profile is saved and shown on the profile. */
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
        host.type("edit_profile_title", "Senior Advisor");
        host.tap(host.top().getString(R.string.Save));
        host.waitFor(1);
        assertEquals("Senior Advisor", Core.get().stringValue(Core.get().signedInUser(), "", "title"));
        assertTrue(host.texts().toString(), host.texts().contains("Senior Advisor"));
    }
}
