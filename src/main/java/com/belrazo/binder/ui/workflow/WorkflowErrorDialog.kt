/*
 * Turns a failed action commit into an alert dialog, choosing its title, message and buttons from
 * the error code and, for 409 and 404, from the exact message text. Two known messages mean the
 * step was completed or deleted while it was being edited; those dialogs name the step by its
 * label and offer only Dismiss, which runs finishAtOnce. Every other case offers Dismiss, which
 * does nothing, and Retry, which calls commit on the same view model again.
 */
package com.belrazo.binder.ui.workflow

import android.content.Context
import com.belrazo.binder.ui.action.ActionCommitError
import com.belrazo.mepsdk.R
import dialog.AlertDialogBuilder
import app.image.BinderActionUtil
import app.workflow.step.EditWorkflowStepViewModel

/**
 * Shows an error dialog for a failed action commit.
 *
 * @param t The error.
 * @param finishAtOnce The callback to execute when the dialog is dismissed after the action
 * was completed or deleted elsewhere.
 */
internal fun showActionError(t: ActionCommitError?, context: Context, viewModel: EditWorkflowStepViewModel, finishAtOnce: (() -> Unit)?) {
    // A null error means there is nothing to report, so no dialog is built.
    if (t == null) {
        return
    }
    // One builder serves every branch, and each branch sets a title, a message and buttons, then
    // calls show once.
    val builder = AlertDialogBuilder(context)
    when {
        t.errorCode == 409 -> {
            // The message must equal the text exactly; any other text, or null, falls through to
            // the generic retry dialog, so "Unable to save" with code 409 gets Retry.
            when (t.message) {
                "Unable to save changes" -> {
                    // The step label is the format argument of the shared message, so the user
                    // sees which step was affected.
                    val label = BinderActionUtil.getStepLabel(viewModel.mStep)
                    builder.setTitle(R.string.unable_to_save_changes)
                            .setMessage(context.getString(R.string.already_completed_or_deleted_while_editing, label))
                    // finishAtOnce may be null, and then Dismiss only closes the dialog.
                    builder.setNegativeButton(R.string.Dismiss) { _, _ ->
                        finishAtOnce?.invoke()
                    }.show()
                }
                else -> {
                    // The same generic dialog as the final branch, used for a 409 with any other
                    // message.
                    builder.setTitle(R.string.Something_went_wrong)
                            .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                    builder.setNegativeButton(R.string.Dismiss, null)
                            .setPositiveButton(R.string.Retry) { _, _ ->
                                viewModel.commit()
                            }
                            .show()
                }
            }
        }
        t.errorCode == 404 -> {
            // A 404 reuses the 409 message text but has its own title.
            when (t.message) {
                "Action was deleted" -> {
                    val label = BinderActionUtil.getStepLabel(viewModel.mStep)
                    // This title is passed as a resolved string, while the other branches pass a
                    // resource id.
                    builder.setTitle(context.getString(R.string.title_action_was_deleted))
                            .setMessage(context.getString(R.string.already_completed_or_deleted_while_editing, label))
                    builder.setNegativeButton(R.string.Dismiss) { _, _ ->
                        finishAtOnce?.invoke()
                    }.show()
                }
                else -> {
                    builder.setTitle(R.string.Something_went_wrong)
                            .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                    builder.setNegativeButton(R.string.Dismiss, null)
                            .setPositiveButton(R.string.Retry) { _, _ ->
                                viewModel.commit()
                            }
                            .show()
                }
            }
        }
        // 3000 marks a missing network connection.
        t.errorCode == 3000 -> {
            // There is no need to check the message here: the code alone selects this dialog.
            builder.setTitle(R.string.No_internet_connection)
                    .setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
            builder.setNegativeButton(R.string.Dismiss, null)
                    .setPositiveButton(R.string.Retry) { _, _ ->
                        viewModel.commit()
                    }
                    .show()
        }
        else -> {
            builder.setTitle(R.string.Something_went_wrong)
                    .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
            builder.setNegativeButton(R.string.Dismiss, null)
                    .setPositiveButton(R.string.Retry) { _, _ ->
                        viewModel.commit()
                    }
                    .show()
        }
    }
}
