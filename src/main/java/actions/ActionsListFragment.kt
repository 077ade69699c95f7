package actions

import android.content.DialogInterface
import android.os.Bundle
import app.binder.ResultCallback2
import app.core2.ApplicationDelegate
import app.model.Activity2
import app.model.EntityBase
import app.model.SignatureFile
import app.model.Task2
import app.model.Transaction
import app.overview.BinderLoadPresenter
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.actions.ActionsCompletedFragment
import parcel.ParcelUtils
import dialog.AlertDialogBuilder
import todo2.TodoDetailsFragment

class ActionsListFragment : ActionsCompletedFragment() {

    /**
     * The in-flight load, or null when none is held. It is set only by onActionSelected and
     * cleared only through cancelRequest.
     */
    private var pendingRequest: BinderLoadPresenter? = null

    override fun onDestroy() {
        super.onDestroy()
        // Releases any load still held when the fragment is destroyed.
        cancelRequest()
    }

    override fun onActionSelected(actionEntity: ActionEntity) {
        // Sets the refresh flag on the base fragment first, so it is set even when no load starts
        // or the load fails.
        setShouldRefresh(true)
        // Cancelling the spinner drops the current load through cancelRequest.
        ProgressHudManager.showSpinnerWithListener(context, true) {
            cancelRequest()
        }
        // Any earlier load is released before a new presenter is stored, so a repeat tap or a
        // Retry leaves at most one request.
        cancelRequest()

        val entity = actionEntity.entity
        // These are the defaults. An entity of any other type keeps id 0 and type "signature".
        var entityId = 0L
        var entityType = "signature"
        when (entity) {
            is SignatureFile -> {
                entityId = entity.sequence
                entityType = "signature"
            }

            is Transaction -> {
                entityId = entity.sequence
                entityType = "transaction"
            }

            is Task2 -> {
                entityId = entity.sequence
                entityType = "todo"
            }
        }

        // With no binderId the let yields null, so no presenter is made and the check below
        // dismisses the spinner.
        pendingRequest = actionEntity.binderId?.let {
            BinderLoadPresenter(
                it, entityType, entityId, object : ResultCallback2<EntityBase> {
                    override fun onResult(obj: EntityBase?) {
                        // The request is released and the spinner dismissed before any branch
                        // runs, so navigation and retry dialogs start with no load held.
                        cancelRequest()
                        ProgressHudManager.dismiss2()
                        when {
                            // A null result falls to the else branch and is treated as content
                            // that no longer exists.
                            obj != null -> {
                                when (obj) {
                                    is SignatureFile -> {
                                        // Navigation happens only when feedSequence is present.
                                        // Without it the spinner is already gone and nothing
                                        // opens.
                                        actionEntity.feedSequence?.toLong()?.let {
                                            Navigator.navigateToSignDetailFrom(
                                                requireContext(),
                                                actionEntity.binderId,
                                                obj,
                                                6,
                                                it
                                            )
                                        }
                                    }

                                    is Task2 -> {
                                        val args = Bundle()
                                        args.putParcelable(
                                            "BinderTodoVO",
                                            ParcelUtils.wrap(BinderTodoVO().apply {
                                                // Copies from the freshly loaded obj.
                                                copyFrom(obj)
                                            })
                                        )
                                        args.putInt("arg_start_from_tag", 4)
                                        actionEntity.feedSequence?.let {
                                            args.putLong(
                                                "feed_sequence",
                                                it.toLong()
                                            )
                                        }
                                        args.putBoolean(
                                            "extra_need_clear_focus_for_edittext",
                                            true
                                        )
                                        UIDeviceHelper.startStackActivityWithTag(
                                            activity,
                                            MXStackActivity::class.java,
                                            TodoDetailsFragment::class.java.name,
                                            args,
                                            "TodoDetailsFragment"
                                        )
                                    }

                                    is Transaction -> {
                                        // A transaction needs a second load by the base presenter
                                        // before the flow screen can open. This load runs without
                                        // a spinner, since the spinner was dismissed above.
                                        presenter.loadTransaction(obj,
                                            object : ResultCallback2<Activity2?> {
                                                override fun onResult(result: Activity2?) {
                                                    // The fragment may have left its activity by the
                                                    // time this second load returns. Without this check,
                                                    // requireContext below would throw.
                                                    if (activity == null) {
                                                        return
                                                    }

                                                    val args = Bundle()
                                                    args.putInt("arg_start_from_tag", 5)
                                                    actionEntity.feedSequence?.toLong()?.let {
                                                        args.putLong(
                                                            "feed_sequence",
                                                            it
                                                        )
                                                    }
                                                    Navigator.navigateToFlow(
                                                        requireContext(),
                                                        result,
                                                        args
                                                    )
                                                }

                                                override fun onError(
                                                    errorCode: Int,
                                                    message: String?
                                                ) {
                                                    // A failed transaction load always gets the generic
                                                    // dialog, with no connectivity check.
                                                    showSomethingWrongDialog { _, _ ->
                                                        onActionSelected(actionEntity)
                                                    }
                                                }
                                            })
                                    }
                                }
                            }

                            else -> {
                                showNoLongerExistsDialog()
                            }
                        }
                    }

                    override fun onError(errorCode: Int, message: String) {
                        cancelRequest()
                        ProgressHudManager.dismiss2()
                        // Only code 3000 is split by connectivity: with a network it shows the
                        // generic dialog, and without one the no-internet dialog. Every other code
                        // shows the generic dialog. Each Retry reruns onActionSelected with the
                        // same action.
                        when (errorCode) {
                            3000 -> {
                                if (AndroidUtils.isNetworkConnected(ApplicationDelegate.getContext())) {
                                    showSomethingWrongDialog { _, _ ->
                                        onActionSelected(actionEntity)
                                    }
                                } else {
                                    showNoInternetDialog { _, _ ->
                                        onActionSelected(actionEntity)
                                    }
                                }
                            }

                            else -> {
                                showSomethingWrongDialog { _, _ ->
                                    onActionSelected(actionEntity)
                                }
                            }
                        }
                    }
                })
        }
        // This covers the missing-binderId case, where the spinner shown above would otherwise
        // stay up.
        if (pendingRequest == null) {
            ProgressHudManager.dismiss2()
        }
        // Loading starts only after pendingRequest is assigned, so callbacks that call
        // cancelRequest release this same presenter.
        pendingRequest?.loadBinder()
    }

