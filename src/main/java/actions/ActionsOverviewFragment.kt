package actions

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import app.binder.ResultCallback2
import app.core2.ApplicationDelegate
import app.image.SharedPrefsUtil
import app.model.Activity2
import app.model.Board as BinderObject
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
import com.belrazo.mepsdk.actions.ActionsFragment
import com.belrazo.util.Log
import dialog.AlertDialogBuilder
import parcel.ParcelUtils
import todo2.TodoDetailsFragment

class ActionsOverviewFragment : ActionsFragment() {

    /**
     * Set only once onCreateOptionsMenu runs. Until then, setFilterTitle changes nothing.
     */
    private var filterButton: Button? = null

    /**
     * The in-flight entity load, or null. It is stored only by onActionSelected and released
     * through releaseRequest.
     */
    private var actionRequest: BinderLoadPresenter? = null

    override fun onDestroy() {
        super.onDestroy()
        // Releases any load still held when the fragment is destroyed.
        releaseRequest()
    }

    override fun onActionsLoaded(
        entities: MutableList<ActionEntity>,
        yourTurns: List<ActionEntity>,
        pendingActions: List<ActionEntity>,
        hasCompleted: Boolean
    ) {
        // Read with a default of true, so the guide shows until this key holds false.
        val showGuideMessage =
            SharedPrefsUtil.get(context, "show_action_overview_guide_message", true) as Boolean
        // filterSettings?.isEmpty() != false is true when filterSettings is null or empty. For
        // example, null gives null != false, which is true; an empty array gives true != false,
        // which is true; an array with one id gives false. So the guide appears only when no
        // filter is active and the preference allows it.
        val showGuide =
            filterSettings?.isEmpty() != false && showGuideMessage
        // With no active filter and no your-turn or pending actions, the Filters button keeps its
        // plain title but is disabled.
        if (filterSettings?.isEmpty() != false && yourTurns.isEmpty() && pendingActions.isEmpty()) {
            setFilterTitle(getString(R.string.Filters), false)
        }
        Log.d("ActionsFragment", "preloadData: showGuide=$showGuide")
        if (showGuide) {
            // The guide entry is appended to the caller's mutable list, so it comes after the
            // loaded actions.
            entities.add(ActionEntity(type = "guide"))
        }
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

    private fun showNoLongerExistsDialog() {
        val builder = context?.let { AlertDialogBuilder(it) }
        builder?.setTitle(R.string.No_longer_exists)
            ?.setMessage(R.string.This_content_may_have_been_deleted_or_otherwise_removed)
            ?.setPositiveButton(R.string.Dismiss, null)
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

    private fun releaseRequest() {
        actionRequest?.cleanup()
        actionRequest = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.setHasOptionsMenu(true)
        (requireActivity() as? AppCompatActivity)?.let {
            // The action bar title is set only when the host is an AppCompatActivity that has a
            // support action bar.
            it.supportActionBar?.setTitle(R.string.Actions)
        }
    }

    /**
     * Runs for the empty state. It disables Filters, places the empty view with side and top
     * margins and no bottom margin, and sets the no-actions texts.
     */
    override fun hideSortAndAddLayout() {
        setFilterTitle(getString(R.string.Filters), false)
        // This cast holds only while emptyView sits inside a ConstraintLayout.
        val params = emptyView.layoutParams as ConstraintLayout.LayoutParams
        params.setMargins(
            ApplicationDelegate.getDimensionPixelSize2(R.dimen.margin_padding_50),
            ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_172),
            ApplicationDelegate.getDimensionPixelSize2(R.dimen.margin_padding_50),
            0
        )
        emptyView.layoutParams = params
        emptyTitle.text = getString(R.string.No_Actions)
        emptySubtitle.text =
            getString(R.string.View_and_track_the_progress_of_all_your_actions_from_here)
    }

    override fun onOverviewClick() {
        // Marks a refresh before leaving. ActionsListFragment is started with this fragment's own
        // arguments.
        shouldRefresh = true
        UIDeviceHelper.startFragmentActivity(
            activity,
            MXStackActivity::class.java,
            ActionsListFragment::class.java,
            arguments
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // this fragment needs to use Option menu
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_tonal_button, menu)
        // The !! requires the menu item to declare an action view. The button inside that view
        // becomes filterButton.
        val actionView = menu.findItem(R.id.menu_item_btn).actionView!!
        filterButton = actionView.findViewById<View?>(R.id.btn_menu) as Button?
        filterButton?.setOnClickListener {
            openFilterScreen()
        }
        // The button starts enabled with the plain title. onActionsLoaded, hideSortAndAddLayout
        // and onActivityResult may change it later.
        setFilterTitle(getString(R.string.Filters), true)
    }

    private fun openFilterScreen() {
        val args = Bundle()
        // Passes the current selection under mSelectedItems. This is null when no filter has been
        // chosen yet.
        args.putIntArray("mSelectedItems", filterSettings)
        // Started from this fragment with REQUEST_CODE_FILTER, so the chosen filters come back to
        // onActivityResult here.
        UIDeviceHelper.startStackActivityFromFragment(
            context,
            this,
            REQUEST_CODE_FILTER, MXStackActivity::class.java, ActionsFilterFragment::class.java.name, args
        )
    }

    override fun onActionSelected(actionEntity: ActionEntity) {
        // Sets the refresh flag before the network check, so it is set even when the pick stops at
        // the no-internet dialog.
        shouldRefresh = true
        // The network is checked before any spinner or load starts. Retry reruns this whole
        // method, including this check.
        if (!AndroidUtils.isNetworkConnected(context)) {
            showNoInternetDialog { _, _ ->
                onActionSelected(actionEntity)
            }
            return
        }
        // Cancelling the spinner drops the current load through releaseRequest.
        ProgressHudManager.showSpinnerWithListener(context, true) {
            releaseRequest()
        }
        // Any earlier load is released before a new presenter is stored, so a repeat tap or a
        // Retry leaves at most one request.
        releaseRequest()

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

        // With no binderId, no presenter is made, so the spinner is dismissed and nothing loads.
        actionRequest = actionEntity.binderId?.let { binderId ->
            BinderLoadPresenter(
                binderId,
                entityType,
                entityId,
                object : ResultCallback2<EntityBase> {
                    override fun onResult(obj: EntityBase?) {
                        // The request is released and the spinner dismissed before any branch
                        // runs, so navigation and dialogs start with no load held.
                        releaseRequest()
                        ProgressHudManager.dismiss2()
                        when {
                            obj != null -> {
                                BinderObject(actionEntity.binderId)
                                when (obj) {
                                    is SignatureFile -> {
                                        // Opens the sign detail screen only when feedSequence is
                                        // present.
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

                                    is Transaction -> openTransaction(obj, actionEntity)
                                }
                            }

                            else -> {
                                // A null result means the load found nothing, so only a Dismiss
                                // dialog is shown.
                                showNoLongerExistsDialog()
                            }
                        }
                    }

                    override fun onError(errorCode: Int, message: String) {
                        releaseRequest()
                        ProgressHudManager.dismiss2()
                        // Only code 3000 is split by connectivity: with a network it shows the
                        // generic dialog, and without one the no-internet dialog. Every other code
                        // shows the generic dialog, and each Retry reruns onActionSelected with
                        // the same action.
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
        if (actionRequest == null) {
            ProgressHudManager.dismiss2()
        }
        // Loading starts only after actionRequest is assigned, so callbacks that call
        // releaseRequest release this same presenter.
        actionRequest?.loadBinder()
    }

    /**
     * Runs the transaction's second load on the base presenter, which must be a TurnsPresenter for
     * the cast to hold, and opens the flow screen with tag 5 and the feed sequence when present.
     * The spinner is already gone by the time this runs.
     */
    private fun openTransaction(
        transaction: Transaction,
        actionEntity: ActionEntity
    ) {
        (presenter as TurnsPresenter).loadTransaction(transaction,
            object : ResultCallback2<Activity2?> {
                override fun onResult(result: Activity2?) {
                    // The fragment may have left its activity by the time this load returns.
                    // Without this check, requireContext would throw.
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
                    Navigator.navigateToFlow(requireContext(), result, args)
                }

                // A failed transaction load offers a retry that reloads the action.
                override fun onError(errorCode: Int, message: String?) {
                    showSomethingWrongDialog { _, _ ->
                        onActionSelected(actionEntity)
                    }
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for the filter request is handled. Any other result keeps the current
        // filters and title.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_FILTER) {
            // The !! requires an OK result to carry an int array under "result".
            filterSettings = data?.getIntArrayExtra("result")!!

            // Load list by filters
            filterSettings?.let {
                // With a non-empty selection the title shows the count, so three ids give
                // Filters_x with 3, and the presenter applies them. An empty selection restores
                // the plain title and reloads the turns without filters.
                if (it.isNotEmpty()) {
                    setFilterTitle(getString(R.string.Filters_x, it.size), true)
                    presenter?.applyFilters(it)
                } else {
                    setFilterTitle(getString(R.string.Filters), true)
                    presenter?.refreshTurns()
                }
            }
        }
    }

    /**
     * Sets both the button text and its enabled state. Before the menu is created, filterButton is
     * null and both calls do nothing.
     */
    private fun setFilterTitle(title: String, enable: Boolean) {
        Log.d("ActionsFragment", "setFilterTitle: enable=$enable")
        filterButton?.text = title
        filterButton?.isEnabled = enable
    }

    companion object {
        /**
         * The request code that ties the filter screen's result to the check in onActivityResult.
         */
        const val REQUEST_CODE_FILTER = 2021
    }
}
