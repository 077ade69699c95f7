/*
 * Builds the JSON body of a request: a type, optional ids, a nested data object, a nested options
 * object and a filters array, all serialized by toString. Each setter stores its value in a field
 * and also writes it into the JSON under its own key, such as request_id, item_id, object_id or an
 * options entry. The data, options and filters containers are created on first use and reused
 * after that. Every JSON write catches JSONException, logs a warning and carries on, so a failed
 * write leaves the key out instead of throwing. Getters read the fields, except getData and
 * hasData, which read the JSON.
 */
package api.json;

import app.util.NativeLogger;
import app.util.StringUtils;

import java.security.InvalidParameterException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequest {
    /**
     * Holds the envelope that toString serializes; the fields below mirror values also written
     * here, and their getters read the fields, not this object.
     */
    private JSONObject json = new JSONObject();
    private String type;
    private String requestId;
    private String itemId;
    private String objectId;
    private boolean subscribe;
    private boolean silent;
    private boolean reportProgress;

    /**
     * Placeholder object that equals itself and {@code null} and prints as "null".
     */
    public static final Object NULL_VALUE = new Object() {
        @Override
        public boolean equals(Object o) {
            return o == this || o == null;
        }

        @Override
        public int hashCode() {
            // Identity hash, which matches equals because the only non-null object it equals is
            // itself.
            return super.hashCode();
        }

        @Override
        public String toString() {
            return "null";
        }
    };

    /**
     * A null type writes nothing, since org.json's put with a null value removes the key; setType,
     * by contrast, rejects null and empty types.
     */
    public JsonRequest(String type) {
        this.type = type;
        try {
            json.put("type", type);
        } catch (JSONException e) {
            NativeLogger.logWarn("JsonRequest", e.getMessage());
        }
    }

    /**
     * Creates the data object on the first call and adds to it afterwards, so repeated calls build
     * one object. wrap turns maps, collections and arrays into JSON types and null into
     * JSONObject.NULL, so a null value is kept as an explicit JSON null.
     */
    public void putData(String name, Object value) {
        try {
            JSONObject data;
            if (!json.has("data")) {
                data = new JSONObject();
                json.put("data", data);
            } else {
                // If data holds something other than an object, this throws JSONException, which
                // is logged, and the value is not stored.
                data = json.getJSONObject("data");
            }
            data.put(name, JSONObject.wrap(value));
        } catch (JSONException e) {
            NativeLogger.logWarn("JsonRequest", e.getMessage());
        }
    }

    /**
     * Appends to a filters array created on first use; the same id passed twice is appended twice.
     */
    public void addFilter(String binderId) {
        try {
            JSONArray filters;
            if (!json.has("filters")) {
                filters = new JSONArray();
                json.put("filters", filters);
            } else {
                filters = json.getJSONArray("filters");
            }
            filters.put(binderId);
        } catch (JSONException e) {
            NativeLogger.logWarn("JsonRequest", e.getMessage());
        }
    }

    /**
     * Shares the options object with setSilent, setSubscribe and setReportProgress. Putting
     * silent, is_subscribe or report_progress here changes the JSON but not the fields that
     * isSubscribe and isReportProgress read.
     */
    public void putOption(String name, Object value) {
        try {
            JSONObject options;
            if (!json.has("options")) {
                options = new JSONObject();
                json.put("options", options);
            } else {
                options = json.getJSONObject("options");
            }
            options.put(name, JSONObject.wrap(value));
        } catch (JSONException e) {
            NativeLogger.logWarn("JsonRequest", e.getMessage());
        }
    }

    public JSONObject getData() {
        // Null until putData or setData has stored an object.
        return json.optJSONObject("data");
    }

    public String getRequestId() {
        return requestId;
    }

    public String getType() {
        return type;
    }

    public boolean hasData() {
        return json.has("data");
    }

    public boolean isReportProgress() {
        return reportProgress;
    }

    public boolean isSubscribe() {
        return subscribe;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getItemId() {
        return itemId;
    }

    /** A request that uploads a file: CREATE_FILE, or UPLOAD_ORIGINAL_FILE for an existing one. */
    public boolean isFileUploading() {
        return "CREATE_FILE".equals(type) || "UPLOAD_ORIGINAL_FILE".equals(type);
    }

    /**
     * The file an upload request is about: the item of an UPLOAD_ORIGINAL_FILE. A CREATE_FILE's
     * new file id only comes with its reply, so it is empty here.
     */
    public String getFileId() {
        return "UPLOAD_ORIGINAL_FILE".equals(type) && itemId != null ? itemId : "";
    }

    /**
     * Put all data directly
     */
    public void setData(JSONObject data) {
        // Replaces whatever putData built instead of merging with it; a null argument removes the
        // key.
        try {
            json.put("data", data);
        } catch (JSONException e) {
            NativeLogger.logWarn("JsonRequest", e.getMessage());
        }
    }

    public void setItemId(String itemId) {
        // The field is assigned before the put, so if the put fails the getter and the JSON
        // disagree.
        this.itemId = itemId;

        try {
            json.put("item_id", itemId);
        } catch (JSONException e) {
            NativeLogger.logWarn("JsonRequest", e.getMessage());
        }
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;

        try {
            json.put("object_id", objectId);
        } catch (JSONException e) {
            NativeLogger.logWarn("JsonRequest", e.getMessage());
        }
    }

    public void setReportProgress(boolean reportProgress) {
        this.reportProgress = reportProgress;

        try {
            JSONObject options;
            if (!json.has("options")) {
                options = new JSONObject();
                json.put("options", options);
            } else {
                options = json.getJSONObject("options");
            }
            options.put("report_progress", reportProgress);
        } catch (JSONException e) {
            NativeLogger.logWarn("JsonRequest", e.getMessage());
        }
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
        try {
            json.put("request_id", requestId);
        } catch (JSONException e) {
            NativeLogger.logWarn("JsonRequest", e.getMessage());
        }
    }

    public void setSilent(boolean silent) {
        this.silent = silent;

        try {
            JSONObject options;
            if (!json.has("options")) {
                options = new JSONObject();
                json.put("options", options);
            } else {
                options = json.getJSONObject("options");
            }
            options.put("silent", silent);
        } catch (JSONException e) {
            NativeLogger.logWarn("JsonRequest", e.getMessage());
        }
    }

    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;

        try {
            JSONObject options;
            if (!json.has("options")) {
                options = new JSONObject();
                json.put("options", options);
            } else {
                options = json.getJSONObject("options");
            }
            options.put("is_subscribe", subscribe);
        } catch (JSONException e) {
            NativeLogger.logWarn("JsonRequest", e.getMessage());
        }
    }

    public void setType(String type) {
        // A null or empty type throws before anything changes, so the previous type stays in both
        // the field and the JSON.
        if (StringUtils.isNullOrEmpty(type)) {
            throw new InvalidParameterException("type must not be null");
        }

        this.type = type;

        try {
            json.put("type", type);
        } catch (JSONException e) {
            NativeLogger.logWarn("JsonRequest", e.getMessage());
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
