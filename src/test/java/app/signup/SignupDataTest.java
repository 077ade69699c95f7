package app.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignupDataTest {

    @Test
    public void domainAndFlagsAreTheFieldsTheyNameAndSurviveAParcel() {
        SignupData data = new SignupData(300);
        data.setDomain("acme.example.com");
        data.setTermsAccepted(true);
        data.setBindAccount(true);
        data.setEmail("ann@example.com");

        // The sign-up screens read the domain through fullName and the flags through these names.
        assertEquals("acme.example.com", data.getFullName());
        assertTrue(data.isInternalUser());
        assertTrue(data.isBindAccount());
        assertTrue(data.getVerified());

        Parcel parcel = Parcel.obtain();
        data.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SignupData copy = SignupData.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(300, copy.getSignupType());
        assertEquals("acme.example.com", copy.getDomain());
        assertEquals("ann@example.com", copy.getEmail());
        assertTrue(copy.isInternalUser());
        assertTrue(copy.isVerified());
    }

    @Test
    public void defaultsAreAnExternalUserWithNoBinding() {
        SignupData data = new SignupData();
        assertEquals(100, data.getSignupType());
        assertFalse(data.isInternalUser());
        assertFalse(data.isBindAccount());
    }
}
