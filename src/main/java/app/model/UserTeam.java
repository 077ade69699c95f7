/*
 * Models a team (group) entity, reading its fields by key through EntityBase and caching several
 * of them in fields. The loaded flag, set by callers through setLoaded, decides whether the cached
 * name, group id, member count and has-avatar values are refreshed: while it is false they are
 * read again on each call, and once it is true they are kept. Member lists and the group avatar
 * are fetched from the store by group id, either synchronously (getMembers2) or through an
 * UploadCallback (fetchGroupAvatar). The alias members at the end hand on to these readers.
 */
package app.model;

import api.Remote.ApiClient;
import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.update.UploadCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A team of users.
 */
public class UserTeam extends EntityBase {
    private static final String TAG;
    /**
     * Set when UserTeam is loaded.
     */
    private boolean loaded = false;

    private String cachedName = null;

    /**
     * 0 also means "not read", so a team whose real count is zero is read again on each call.
     */
    private int cachedMembersCount = 0;

    private String cachedGroupId = null;

    private String cachedAvatar = null;

    private Boolean cachedHasAvatar = null;
    /**
     * Null until getGroupType reads it; once set, it is never cleared.
     */
    private Integer cachedType = null;

    static {
        TAG = "UserTeam";
    }

    /**
     * Empty constructor.
     */
    public UserTeam() {
        super();
    }

    /**
     * Constructor with only itemId and objectId.
     *
     * @param itemId   The item id.
     * @param objectId The object id.
     */
    public UserTeam(final String itemId, final String objectId) {
        super(itemId, objectId);
    }


    /**
     * An entity with no id reads "type", and one with an id reads "group_type"; the first answer
     * is cached even if the id changes later.
     */
    public int getGroupType() {
        if (cachedType == null) {
            if (TextUtils.isEmpty(getId())) {
                cachedType = getInt("type");
            } else {
                cachedType = getInt("group_type");
            }
        }
        return cachedType;
    }

    /** Some of the team's members are still invited, not joined ("invited_members_count" > 0; key assumed). */
    public boolean hasInvitedMembers() {
        return super.getLong2("invited_members_count") > 0;
    }

    public int getMembersCount() {
        if (this.cachedMembersCount == 0 || !loaded) {
            this.cachedMembersCount = (int) super.getLong2("group_members_count");
        }
        return this.cachedMembersCount;
    }

    public boolean isGroupType20() {
        return getGroupType() == 20;
    }

