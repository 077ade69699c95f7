/*
 * Gson mapping of a shadow flow's variables, user and team lists, and steps; only steps may be
 * null.
 */
package action.await

import app.signing.model.FlowStep
import com.google.gson.annotations.SerializedName

/**
 * Shadow flow base config
 */
data class ShadowFlowBaseConfig(
    @SerializedName("variables")
    val variables: List<ShadowFlowVariable>,
    @SerializedName("users")
    val users: List<String>,
    @SerializedName("teams")
    val teams: List<String>,
    @SerializedName("steps")
    val steps: List<FlowStep>?
) {
    /**
     * Printed with the short SFBaseConfig prefix.
     */
    override fun toString(): String =
        "SFBaseConfig(variables=$variables, users=$users, teams=$teams, steps=$steps)"
}
