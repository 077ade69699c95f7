/*
 * Extension helpers that sort a transaction's steps into role lists using type codes and upload
 * actions, and map the screen's approval modes to step group completion codes. They also find the
 * step group of a role, build step lists for several assignees, and create or delete attachment
 * references. createReferences handles its files one at a time, each callback starting the next
 * call. The plain functions at the end expose the same lists and values under the names
 * TransactionViewModel calls.
 */
package com.belrazo.binder.ui.action

import app.binder.BinderFileApi
import app.binder.ResultCallback2
import app.binder.TransactionListInteractor
import com.belrazo.util.Log
import flow.StepList
import java.util.UUID
import app.model.BinderReference
import app.model.Board
import app.model.File2
import app.model.Transaction
import app.model.BoardUserGroup
import app.model.User
import app.update.ApprovalMode
import app.update.AssigneeType
import app.update.ExecutionOrder
import app.update.StepGroup

private const val TAG = "TransactionViewModel"

// 获取 Approval 流程中的 Reviewer 节点
val Transaction.approvalReviewerStepList: List<Transaction.Step>
    get() {
        val list = mutableListOf<Transaction.Step>()
        // Only type 10 transactions yield reviewer steps, and any other type gives an empty list;
        // it reads allStepsData, unlike the steps-based lists below.
        if (type == 10) {
            allStepsData.forEach { step ->
                if (step.type == 200) {
                    list.add(step)
                }
            }
        }
        return list
    }

// 获取附件(源文件)的 Reference 列表
fun Transaction.getAttachmentReferences(): List<BinderReference> {
    // The reference type kept depends on the transaction type: type 30 keeps references of type 5,
    // type 70 keeps 20, and any other type keeps 0. createReferences passes the same mapping to
    // listFiles.
    return getReferences {
        when (type) {
            30 -> {
                it.type == 5
            }
            70 -> {
                it.type == 20
            }
            else -> {
                it.type == 0
            }
        }
    }
}

// 根据 UI 上设置的审批模式, 映射为分组所需的 completion type
val TransactionViewModel.completionType: Int
    get() {
        // This is the inverse of the lookup in TransactionViewModel.getAssigneeOptions: ANYONE
        // gives 10, MAJORITY gives 20, and anything else, ALL included, gives 0.
        return when (state.approvalMode) {
            ApprovalMode.ANYONE -> {
                10
            }
            ApprovalMode.MAJORITY -> {
                20
            }
            else -> {
                0
            }
        }
    }

// 根据 UI 上设置的 Reviewer 审批模式, 映射为分组所需的 completion type
val TransactionViewModel.reviewerCompletionType: Int
    get() {
        // It uses the same codes as completionType but reads reviewerApprovalMode; only the type
        // 30 checks use it, comparing it against the reviewer group.
        return when (state.reviewerApprovalMode) {
            ApprovalMode.ANYONE -> {
                10
            }
            ApprovalMode.MAJORITY -> {
                20
            }
            else -> {
                0
            }
        }
    }

// 以随机 UUID 为分组号, 按当前 completionType 创建分组
fun TransactionViewModel.createStepGroup(name: String): StepGroup {
    // Each call makes a fresh random id, so two calls give two distinct groups. The completion
    // code comes from the assignee mode, never from the reviewer mode.
    val groupId = UUID.randomUUID().toString()
    val completionType = this.completionType
    return StepGroup(groupId, completionType, name)
}

// 依次为每个文件创建 Reference, 全部完成后调用 callback
fun BinderFileApi.createReferences(
    binder: Board,
    transaction: Transaction?,
    iterator: Iterator<File2>,
    callback: (() -> Unit)?
) {
    Log.d(TAG, "createReference: ")
    // Recursion drives the loop: every listFiles response, success or error, calls this again with
    // the same iterator. Files are therefore handled strictly one after another, and a failed file
    // is logged and skipped. With three files there are three listFiles calls, then a fourth entry
    // finds nothing left and runs the callback.
    if (iterator.hasNext()) {
        // This is only reached while a file remains. A null transaction with an empty iterator
        // goes straight to the callback; otherwise a null transaction throws here.
        transaction!!
        val next: File2 = iterator.next()
        listFiles(
            binder,
            transaction,
            next,
            when (transaction.type) {
                // This is the same type mapping that getAttachmentReferences filters by.
                30 -> {
                    5
                }
                70 -> {
                    20
                }
                else -> {
                    0
                }
            },
            null,
            object : ResultCallback2<List<BinderReference>> {
                override fun onResult(response: List<BinderReference>) {
                    Log.d(TAG, "createReference: success")
                    this@createReferences.createReferences(binder, transaction, iterator, callback)
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(
                        TAG, "createReference: errorCode=" + errorCode
                                + ", message=" + message
                    )
                    this@createReferences.createReferences(binder, transaction, iterator, callback)
                }
            }
        )
    } else {
        // A null callback ends the chain silently. Otherwise the callback runs once, after the
        // last file's response.
        callback?.let {
            Log.d(TAG, "createReference: all attachments are created")
            it.invoke()
        }
    }
}

