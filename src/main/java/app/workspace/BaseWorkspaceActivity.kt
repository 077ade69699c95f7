package app.workspace

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.chat.Chat
import app.chat.ChatController
import app.core.KeyedCache
import app.model.UserBinder
import app.mvp.MxActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.actions.ActionsFragment
import com.belrazo.util.Log
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import parcel.ParcelUtils

/**
 * The workspace ("project") screen of the client and internal project modes: the chat of one
 * project at a time, with a start drawer the subclass may fill with the project list. A flow
 * workspace also shows its flow (its actions) in a bottom sheet over the chat. Which project is
 * shown is kept by [ProjectViewModel]; the subclass hooks run each time it changes.
 */
abstract class BaseWorkspaceActivity : MxActivity() {

    protected lateinit var drawerLayout: DrawerLayout
    protected lateinit var appBarLayout: AppBarLayout
    protected lateinit var bottomDrawer: View
    protected lateinit var emptyViewStub: ViewStub
    protected lateinit var viewModel: ProjectViewModel

    /** The chat of the shown project. */
    protected var chatFragment: Fragment? = null

    /** The flow of the shown project, in the bottom sheet (flow workspaces only). */
    protected var workflowFragment: Fragment? = null

    private var shownProjectId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) {
            return
        }
        setContentView(R.layout.activity_workspace)
        drawerLayout = findViewById(R.id.drawer_layout)
        appBarLayout = findViewById(R.id.app_bar_layout)
        bottomDrawer = findViewById(R.id.bottom_drawer)
        emptyViewStub = findViewById(R.id.empty_view_stub)
        // Only a subclass that fills the drawer unlocks it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        viewModel = ViewModelProvider(this).get(ProjectViewModel::class.java)
        if (savedInstanceState != null) {
            chatFragment = supportFragmentManager.findFragmentByTag(FRAG_CHAT)
            workflowFragment = supportFragmentManager.findFragmentByTag(FRAG_WORKFLOW)
            shownProjectId = savedInstanceState.getString(KEY_SHOWN_PROJECT)
        }

        prepareLayout()
        setupPlainUserActions()

        ViewCompat.setOnApplyWindowInsetsListener(drawerLayout) { v, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            onWindowInsetsApplied(v, windowInsets, insets)
            windowInsets
        }

        viewModel.getCurrentProjectLiveData().observe(this) { project -> showProject(project) }
        viewModel.getNavigation().observe(this) { navigation -> navigate(navigation) }
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_SHOWN_PROJECT, shownProjectId)
    }

    /** The project the intent names (AndroidUtils.createChatIntent), and the login link. */
    private fun handleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }
        if (viewModel.loginUri == null) {
            viewModel.loginUri = intent.getParcelableExtra<Uri>("login_uri")
        }
        val binderVO = ParcelUtils.unwrap(intent.getParcelableExtra("UserBinderVO")) as UserBinderVO?
        val binder = binderVO?.toUserBinder()
        if (binder != null) {
            viewModel.openProject(binder)
        }
    }

    private fun showProject(project: UserBinder?) {
        if (project == null || project.boardId == shownProjectId) {
            return
        }
        Log.d(TAG, "showProject: {}", project.boardId)
        shownProjectId = project.boardId
        onProjectBound(project)
        if (!project.isUserBoard) {
            var controller = KeyedCache.getInstance().get(project.boardId, "ChatController") as ChatController?
            if (controller == null) {
                controller = ChatController(Chat(project), true)
            }
            val chat = controller.createChatFragment2(0)
            if (chat != null) {
                chatFragment = chat
                supportFragmentManager.beginTransaction()
                    .replace(R.id.workspace_content, chat, FRAG_CHAT)
                    .commit()
            }
            if (project.isWorkflow) {
                val flow = ActionsFragment()
                val args = Bundle()
                args.putParcelable("UserBinderVO", ParcelUtils.wrap(UserBinderVO.fromUserBinder(project)))
                flow.arguments = args
                workflowFragment = flow
                supportFragmentManager.beginTransaction()
                    .replace(R.id.bottom_drawer, flow, FRAG_WORKFLOW)
                    .commit()
                bottomDrawer.visibility = View.VISIBLE
                BottomSheetBehavior.from(bottomDrawer).state = BottomSheetBehavior.STATE_COLLAPSED
            }
        }
        onProjectShown(project)
    }

    private fun navigate(navigation: ProjectViewModel.Navigation?) {
        when (navigation) {
            null -> return
            is ProjectViewModel.Navigation.CallNow -> Navigator.startMeet(this, navigation.args)
            is ProjectViewModel.Navigation.AudioCall -> Navigator.startAudioCall(this, null, navigation.args)
            is ProjectViewModel.Navigation.ScheduleMeet ->
                Navigator.navigateToMeetScheduler(this, navigation.project, navigation.members, 0L)
        }
        viewModel.onNavigated()
    }

    /**
     * The flow sheet of a flow workspace opens wide when the flow is all there is to the project:
     * its chat has no messages yet.
     */
    protected fun expandBottomSheetIfEmpty() {
        if (workflowFragment == null || bottomDrawer.visibility != View.VISIBLE) {
            return
        }
        val project = viewModel.getCurrentProject() ?: return
        if (project.boardBinder.lastFeed == null) {
            BottomSheetBehavior.from(bottomDrawer).state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /** A new project is about to be shown: the previous project's pages go away. */
    protected open fun onProjectBound(project: UserBinder) {
        val transaction = supportFragmentManager.beginTransaction()
        workflowFragment?.let { transaction.remove(it) }
        chatFragment?.let { transaction.remove(it) }
        transaction.commit()
        workflowFragment = null
        chatFragment = null
        bottomDrawer.visibility = View.GONE
    }

    /** The project is shown. */
    protected open fun onProjectShown(project: UserBinder) {
    }

    /** Inflates what the subclass adds to the layout (e.g. into [emptyViewStub]). */
    protected open fun prepareLayout() {
    }

    /** Fills the start drawer (e.g. with the project list) and unlocks it. */
    protected open fun setupPlainUserActions() {
    }

    /** The system bars' insets reached the screen. */
    protected open fun onWindowInsetsApplied(v: View, windowInsets: WindowInsetsCompat, insets: Insets) {
    }

    companion object {
        private const val TAG = "BaseWorkspaceActivity"
        private const val FRAG_CHAT = "fragment_workspace_chat"
        private const val FRAG_WORKFLOW = "fragment_workspace_workflow"
        private const val KEY_SHOWN_PROJECT = "shown_project_id"
    }
}