    /**
     * Each dialog helper builds a dialog only while a context is attached. Otherwise the builder
     * stays null and nothing is shown.
     */
    private fun showNoInternetDialog(retry: DialogInterface.OnClickListener) {
        val builder = context?.let { AlertDialogBuilder(it) }
        builder?.setTitle(R.string.No_internet_connection)
            ?.setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
            ?.setNegativeButton(R.string.Dismiss, null)
            ?.setPositiveButton(R.string.Retry, retry)
        builder?.show()
    }

    private fun showSomethingWrongDialog(retry: DialogInterface.OnClickListener) {
        val builder = context?.let { AlertDialogBuilder(it) }
        builder?.setTitle(R.string.Something_went_wrong)
            ?.setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
            ?.setNegativeButton(R.string.Dismiss, null)
            ?.setPositiveButton(R.string.Retry, retry)
        builder?.show()
    }

    /**
     * Unlike the other two dialogs, this one offers no Retry, only a Dismiss button.
     */
    private fun showNoLongerExistsDialog() {
        val builder = context?.let { AlertDialogBuilder(it) }
        builder?.setTitle(R.string.No_longer_exists)
            ?.setMessage(R.string.This_content_may_have_been_deleted_or_otherwise_removed)
            ?.setPositiveButton(R.string.Dismiss, null)
        builder?.show()
    }

    /**
     * Calling this with nothing pending just leaves the field null, so it can run any number of
     * times.
     */
    private fun cancelRequest() {
        pendingRequest?.cleanup()
        pendingRequest = null
    }

}
