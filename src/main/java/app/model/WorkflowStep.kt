/*
 * Wraps one workflow step kept in the inherited entity storage and turns its keyed fields into
 * typed properties. The step's numeric type decides which base object is built from the
 * base_object id: a Transaction, a SignatureFile or a Task2. Title, subtitle, editor and
 * preparation state are all read through that base object. Assignees come from a list of id
 * strings, and getAllAssignees merges them with the editor when preparation is enabled. Every
 * property is recomputed on each access, so the base object is built anew each time it is read.
 */
package app.model

import android.text.TextUtils
import app.util2.CollectionUtils

/**
 * Open so that subclasses can override the open properties, such as orderNumber, isDeleted,
 * isReadOnly and createdTime.
 */
open class WorkflowStep : EntityBase {
    constructor() : super()
    constructor(objectId: String?, id: String?) : super(objectId, id)

    /**
     * Keeps only the assignees whose isPlaceholder is false; getAllAssignees uses this list when
     * includeRoles is false.
     */
    val nonRoleAssignees: List<BoardUserGroup>
        get() = assignees.filter { !it.isPlaceholder }

    /**
     * @param includeRoles 是否包含 role assignee account
     */
    fun getAllAssignees(includeRoles : Boolean, includeEditor : Boolean) : List<BoardUserGroup>{
        // The editor is added first, and distinct() keeps the first occurrence, so the editor
        // stays ahead of any assignee that compares equal to it.
        val list = mutableListOf<BoardUserGroup>()

        // The editor counts only when isPrepared is true; both getters rebuild the base object,
        // and a null editor adds nothing.
        if (includeEditor && isPrepared){
            editor?.let {
                // When includeRoles is false, a placeholder editor is left out, just as
                // placeholder assignees are.
                if (includeRoles || ! it.isPlaceholder) list += it
            }
        }
        list += if (includeRoles) assignees else nonRoleAssignees
        // Entries that compare equal under BoardUserGroup equality collapse into one; for example,
        // editor U also listed as assignee U yields U once.
        return list.distinct()
    }

    /**
     * True only when the status value equals 60.
     */
    val isTodo: Boolean
        get() = status == 60

    val assignees: List<BoardUserGroup>
        get() {
            val raw = super.getStringList("assignees")
            // With no stored ids, an empty list is returned without building any group objects.
            if (CollectionUtils.isEmpty(raw)) return listOf()
            val list: MutableList<BoardUserGroup> = ArrayList()
            for (s in raw) {
                // Entries written as ${...} also get setCustomId with the raw string, for example
                // "${x}"; a plain id such as "u1" is only passed to the constructor.
                if (s.startsWith("\${") && s.endsWith("}")) {
                    val bug = BoardUserGroup(objectId, s)
                    bug.setCustomId(s)
                    list.add(bug)
                } else {
                    list.add(BoardUserGroup(objectId, s))
                }
            }
            return list
        }

    val editor: BoardUserGroup?
        get() {
            // for mock object list
            val obj = baseObject
            // For a mock base object, the editor id is stored on the step itself under the editor
            // key and is parsed the same way as an assignee entry.
            if (obj?.isMock == true) {
                val assigneeId = getString("editor")
                if (TextUtils.isEmpty(assigneeId)) return null
                return if (assigneeId.startsWith("\${") && assigneeId.endsWith("}")) {
                    val bug = BoardUserGroup(objectId, assigneeId)
                    bug.setCustomId(assigneeId)
                    bug
                } else {
                    BoardUserGroup(objectId, assigneeId)
                }
            }

            // Otherwise the editor comes from a freshly built Transaction or SignatureFile; a
            // Task2 or a missing base object yields null.
            return when (baseObject) {
                is Transaction -> (baseObject as Transaction).editor
                is SignatureFile -> (baseObject as SignatureFile).editor
                else -> null
            }
        }

    val integrations: String
        get() {
            return super.getString("integrations")
        }

    val outputIntegrations: String
        get() {
            return super.getString("output_integrations")
        }

    val awaitIntegrations: String
        get() {
            return super.getString("await_integrations")
        }

    val outgoings: List<WorkflowOutgoing>
        get() {
            val list = super.getStringList("outgoings")
            // Each id becomes a WorkflowOutgoing that shares this step's objectId; an empty list
            // returns a new empty list.
            if (CollectionUtils.isEmpty(list)) return mutableListOf()
            val result: MutableList<WorkflowOutgoing> = ArrayList(list.size)
            for (o in list) result.add(WorkflowOutgoing(objectId, o))
            return result
        }

    val name: String
        get() {
            return super.getString("name")
        }

    open val orderNumber: Float
        get() {
            // Float.MAX_VALUE is passed as the fallback, which places steps without an order
            // number last in an ascending sort.
            return super.getFloat("order_number", Float.MAX_VALUE)
        }

    val transactionSubType: String
        get() {
            return super.getString("transaction_sub_type")
        }

