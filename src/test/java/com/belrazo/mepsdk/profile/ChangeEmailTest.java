package com.belrazo.mepsdk.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.login.CodeBoxes;

import standin.Host;
import standin.core.Core;

/** A client changes the email from the own profile with the code sent to the new address. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChangeEmailTest {

    @Test
    public void newEmailVerifiedByCodeIsKeptAndShown() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "r04-test"),
                "stubs/host/standin/client-login.steps");
        host.tap("btn_profile");
        // Her profile: a 72dp avatar above her name, the page titled Profile with its back control; the email's
        // edit control beside it.
        float dp = host.top().getResources().getDisplayMetrics().density;
        View avatar = host.top().findViewById(R.id.ext_profile_avatar);
        assertTrue(avatar.getWidth() + " px", avatar.getWidth() <= 72 * dp && avatar.getBottom() <= host.top().findViewById(R.id.ext_profile_name).getTop());
        Toolbar bar = host.top().findViewById(R.id.ext_profile_toolbar);
        assertTrue(bar.getNavigationIcon() != null && host.top().getString(R.string.Profile).contentEquals(bar.getTitle()));
        assertTrue(levelWith(host.top().findViewById(R.id.iv_email_ed), host.top().findViewById(R.id.ext_profile_email)));
        host.tap("iv_email_ed");
        // The new address field says what it takes; the page has its back control.
        assertEquals(host.top().getString(R.string.Email_Address),
                String.valueOf(((TextInputLayout) host.top().findViewById(R.id.edit_profile_email_group)).getHint()));
        assertTrue(((Toolbar) host.top().findViewById(R.id.edit_email_toolbar)).getNavigationIcon() != null);
        host.type("edit_profile_email", "leo.m@example.org");
        host.tap("btn_edit_email_continue");
        // The code boxes draw their digits large enough to read.
        TextView box = (TextView) ((ViewGroup) host.top().findViewById(R.id.verify_code_view)).getChildAt(0);
        assertTrue(box.getTextSize() + " px", box.getTextSize() >= 20 * host.top().getResources().getDisplayMetrics().scaledDensity);

        String code = Core.get().sentCode("leo.m@example.org");
        CodeBoxes.enter(host, code);
        host.waitFor(2);
        assertEquals(host.texts().toString(), "ProfileDetailsActivity", host.top().getClass().getSimpleName());
        assertEquals("leo.m@example.org", Core.get().stringValue(Core.get().signedInUser(), "", "email"));
        assertTrue(host.texts().toString(), host.texts().contains("leo.m@example.org"));
    }

    /** Whether a's middle lies within b's height on the screen. */
    private static boolean levelWith(View a, View b) {
        int[] at = new int[2], bt = new int[2];
        a.getLocationOnScreen(at);
        b.getLocationOnScreen(bt);
        int middle = at[1] + a.getHeight() / 2;
        return middle >= bt[1] && middle <= bt[1] + b.getHeight();
    }
}
