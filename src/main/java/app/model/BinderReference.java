/*
 * Reads a binder reference's properties and lists the files and pages it points to.
 * getReferenceFiles empties one shared list and sends a RETRIEVE_LIST request for reference_files,
 * and the reply handler appends a File2 or BinderPage for each item. getEntities and getResources
 * hand out that same list. Creator and sequence are read once and cached on the instance.
 */
package app.model;

import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BinderReference extends EntityBase {
    /**
     * Set on the first getCreator call that finds a non-empty creator, and never replaced
     * afterwards.
     */
    private BoardUserGroup creatorCache;
    /**
     * -1 marks a sequence not yet read; a stored sequence below zero is read again on every call.
     */
    private long sequenceCache = -1L;
    /**
     * Created lazily and reused; each getReferenceFiles call clears it before sending, so lists
     * already held by callers are emptied too.
     */
    private List<EntityBase> referenceFiles;

    public BinderReference() {
        super();
    }

    public BinderReference(String id, String objectId) {
        super(id, objectId);
    }

    /**
     * Ignores failures, a missing data object and a missing list, leaving the list as it was
     * cleared.
     */
    private void onReferenceFilesResponse(JsonResponse resp, String reqId) {
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper data = resp.getData();
            if (null != data) {
                List<JsonWrapper> items = data.getObjectList("reference_files");
                if (null != items) {
                    for (JsonWrapper item : items) {
                        final String itemId = item.getString("id");
                        final String itemType = item.getString("type");
                        addReferenceItem(itemType, itemId);
                    }
                }
            }
        }
    }

    /**
     * Only FILE and PAGE items are added; any other type, including null, is dropped. Each entry
     * carries just the item id and this reference's objectId.
     */
    private void addReferenceItem(String type, String itemId) {
        if ("FILE".equals(type)) {
            EntityBase file = new File2();
            file.setId(itemId);
            file.setObjectId(objectId);
            referenceFiles.add(file);
        } else if ("PAGE".equals(type)) {
            EntityBase page = new BinderPage();
            page.setId(itemId);
            page.setObjectId(objectId);
            referenceFiles.add(page);
        }
    }

    /**
     * An empty creator leaves the cache null, so later calls read the property again.
     */
    public final BoardUserGroup getCreator() {
        if (creatorCache == null) {
            final String creatorUid = super.getString("creator");
            if (!TextUtils.isEmpty(creatorUid)) {
                creatorCache = new BoardUserGroup(objectId, creatorUid);
            }
        }

        return creatorCache;
    }

    /**
     * Parses custom_data as a JSON object and returns its step as a Long. Empty data, malformed
     * JSON, or a missing or non-numeric step give null; the JSON cases are logged at debug level
     * first. For {"step":3} the result is 3.
     */
    public final Long getCustomDataStepSequence() {
        final String customData = getString("custom_data");
        if (!TextUtils.isEmpty(customData)) {
            try {
                JSONObject jsonData = new JSONObject(customData);
                return jsonData.getLong("step");
            } catch (JSONException e) {
                Log.d("BinderReference", "getCustomDataStepSequence: {}", e.getMessage());
            }
        }
        return null;
    }

    public String getDdrVariable() {
        return getString("ddr_variable");
    }

    /**
     * The list is returned right after sendRequest, so it holds whatever the reply handler has
     * appended by then.
     */
    public List<EntityBase> getReferenceFiles() {
        if (referenceFiles == null) {
            referenceFiles = new ArrayList<>();
        }
        referenceFiles.clear();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(objectId);
        req.setItemId(id);
        req.putData("property", "reference_files");
        store.sendRequest(req, (JsonResponse resp, String reqId) ->
                onReferenceFilesResponse(resp, reqId));
        return referenceFiles;
    }

    public Long getReferenceLinkSequence() {
        return getLong2("reference_link_sequence");
    }

    public final long getSequence() {
        if (sequenceCache < 0L) {
            sequenceCache = getLong2("sequence");
        }
        return sequenceCache;
    }

    public final int getType() {
        return getInt("type");
    }

    public final long getUpdatedTime() {
        return getLong2("updated_time");
    }

    /**
     * Check this reference file has been deleted
     *
     * @return true or false
     */
    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public boolean isDdr() {
        return super.getBoolean("is_ddr");
    }

    public boolean isOriginalFileDeleted() {
        return super.getBoolean("is_original_file_deleted");
    }

    public final long getCreatedTime() {
        return getLong2("created_time");
    }


    public List<EntityBase> getEntities() {
        return getReferenceFiles();
    }

    public Long getStepId() {
        return getCustomDataStepSequence();
    }

    public long getExpirationTime() {
        return getLong2("expiration_time");
    }

    public boolean isInvalid() {
        return isDeleted();
    }


    public boolean isSubmitted() {
        return getBoolean("is_submitted");
    }


    /**
     * The referenced files and pages (= getReferenceFiles()).
     */
    public List<EntityBase> getResources() {
        return getReferenceFiles();
    }
}
