package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

/**
 * 
 * A wrapper class of a google contact
 * 
 */
@Parcel
public class GoogleContact {

    // google contact name
    private String mName;
    // google contact e-mail
    private String mEmail;
    // whether the contact is invited
    private boolean mIsInvited;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    /**
     * indicate if this google contact is invited
     * 
     * @return true if invited, false otherwise
     */
    public boolean isInvited() {
        return mIsInvited;
    }

    public void setInvited(boolean isInvited) {
        mIsInvited = isInvited;
    }
}
