/*
 * Represents one milestone of a workflow, reading its name, order, status and dependencies from
 * stored fields. Its steps are not loaded here: a caller must pass them in through setSteps, and
 * until then getSteps returns null and the step counts are zero. The parent workflow is built
 * lazily from the stored workflow ID on first request and then reused.
 */
package app.model

class WorkflowMilestone : EntityBase {

    private var steps: List<WorkflowStep>? = null

    private val workflowLoader: Workflow by lazy { Workflow(objectId, workflowId) }

    // Milestones are expanded by default.
    var isExpanded = true

    private val workflowId: String
        get() = getString("workflow")

    val stepCount: Int
        get() = steps?.size ?: 0

    constructor(objectId: String, itemId: String) : super(objectId, itemId)

    constructor() : super()

    fun countActiveSteps(): Int {
        // Counts steps whose status is 20 or 30; with no steps set the result is 0.
        return steps?.count { it.status == 20 || it.status == 30 } ?: 0
    }

    fun getName(): String {
        return getString("name")
    }

    fun getDescription(): String {
        return getString("description")
    }

    fun getOrderNumber(): Float {
        return getFloat("order_number", Float.MAX_VALUE)
    }

    fun getStatus(): Int {
        return getInt("status")
    }

    fun getCreatedTime(): Long {
        return getLong2("created_time")
    }

    fun hasDependency(): Boolean {
        return getBoolean("has_dependency")
    }

    fun isReverseWorkflowOrder(): Boolean {
        return getBoolean("reverse_workflow_order")
    }

    fun getDependencies(): List<WorkflowMilestone>? {
        // Each dependency ID becomes a new, uncached milestone object, so these are not the
        // instances Workflow.milestones returns.
        return getStringList("dependencies")?.map { WorkflowMilestone(objectId, it) }
    }

    fun setSteps(steps: List<WorkflowStep>?) {
        this.steps = steps
    }

    fun getSteps(): List<WorkflowStep>? {
        return steps
    }

    fun getWorkflow(): Workflow {
        return workflowLoader
    }

    fun getNonDeletedStepCount(): Int {
        return steps?.filter { !it.isDeleted }?.size ?: 0
    }

    companion object {
        fun fromStep(step: WorkflowStep): WorkflowMilestone {
            // Reuses the step's IDs, so the milestone reads the same stored record as the step.
            return WorkflowMilestone(step.objectId, step.id)
        }
    }

    override fun toString(): String {
        return "WorkflowMilestone(id=$id, objectId=$objectId, status=${getStatus()}, name='${getName()}', description='${getDescription()}', orderNumber=${getOrderNumber()}, isExpanded=$isExpanded, createdTime=${getCreatedTime()})"
    }

}
