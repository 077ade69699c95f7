package com.belrazo.binder.ui.vo;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcel;

/**
 * 
 * A wrapper class of local contact
 * 
 */
@Parcel
public class LocalContact {

    // phone number
    private String mPhoneNum;
    // other phone numbers
    private List<Object> mPhoneNums = new ArrayList<Object>();
    // e-mail
    private String mEmail;
    // local contact name
    private String mName;
    // whether the contact is invited
    private boolean mIsInvited;
    // user id
    private String userId;
	
	/**
	 * No-argument constructor; the parcel reader creates an instance with it and then calls the
	 * setters.
	 */
	public LocalContact() {
	}

    public String getPhoneNum() {
        return mPhoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.mPhoneNum = phoneNum;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    /**
     * indicate if this local contact is invited
     * 
     * @return true if invited, false otherwise
     */
    public boolean isInvited() {
        return mIsInvited;
    }

    public void setInvited(boolean isInvited) {
        this.mIsInvited = isInvited;
    }

    /**
     * The user id field is named without the m prefix the other fields use.
     */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
