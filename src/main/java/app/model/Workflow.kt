/*
 * Models a workflow entity whose fields are read on demand from stored key/value data, with some
 * JSON array strings decoded into variables and roles on each access. Steps and milestones are
 * stored as lists of IDs; getSteps and milestones turn each ID into an object cached per ID in
 * this instance, so repeated calls hand back the same step and milestone objects. Derived views
 * such as routing steps, active steps, assignees and the role maps are rebuilt from these on every
 * call, so they follow current data but repeat the parsing and filtering each time.
 */
package app.model

import android.text.TextUtils
import app.binder.Variables
import app.util2.CollectionUtils
import org.json.JSONArray
import org.json.JSONObject

class Workflow : EntityBase {

    /**
     * Keyed by step ID; entries are never removed, so a step dropped from the stored "steps" list
     * keeps its cached object here.
     */
    private val stepCache: MutableMap<String, WorkflowStep> = mutableMapOf()
    /**
     * Same per-ID reuse for milestones; the order of the returned list comes from the sort in
     * milestones, not from this map.
     */
    private val milestoneCache: MutableMap<String, WorkflowMilestone> = mutableMapOf()

    private val creatorLoader: BoardUserGroup by lazy { BoardUserGroup(objectId, getString("creator")) }

    private val templateCheckLoader: Boolean by lazy { TextUtils.isEmpty(getString("template_board_id")) }

    constructor() : super()

    constructor(objectId: String, itemId: String) : super(objectId, itemId)

    // Identify if this workflow is a template
    val isTemplate: Boolean
        get() = getBoolean("is_template")

    val welcomeMessage: String
        get() = getString("welcome_msg")

    val variables: List<Variables>
        get() {
            val variableList: String? = getString("variables")
            // An empty or null "variables" string yields an empty list; otherwise the string must
            // be a well-formed JSON array, because the JSONArray constructor throws JSONException
            // on malformed text.
            return if (!TextUtils.isEmpty(variableList)) {
                val mutableList = mutableListOf<Variables>()
                val variableListJSON = JSONArray(variableList)
                for (i in 0 until variableListJSON.length()) {
                    val variable = variableListJSON.optJSONObject(i)
                    val name = variable.optString("name")
                    val label = variable.optString("label")
                    val type = variable.optString("type")
                    // Note the key mapping: "source_name" fills the valueType slot and
                    // "string_value" fills the value slot of Variables.
                    val valueType = variable.optString("source_name")
                    val value = variable.optString("string_value")
                    val resolved = variable.optBoolean("resolved")
                    val customData = variable.optString("custom_data")
                    val referTo = variable.optString("refer_to")
                    mutableList.add(Variables(name, label, type, valueType, value, resolved, customData, referTo))
                }
                mutableList
            } else {
                emptyList()
            }
        }

    val isProcessInParallel: Boolean
        get() = getBoolean("process_in_parallel")

    val roles: List<WorkflowRole>
        get() {
            val roles: String? = getString("roles")
            return if (!roles.isNullOrEmpty()) {
                val rolesJSON = JSONArray(roles)
                val roleList = ArrayList<WorkflowRole>(rolesJSON.length())
                for (i in 0 until rolesJSON.length()) {
                    // Entries that are not JSON objects are skipped, so the result can be shorter
                    // than the array and the capacity is only a hint.
                    val roleJSON = rolesJSON.optJSONObject(i) ?: continue
                    val customData = roleJSON.optString("custom_data")
                    val roleName = roleJSON.optString("name")
                    val roleLabel = roleJSON.optString("label")
                    val roleStringValue = roleJSON.optString("string_value")
                    // The viewer flag sits inside the nested custom_data JSON string; e.g.
                    // custom_data {"is_viewer_role":true} gives a viewer role, while an empty
                    // custom_data gives false without parsing.
                    val isViewerRole = if (!TextUtils.isEmpty(customData)) JSONObject(customData).optBoolean("is_viewer_role", false) else false
                    val role = WorkflowRole(roleName, roleLabel, roleStringValue, isViewerRole)
                    // optString returns an empty string for an absent key, so roles without
                    // defaults get empty strings here rather than null.
                    role.defaultUserId = roleJSON.optString("default_user_id")
                    role.defaultTeamId = roleJSON.optString("default_team_id")
                    role.roleType = roleJSON.optString("type")
                    roleList.add(role)
                }
                roleList
            } else {
                emptyList()
            }
        }

    /**
     * Parsed like roles but without the viewer flag or type, so every deleted role has
     * isViewerRole false and a null roleType.
     */
    val deletedRoles: List<WorkflowRole>
        get() {
            val deletedRoles: String? = getString("deleted_roles")
            return if (!deletedRoles.isNullOrEmpty()) {
                val deletedRolesJSON = JSONArray(deletedRoles)
                val roleList = ArrayList<WorkflowRole>(deletedRolesJSON.length())
                for (i in 0 until deletedRolesJSON.length()) {
                    val roleJSON = deletedRolesJSON.optJSONObject(i) ?: continue
                    val roleName = roleJSON.optString("name")
                    val roleLabel = roleJSON.optString("label")
                    val roleStringValue = roleJSON.optString("string_value")
                    val role = WorkflowRole(roleName, roleLabel, roleStringValue)
                    role.defaultUserId = roleJSON.optString("default_user_id")
                    role.defaultTeamId = roleJSON.optString("default_team_id")
                    roleList.add(role)
                }
                roleList
            } else {
                emptyList()
            }
        }

