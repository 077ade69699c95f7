/*
 * Unit tests of LoginData: how the next step follows from the login type and email, and what
 * copyFrom carries over.
 */
package com.belrazo.mepwl.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginDataTest {

    @Test
    public void nextStepFollowsTheLoginType() {
        LoginData emailLogin = new LoginData(100);
        emailLogin.setEmail("ann@example.com");
        // Type 100 with a non-empty email stays at step 100.
        assertEquals(100, emailLogin.getNextStep());

        // An email login without an email (or with an empty one) goes on to the phone step.
        LoginData noEmail = new LoginData(100);
        assertEquals(200, noEmail.getNextStep());
        noEmail.setEmail("");
        assertEquals(200, noEmail.getNextStep());

        // Type 200 leads to step 300, and type 400 has no next step, shown as -1.
        assertEquals(300, new LoginData(200).getNextStep());
        assertEquals(-1, new LoginData(400).getNextStep());
    }

    @Test
    public void copyFromTakesTheCredentialsButNotTheOrganization() {
        LoginData source = new LoginData(400);
        source.setEmail("ann@example.com");
        source.setCompanyName("654321");
        source.setOrganizationId("org-1");

        LoginData target = new LoginData(100);
        target.copyFrom(source);

        // The target started as type 100, so copyFrom overwrites the login type as well.
        assertEquals(400, target.getLoginType());
        assertEquals("ann@example.com", target.getEmail());
        assertEquals("654321", target.getCompanyName());
        // The source's organization id is not carried over, so the target's stays unset and reads
        // null.
        assertNull(target.getOrganizationId());
        // Equality is by login type only.
        assertEquals(source, target);
    }
}
