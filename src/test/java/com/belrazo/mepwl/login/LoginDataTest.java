package com.belrazo.mepwl.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginDataTest {

    @Test
    public void nextStepFollowsTheLoginType() {
        LoginData emailLogin = new LoginData(100);
        emailLogin.setEmail("ann@example.com");
        assertEquals(100, emailLogin.getNextStep());

        // An email login without an email (or with an empty one) goes on to the phone step.
        LoginData noEmail = new LoginData(100);
        assertEquals(200, noEmail.getNextStep());
        noEmail.setEmail("");
        assertEquals(200, noEmail.getNextStep());

        assertEquals(300, new LoginData(200).getNextStep());
        assertEquals(-1, new LoginData(400).getNextStep());
    }

    @Test
    public void parcelKeepsEveryField() {
        LoginData data = new LoginData(500);
        data.setUserId("acme.example.com");
        data.setEmail("ann@example.com");
        data.setPhone("+15550100");
        data.setCountryCode("US");
        data.setPasscode("apple-jwt");
        data.setVerificationCode("123456");
        data.setSessionKey("google-jwt");
        data.setAccessToken("token");
        data.setRegion("pass");
        data.setSsoUrl("https://sso.example.com");
        data.setCompanyName("code");
        data.setOrganizationId("org-1");
        data.setAutoLogin(false);

        Parcel parcel = Parcel.obtain();
        data.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        LoginData copy = LoginData.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(500, copy.getLoginType());
        assertEquals("acme.example.com", copy.getUserId());
        assertEquals("ann@example.com", copy.getEmail());
        assertEquals("+15550100", copy.getPhone());
        assertEquals("US", copy.getCountryCode());
        assertEquals("apple-jwt", copy.getPasscode());
        assertEquals("123456", copy.getVerificationCode());
        assertEquals("google-jwt", copy.getSessionKey());
        assertEquals("token", copy.getAccessToken());
        assertEquals("pass", copy.getRegion());
        assertEquals("https://sso.example.com", copy.getSsoUrl());
        assertEquals("code", copy.getCompanyName());
        assertEquals("org-1", copy.getOrganizationId());
        assertFalse(copy.getAutoLogin());
    }

    @Test
    public void copyFromTakesTheCredentialsButNotTheOrganization() {
        LoginData source = new LoginData(400);
        source.setEmail("ann@example.com");
        source.setCompanyName("654321");
        source.setOrganizationId("org-1");

        LoginData target = new LoginData(100);
        target.copyFrom(source);

        assertEquals(400, target.getLoginType());
        assertEquals("ann@example.com", target.getEmail());
        assertEquals("654321", target.getCompanyName());
        assertNull(target.getOrganizationId());
        // Equality is by login type only.
        assertEquals(source, target);
    }
}
