/*
 * Creates a quick-connect token as the signed-in user, adds a second org member, and has that
 * member redeem the token, so that he should appear among the signed-in user's contacts. The test
 * then goes through Account, the contacts group and the member's name. It checks that
 * ProfileDetailsActivity is on top and shows his email and the org name from the test account's
 * properties, but not the signed-in user's email.
 */
package com.belrazo.mepsdk.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import app.chat.TestAccount;
import standin.Host;
import standin.core.Core;

/** A contact who connected by scanning the user's quick-connect code opens to his profile,
 * whose company line is the org's name. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class QrContactProfileTest {

    @Test
    public void aContactByQrCodeOpensHisProfile() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "p07-qr-test"));
        Core core = Core.get();
        String answer = core.sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_QR_TOKEN\",\"request_id\":\"q1\","
                + "\"object_id\":\"" + core.userId("dana.reyes@example.com") + "\"}");
        // Parsing starts at the first brace, so any text before the JSON in the reply is skipped;
        // with no brace, indexOf gives -1, substring throws and the test fails. The token from
        // data.qr_token is passed unchanged into the member's request.
        String key = new JSONObject(answer.substring(answer.indexOf('{'))).getJSONObject("data").getString("qr_token");
        // The member is added before any request is sent as him, because his userId is looked up
        // for that request's object_id.
        core.addOrgMember("sam.ortiz@example.com", "Sam Ortiz");
        core.sendAs("sam.ortiz@example.com", "{\"type\":\"CREATE_RELATION_VIA_QR_TOKEN\",\"request_id\":\"q2\","
                + "\"object_id\":\"" + core.userId("sam.ortiz@example.com") + "\",\"data\":{\"qr_token\":\"" + key + "\"}}");
        host.settle();
        host.tap(host.top().getString(R.string.Account));
        host.tap("profile_contacts_group");
        host.tap("Sam Ortiz");

        assertEquals("ProfileDetailsActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("sam.ortiz@example.com"));
        // A colleague's company line is the org's name, not the signed-in user's email.
        assertTrue(host.texts().toString(), host.texts().contains(TestAccount.account().getProperty("org")));
        // Fails if the profile shows the signed-in user's own email in place of the contact's.
        assertFalse(host.texts().toString(), host.texts().contains("dana.reyes@example.com"));
    }
}