    /**
     * associate keeps the last pair for a repeated key, so two roles sharing a name map to the
     * later one's label; each call parses the roles JSON again.
     */
    val roleLabelMap: Map<String, String>
        get() = roles.associate { it.roleName to it.roleLabel }

    val roleStringValueMap: Map<String, String?>
        get() = roles.associate { it.roleName to it.roleStringValue }

    /**
     * Returns steps in the stored ID order, reusing cached objects; when CollectionUtils reports
     * the ID list empty, a fresh empty list is returned.
     */
    fun getSteps(): List<WorkflowStep> {
        val stepIds = getStringList("steps")

        if (CollectionUtils.isEmpty(stepIds)) return mutableListOf()

        return stepIds.map {
            // getOrPut builds a step only the first time an ID is seen, so a step held by a caller
            // is the same object later calls return.
            stepCache.getOrPut(it) { WorkflowStep(objectId, it) }
        }
    }

    val routingSteps: List<WorkflowStep>
        get() {
            // Keeps only steps of type 5 and sorts them by order number; the sort is stable, so
            // equal order numbers keep their stored order.
            return getSteps().filter { it.type == 5 }.sortedWith(compareBy { it.orderNumber })
        }

    val milestones: List<WorkflowMilestone>
        get() {
            val milestoneIds = getStringList("milestones")

            if (CollectionUtils.isEmpty(milestoneIds)) return mutableListOf()

            // Unlike getSteps, these come back sorted by order number; a milestone without
            // order_number sorts last because getOrderNumber defaults to Float.MAX_VALUE.
            return milestoneIds.map { id ->
                milestoneCache.getOrPut(id) { WorkflowMilestone(objectId, id) }
            }.sortedBy { it.getOrderNumber() }
        }

    val totalSteps: Int
        get() = getInt("total_steps")

    val totalStepsForLimitCheck: Int
        get() = getInt("total_steps_for_limit_check")

    val totalStepsAll: Int
        get() = getInt("total_steps_all")

    val processedSteps: Int
        get() = getInt("processed_steps")

    fun getName(): String {
        return getString("name")
    }

    /** The same name as a Kotlin property (`workflow.name`); Java keeps getName(). */
    val name: String
        /**
         * Without the renamed JVM getter, this property would compile to getName() and clash with
         * the function above.
         */
        @JvmName("nameProperty") get() = getName()

    /** The flow's unread count ("unread_count"). */
    fun getUnreadCount(): Int {
        return getInt("unread_count")
    }

    /** getStatus() as a Kotlin property. */
    val status: Int
        /**
         * Renamed for the same JVM signature clash, here with getStatus().
         */
        @JvmName("statusProperty") get() = getStatus()

    /** getTriggerType() as a Kotlin property. */
    val triggerType: Int
        /**
         * Renamed for the same clash with getTriggerType().
         */
        @JvmName("triggerTypeProperty") get() = getTriggerType()

    fun getStatus(): Int {
        return getInt("status")
    }

    fun getCreatedTime(): Long {
        return getLong2("created_time")
    }

    fun getDescription(): String {
        return getString("description")
    }

    fun getSequence(): Long {
        return getLong2("sequence")
    }

    fun getUpdatedTime(): Long {
        return getLong2("updated_time")
    }

    fun getTriggerType(): Int {
        return getInt("trigger_type")
    }

    fun getLastUsedTime(): Long {
        return getLong2("last_used_timestamp")
    }

    fun getCompletedTime(): Long {
        // A completed_time of zero or below counts as unset and the updated time stands in; e.g.
        // completed_time 0 with updated_time 1700 returns 1700.
        val completedTime = getLong2("completed_time")
        return if (completedTime <= 0) {
            getUpdatedTime()
        } else {
            completedTime
        }
    }

    fun getLastModifiedTime(): Long {
        return getLong2("last_modified_time")
    }

    val activeSteps: List<WorkflowStep>
        get() = getSteps().filter { step -> step.getIsVisible() }

    fun getAssignees(includeEditor: Boolean): List<BoardUserGroup> {
        // Assignees of all steps are merged and duplicates dropped through a set, which keeps
        // first-seen order and relies on BoardUserGroup equality; the first getAllAssignees
        // argument is fixed at false.
        return getSteps().map { it.getAllAssignees(false, includeEditor) }.flatten().toSet().toList()
    }

    /**
     * The workflow is still running: not completed (status 20) nor later.
     */
    fun isOpen(): Boolean {
        // E.g. status 10 counts as open, while 20 or 30 does not.
        return getStatus() < 20
    }

    /**
     * The workflow has no steps.
     */
    fun isEmpty(): Boolean {
        // Checks the raw ID list only, so no step objects are built and the step cache is left
        // untouched.
        return CollectionUtils.isEmpty(getStringList("steps"))
    }
}
