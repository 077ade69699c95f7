/*
 * Turns an ActionCommitError into an alert dialog, picking title and message from the error code
 * and, for some codes, from an exact message string. Each branch also decides whether the error is
 * final. A final error gets only a Dismiss button, which runs the caller's finishAtOnce callback.
 * Any other error gets Dismiss plus Retry, and Retry calls viewModel.commit() again. The
 * CommitErrorDialogs object forwards to the top-level function so callers can use a qualified
 * name.
 */
package com.belrazo.binder.ui.action

import android.content.Context
import android.content.DialogInterface
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import dialog.AlertDialogBuilder
import app.image.BinderActionUtil

private const val TAG = "NewActionFragment"

fun showCommitErrorDialog(error: ActionCommitError?, context: Context, viewModel: BaseViewModel<*>,
                          finishAtOnce: (()->Unit)? = null) {
    Log.d(TAG, "showCommitErrorDialog: ")
    // A null error returns before any builder is made, so no dialog is shown.
    if (error == null)
        return

    // Only branches for errors that cannot be retried set this to true; it picks which buttons the
    // dialog gets at the end.
    var finishOnDismiss = false
    val builder = AlertDialogBuilder(context)
    if (error.errorCode == 3000) {
        builder.setTitleRes(R.string.No_internet_connection).setMessageRes(R.string.Please_try_again_once_you_have_a_network_connection)

    } else if (error.errorCode == 409) {
        // The message must match this text exactly and case-sensitively; any other 409 message
        // falls back to the generic retryable dialog.
        if (error.message == "Unable to save changes") {
            // 200: to-do
            val actionName =    if (viewModel.sessionState.actionType == 200) {
                context.getString(R.string.To_Do_)
            } else {
                BinderActionUtil.getActionName(viewModel.sessionState.actionType, viewModel.lastQuery)

            }
            builder.setTitleRes(R.string.unable_to_save_changes)
                    .setMessageText(context.getString(R.string.already_completed_or_deleted_while_editing, actionName))
            finishOnDismiss = true
        } else {
            builder.setTitleRes(R.string.Something_went_wrong)
                    .setMessageRes(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
        }

    } else if (error.errorCode == 404) {
        // Same pattern as the 409 branch: only this exact message gives the final dialog, and it
        // names the action the same way.
        if (error.message == "Action was deleted") {
            val actionName = if (viewModel.sessionState.actionType == 200) {
                context.getString(R.string.To_Do_)
            } else {
                BinderActionUtil.getActionName(viewModel.sessionState.actionType, viewModel.lastQuery)
            }
            builder.setTitle(context.getString(R.string.title_action_was_deleted))
                    .setMessageText(context.getString(R.string.already_completed_or_deleted_while_editing, actionName))
            finishOnDismiss = true
        } else {
            builder.setTitleRes(R.string.Something_went_wrong)
                    .setMessageRes(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
        }

    } else if (error.errorCode == 2083) {
        // Only this exact message locks editing and makes the dialog final; other 2083 messages
        // stay retryable.
        if (error.message == "Editor type internal only") {
            builder.setTitle(context.getString(R.string.Unable_to_edit)).setMessageText(context.getString(R.string.Editing_of_this_todo_was_locked_by_internal_users))
            finishOnDismiss = true

        } else {
            builder.setTitleRes(R.string.Something_went_wrong)
                    .setMessageRes(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
        }

    } else {
        builder.setTitleRes(R.string.Something_went_wrong)
            // Any unmatched code gets the generic title. Action type 75 gets its own message, and
            // choosing it also sets finishOnDismiss as a side effect inside the expression.
            builder.setMessageRes(if (viewModel.sessionState.actionType == 75) {
                finishOnDismiss = true
                R.string.ds_error_message
            } else {
                R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue
            })
    }

    Log.d(TAG, "showCommitErrorDialog: finishOnDismiss=$finishOnDismiss")
    // In the final case Dismiss is the only button; its handler runs finishAtOnce, and if that is
    // null the handler does nothing more.
    if (finishOnDismiss)
        builder.setNegativeButton(R.string.Dismiss)  { dialog, _ ->
            dismissAndFinish(finishAtOnce, dialog)
        }.showDialog()
    else
        builder.setNegativeButton(R.string.Dismiss, null)
               .setPositiveButton(R.string.Retry) { dialog, _ ->  retryCommit(viewModel, dialog) }
               .showDialog()
}

private fun dismissAndFinish(finishAtOnce: (()->Unit)?, dialog: DialogInterface) {
    // The safe call lets callers that pass no callback still use the final-error dialog.
    finishAtOnce?.invoke()
}

private fun retryCommit(viewModel: BaseViewModel<*>, dialog: DialogInterface) {
    viewModel.commit()
}

/** The commit error dialog as callers name it, CommitErrorDialogs.showCommitErrorDialog(...). */
object CommitErrorDialogs {
    fun showCommitErrorDialog(error: ActionCommitError?, context: Context, viewModel: BaseViewModel<*>,
                              finishAtOnce: (() -> Unit)? = null) =
        com.belrazo.binder.ui.action.showCommitErrorDialog(error, context, viewModel, finishAtOnce)
}
