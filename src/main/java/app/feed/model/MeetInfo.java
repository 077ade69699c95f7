/*
 * Carries the settings of one meeting through plain getters and setters, from times and media
 * switches to join details and scheduler options. It moves them across Android component
 * boundaries by writing a fixed sequence of values to a Parcel in writeToParcel and reading the
 * same sequence back in the Parcel constructor, which CREATOR calls. The two halves share no tags
 * or lengths, so they stay compatible only while their order and types match one for one. Objects
 * built with the no-argument constructor start from the field initializers below.
 */
package app.feed.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Value holder for one meeting that can be passed between Android components as a Parcelable. Only
 * some fields cross a Parcel: meetingId, reminderInterval, isPrivate, isPassword, recordingUrl and
 * accessCode are never written, so a copy made from a Parcel has them at their Java defaults
 * (null, 0, false).
 */
public class MeetInfo implements Parcelable {

    private String meetingId;

    private String title;

    private String ownerId;

    private String meetingKey;

    private Date startTime;

    private Date endTime;
    private long reminderInterval;

    private boolean isAudioEnabled;

    private boolean isVideoEnabled;
    private boolean isPrivate;
    private boolean isPassword;

    private boolean isJoinMuted;
    private String pin;
    private boolean isRecordingEnabled;
    private boolean isChatEnabled;
    private boolean isScreenShareEnabled;
    /**
     * Defaults set here hold only for objects built with the no-argument constructor: the waiting
     * room on, serviceType "SERVICE_DEFAULT", status and vendorAutoRecordType "none", and viewMode
     * 1. The Parcel constructor overwrites each of them with the value that was written.
     */
    private boolean isWaitingRoomEnabled = true;
    private int maxParticipants;
    private String serviceType = "SERVICE_DEFAULT";

    /**
     * These strings start null and cross the Parcel as strings, so a null one comes back as null
     * after a round trip.
     */
    private String joinUrl = null;
    private String callInNumber = null;
    private String ixvaLorCode = null;
    private String recordingUrl = null;
    private String status = "none";
    private int viewMode = 1;
    private String subject;

    private String accessCode = null;

    // Meeting options that a scheduler sends to the server with the meeting.
    private boolean hostVideoOn;
    private boolean participantVideoOn;
    private boolean muteParticipantsOnEntry;
    private boolean feedRecordingEnabled;
    private String vendorAutoRecordType = "none";

    /**
     * Rebuilds a meeting from a Parcel filled by writeToParcel. Each read consumes the next value
     * in exactly the written order, so adding, removing or reordering a field here without the
     * same change there shifts every later value, for example a string read where an int was
     * written.
     */
    public MeetInfo(Parcel source) {
        title = source.readString();
        ownerId = source.readString();
        meetingKey = source.readString();
        // Dates cross as epoch milliseconds, so a stored 0 comes back as the epoch instant, not as
        // null.
        startTime = new Date(source.readLong());
        endTime = new Date(source.readLong());
        // Booleans cross as ints, written as 1 or 0, and any nonzero value is read back as true.
        isAudioEnabled = source.readInt() == 0 ? false : true;
        isVideoEnabled = source.readInt() == 0 ? false : true;
        isJoinMuted = source.readInt() == 0 ? false : true;
        // pin sits between the join-muted flag and the recording flag, one of several strings
        // interleaved with ints, which is why the read order has to match exactly.
        pin = source.readString();
        isRecordingEnabled = source.readInt() == 0 ? false : true;
        isChatEnabled = source.readInt() == 0 ? false : true;
        isScreenShareEnabled = source.readInt() == 0 ? false : true;
        isWaitingRoomEnabled = source.readInt() == 0 ? false : true;
        maxParticipants = source.readInt();
        serviceType = source.readString();
        joinUrl = source.readString();
        callInNumber = source.readString();
        ixvaLorCode = source.readString();
        status = source.readString();
        viewMode = source.readInt();
        subject = source.readString();
        // The scheduler options come last, in the same order they are written at the end of
        // writeToParcel.
        hostVideoOn = source.readInt() != 0;
        participantVideoOn = source.readInt() != 0;
        muteParticipantsOnEntry = source.readInt() != 0;
        feedRecordingEnabled = source.readInt() != 0;
        vendorAutoRecordType = source.readString();
    }

    public boolean isRecordingEnabled() {
        return isRecordingEnabled;
    }

    public void setJoinUrl(String joinUrl) {
        this.joinUrl = joinUrl;
    }

    public void setMaxParticipants(int maxParticipants) {
        this.maxParticipants = maxParticipants;
    }

    public boolean isAudioEnabled() {
        return isAudioEnabled;
    }

    public boolean isChatEnabled() {
        return isChatEnabled;
    }

    public void setWaitingRoomEnabled(boolean waitingRoomEnabled) {
        isWaitingRoomEnabled = waitingRoomEnabled;
    }

