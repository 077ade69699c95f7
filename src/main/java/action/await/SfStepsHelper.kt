package action.await

import app.model.User
import app.model.UserTeam
import app.signing.model.IdVerification
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

/**
 * Helper utilities for building, validating and indexing Shadow Flow steps.
 *
 * Provides:
 * - json assembly of the configured steps
 * - validation for unresolved assignees
 */
class SfStepsHelper {
    companion object {
        /**
         * Builds JSON array representing shadow-flow configuration.
         *
         * This function:
         * - Maps variables (assigning stringValue where appropriate).
         * - Extracts extra user and team participant IDs.
         * - Copies each action's phone number fields into its identity verification payload.
         * - Outputs final JSON array of ShadowFlowConfig objects.
         *
         * @param sfStepsData List of configured shadow flow steps.
         * @return JSONArray representing finalized config, or null if list empty.
         */
        @JvmStatic
        fun buildSfStepsJson(
            sfStepsData: List<ShadowFlowStepData>
        ): JSONArray?{
            // An empty list yields null rather than an empty array, so callers must handle null.
            if (sfStepsData.isEmpty())
                return null
            val resultSteps = ArrayList<ShadowFlowConfig>()
            sfStepsData.forEach { shadowStep ->
                val participants = shadowStep.extraParticipants.map {
                    it.item
                }
                // A participant that is neither a User nor a UserTeam is dropped from both id
                // lists.
                val extraUsersId: List<String> = participants.filterIsInstance<User>().map{it.userId}
                val extraTeamsId: List<String> = participants.filterIsInstance<UserTeam>().map{it.groupId}
                shadowStep.data.variables.forEach { variable ->
                    val resultVariable = variable.userOrTeam?.item
                    // With no selection the variable keeps whatever stringValue it already had.
                    if (resultVariable != null) {
                        // The team check comes first; a team sets isTeam and takes the groupId as
                        // the value.
                        if (resultVariable is UserTeam) {
                            variable.isTeam = true
                            variable.stringValue = resultVariable.groupId
                        } else if (resultVariable is User) {
                            variable.isTeam = false
                            variable.stringValue = resultVariable.userId
                        }
                    }
                }
                val endSteps = shadowStep.data.steps
                endSteps?.let {
                    it.forEach {sfAction ->
                        sfAction.transaction.actions.forEach { action ->
                            val actionsObject = JSONArray(action.actions)
                            // Only the first action object is rewritten; any further entries pass
                            // through unchanged, and an empty array throws here.
                            val actionItem = actionsObject.getJSONObject(0)
                            if (actionItem != null) {
                                val payload = actionItem.optString("payload")
                                // The payload is a JSON string nested inside the action, so it is
                                // parsed, edited and written back as a string.
                                val payloadObject = JSONObject(payload)
                                val identityVerification = payloadObject.optJSONObject("identity_verification")
                                if (identityVerification != null) {
                                    val identityModel = Gson().fromJson(identityVerification.toString(), IdVerification::class.java)
                                    // Only the first phone entry of the first input option receives
                                    // the number; if either list is empty nothing is copied.
                                    identityModel.inputOptions?.firstOrNull()
                                        ?.phoneNumberList?.firstOrNull()?.apply {
                                            number = action.dsPhoneNumber
                                            countryCode = action.phoneCountryCode
                                            extension = action.phoneNumberExt
                                        }
                                    // The round trip through IdVerification rewrites
                                    // identity_verification as Gson serializes that model.
                                    payloadObject.put("identity_verification", JSONObject(Gson().toJson(identityModel)))
                                }
                                actionItem.put("payload", payloadObject.toString())
                            }
                            // The rewritten array replaces action.actions in place, so the
                            // caller's step data is mutated.
                            action.actions = actionsObject.toString()
                        }
                    }
                }
                // The variables and steps passed here are the same objects changed above, carrying
                // the new values.
                val baseConfig = ShadowFlowBaseConfig(
                    shadowStep.data.variables,
                    extraUsersId,
                    extraTeamsId,
                    shadowStep.data.steps
                )
                resultSteps.add(ShadowFlowConfig(shadowStep.step.sequence, baseConfig))
            }
            // Gson output is re-parsed so callers get an org.json array rather than a string.
            return JSONArray(Gson().toJson(resultSteps))
        }

        /**
         * Checks whether there are unresolved assignee fields within shadow steps.
         *
         * Returns true if a variable:
         * - requires an assignee
         * - has no user or team selected
         * - is not a DDR variable
         *
         * @param sfStepsData List of configured shadow flow steps.
         * @return true if unresolved assignee requirements exist.
         */
        @JvmStatic
        fun hasUnresolvedAssignee(sfStepsData: List<ShadowFlowStepData>): Boolean {
            sfStepsData.forEach { shadowStep ->
                shadowStep.data.variables.forEach { variable ->
                    if (variable.needAssignee && variable.userOrTeam == null && !variable.isDdr)
                        return true
                }
            }
            return false
        }

        /**
         * Finds the index of the first step containing a variable marked with an error message.
         *
         * @param sfStepsData List of configured shadow flow steps.
         * @return Index of that step, or -1 if none found.
         */
        @JvmStatic
        fun indexOfMainRole(sfStepsData: List<ShadowFlowStepData>): Int {
            // Only the first matching step is reported, even if later steps also have errors.
            sfStepsData.forEachIndexed { index, shadowStep ->
                shadowStep.data.variables.forEach { variable ->
                    if (variable.hasErrorMessage)
                        return index
                }
            }
            return -1
        }

        /**
         * Parses raw JSON configuration into a ShadowFlowTemplateData object.
         *
         * @param templateDataJson JSON string containing template configuration.
         * @return Parsed ShadowFlowTemplateData instance.
         */
        @JvmStatic
        fun parseTemplateData(templateDataJson: String): ShadowFlowTemplateData {
            // Gson fills fields reflectively, so non-null Kotlin fields can still end up null if
            // absent from the JSON.
            return Gson().fromJson(templateDataJson, ShadowFlowTemplateData::class.java)
        }
    }
}
