package com.belrazo.binder.ui.vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.IdentityCollection;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactParcelTest {

    @Test
    public void contactSurvivesParcelAndRepeatsReadAsOneInstance() {
        LocalContact contact = new LocalContact();
        contact.setName("Ann Lee");
        contact.setInvited(true);
        contact.setPhoneNum("+15550100");
        contact.setUserId("U1");
        contact.setEmail("ann@example.com");

        Parcel parcel = Parcel.obtain();
        new LocalContact$$Parcelable(contact).writeToParcel(parcel, 0);
        IdentityCollection written = new IdentityCollection();
        LocalContact$$Parcelable.write(contact, parcel, 0, written);
        LocalContact$$Parcelable.write(contact, parcel, 0, written);
        parcel.setDataPosition(0);

        LocalContact copy = LocalContact$$Parcelable.CREATOR.createFromParcel(parcel).getParcel();
        assertEquals("Ann Lee", copy.getName());
        assertTrue(copy.isInvited());
        assertEquals("+15550100", copy.getPhoneNum());
        assertEquals("U1", copy.getUserId());
        assertEquals("ann@example.com", copy.getEmail());

        IdentityCollection read = new IdentityCollection();
        LocalContact first = LocalContact$$Parcelable.read(parcel, read);
        assertSame(first, LocalContact$$Parcelable.read(parcel, read));
        parcel.recycle();
    }
}
