package com.belrazo.mepsdk.profile.fenvaria;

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

/** S04: the own profile's meeting-request row opens the availability screen, and its general hours open for editing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AvailabilityTest {

    @Test
    public void availabilityOpensFromTheProfile() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "s04-test"));
        host.tap(host.top().getString(R.string.Account));
        host.tap("profile_abstract_group");
        host.tap("int_profile_availability_meet_request");
        assertEquals("FenvaRiaAvailabilityActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Meeting_Request_Availability)));

        host.tap("tv_edit_availability");
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Edit_General_Availability)));
    }
}
