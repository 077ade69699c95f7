/*
 * Turns a JSON reply string into a parsed object and a status. The constructors first settle
 * rawJson, and the int-taking one substitutes a code-only body when it gets nothing. parse then
 * reads "code" into a ResponseStatus and normalizes "state". Accessors read the parsed object for
 * data, error details, request id and string arrays, returning null, 0 or "" when that part is
 * absent. The status checks read only the mapped status, and createMock builds a pending reply
 * flagged as a mock.
 */
package api.json;

import app.util.NativeLogger;
import app.util.StringUtils;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON API response
 */
public class JsonResponse {
    private static final String TAG = "JsonResponse";
    /**
     * Synthetic bodies that hold only a code, used when no body arrives and for mocks.
     */
    private static final String PENDING_JSON = String.format("{\"code\": \"%s\"}", "RESPONSE_PENDING");
    private static final String SUCCESS_JSON = String.format("{\"code\": \"%s\"}", "RESPONSE_SUCCESS");
    private static final String FAILED_JSON = String.format("{\"code\": \"%s\"}", "RESPONSE_FAILED");

    public enum ResponseStatus {
        SUCCESS,
        ERROR,
        PENDING,
        NONE
    }

    /**
     * The statuses under the name some callers use (JsonResponse.Status.SUCCESS): the same values.
     */
    public static final class Status {
        public static final ResponseStatus SUCCESS = ResponseStatus.SUCCESS;
        public static final ResponseStatus ERROR = ResponseStatus.ERROR;
        public static final ResponseStatus PENDING = ResponseStatus.PENDING;
        public static final ResponseStatus NONE = ResponseStatus.NONE;

        private Status() {
        }
    }

    public String rawJson;
    public String code;
    public String state;
    private ResponseStatus status;
    /**
     * Stays null when rawJson is empty or fails to parse; every accessor below then returns null,
     * 0 or false.
     */
    private JSONObject json;

    /**
     * Set on responses created by {@link #createMock(String)}.
     */
    private boolean mock;

    public JsonResponse() {
        // The default body parses to status SUCCESS.
        this("{\"code\": \"RESPONSE_SUCCESS\"}");
    }

    public JsonResponse(int apiResult, String jsonStr) {
        // An empty body or the literal "null\n" is replaced by a code chosen from apiResult: 10001
        // gives pending, 10000 success, and anything else failed. For example, (10000, "") parses
        // to status SUCCESS.
        if (StringUtils.isNullOrEmpty(jsonStr) || jsonStr.equals("null\n")) {
            if (apiResult == 10001) {
                jsonStr = PENDING_JSON;
            } else if (apiResult == 10000){
                jsonStr = SUCCESS_JSON;
            } else {
                jsonStr = FAILED_JSON;
            }
        }

        if (jsonStr.equals("null\n")) {
            NativeLogger.logError(TAG, TAG + " response is INVALID_RESP, need check internal SDK!");
        }

        this.rawJson = jsonStr;

        parse();
    }

    public JsonResponse(String rawJson) {
        this.rawJson = rawJson;

        // An empty or null string skips parsing, so both status and json stay null.
        if (!StringUtils.isNullOrEmpty(rawJson)) {
            parse();
        }
    }

    private void parse() {
        try {
            json = new JSONObject(rawJson);
            // Without a code key the status stays null, which none of the isX checks accept.
            if (json.has("code")) {
                code = json.optString("code", null);
                mapStatus();
            }
            if (json.has("state")) {
                state = json.optString("state", null);
                // Writes back the string form, so a numeric state 3 is stored as "3"; rawJson and
                // toString keep the original text.
                json.put("state", state);
            }
        } catch (JSONException e) {
            NativeLogger.logWarn(TAG, e.getMessage());
        }
    }

    private void mapStatus() {
        // Any code other than the three known ones maps to NONE.
        switch (code) {
            case "RESPONSE_SUCCESS":
                status = ResponseStatus.SUCCESS;
                break;
            case "RESPONSE_PENDING":
                status = ResponseStatus.PENDING;
                break;
            case "RESPONSE_FAILED":
                status = ResponseStatus.ERROR;
                break;
            default:
                status = ResponseStatus.NONE;
                break;
        }
    }

    /**
     * Builds a pending body, plus request_id when requestId is neither null nor empty. It returns
     * null only if building the JSON fails.
     */
    public static JsonResponse createMock(String requestId) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(PENDING_JSON);
            if (!TextUtils.isEmpty(requestId)) {
                jsonObject.put("request_id", requestId);
            }
            String json = jsonObject.toString();
            JsonResponse response = new JsonResponse(json);
            response.mock = true;
            return response;
        } catch (JSONException e) {
            NativeLogger.logInfo(TAG, "mock: ");
        }
        return null;
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public JsonWrapper getData() {
        if (json == null) {
            return null;
        }
        JSONObject data = json.optJSONObject("data");
        return data != null ? new JsonWrapper(data) : null;
    }

    public JsonWrapper getError() {
        if (json == null) {
            return null;
        }
        JSONObject error = json.optJSONObject("error");
        return error != null ? new JsonWrapper(error) : null;
    }

    public int getErrorDetailCode() {
        if (json == null) {
            return 0;
        }
        JSONObject error = json.optJSONObject("error");
        if (error != null) {
            return error.optInt("detail_code", 0);
        }
        return 0;
    }

    public String getErrorDescription() {
        if (json == null) {
            return null;
        }
        JSONObject error = json.optJSONObject("error");
        if (error != null) {
            // optString gives "" when the error object has no description; null comes back only
            // when there is no error object or no parsed JSON.
            return error.optString("description");
        }
        return null;
    }

    public int getErrorCode() {
        return getErrorDetailCode();
    }

    public String getErrorMessage() {
        return getErrorDescription();
    }

    public String getErrorOriginal() {
        if (json == null) {
            return null;
        }
        JSONObject error = json.optJSONObject("error");
        if (error != null) {
            return error.optString("original_error");
        }
        return null;
    }

    public String getRequestId() {
        if (json == null) {
            return null;
        }
        // optString returns "" rather than null when request_id is missing.
        return json.optString("request_id");
    }

    public boolean isMock() {
        return mock;
    }

    public boolean isFinished() {
        // A null or NONE status counts as neither finished nor pending.
        return status == ResponseStatus.SUCCESS || status == ResponseStatus.ERROR;
    }

    public boolean isPending() {
        return status == ResponseStatus.PENDING;
    }

    public boolean isSuccess() {
        return status == ResponseStatus.SUCCESS;
    }

    /**
     * The core took the request: it answered done or pending, not with an error.
     */
    public boolean isSent() {
        return status == ResponseStatus.SUCCESS || status == ResponseStatus.PENDING;
    }

    /**
     * Returns null for a missing key, a non-array value or an empty array, so callers never get a
     * zero-length array.
     */
    public String[] getStringArray(String key) {
        if (json == null) {
            return null;
        }
        JSONArray array = json.optJSONArray(key);
        if (array != null && array.length() > 0) {
            int length = array.length();
            String[] result = new String[length];
            for (int i = 0; i < length; i++) {
                String item = array.optString(i, null);
                result[i] = item;
            }
            return result;
        }
        return null;
    }

    @Override
    public String toString() {
        return rawJson;
    }
}
