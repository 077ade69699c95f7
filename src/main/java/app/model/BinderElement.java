/*
 * Reads a signable element's properties through the EntityBase accessors and asks the store for
 * the local path of one of its named resources. fetchResourcePath builds a GET_RESOURCE_PATH
 * request keyed by this element's id and objectId, and onResourceResponse turns the reply into one
 * callback: the path on success, or the error code and description otherwise.
 */
package app.model;

import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

import android.text.TextUtils;

import java.util.Objects;
import java.util.UUID;

import app.binder.ResultCallback2;

public class BinderElement extends EntityBase {
    private User creator;

    /**
     * A success with no data or no properties object still calls onResult, with a null path; a
     * null receiver drops the reply.
     */
    private static void onResourceResponse(ResultCallback2 receiver,
                                           JsonResponse resp, String reqId) {
        if (null == receiver) {
            return;
        }

        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            String path = null;
            JsonWrapper data = resp.getData();
            if (null != data) {
                JsonWrapper properties = data.getObject("properties");
                if (null != properties) {
                    path = properties.getString("resource_path");
                }
            }
            receiver.onResult(path);
        } else {
            receiver.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
        }
    }
    /**
     * An empty or null name returns without sending anything and without calling the receiver.
     */
    public void fetchResourcePath(String resource_name, ResultCallback2<String> receiver) {
        if (TextUtils.isEmpty(resource_name)) {
            return ;
        }

        JsonRequest req = new JsonRequest("GET_RESOURCE_PATH");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(id);
        req.setObjectId(objectId);

        req.putData("resource_name", resource_name);
        store.sendRequest(req, (JsonResponse resp, String reqId) ->
                onResourceResponse(receiver, resp, reqId));
    }

    /**
     * The cached User is reused while its id matches the creator property, rebuilt when the id
     * changes, and cleared when the property is empty.
     */
    public User getCreator() {
        String uid = super.getString("creator");
        if (! TextUtils.isEmpty(uid)) {
            if (creator == null ||
                !Objects.equals(creator.getId(), uid)) {
                creator = new User(objectId, uid);
            }
        } else {
            creator = null;
        }

        return creator;
    }

    public String getDraftValue() {
        return super.getString("draft_value");
    }

    public String getCurrentSignaturePage() {
        return super.getString("element_current_signature_page");
    }

    public String getSvgTag() {
        return super.getString("svg_tag");
    }

    public int getSvgTagType() {
        return (int) super.getLong2("svg_tag_type");
    }

    public boolean hasDraftValue() {
        return super.getBoolean("has_draft_value");
    }

    public boolean isReadonly() {
        return super.getBoolean("readonly");
    }

    /**
     * Returns a fresh SignElement carrying only this element's id and objectId.
     */
    public SignElement getElementRef() {
        final SignElement result = new SignElement();
        result.setId(getId());
        result.setObjectId(getObjectId());
        return result;
    }
}
