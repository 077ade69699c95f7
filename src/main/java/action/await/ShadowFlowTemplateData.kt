/*
 * Gson mapping of a shadow flow template: name, description, thumbnail, step count, plus the base
 * config's variables, users, teams and steps.
 */
package action.await

import app.signing.model.FlowStep
import com.google.gson.annotations.SerializedName

/**
 * Gson leaves missing keys at 0 or null, not the Kotlin defaults, even for non-null types.
 */
data class ShadowFlowTemplateData(
    @SerializedName("name")
    var name: String,
    @SerializedName("description")
    var description: String,
    @SerializedName("thumbnail")
    var thumbnail: String,
    @SerializedName("total_steps")
    var totalSteps: Int = 0,
    @SerializedName("variables")
    var variables: List<ShadowFlowVariable>,
    @SerializedName("users")
    var users: List<String>,
    @SerializedName("teams")
    var teams: List<String>,
    @SerializedName("steps")
    var steps: List<FlowStep>? = null
) {
    override fun toString(): String =
        "SFTemplateData(name=$name, description=$description, thumbnail=$thumbnail, totalSteps=$totalSteps" +
            ", variables=$variables, users=$users, teams=$teams, steps=$steps)"
}
