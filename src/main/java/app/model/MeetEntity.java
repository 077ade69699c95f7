/*
 * Treats a Board as a meet: it reads the topic and meet key from the store, caching a non-empty
 * key. It also asks the server, synchronously, whether the board carries a call-flag tag. Call
 * flag, call type and role are plain fields set by callers.
 */
package app.model;

import android.text.TextUtils;

import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class MeetEntity extends Board {
    private boolean callFlag;
    private int callType;
    private int role;
    private AtomicReference<String> meetKeyCache = new AtomicReference<>(null);

    public MeetEntity(String id) {
        super(id);
    }

    public String getTopic() {
        return getString("topic");
    }

    public String getMeetKey() {
        if (TextUtils.isEmpty(meetKeyCache.get())) {
            meetKeyCache.set(getString("meet_key"));
        }
        return meetKeyCache.get();
    }

    /** This board as a meet: null while it has no meet key. */
    public MeetEntity getMeet() {
        // Returns this board only when a meet key is stored, so callers can use it to test whether
        // a board is a meet.
        return TextUtils.isEmpty(getMeetKey()) ? null : this;
    }

    public boolean isCallFlag() {
        return callFlag;
    }

    private void checkMxCallTag(final AtomicBoolean b, JsonResponse response, final String s) {
        // Builds a tag handle for each returned id under this board's object id, and sets the flag
        // when any tag keyed "API_MXCallFlag" has the value "true"; a failed response or a missing
        // tag list leaves it false.
        if (response.isSuccess()) {
            JsonWrapper tagsWrapper = response.getData();
            if (tagsWrapper != null) {
                List<JsonWrapper> wrapperList = tagsWrapper.getObjectList("tags");
                if (wrapperList != null) {
                    for (JsonWrapper wrapper : wrapperList) {
                        BoardTag tag = new BoardTag();
                        tag.setId(wrapper.getString("id"));
                        tag.setObjectId(getObjectId());
                        if ("API_MXCallFlag".equals(tag.getKey())) {
                            if (Boolean.TRUE.toString().equals(tag.getValue())) {
                                b.set(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public boolean queryMxCallFlag() {
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(getObjectId());
        request.putData("property", "tags");
        // The AtomicBoolean gives the lambda a place to set its result, which this method reads
        // after the synchronous send.
        final AtomicBoolean b = new AtomicBoolean(false);
        MeetEntity meetEntity = this;
        // Sent synchronously: the result is read as soon as the call returns.
        this.store.sendRequestSync(request, (jsonResponse, requestId) -> meetEntity.checkMxCallTag(b, jsonResponse, requestId));
        return b.get();
    }

    public void setRole(int role) {
        this.role = role;
    }

    public void setCallFlag(boolean callFlag) {
        this.callFlag = callFlag;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }
}
