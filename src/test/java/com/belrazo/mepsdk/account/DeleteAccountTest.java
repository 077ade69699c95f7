/*
 * Turns on the org capability for client self-deletion, then signs a client in and walks the
 * profile's delete-account flow. The flow taps Continue, enters the code that Core records as
 * emailed to the client, ticks the three notes and taps Delete. Afterwards Core has no signed-in
 * user, the former user's email is gone, and the onboarding activity is on top.
 */
package com.belrazo.mepsdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import androidx.fragment.app.FragmentManager;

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

/** A client deletes the own account from the profile with the emailed code and is back at the login page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeleteAccountTest {

    @Test
    public void deletedAccountEndsTheSession() {
        // The capability is set before signing in.
        Core.get().setOrgCapability("enable_client_delete_account", true);  // the org lets clients delete themselves
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "a17-test"),
                "stubs/host/standin/client-login.steps");
        // The id is kept now because after deletion signedInUser returns null.
        String client = Core.get().signedInUser();
        host.tap("btn_profile");
        host.tap("int_profile_delete_account");
        host.tap("btn_delete_account_continue");

        // The code is read from Core by address and typed into the code boxes.
        String code = Core.get().sentCode("leo.marsh@example.com");
        CodeBoxes.enter(host, code);
        host.waitFor(2);
        // The confirmation, laid over the code page, hides it and takes its taps.
        View page = FragmentManager.findFragment(host.top().findViewById(R.id.switch_delete_account_note1)).requireView();
        assertTrue(page.getBackground() != null && page.isClickable());
        // All three notes are ticked before Delete is tapped.
        host.tap("switch_delete_account_note1");
        host.tap("switch_delete_account_note2");
        host.tap("switch_delete_account_note3");
        host.tap("btn_delete_account_delete");
        host.waitFor(2);
        assertNull(Core.get().signedInUser());
        // A null email shows that the user's record was removed, not only that the session ended.
        assertNull(Core.get().stringValue(client, "", "email"));
        // The message lists the screen's texts if another activity is on top.
        assertEquals(host.texts().toString(), "OnBoardingActivity", host.top().getClass().getSimpleName());
    }
}
