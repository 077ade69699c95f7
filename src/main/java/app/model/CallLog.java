/*
 * Exposes a call log record as typed getters over the underlying entity fields, caching the call
 * id and session key after the first non-empty read. Equality and hashing use only the call id, so
 * entries are matched by that id alone.
 */
package app.model;

import android.text.TextUtils;

import java.util.Objects;

public class CallLog extends EntityBase {
    private String callId = null;
    private String sessionKey = null;

    public String getCallId() {
        // Re-reads the field while the cached id is null or empty; once a non-empty id is cached
        // it is kept even if the field later changes.
        if (TextUtils.isEmpty(callId)) {
            callId = super.getString("call_id");
        }
        return callId;
    }

    /**
     * call start time.
     * @return
     */
    public long getStartTime() {
        return super.getLong2("start_time");
    }

    public int getStatus() {
        return super.getInt("status");
    }

    /**
     * call type.
     * @return
     */
    public int getType() {
        return super.getInt("type");
    }

    public int getClientType() {
        return super.getInt("client_type");
    }

    public String getSessionKey() {
        // Same caching as the call id: an empty session key is fetched again on the next call.
        if (TextUtils.isEmpty(sessionKey)) {
            sessionKey = super.getString("session_key");
        }
        return sessionKey;
    }

    public int getPeerClientType() {
        return super.getInt("peer_client_type");
    }

    public String getPeerFirstName() {
        return super.getString("peer_first_name");
    }

    public String getPeerLastName() {
        return super.getString("peer_last_name");
    }

    public String getPeerSipAddress() {
        return super.getString("peer_sip_address");
    }

    public String getPeerUserId() {
        return super.getString("peer_user_id");
    }

    public long getSequence() {
        return super.getLong2("sequence");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality uses only the call ID, so two entries with null IDs are equal. hashCode is
        // overridden to match.
        if (o == null || getClass() != o.getClass()) return false;
        CallLog callLog = (CallLog) o;
        return Objects.equals(getCallId(), callLog.getCallId());
    }

    @Override
    public int hashCode() {
        // Hashes the same call id that equals compares, so equal entries share a hash; a null id
        // hashes to 0.
        return Objects.hashCode(getCallId());
    }

    @Override
    public String toString() {
        // The labels differ from the getter names: the session key prints as meetId and the status
        // as callState.
        return "UserCallLog{" +
                "sequence='" + getSequence() + '\'' +
                ", meetId='" + getSessionKey() + '\'' +
                ", callState='" + getStatus() + '\'' +
                ", callType='" + getType() + '\'' +
                ", clientType='" + getClientType() + '\'' +
                ", peerClientType='" + getPeerClientType() + '\'' +
                ", peerUserId='" + getPeerUserId() + '\'' +
                '}';
    }
}