    public boolean isPassword() {
        return isPassword;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public boolean isJoinMuted() {
        return isJoinMuted;
    }

    public boolean isWaitingRoomEnabled() {
        return isWaitingRoomEnabled;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        isVideoEnabled = videoEnabled;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setScreenShareEnabled(boolean screenShareEnabled) {
        isScreenShareEnabled = screenShareEnabled;
    }

    public void setRecordingEnabled(boolean recordingEnabled) {
        isRecordingEnabled = recordingEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        isAudioEnabled = audioEnabled;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setChatEnabled(boolean chatEnabled) {
        isChatEnabled = chatEnabled;
    }

    public void setPassword(boolean password) {
        isPassword = password;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setPrivate(boolean aPrivate) {
        isPrivate = aPrivate;
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getPin() {
        return pin;
    }

    public void setMeetingKey(String meetingKey) {
        this.meetingKey = meetingKey;
    }

    public String getSubject() {
        return subject;
    }

    public String getMeetingKey() {
        return meetingKey;
    }

    public long getReminderInterval() {
        return reminderInterval;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setReminderInterval(long reminderInterval) {
        this.reminderInterval = reminderInterval;
    }

    public String getTitle() {
        return title;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public String getMeetingId() {
        return meetingId;
    }

    public String getStatus() {
        return status;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    public String getCallInNumber() {
        return callInNumber;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIxvaLorCode() {
        return ixvaLorCode;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public void setJoinMuted(boolean joinMuted) {
        isJoinMuted = joinMuted;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getViewMode() {
        return viewMode;
    }

    public void setCallInNumber(String callInNumber) {
        this.callInNumber = callInNumber;
    }

    /**
     * Leaves every field at its initializer, for example waiting room on and viewMode 1, with
     * startTime and endTime null until set.
     */
    public MeetInfo() {
    }

    @Override
    public String toString() {
        // Reports only the privacy, password and waiting-room flags. A new object prints
        // MeetInfo{mIsPrivate=false, mIsPassword=false, mIsWaitingRoomEnabled=true}.
        return "MeetInfo{" +
                "mIsPrivate=" + isPrivate +
                ", mIsPassword=" + isPassword +
                ", mIsWaitingRoomEnabled=" + isWaitingRoomEnabled +
                '}';
    }

    public String getRecordingUrl() {
        return recordingUrl;
    }

    public void setIxvaLorCode(String ixvaLorCode) {
        this.ixvaLorCode = ixvaLorCode;
    }

    public String getJoinUrl() {
        return joinUrl;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes values in the order the Parcel constructor reads them, so any change here needs
        // the matching change there.
        dest.writeString(title);
        dest.writeString(ownerId);
        dest.writeString(meetingKey);
        // Requires startTime and endTime to be set: getTime() on a null Date throws
        // NullPointerException and stops the write partway through.
        dest.writeLong(startTime.getTime());
        dest.writeLong(endTime.getTime());
        // Each boolean becomes 1 or 0. With audio enabled and video disabled, for example, this
        // writes 1 and then 0.
        dest.writeInt(isAudioEnabled ? 1 : 0);
        dest.writeInt(isVideoEnabled ? 1 : 0);
        dest.writeInt(isJoinMuted ? 1 : 0);
        dest.writeString(pin);
        dest.writeInt(isRecordingEnabled ? 1 : 0);
        dest.writeInt(isChatEnabled ? 1 : 0);
        dest.writeInt(isScreenShareEnabled ? 1 : 0);
        dest.writeInt(isWaitingRoomEnabled ? 1 : 0);
        dest.writeInt(maxParticipants);
        dest.writeString(serviceType);
        dest.writeString(joinUrl);
        dest.writeString(callInNumber);
        dest.writeString(ixvaLorCode);
        dest.writeString(status);
        dest.writeInt(viewMode);
        dest.writeString(subject);
        dest.writeInt(hostVideoOn ? 1 : 0);
        dest.writeInt(participantVideoOn ? 1 : 0);
        dest.writeInt(muteParticipantsOnEntry ? 1 : 0);
        dest.writeInt(feedRecordingEnabled ? 1 : 0);
        dest.writeString(vendorAutoRecordType);
    }

    /**
     * Lets Android rebuild MeetInfo objects and arrays from a Parcel; Parcelable readers look up
     * this static field by the name CREATOR.
     */
    public static final Parcelable.Creator<MeetInfo> CREATOR = new Parcelable.Creator<MeetInfo>() {
        @Override
        public MeetInfo createFromParcel(Parcel source) {
            return new MeetInfo(source);
        }

        @Override
        public MeetInfo[] newArray(int size) {
            // Returns an array of the requested size filled with nulls, which the Parcel then
            // populates.
            return new MeetInfo[size];
        }
    };

    public int getMaxParticipants() {
        return maxParticipants;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public boolean isVideoEnabled() {
        return isVideoEnabled;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    public boolean isScreenShareEnabled() {
        return isScreenShareEnabled;
    }

    public void setRecordingUrl(String recordingUrl) {
        this.recordingUrl = recordingUrl;
    }

    public boolean isHostVideoOn() {
        return hostVideoOn;
    }

    public void setHostVideoOn(boolean hostVideoOn) {
        this.hostVideoOn = hostVideoOn;
    }

    public boolean isParticipantVideoOn() {
        return participantVideoOn;
    }

    public void setParticipantVideoOn(boolean participantVideoOn) {
        this.participantVideoOn = participantVideoOn;
    }

    public boolean isMuteParticipantsOnEntry() {
        return muteParticipantsOnEntry;
    }

    public void setMuteParticipantsOnEntry(boolean muteParticipantsOnEntry) {
        this.muteParticipantsOnEntry = muteParticipantsOnEntry;
    }

    public boolean isFeedRecordingEnabled() {
        return feedRecordingEnabled;
    }

    public void setFeedRecordingEnabled(boolean feedRecordingEnabled) {
        this.feedRecordingEnabled = feedRecordingEnabled;
    }

    public String getVendorAutoRecordType() {
        return vendorAutoRecordType;
    }

    public void setVendorAutoRecordType(String vendorAutoRecordType) {
        this.vendorAutoRecordType = vendorAutoRecordType;
    }
}
