/*
 * A GroupObject backed by a JSON snapshot of an org instead of live store reads. The constructor
 * pulls out the integrations array and flattens the tags array into a name-to-value object. It
 * then hands the tags, caps and settings JSON to the inherited holders. Getters read straight from
 * the snapshot, while the integration flags and the web app id are parsed lazily from the
 * integrations array. The listener methods and changeGroupId do nothing.
 */
package app.model;

import android.text.TextUtils;

import com.belrazo.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.image.JsonUtils;

import api.Remote.ApiClient;

public final class GroupEntity extends GroupObject {
    private final String serverUrl;
    private final JSONObject groupJson;
    private final JSONArray integrationsArray;
    private final JSONObject tagsJson;
    private String webappId;
    private Boolean wechatIntegration = null;
    private Boolean whatsappIntegration = null;
    private Boolean lineIntegration = null;

    public GroupEntity(ApiClient apiClient, String serverUrl, JSONObject groupJson) {
        // The base class gets an empty group id; getGroupId serves the id from the snapshot's "id"
        // field instead.
        super(apiClient, "");
        // The serverUrl field holds the server URL passed in; getGroupId reads "id" from the JSON
        // instead.
        this.serverUrl = serverUrl;
        this.groupJson = groupJson;
        integrationsArray = JsonUtils.getJsonArray(groupJson, "integrations");
        // groupJson must be assigned before this call, because buildTagsObject reads its "tags"
        // array.
        tagsJson = buildTagsObject();
        tags.setJson(tagsJson);
        caps.setJson(JsonUtils.getJsonObject(groupJson, "group_caps"));
        settings.setJson(JsonUtils.getJsonObject(groupJson, "group_settings"));
    }

    @Override
    public void addListener(GroupListener groupListener) {
    }

    @Override
    public String getClientSupportEmail() {
        JSONObject support = JsonUtils.getJsonObject(groupJson, "client_support");
        JSONObject user = JsonUtils.getJsonObject(support, "user");
        // optString returns "" when the user object has no email.
        return user.optString("email");
    }

    @Override
    public String getGroupId() {
        return groupJson.optString("id");
    }

    @Override
    public void removeListener(GroupListener groupListener) {
    }

    @Override
    public final int getSubscriptionStatus() {
        String str = groupJson.optString("status");
        // Maps the status string to a code: normal gives 100, canceled 200 and expired 300; any
        // other or missing status gives 0.
        if ("GROUP_NORMAL_SUBSCRIPTION".equals(str)) {
            return 100;
        }
        if ("GROUP_CANCELED_SUBSCRIPTION".equals(str)) {
            return 200;
        }
        if ("GROUP_EXPIRED_SUBSCRIPTION".equals(str)) {
            return 300;
        }
        return 0;
    }

    @Override
    public String getSupportEmail() {
        JSONObject support = JsonUtils.getJsonObject(groupJson, "support");
        JSONObject user = JsonUtils.getJsonObject(support, "user");
        return user.optString("email");
    }

    @Override
    public String getName() {
        return groupJson.optString("name");
    }

    @Override
    public String getGroupSettings() {
        return groupJson == null ? "" : JsonUtils.getJsonObject(groupJson, "group_settings").toString();
    }

    @Override
    public String getGroupTags() {
        return tagsJson == null ? "" : tagsJson.toString();
    }

    @Override
    public String getGroupCaps() {
        return groupJson == null ? "" : JsonUtils.getJsonObject(groupJson, "group_caps").toString();
    }

    @Override
    public String getWebappId() {
        // While the web app id is empty, every call parses the integrations again, e.g. when no
        // local integration carries a web app.
        if (TextUtils.isEmpty(webappId)) {
            parseIntegrations();
        }
        return webappId;
    }

    /**
     * E.g. tags [{"name":"a","string_value":"x"},{"name":"a","string_value":"y"}] give {"a":"y"}:
     * a later entry with the same name overwrites the earlier one, and entries that are not
     * objects are skipped.
     */
    private JSONObject buildTagsObject() {
        JSONObject obj = new JSONObject();
        JSONArray array = JsonUtils.getJsonArray(groupJson, "tags");
        int n = array.length();
        for (int i = 0; i < n; i++) {
            try {
                JSONObject jobj = array.optJSONObject(i);
                if (jobj != null) {
                    obj.putOpt(jobj.optString("name"), jobj.optString("string_value"));
                }
            } catch (JSONException e) {
                // On a JSONException the loop stops, and the tags gathered so far are kept.
                Log.w("MockGroupObject", "", e);
                break;
            }
        }
        return obj;
    }

    private void parseIntegrations() {
        // All three flags start as false, so after one parse none of them is null and the
        // has...Integration getters stop parsing again; type names are matched ignoring case.
        wechatIntegration = whatsappIntegration = lineIntegration = Boolean.FALSE;
        int n = integrationsArray.length();
        for (int i = 0; i < n; i++) {
            JSONObject jobj = integrationsArray.optJSONObject(i);
            if (jobj == null) {
                continue;
            }
            String type = jobj.optString("type");
            if ("GROUP_INTEGRATION_WECHAT".equalsIgnoreCase(type)) {
                wechatIntegration = Boolean.TRUE;
            } else if ("GROUP_INTEGRATION_WHATSAPP".equalsIgnoreCase(type)) {
                whatsappIntegration = Boolean.TRUE;
            } else if ("GROUP_INTEGRATION_LINE".equalsIgnoreCase(type)) {
                lineIntegration = Boolean.TRUE;
            } else if ("GROUP_INTEGRATION_LOCAL".equalsIgnoreCase(type)) {
                // Only a local integration that has a webapp object sets the id; if there are
                // several, the last one wins.
                JSONObject jwebapp = jobj.optJSONObject("webapp");
                if (jwebapp != null) {
                    webappId = jwebapp.optString("id");
                }
            }
        }
    }

    @Override
    public boolean hasWeChatIntegration() {
        // A null flag means the integrations have not been parsed yet.
        if (wechatIntegration == null) {
            parseIntegrations();
        }
        return wechatIntegration;
    }

    @Override
    public boolean hasLineIntegration() {
        if (lineIntegration == null) {
            parseIntegrations();
        }
        return lineIntegration;
    }

    @Override
    public boolean hasWhatsAppIntegration() {
        if (whatsappIntegration == null) {
            parseIntegrations();
        }
        return whatsappIntegration;
    }

    @Override
    public void changeGroupId(String groupId) {
        // NOOP
    }
}