/**
 * Removes the given references through a fresh TransactionListInteractor bound to binder. The
 * callback is passed on as given and may be null.
 */
fun Transaction.deleteReferences(
    binder: Board,
    references: List<BinderReference>,
    callback: ResultCallback2<Void?>?
) {
    val transactionListInteractor = TransactionListInteractor()
    transactionListInteractor.setBinder(binder)
    transactionListInteractor.deleteReferences(this, references, callback)
}

// 根据 assignees 列表生成节点, 是否并行由 state.executionOrder 决定.
fun TransactionViewModel.generateMultiSteps(
    generateStepActions: (MutableList<Transaction.StepAction>) -> Unit
) {
    // Both lists are cleared first, so each call replaces the previous result instead of adding to
    // it.
    state.stepLists.clear()
    state.stepGroups.clear()
    val isParallel = state.executionOrder == ExecutionOrder.PARALLEL
    Log.d(TAG, "generateMultiSteps: isParallel=$isParallel")
    // 并行的节点, 统一放在 Assignee 分组里
    val stepGroup = if (isParallel) {
        val stepGroup = createStepGroup("Assignee Group")
        state.stepGroups.add(stepGroup)
        stepGroup
    } else {
        null
    }

    // Assignees without a user are dropped before indexing, so the positions close up: wrappers
    // [A, null, B] in linear mode give sequences 100 and 200.
    assignees.filter { it.assignee != null }
        .forEachIndexed { index, stepWrapper ->
        val stepList = StepList()
        stepList.assignee = stepWrapper.assignee
        // 并行的节点, 顺序都在 100. 线性的节点, 从 100 开始, 每个节点加 100
        stepList.sequence = if (isParallel) 100 else 100 * (index + 1)
        stepList.type = 0
        val stepActions = stepList.actions
        // The caller fills this step's action list in place, once for each step.
        generateStepActions.invoke(stepActions)

        // This is null in linear mode, so linear steps belong to no group.
        stepList.stepGroupId = stepGroup?.uuid
        state.stepLists.add(stepList)
    }
}

// 获取 DocuCC 节点列表
val Transaction.docuCCStepList: List<Transaction.Step>
    get() {
        val list = ArrayList<Transaction.Step>()
        // Filters steps, not allStepsData, for type 100, whatever the transaction type;
        // docusignCopyStepList instead limits itself to type 75.
        for (step in steps) {
            if (step.type == 100) {
                list.add(step)
            }
        }
        return list
    }

// 获取 DocuSign 节点列表
val Transaction.docuSignStepList: List<Transaction.Step>
    get() {
        val list = ArrayList<Transaction.Step>()
        for (step in steps) {
            // Keeps type 0 steps, whatever the transaction type.
            if (step.type == 0) {
                list.add(step)
            }
        }
        return list
    }

// 获取 DocuSign Copy 节点列表
val Transaction.docusignCopyStepList: List<Transaction.Step>
    get() {
        val list = ArrayList<Transaction.Step>()
        // Only type 75 transactions have copy steps, and they are taken from allStepsData.
        if (type == 75) {
            allStepsData.forEach { step ->
                if (step.type == 100) {
                    list.add(step)
                }
            }
        }
        return list
    }

// 获取 Normal 节点列表
val Transaction.normalStepList: List<Transaction.Step>
    get() {
        // Keeps each step that is neither an uploader nor a reviewer. For types other than 30 the
        // reviewer list is empty, so the result is the steps without an ACTION_TYPE_UPLOAD action.
        // Both lists are rebuilt for each step, so the cost grows with the square of the step
        // count.
        val list = ArrayList<Transaction.Step>()
        for (step in steps) {
            if (uploaderStepList.contains(step)) {
                continue
            }
            if (reviewerStepList.contains(step)) {
                continue
            }
            list.add(step)
        }
        return list
    }

// 获取 Uploader 节点列表
val Transaction.uploaderStepList: List<Transaction.Step>
    get() {
        val list = ArrayList<Transaction.Step>()
        for (step in steps) {
            if (step.isUploaderStep) {
                list.add(step)
            }
        }
        return list
    }

