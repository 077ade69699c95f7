/*
 * Declares presence updates and lookups together with the value types they use. PresenceData is
 * built from raw fields and parses its message string through MessageData.fromJson into title,
 * index, message and type. MessageData converts between that JSON and its fields in both
 * directions and falls back to empty values on bad input. PresenceParams is a mutable holder, and
 * PresenceListener receives lists of PresenceData.
 */
package app.binder;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.model.User;

import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface PresenceInteractor {
    void reset();

    void addListener(PresenceListener listener);

    void removeListener(PresenceListener listener);

    void updatePresence(long startTime, long endTime, int status, String title, String msg, long[] recurringRange, final ResultCallback2<Void> callback);

    void retrieveAllPresence(final ResultCallback2<List<PresenceData>> callback);

    void retrievePresenceByIds(Collection<String> userIds, final ResultCallback2<List<PresenceData>> callback);

    void updatePresenceStatus(int status, String title, String msg, String type, final ResultCallback2<Void> callback);

    public final class PresenceData {
        public final String userId;
        public final int status;
        public final long startTime;
        public final long endTime;
        public final String title;
        public final String message;
        public final String type;
        public final int index;
        public final boolean customized;

        public final long accessedTime;
        public final boolean hasPushNtf;
        public final long recurringEnd;

        /**
         * Neither final nor immutable; the constructor fills slot 0 from begin and slot 1 from
         * last.
         */
        public long[] recurringDateRange = new long[2];

        public final User owner;

        public PresenceData(String userId, int status, long start, long end, String message, boolean isCustomized, long accessedTime, boolean hasPushNtf, long recurringEnd, User owner, long begin, long last) {
            this.userId = userId;
            this.status = status;
            this.startTime = start;
            this.endTime = end;
            // The raw message is not kept, only what MessageData parses out. Example:
            // {"title":"Away","DefaultIndex":2,"msg":"x"} gives title Away, index 2, an empty
            // message because a default index clears msg, and an empty type. Empty or malformed
            // text gives index -1 and empty strings.
            final MessageData msgData = MessageData.fromJson(message);
            this.title = msgData.title;
            this.index = msgData.index;
            this.message = msgData.msg;
            this.type = msgData.type;
            this.customized = isCustomized;
            this.accessedTime = accessedTime;
            this.hasPushNtf = hasPushNtf;
            this.recurringEnd = recurringEnd;
            this.owner = owner;
            this.recurringDateRange[0]=begin;
            this.recurringDateRange[1]=last;
        }

        /**
         * @return Whether is bad request
         */
        public boolean isBadRequest() {
            // True only for status 400.
            return status == 400;
        }

        /**
         * @return Whether is scheduled calendar status
         */
        public boolean isScheduled() {
            // All four must hold: status 300, not customized, a push notification, and a positive
            // accessedTime. With accessedTime 0 the same record is not scheduled.
            if (status == 300 && !customized && hasPushNtf && accessedTime > 0) {
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            // Leaves out owner and recurringEnd.
            return "PresenceData{" +
                    "userId='" + userId + '\'' +
                    ", status=" + status +
                    ", title='" + title + '\'' +
                    ", message='" + message + '\'' +
                    ", type='" + type + '\'' +
                    ", index=" + index +
                    ", startTime=" + startTime +
                    ", endTime=" + endTime +
                    ", isCustomized=" + customized +
                    ", accessedTime=" + accessedTime +
                    ", hasPushNtf=" + hasPushNtf +
                    ", recurringDateRange=" + "[" + recurringDateRange[0] + ", " + recurringDateRange[1] + "]" +
                    '}';
        }
    }

    public static interface PresenceListener {
        void onPresenceChanged(List<PresenceData> list);
    }

    class PresenceParams {
        private long startTime;
        private long endTime;
        private String title;
        String message;

        /**
         * Starts as two zeros. The setter stores the caller's array itself and the getter returns
         * the held array, so writes through either reference are shared.
         */
        long[] recurringDateRange = new long[2];

        public long[] getRecurringDateRange() {
            return recurringDateRange;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setRecurringDateRange(long[] range) {
            this.recurringDateRange = range;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }
    }

    final class MessageData {
        public final String title;
        public final int index;
        public final String msg;
        public final String type;

        MessageData(String title, int idx, String msg, String type) {
            // A null title becomes empty, while a null type is kept as is.
            this.title = title == null ? "" : title;
            this.index = idx;
            // a default item (index >= 0) carries no custom message
            this.msg = idx >= 0 || msg == null ? "" : msg;
            this.type = type;
        }

        public static MessageData fromJson(String jsonString) {
            if (!TextUtils.isEmpty(jsonString)) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    final String title = jsonObject.optString("title");
                    // A missing DefaultIndex means no default item and is stored as -1. If the key
                    // is present but not a number, getInt throws and the whole parse falls back to
                    // the default below.
                    final int index = jsonObject.has("DefaultIndex") ? jsonObject.getInt("DefaultIndex") : -1;
                    final String msg = jsonObject.optString("msg");
                    final String type = jsonObject.optString("type");
                    return new MessageData(title, index, msg, type);
                } catch (JSONException e) {
                    Log.w(TAG, "", e);
                }
            }
            // Used for both empty input and parse failures: empty strings and index -1.
            return new MessageData("", -1, "", "");
        }

        /**
         * Writes only non-empty fields and a non-negative index, so neither empty strings nor -1
         * appear in the output. For example, title Busy, index -1, msg lunch and an empty type
         * yield only the title and msg keys.
         */
        String toJson() {
            final JSONObject jsonObject = new JSONObject();
            try {
                if (!TextUtils.isEmpty(this.title)) {
                    jsonObject.put("title", this.title);
                }
                if (this.index >= 0) {
                    jsonObject.put("DefaultIndex", this.index);
                }
                if (!TextUtils.isEmpty(this.msg)) {
                    jsonObject.put("msg", this.msg);
                }
                if (!TextUtils.isEmpty(this.type)) {
                    jsonObject.put("type", this.type);
                }
            } catch (JSONException e) {
                Log.w(TAG, "", e);
            }
            return jsonObject.toString();
        }

        private static final String TAG = "MessageData";
    }

}
