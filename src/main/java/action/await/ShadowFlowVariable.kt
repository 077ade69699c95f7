/*
 * Holds one shadow-flow variable as Gson maps it. The SerializedName fields are read from and
 * written to JSON, while the @Transient fields (the picked contact and the follow-main-role, error
 * and DDR flags) live only in memory.
 */
package action.await

import app.feed.model.ContactInfo
import com.google.gson.annotations.SerializedName

/**
 * In the shown helper, isTeam and stringValue are filled from userOrTeam's group or user ID before
 * serializing. needAssignee with no userOrTeam and isDdr false marks a step unresolved.
 */
data class ShadowFlowVariable (
        @SerializedName("label")
        var label: String,
        @SerializedName("name")
        var name: String,
        @SerializedName("string_value")
        var stringValue: String? = null,
        @SerializedName("default_user_id")
        var defaultUserId: String? = null,
        @SerializedName("default_team_id")
        var defaultTeamId: String? = null ,
        @SerializedName("is_team")
        var isTeam: Boolean? = null,
        @SerializedName("disable_group")
        var isDisableGroup: Boolean = false,
        @SerializedName("need_internal")
        var isNeedInternal: Boolean = false,
        @SerializedName("need_email")
        var isNeedEmail: Boolean = false,
        @SerializedName("need_assignee")
        var needAssignee: Boolean = false,
        @Transient
        var userOrTeam: ContactInfo<*>? = null,
        @Transient
        var isFollowMainRole: Boolean = false,
        @Transient
        var hasErrorMessage: Boolean = false,
        @SerializedName("need_phone_number")
        var needPhoneNumber:  Boolean = false,
        @Transient
        var isDdr: Boolean = false
)
