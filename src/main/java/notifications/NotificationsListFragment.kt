/*
 * Shows the user's notifications in a RecyclerView. Row actions from NotificationAdapter go to a
 * NotificationsPresenter, and the presenter pushes list changes and error prompts back through
 * NotificationsView. onCreate creates the presenter, and onViewCreated builds the adapter before
 * it attaches the view, so pushed items always find mAdapter ready. A shared preference under
 * GuideMessage.messageKey marks whether a guide row fills the first adapter slot. That flag sets
 * the visible count, which drives the empty view and the Dismiss All button, and it is carried
 * through saved instance state.
 */
package notifications

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binder.ResultCallback2
import app.collab.MepCoreManager
import app.common.MeetUtil
import app.core2.ApplicationDelegate
import dialog.AlertDialogBuilder
import app.image.ImePadding
import app.image.SharedPrefsUtil
import app.meet.client.MEPClient
import app.model.Activity2
import app.model.EntityBase
import app.model.SignatureFile
import app.model.Task2
import app.model.Transaction
import app.model.UserBinder
import app.model.UserNotification
import app.model.UserRelation
import app.model.WorkflowStep
import app.mvp.MxPresenterFragment
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.util.Log
import notifications.NotificationAdapter.ActionListener
import notifications.NotificationAdapter.GuideMessage

class NotificationsListFragment : MxPresenterFragment<NotificationsPresenter>(), NotificationsView, ActionListener {

    lateinit var mToolbar: Toolbar

    private var dismissAllButton: Button? = null

    lateinit var mRecyclerView: RecyclerView

    lateinit var mAdapter: NotificationAdapter

    private lateinit var mEmpty: ConstraintLayout
    /**
     * Read back in onCreate only when a bundle exists, and onSaveInstanceState always writes true,
     * so it is true only for an instance rebuilt from saved state; onDestroyView then skips
     * presenter.onViewDetached.
     */
    private var statusChanged = false

    /**
     * While the guide preference is true (its default), the first adapter entry is the guide, so 4
     * entries count as 3 and a guide-only list of 1 counts as 0, which shows the empty view.
     */
    private val visibleItemCount: Int
        get() {
            val size: Int = mAdapter.notifications.size
            return if (SharedPrefsUtil.get(context, GuideMessage.messageKey, true) as Boolean) {
                // hide the first one if showing guide
                size - 1
            } else {
                size
            }
        }