// 判断是否是 Uploader 节点: 含有 ACTION_TYPE_UPLOAD 类型的 Action.
val Transaction.Step.isUploaderStep: Boolean
    get() {
        // Returns on the first upload action. A step with no actions is not an uploader.
        actions.forEach {
            if (it.type == "ACTION_TYPE_UPLOAD") {
                return true
            }
        }
        return false
    }

// 获取不包括 Reviewer 的节点列表
private val Transaction.withoutReviewerStepList: List<Transaction.Step>
    get() {
        return if (type == 10) {
            steps.filter {
                it.type != 200
            }
        } else {
            steps
        }
    }

// 获取 Reviewer 节点列表
val Transaction.reviewerStepList: List<Transaction.Step>
    get() {
        val list = ArrayList<Transaction.Step>()
        // Only type 30 has reviewers: there every step without an upload action is a reviewer, so
        // the uploader and reviewer lists split its steps between them. Any other type gets an
        // empty list.
        if (type == 30) {
            for (step in steps) {
                if (!step.isUploaderStep) {
                    list.add(step)
                }
            }
        }
        return list
    }

// 根据 AssigneeType 获取对应节点所在的分组
fun Transaction.getAssigneeGroup(
    assigneeType: AssigneeType
): Transaction.StepGroup? {
    val steps = when (assigneeType) {
        AssigneeType.REVIEWER -> {
            reviewerStepList
        }
        AssigneeType.UPLOADER -> {
            uploaderStepList
        }
        else -> {
            normalStepList
        }
    }
    // Group membership is decided by the first step's stepGroupId alone, so the steps of one role
    // are taken to share a group. No steps, or no group with that id, gives null.
    if (steps.isEmpty()) return null
    for (group in stepGroups) {
        if (group.stepGroupId == steps[0].stepGroupId) {
            return group
        }
    }
    return null
}

// 获取 type 为附件的 Reference 列表
fun Transaction.getAttachmentTypeReferences(): List<BinderReference> {
    return getReferences {
        it.type == 0
    }
}

// The same lists and values under the function names TransactionViewModel calls them by; where a name
// equals an extension's JVM name, @JvmName keeps the two apart (Java callers reach the extension).
fun getNormalSteps(transaction: Transaction): List<Transaction.Step> = transaction.normalStepList

fun getUploaderSteps(transaction: Transaction): List<Transaction.Step> = transaction.uploaderStepList

fun getReviewerSteps(transaction: Transaction): List<Transaction.Step> = transaction.reviewerStepList

fun getApprovalReviewerSteps(transaction: Transaction): List<Transaction.Step> = transaction.approvalReviewerStepList

fun getDocuSignCopySteps(transaction: Transaction): List<Transaction.Step> = transaction.docusignCopyStepList

@JvmName("isUploaderStepWrapper")
fun isUploaderStep(step: Transaction.Step): Boolean = step.isUploaderStep

fun getStepGroup(transaction: Transaction, assigneeType: AssigneeType): Transaction.StepGroup? =
    transaction.getAssigneeGroup(assigneeType)

@JvmName("getCompletionTypeWrapper")
fun getCompletionType(viewModel: TransactionViewModel): Int = viewModel.completionType

@JvmName("getReviewerCompletionTypeWrapper")
fun getReviewerCompletionType(viewModel: TransactionViewModel): Int = viewModel.reviewerCompletionType

@JvmName("createStepGroupWrapper")
fun createStepGroup(viewModel: TransactionViewModel, name: String): StepGroup = viewModel.createStepGroup(name)

/** A binder member as the user an assignee wrapper holds. */
fun getUser(member: BoardUserGroup?): User? = member

@JvmName("createReferencesWrapper")
fun createReferences(
    api: BinderFileApi,
    binder: Board,
    transaction: Transaction?,
    iterator: Iterator<File2>,
    callback: (() -> Unit)?
) = api.createReferences(binder, transaction, iterator, callback)

/** Removes references (attachments) from an action: the other name of Transaction.deleteReferences. */
fun deleteAttachmentsFromBase(
    transaction: Transaction,
    binder: Board,
    references: List<BinderReference>,
    callback: ResultCallback2<Void?>?
) = transaction.deleteReferences(binder, references, callback)

@JvmName("generateMultiStepsWrapper")
fun generateMultiSteps(
    viewModel: TransactionViewModel,
    generateStepActions: (MutableList<Transaction.StepAction>) -> Unit
) = viewModel.generateMultiSteps(generateStepActions)
