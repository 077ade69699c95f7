/*
 * Holds the people and groups an invitation goes to, as string lists of phone numbers, emails,
 * user ids, team ids, unique ids and facebook ids, plus a map of named custom lists, and carries
 * them across Android Parcels. writeToParcel writes the six lists and then the map in a fixed
 * order, and the Parcel constructor reads them back in that same order, so the two must always
 * change together. Each setter stores the caller's list reference as is. The facebook ids list has
 * no getter or setter here and is filled only when unparcelling.
 */
package com.belrazo.binder.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InviteesVO implements Parcelable {

    public static String TAG = "InviteesVO";

    private List<String> phoneNumbers;
    private List<String> emails;
    private List<String> userIds;
    private List<String> teamIds;
    private List<String> uniqueIds;
    private List<String> facebookIds;

    /**
     * Named groups of ids, each key mapping to its own list; written with writeMap and rebuilt as
     * a HashMap on read.
     */
    private Map<String, List<String>> customLists;

    public InviteesVO() {
    }

    public List<String> getEmails() {
        return emails;
    }

    public Map<String, List<String>> getCustomLists() {
        return customLists;
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public List<String> getTeamIds() {
        return teamIds;
    }

    public List<String> getUniqueIds() {
        return uniqueIds;
    }

    public List<String> getUserIds() {
        return userIds;
    }

    public void setEmails(List<String> mEmails) {
        this.emails = mEmails;
    }

    public void setCustomLists(Map<String, List<String>> mCustomLists) {
        this.customLists = mCustomLists;
    }

    public void setPhoneNumbers(List<String> mPhoneNumbers) {
        this.phoneNumbers = mPhoneNumbers;
    }

    public void setTeamIds(List<String> mTeamIds) {
        this.teamIds = mTeamIds;
    }

    public void setUniqueIds(List<String> mUniqueIds) {
        this.uniqueIds = mUniqueIds;
    }

    public void setUserIds(List<String> mUserIds) {
        this.userIds = mUserIds;
    }

    @Override
    public String toString() {
        // The custom lists are left out of this text.
        return "InviteesVO{" +
                "mPhoneNumbers=" + phoneNumbers +
                ", mEmails=" + emails +
                ", mUserIds=" + userIds +
                ", mTeamIds=" + teamIds +
                ", mUniqueIds=" + uniqueIds +
                ", mFacebookIds=" + facebookIds +
                "}";
    }

    /* Parcelable interface */
    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the contract with the Parcel constructor; reordering, adding or
        // dropping a field means changing the reads the same way.
        dest.writeStringList(phoneNumbers);
        dest.writeStringList(emails);
        dest.writeStringList(userIds);
        dest.writeStringList(teamIds);
        dest.writeStringList(uniqueIds);
        dest.writeStringList(facebookIds);
        dest.writeMap(customLists);
    }

    /**
     * Android finds this static CREATOR by name to rebuild instances; createFromParcel hands the
     * parcel to the Parcel constructor, and newArray sizes arrays for typed array reads.
     */
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                public InviteesVO createFromParcel(Parcel in) {
                    return new InviteesVO(in);
                }

                public InviteesVO[] newArray(int size) {
                    return new InviteesVO[size];
                }
            };

    public InviteesVO(Parcel in) {
        // Parcel.readStringList adds into an existing list rather than returning one, so every
        // list field must exist before the reads below; at this point all of them are still null.
        if (phoneNumbers == null)
            phoneNumbers = new ArrayList<>();
        if (emails == null)
            emails = new ArrayList<>();
        if (userIds == null)
            userIds = new ArrayList<>();
        if (teamIds == null)
            teamIds = new ArrayList<>();
        if (uniqueIds == null)
            uniqueIds = new ArrayList<>();
        if (facebookIds == null)
            facebookIds = new ArrayList<>();
        if (customLists == null)
            customLists = new HashMap<>();

        in.readStringList(phoneNumbers);
        in.readStringList(emails);
        in.readStringList(userIds);
        in.readStringList(teamIds);
        in.readStringList(uniqueIds);
        in.readStringList(facebookIds);
        // The map is replaced by the one readHashMap returns, so the empty HashMap created above
        // is dropped.
        customLists = in.readHashMap(HashMap.class.getClassLoader());
    }

}