    private fun setupToolbar() {
        if (activity != null) {
            (activity as AppCompatActivity).setSupportActionBar(mToolbar)
            (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Does nothing once the fragment has lost its context; only the positive button reaches the
     * presenter, through dismissAll.
     */
    private fun showDismissAllDialog() {
        context?.let { context ->
            AlertDialogBuilder(context).setTitle(R.string.Dismiss_all_notifications)?.setMessage(R.string.You_cannot_undo_this_action)?.setNegativeButton(R.string.Cancel, null)?.setPositiveButton(
                    R.string.Dismiss_All
            ) { _, _ -> presenter.dismissAll() }?.show()
        }

    }

    /**
     * Runs after every add, replace and remove. dismissAllButton can still be null before the menu
     * is built, so onCreateOptionsMenu sets the button's starting state itself.
     */
    private fun updateEmptyView() {
        val itemCount: Int = visibleItemCount
        if (itemCount <= 0) {
            mRecyclerView.visibility = View.GONE
            mEmpty.visibility = View.VISIBLE
            dismissAllButton?.isEnabled = false
        } else {
            mRecyclerView.visibility = View.VISIBLE
            mEmpty.visibility = View.GONE
            dismissAllButton?.isEnabled = true
        }
    }

    /**
     * Not cancelable, so the only way to close it is Dismiss, which deletes the notification
     * through the presenter.
     */
    private fun showDeleteNotificationDialog(userNotification: UserNotification) {
        context?.let {
            AlertDialogBuilder(it).setTitle(R.string.No_longer_exists)?.setMessage(R.string.This_content_may_have_been_deleted_or_otherwise_removed)
            ?.setCancelable(false)?.setNegativeButton(
                    R.string.Dismiss
            ) { _, _ -> presenter.deleteNotification(userNotification) }?.show()
        }

    }

    /**
     * Used by showError, showBaseObjectRetry and showNotificationRetry: isNetworkError picks both
     * the title and the message, Retry runs the caller's listener and Dismiss only closes the
     * dialog.
     */
    private fun showErrorDialog(clickListener: DialogInterface.OnClickListener, isNetworkError: Boolean) {
        val tile = if (isNetworkError)
            ApplicationDelegate.getString2(R.string.No_internet_connection) else
                ApplicationDelegate.getString2(R.string.Something_went_wrong)
        val message = if (isNetworkError)
            ApplicationDelegate.getString2(R.string.Please_try_again_once_you_have_a_network_connection) else
                ApplicationDelegate.getString2(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
        val context = context

        val builder = if (context != null)
            AlertDialogBuilder(context) else null

        builder!!.setTitle(tile)
        .setMessage(message)
        .setNegativeButton(R.string.Dismiss, null)
        .setPositiveButton(R.string.Retry, clickListener)

        builder.show()
    }

    override fun openTodo(todo: Task2, userNotification: UserNotification) {
        presenter.openBaseObject(todo, userNotification)
    }

    /**
     * The passed list is not read; the items already in the adapter are only re-sorted.
     */
    override fun updateNotifications(userNotifications: List<UserNotification>) {
        mAdapter.sortItems()
    }

    override fun addNotifications(userNotifications: MutableList<out UserNotification>, workspaces: MutableList<out UserBinder>) {
        mAdapter.addItems(userNotifications, workspaces)
        updateEmptyView()
    }

    /**
     * With no known relation for the user, the remove prompt is shown. Otherwise a spinner covers
     * the chat lookup: a found binder opens its chat by boardId, while a null result or an error
     * opens the profile instead, and the spinner is closed on both paths.
     */
    override fun openRelation(relation: UserRelation, userNotification: UserNotification) {
        val userId = relation.userId
        if (presenter.findRelation(userId) == null) {
            showDeleteNotificationDialog(userNotification)
        } else {
            // the relation is exist
            ProgressHudManager.showSpinner(requireContext())// show wait dialog
            MepCoreManager.getInstance().activityManager.queryExistingChat(
                    relation.userId,
                    7,
                    object : ResultCallback2<UserBinder?> {
                        override fun onResult(binderFlow: UserBinder?) {
                            if (binderFlow != null) {
                                MEPClient.openChat(binderFlow.boardId, 0, null)
                            } else {
                                startActivity(ProfileDetailsActivity.newIntent(activity, relation))
                            }
                            ProgressHudManager.dismiss2()//close wait dialog
                        }

                        override fun onError(errorCode: Int, message: String?) {
                            Log.e("NotificationsListFragment", "queryMyRelationConversation: errorCode=$errorCode, message=$message")
                            startActivity(ProfileDetailsActivity.newIntent(activity, relation))
                            ProgressHudManager.dismiss2()//close wait dialog
                        }
                    })
        }
    }

    /**
     * Retry here reruns presenter.dismissAll.
     */
    override fun showError(isNetWorkError: Boolean) {
        showErrorDialog({ _, _ -> presenter.dismissAll() }, isNetWorkError)
    }

    override fun replaceNotifications(userNotifications: MutableList<out UserNotification>, workspaces: MutableList<out UserBinder>) {
        mAdapter.replaceItems(userNotifications, workspaces)
        updateEmptyView()
    }

    override fun openSignatureFile(signatureFile: SignatureFile, userNotification: UserNotification) {
        presenter.openBaseObject(signatureFile, userNotification)
    }

    override fun openNotification(userNotification: UserNotification) {
        presenter.openBaseObject(null, userNotification)
    }

    override fun openWorkflowStep(workflowStep: WorkflowStep, userNotification: UserNotification) {
        presenter.openWorkflowStep(workflowStep, userNotification)
    }

    /**
     * Retry sends the object back the same way it first went: WorkflowStep goes through
     * openWorkflowStep, and anything else, including null, goes through openBaseObject.
     */
    override fun showBaseObjectRetry(baseObject: EntityBase?, userNotification: UserNotification, isNetWorkError: Boolean) {
        showErrorDialog({ _, _ ->
            if (baseObject is WorkflowStep) {
                presenter.openWorkflowStep(baseObject, userNotification)
            } else {
                presenter.openBaseObject(baseObject, userNotification)
            }
        }, isNetWorkError)
    }

    override fun openTransaction(transaction: Transaction, userNotification: UserNotification) {
        presenter.openBaseObject(transaction, userNotification)
    }

    /**
     * Retry reruns deleteNotification for the same notification.
     */
    override fun showNotificationRetry(userNotification: UserNotification, isNetWorkError: Boolean) {
        showErrorDialog({ _, _ -> presenter.deleteNotification(userNotification) }, isNetWorkError)
    }

    /**
     * Goes to presenter.openNotification, whereas openNotification above goes to openBaseObject
     * with a null object.
     */
    override fun openMeeting(userNotification: UserNotification) {
        presenter.openNotification(userNotification)
    }

    override fun showNoLongerExistsError(userNotification: UserNotification) {
        showDeleteNotificationDialog(userNotification)
    }

    /**
     * The guide flag from the bundle, true by default, is written back to preferences before any
     * list is shown. The presenter is made here, once per fragment instance, and not each time the
     * view is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val guide: String = GuideMessage.messageKey
        if (savedInstanceState != null) {
            SharedPrefsUtil.put(context, guide,
                    savedInstanceState.getBoolean(guide, true))

            statusChanged = savedInstanceState.getBoolean(Companion.IS_STATUS_CHANGED_KEY, false)
        }


        setHasOptionsMenu(true)

        presenter = NotificationsPresenter2()
        presenter.setData(null)
    }

    /**
     * Dismiss All is a button inside the menu item's action view. Its enabled state is set from
     * visibleItemCount here because updateEmptyView may already have run while the button was
     * null; this read needs mAdapter.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_tonal_button, menu)

        val menuItem = menu.findItem(R.id.menu_item_btn)
        val actionView = menuItem.actionView

        dismissAllButton = actionView!!.findViewById(R.id.btn_menu)
        dismissAllButton?.text = getText(R.string.Dismiss_All)
        dismissAllButton?.setOnClickListener { showDismissAllDialog() }

        val itemCount: Int = visibleItemCount
        dismissAllButton?.isEnabled = itemCount > 0

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.rootView = inflater.inflate(R.layout.notifications_fragment, container, false)
        return rootView
    }

    /**
     * When the empty view is hidden, meaning items were on screen, the guide preference is
     * cleared, so later instances count every adapter entry as a notification.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (mEmpty.visibility != View.VISIBLE) {
            SharedPrefsUtil.put(context, GuideMessage.messageKey, false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        if (!statusChanged) {
            presenter.onViewDetached()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            activity?.finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Stores the guide preference and marks the next instance as status-changed, and onCreate
     * reads both back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val guide: String = GuideMessage.messageKey

        outState.putBoolean(
                guide, SharedPrefsUtil.get(
                context, GuideMessage.messageKey, true
        ) as Boolean
        )

        outState.putBoolean(Companion.IS_STATUS_CHANGED_KEY, true)
    }

    /**
     * The adapter and its listener are set up before bindScope and attachView, so presenter calls
     * that reach mAdapter find it initialized.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ImePadding.padBottomForIme(rootView)

        mToolbar = view.findViewById(R.id.toolbar)
        setupToolbar()

        mEmpty = view.findViewById(R.id.action_item_empty)
        mRecyclerView = view.findViewById(R.id.notifications_recyclerview)

        val layoutManager = LinearLayoutManager(context)
        mRecyclerView.layoutManager = layoutManager

        mAdapter = NotificationAdapter(requireContext())
        mAdapter.listener = this
        mRecyclerView.adapter = mAdapter

        presenter.bindScope(lifecycleScope)
        presenter.attachView(this)

    }

    /**
     * The presenter looks the team up from the notification using this fragment's lifecycleScope;
     * a null result offers removal, otherwise the team profile opens with the flag true.
     */
    override fun openTeam(teamId: String, userNotification: UserNotification) {
        val team = presenter.findTeam(userNotification, lifecycleScope)
        if (team == null) {
            showDeleteNotificationDialog(userNotification)
        } else {
            startActivity(
                    TeamProfileDetailsActivity.createIntent(
                            activity, team, true
                    )
            )
        }
    }

    override fun dismissNotification(userNotification: UserNotification) {
        presenter.deleteNotification(userNotification)
    }

    /**
     * Holds the bundle key shared by onSaveInstanceState and onCreate.
     */
    companion object {
        private const val IS_STATUS_CHANGED_KEY = "is_status_changed"
    }

    override fun openMeet(meet: UserBinder) {
        MeetUtil.openMeetFromCalendar(requireContext(), meet)
    }

    /**
     * Null entries are dropped before the adapter removes the rest.
     */
    override fun removeNotifications(userNotifications: List<UserNotification?>) {
        mAdapter.removeItems(userNotifications.filterNotNull())
        updateEmptyView()
    }

    override fun openBinder(binderFlow: Activity2) {
        Navigator.navigateToFlowWithKeyboard(requireContext(), binderFlow, false)
    }
}
