package app.model;

import api.json.JsonWrapper;

import org.apache.commons.lang3.StringUtils;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Member of a business group; properties are read through the inherited store lookups keyed by
 * objectId and id.
 */
public class BizGroupMember extends User implements Parcelable {

    private String fallbackEmail = "";

    public BizGroupMember(String objId, String id) {
        super(objId, id);
    }

    /**
     * Only status 30 counts as active; any other value, including 0 when there is no store, is
     * inactive.
     */
    public boolean isActive() {
        return super.getInt("status") == 30;
    }

    /**
     * 是否是组管理员
     */
    public boolean isGroupAdmin() {
        return this.getBoolean("is_group_admin");
    }

    public void setFallbackEmail(String email) {
        this.fallbackEmail = email;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 获取Email, 如果为空, 返回缺省的Email地址
     *
     * @return 用户邮箱
     */
    @Override
    public String getEmail() {
        // An empty or null stored email falls back to fallbackEmail, which starts as "" until set.
        if (TextUtils.isEmpty(super.getEmail())) {
            return fallbackEmail;
        } else {
            return super.getEmail();
        }
    }

    public UserRole getAcl() {
        String json = this.getAclJson();
        // Blank or unparsable ACL JSON still yields a role built from null rather than returning
        // null.
        if (!StringUtils.isBlank(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                JsonWrapper node = new JsonWrapper(jsonObject);
                return UserRole.fromJson(node, isUnknownType());
            } catch (JSONException e) {
                Log.e("BizGroupMember", "getACL failed");
            }
        }
        return UserRole.fromJson(null, isUnknownType());
    }

    /**
     * Each name becomes a GroupRole sharing this member's objectId. With no store,
     * getStringList returns null and the result is an empty list.
     */
    public List<GroupRole> getClientDistributionList() {
        List<String> names = super.getStringList("client_distribution_list");
        List<GroupRole> list = new ArrayList<>();
        if (names == null) {
            return list;
        }
        for (String it : names) {
            GroupRole role = new GroupRole();
            role.setId(it);
            role.setObjectId(objectId);
            list.add(role);
        }
        return list;
    }

    public float getOrderNumber() {
        // Members without an order number get Float.MAX_VALUE, so they sort after every numbered
        // member.
        return super.getFloat("order_number", Float.MAX_VALUE);
    }

    public String getAclJson() {
        return this.getString("acl");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only objectId and id are parcelled; the reading constructor must read them back in this
        // same order.
        dest.writeString(objectId);
        dest.writeString(id);
    }

    /**
     * The store is set to the tracer by the default constructor, so a member rebuilt from a parcel
     * reads its properties anew.
     */
    protected BizGroupMember(Parcel in) {
        this.setObjectId(in.readString());
        this.setId(in.readString());
    }

    public static final Parcelable.Creator<BizGroupMember> CREATOR = new Parcelable.Creator<BizGroupMember>() {
        @Override
        public BizGroupMember createFromParcel(Parcel source) {
            return new BizGroupMember(source);
        }

        @Override
        public BizGroupMember[] newArray(int size) {
            return new BizGroupMember[size];
        }
    };

    @Override
    public long getSequence() {
        return super.getLong2("sequence");
    }

    public int getStatus() {
        return this.getInt("status");
    }

    /**
     * The number a member's avatar URL carries after the member's sequence: its picture sequence
     * (a new picture gets a new URL).
     */
    public long getMemberId() {
        return getPictureSequence();
    }

    @Deprecated
    public BizGroupMember() {
    }


    /*
     * Member states (status 30 is active, see isActive): a lower status is still pending, a higher
     * one is disabled. The member record itself is active while the user is not disabled.
     */

    public boolean isMemberActive() {
        return !isDisabled();
    }

    public boolean isPendingState() {
        int status = getStatus();
        return status > 0 && status < 30;
    }

    public boolean isDisabledState() {
        return getStatus() > 30;
    }

    public boolean isValidMember() {
        return getStatus() != 0;
    }

    public boolean isInContacts() {
        return super.getBoolean("is_in_contacts");
    }

    public boolean isExistingClient() {
        return super.getBoolean("is_existing_client");
    }


    public boolean isPending() {
        return isPendingState();
    }


    /**
     * A member with an order number (see getOrderNumber) is listed before the others.
     */
    public boolean hasPriority() {
        return getOrderNumber() != Float.MAX_VALUE;
    }

    public boolean canBeRemoved() {
        return !isGroupAdmin();
    }

    public boolean isStatusHidden() {
        return super.getBoolean("is_status_hidden");
    }
}