    /**
     * Sent synchronously, so the list is filled when it is returned. On a failed response it stays empty.
     */
    public List<OrgActor> getMembers2() {
        final List<OrgActor> members = new ArrayList<>();
        String requestId = UUID.randomUUID().toString();
        final JsonRequest getMembersRequest = new JsonRequest("RETRIEVE_LIST");
        getMembersRequest.setRequestId(requestId);
        // The request targets the group id, not this entity's id.
        getMembersRequest.setObjectId(this.getGroupId());
        getMembersRequest.putData("property", "group_users");
        Log.i(TAG, "getMembers(), request={}", getMembersRequest);
        store.sendRequestSync(getMembersRequest, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(final JsonResponse response, final String errMsg) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    final JsonWrapper data = response.getData();
                    final List<JsonWrapper> membersArray = data.getObjectList("group_users");
                    // A success response without "group_users" also returns an empty list.
                    if (membersArray != null) {
                        for (final JsonWrapper obj : membersArray) {
                            final String memberId = obj.getString("id");
                            final OrgActor member2 = new OrgActor();
                            member2.setId(memberId);
                            // Each member's object id is the team's group id, which is read again
                            // for every entry.
                            member2.setObjectId(getGroupId());
                            members.add(member2);
                        }
                    }
                }
            }
        });
        return members;
    }

    public String getGroupAvatar() {
        if (store == null) {
            return null;
        }String groupId = getGroupId();
        // There are two caching paths. With cacheEnabled, the inherited map keeps the first
        // result, null included, because containsKey then returns true. Otherwise cachedAvatar is
        // read again while the team is not loaded and kept once it is loaded, so it stays null if
        // loaded was set before any read.
        if (this.cacheEnabled) {
            if (this.cache.containsKey("group_avatar")) {
                return (String) this.cache.get("group_avatar");
            } else {
                String avtar = store.getStringProperty(groupId, "", "group_avatar");
                this.cache.put("group_avatar", avtar);
                return avtar;
            }
        } else {
            if(!loaded) {
                this.cachedAvatar = store.getStringProperty(groupId, "", "group_avatar");
            }
            return this.cachedAvatar;
        }
    }
    public void fetchGroupAvatar(OnDownloadListener listener) {
        if (store == null) {
            // With no store, a listener is told at once with code 500; without a listener, the
            // call simply returns.
            if(listener != null )
                listener.onError10(null, 500, "invalid sdk object");
            return;
        }
        String requestId = UUID.randomUUID().toString();
        final JsonRequest getPropertiesRequest = new JsonRequest("RETRIEVE_PROPERTY");
        getPropertiesRequest.setRequestId(requestId);
        getPropertiesRequest.setObjectId(this.getGroupId());
        getPropertiesRequest.putData("properties", Collections.singletonList
                ("group_avatar"));
        // Progress reporting is requested only when a listener is present.
        if(listener != null)
            getPropertiesRequest.setReportProgress(true);
        store.sendRequest(getPropertiesRequest, new UploadCallback("group_avatar", listener) {

            @Override
            public void onResponse(final JsonResponse response, final String errMsg) {
                super.onResponse(response, errMsg);
            }
        });
    }
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public String getGroupId() {
        // Read again while the value is empty or the team is not loaded; once loaded, a non-empty
        // value is kept.
        if(TextUtils.isEmpty(this.cachedGroupId) || !loaded) {
            this.cachedGroupId = super.getString("group_id");
        }
        return this.cachedGroupId;
    }

    /**
     * Get the UserTeam name.
     *
     * @return the UserTeam name
     */
    public String getGroupName() {
        if(TextUtils.isEmpty(this.cachedName) || !loaded) {
            this.cachedName = super.getString("group_name");
        }
        return this.cachedName;
    }

    public String getGroupDescription() {
        return super.getString("group_description");
    }

    public boolean hasGroupAvatar() {
        if(this.cachedHasAvatar == null || !loaded) {
            this.cachedHasAvatar = getBoolean("group_has_avatar");
        }
        return this.cachedHasAvatar;
    }

    public boolean isPublicGroup() {
        return getGroupType() == 10;
    }

    public boolean isAcdTeam() {
        return super.getBoolean("is_acd_team");
    }

    public boolean isSrTeam() {
        return super.getBoolean("is_sr_team");
    }

    public boolean isGroupOwner() {
        return super.getBoolean("is_group_owner");
    }

    public long getSequence() {
        return getLong2("sequence");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UserTeam entity2 = (UserTeam) o;
        // Equal when both object id and id match, or when the group ids match, or when EntityBase
        // equality holds. Example: two teams whose group ids are both null compare equal, since
        // Objects.equals(null, null) is true.
        return (Objects.equals(this.getObjectId(), entity2.getObjectId())
                && Objects.equals(this.getId(), entity2.getId()))
                || (Objects.equals(this.getGroupId(), entity2.getGroupId())) || super.equals(o);
    }

    /*
     * Members under the names the screens use; each hands on to the member above that reads the
     * same field.
     */

    public String getTeamId() {
        return getGroupId();
    }

    public String getName() {
        return getGroupName();
    }

    public int getTeamType() {
        return getGroupType();
    }

    public int getType() {
        return getGroupType();
    }

    public List<OrgActor> getMembers() {
        return getMembers2();
    }


    /**
     * A team of clients (group type 20).
     */
    public boolean isClientTeam() {
        return isGroupType20();
    }

    public boolean isClientGroup() {
        return isClientTeam();
    }

    public boolean isExternal() {
        return isClientTeam();
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    /** A team the system keeps (live-chat routing or service-request team), not one users made. */
    public boolean isSystemTeam() {
        // Either flag alone makes the team a system team.
        return isAcdTeam() || isSrTeam();
    }
}