    /**
     * base object for actual usage TRANSACTION/SIGNATURE_FILE/TASK2 ...
     */
    val baseObject: EntityBase?
        get() {
            val baseObjectId = super.getString("base_object")
            // A missing base_object id returns null before the type is checked.
            if (TextUtils.isEmpty(baseObjectId)) return null
            val type = type
            // The type code picks the class: for example, type 72 builds a Transaction, 50 a
            // SignatureFile and 60 a Task2, while an unlisted code such as 10 returns null. The
            // object gets the base_object id and this step's objectId.
            when (type) {
                4, 20, 30, 31, 40, 41, 70, 72, 73, 74, 75, 76, 77 -> {
                    val transaction = Transaction()
                    transaction.id = baseObjectId
                    transaction.objectId = objectId
                    return transaction
                }
                50 -> {
                    val sf = SignatureFile()
                    sf.id = baseObjectId
                    sf.objectId = objectId
                    return sf
                }
                60 -> {
                    val task = Task2()
                    task.id = baseObjectId
                    task.objectId = objectId
                    return task
                }

            }
            return null
        }

    /**
     * subtitle taken from the base object, depending on the step type
     */
    val subtitle: String
        get() = if (baseObject != null) {
            val type = type
            // Each code listed here maps to the same class in baseObject, so the casts match.
            // Other Transaction codes, such as 4 or 75, reach the else branch, which checks the
            // class before reading subTitle. Any other case gives an empty string.
            when (type) {
                20, 30, 31, 40, 41, 70, 77 -> (baseObject as Transaction).subTitle
                50 -> (baseObject as SignatureFile).description2
                60 -> (baseObject as Task2).note
                else -> if (baseObject is Transaction) (baseObject as Transaction).subTitle else ""
            }
        } else ""
    /**
     * title taken from the base object, depending on the step type
     */
    val title: String
        get() = if (baseObject != null) {
            val type = type
            // Same pattern as subtitle, but 72 and 73 are also listed; for example, type 74 falls
            // through to the else branch and still returns the Transaction title.
            when (type) {
                20, 30, 31, 40, 41, 70, 72, 73, 77 -> (baseObject as Transaction).title
                50 -> (baseObject as SignatureFile).name
                60 -> (baseObject as Task2).name
                else -> if (baseObject is Transaction) (baseObject as Transaction).title else ""
            }
        } else ""

    val type: Int
        get() {
            return super.getInt("type")
        }

    val clientUuid: String
        get() {
            return super.getString("client_uuid")
        }

    val customData: String
        get() {
            return super.getString("custom_data")
        }

    val description: String
        get() {
            return super.getString("description")
        }

    val status: Int
        get() {
            return super.getInt("status")
        }

    val isParallelWithPrev: Boolean
        get() {
            return super.getBoolean("is_parallel_with_prev_step")
        }

    val isUndeletableAbMainBranch: Boolean
        get() {
            return super.getBoolean("is_undeletable_ab_main_branch")
        }

    val isAbMainBranch: Boolean
        get() {
            return super.getBoolean("is_ab_main_branch")
        }

    val isParentAbStepCompleted: Boolean
        get() {
            return super.getBoolean("is_parent_ab_step_completed")
        }

    open val selectedDecisionBranchStepsCount: Int
        get() {
             return super.getInt("selected_decision_branch_steps_count")
        }

    open val isDeleted: Boolean
        get() {
            return super.getBoolean("is_deleted")
        }

    open val isReadOnly: Boolean
        get() {
            // Always false here; subclasses may override it because it is open.
            return false
        }

    /**
     * whether preparation by an editor is enabled for the base object
     */
    val isPrepared: Boolean
        get() {
            // A mock base object keeps this flag on the step under enable_preparation. Otherwise
            // the flag comes from the built Transaction or SignatureFile, and a Task2 or no base
            // object gives false.
            if (baseObject?.isMock == true) return getBoolean("enable_preparation")

            val isPrepared = when (baseObject) {
                is Transaction -> (baseObject as Transaction).isPreparationEnabled
                is SignatureFile -> (baseObject as SignatureFile).isPreparationEnabled
                else -> false
            }
            return isPrepared
        }


    val sequence: Long
        get() = super.getLong2("sequence")


    open val createdTime: Long
        get() = super.getLong2("created_time")



    val tmpBoardId : String
        get() = super.getString("tmp_board_id")


    val tmpBoardViewToken : String
        get() = super.getString("tmp_board_view_token")

    val shadowFlowConfig : String
        get() = super.getString("shadow_flow_config")

    val shadowFlowOutputBoardId : String
        get() = super.getString("shadow_flow_output_board_id")

    val workflow : String
        get() = super.getString("workflow")

    val isHolding : Boolean
        get() = super.getBoolean("is_holding")


    /**
     * Reads the is_visible flag; unlike the other flags, it is exposed as a function rather than a
     * property.
     */
    fun getIsVisible(): Boolean {
        return getBoolean("is_visible")
    }
}
