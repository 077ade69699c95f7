/*
 * Holds six invitee collections and carries them across an Android Parcel. Each setter stores the
 * list or map it is given, and the alias setters just forward to the main ones. isEmpty treats
 * null and empty alike. writeToParcel and the Parcel constructor must keep the same field order:
 * five string lists, then the org map as a count followed by key and list pairs.
 */
package flow;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The people to invite to a binder, meet or chat, by kind of address: user ids, emails, phone
 * numbers, team ids, unique ids of the own org and unique ids of other orgs (keyed by org id).
 * Callers name some lists in more than one way (phones/phoneNums/phoneNumbers, teams/groupIds/
 * teamIds, memberIds/userIds, orgIds/crossOrgUniqueIds, subtitles/uniqueIds); those are the same
 * lists.
 */
public class Invitees implements Parcelable {
    public static final String EXTRA_INVITEES = "invitees";

    private List<String> userIds;
    private List<String> emails;
    private List<String> phoneNumbers;
    private List<String> teamIds;
    private List<String> uniqueIds;
    /**
     * Keyed by org id. A null map and an empty map stay different through a parcel, because they
     * are written as -1 and 0.
     */
    private Map<String, List<String>> crossOrgUniqueIds;

    public Invitees() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, so a change to one method must
     * be made in the other too. A list written as null comes back null.
     */
    protected Invitees(Parcel in) {
        userIds = in.createStringArrayList();
        emails = in.createStringArrayList();
        phoneNumbers = in.createStringArrayList();
        teamIds = in.createStringArrayList();
        uniqueIds = in.createStringArrayList();
        // A count of -1 leaves the map null, while 0 gives an empty HashMap. Keys are read back in
        // the order they were written.
        int orgs = in.readInt();
        if (orgs >= 0) {
            crossOrgUniqueIds = new HashMap<>();
            for (int i = 0; i < orgs; i++) {
                String orgId = in.readString();
                crossOrgUniqueIds.put(orgId, in.createStringArrayList());
            }
        }
    }

    public List<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }

    public void setMemberIds(List<String> memberIds) {
        setUserIds(memberIds);
    }

    public List<String> getEmails() {
        return emails;
    }

    public void setEmails(List<String> emails) {
        this.emails = emails;
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public List<String> getPhoneNums() {
        return getPhoneNumbers();
    }

    public List<String> getPhones() {
        return getPhoneNumbers();
    }

    public void setPhones(List<String> phones) {
        setPhoneNumbers(phones);
    }

    public List<String> getTeamIds() {
        return teamIds;
    }

    public void setTeamIds(List<String> teamIds) {
        this.teamIds = teamIds;
    }

    public List<String> getTeams() {
        return getTeamIds();
    }

    public void setTeams(List<String> teams) {
        setTeamIds(teams);
    }

    public void setGroupIds(List<String> groupIds) {
        setTeamIds(groupIds);
    }

    public List<String> getUniqueIds() {
        return uniqueIds;
    }

    public void setUniqueIds(List<String> uniqueIds) {
        this.uniqueIds = uniqueIds;
    }

    public void setSubtitles(List<String> subtitles) {
        setUniqueIds(subtitles);
    }

    public Map<String, List<String>> getCrossOrgUniqueIds() {
        return crossOrgUniqueIds;
    }

    public void setCrossOrgUniqueIds(Map<String, List<String>> crossOrgUniqueIds) {
        this.crossOrgUniqueIds = crossOrgUniqueIds;
    }

    public void setOrgIds(Map<String, List<String>> orgIds) {
        setCrossOrgUniqueIds(orgIds);
    }

    /**
     * True when no list holds anyone.
     */
    public boolean isEmpty() {
        // Only the map's size is checked, so {"o1": []} counts as holding someone and isEmpty
        // returns false.
        return isEmpty(userIds) && isEmpty(emails) && isEmpty(phoneNumbers) && isEmpty(teamIds)
                && isEmpty(uniqueIds) && (crossOrgUniqueIds == null || crossOrgUniqueIds.isEmpty());
    }

    private static boolean isEmpty(List<String> list) {
        return list == null || list.isEmpty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(userIds);
        dest.writeStringList(emails);
        dest.writeStringList(phoneNumbers);
        dest.writeStringList(teamIds);
        dest.writeStringList(uniqueIds);
        if (crossOrgUniqueIds == null) {
            // Marks a null map, which the reader then leaves null.
            dest.writeInt(-1);
        } else {
            dest.writeInt(crossOrgUniqueIds.size());
            for (Map.Entry<String, List<String>> entry : crossOrgUniqueIds.entrySet()) {
                dest.writeString(entry.getKey());
                // A null value is written as an empty list. For example, {"o1": null, "o2": ["u"]}
                // is written as 2, "o1", [], "o2", ["u"], and it reads back as {"o1": [], "o2":
                // ["u"]}.
                dest.writeStringList(entry.getValue() == null ? new ArrayList<>() : entry.getValue());
            }
        }
    }

    /**
     * Parcel readers find this CREATOR field to rebuild an Invitees through the protected Parcel
     * constructor.
     */
    public static final Creator<Invitees> CREATOR = new Creator<Invitees>() {
        @Override
        public Invitees createFromParcel(Parcel in) {
            return new Invitees(in);
        }

        @Override
        public Invitees[] newArray(int size) {
            return new Invitees[size];
        }
    };
}
