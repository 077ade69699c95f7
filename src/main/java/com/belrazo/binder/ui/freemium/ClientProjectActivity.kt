/*
 * Runs a client user's workspace screen, with an organization header, an empty-state panel shown
 * when there are no projects, and a timeline drawer that lists projects. It overrides hooks of
 * BaseWorkspaceActivity: prepareLayout inflates the empty panel, setupPlainUserActions attaches
 * the timeline fragment, and the data callbacks pick a replacement project when the current board
 * is missing or deleted. After each data callback, refreshEmptyView shows or hides the panel and
 * locks or unlocks the drawer. Opening a chat closes the drawer and opens the project later on a
 * main-thread handler. The organization logo comes from a generated drawable, a download, or
 * Glide.
 */
package com.belrazo.binder.ui.freemium

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.Insets
import androidx.core.view.GravityCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.binder.MyProfileInteractorImpl
import app.collab.MepCoreManager
import app.common.BinderManager
import app.meet.client.MEPClient
import app.model.EntityBase.OnDownloadListener
import app.model.UserBinder
import app.workspace.BaseWorkspaceActivity
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.imageview.ShapeableImageView
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.dashboard.cif.CreateClientFlowWorkspaceActivity
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.timeline.TimelineFragment
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget as LoadTarget
import com.bumptech.glide.request.transition.Transition as LoadTransition
import parcel.ParcelUtils
import app.config.ChatSettingsStore

class ClientProjectActivity : BaseWorkspaceActivity(),
    TimelineFragment.TimelineCallback {

    private lateinit var avatarView: MXCoverView
    private lateinit var companyNameView: TextView
    private lateinit var companyLogoView: ShapeableImageView
    private lateinit var emptyView: View

    /**
     * Stays null until setupPlainUserActions attaches or finds the fragment, so the calls on it
     * use safe access.
     */
    private var timelineFragment: TimelineFragment? = null
    /**
     * Bound to the main looper, so delayed project opens run on the UI thread; onDestroy clears
     * its queue.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var orgLogoView: ShapeableImageView
    private lateinit var orgNameView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(TAG, "onCreate: set LOCK_MODE_UNDEFINED")
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED)
        // Set the logo, name and profile avatar
        companyLogoView = emptyView.findViewById<ShapeableImageView>(R.id.company_logo)
        refreshLogo(companyLogoView)
        companyNameView = emptyView.findViewById<TextView>(R.id.company_name)
        // The same organization name appears in the empty panel and in the header below.
        val orgName = MepCoreManager.getInstance().groupManager.groupObject.displayName
        companyNameView.text = orgName
        avatarView = emptyView.findViewById<MXCoverView>(R.id.profile_avatar)
        CoverLoader.showResourceIcons(avatarView, intArrayOf(R.drawable.ic_account_settings))
        // Footer click to show profile
        val footer = emptyView.findViewById<View>(R.id.footer)
        val cifStartBtn = emptyView.findViewById<MaterialButton>(R.id.btn_cif_start_empty)
        // The button that starts a client-initiated flow appears only when the organization
        // enables that feature; otherwise it is removed from the layout.
        if (MepCoreManager.getInstance().groupManager.groupObject.isClientInitiatedFlowEnabled) {
            cifStartBtn.setOnClickListener { startActivity(CreateClientFlowWorkspaceActivity.newIntent(this)) }
            cifStartBtn.visibility = View.VISIBLE
        } else {
            cifStartBtn.visibility = View.GONE
        }
        footer.setOnClickListener { openAccountSettings() }
        // Header
        orgNameView = findViewById(R.id.header_title)
        orgNameView.text = orgName
        orgLogoView = findViewById(R.id.header_logo)
        refreshLogo(orgLogoView)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent: ")
        // Replacing the stored intent means later getIntent calls see this newer intent instead of
        // the one that first started the activity.
        setIntent(intent)
        // A missing extra gives null, and then nothing is opened.
        val userBinderVO = ParcelUtils.unwrap(intent.getParcelableExtra("UserBinderVO")) as UserBinderVO?
        if (userBinderVO != null) {
            onOpenChat(userBinderVO.toUserBinder())
        }
    }

    override fun onResume() {
        // The drawer opens by itself only when nothing is selected and at least one project
        // exists. With zero projects the empty panel covers the screen instead.
        if (viewModel.isSelectionEmpty()) {
            if (viewModel.hasProjects()) {
                drawerLayout.openDrawer(GravityCompat.START)
            }
        }
        super.onResume()
    }

    override fun onProjectBound(project: UserBinder) {
        Log.d(TAG, "beforeProjectOpened: ")
        // A board that is not the user's own board gets a collapsed app bar with no animation, a
        // hidden bottom sheet and an unlocked drawer. Any workflow or chat fragment left over from
        // the previous project is removed.
        if (!project.isUserBoard) {
            appBarLayout.setExpanded(false, false)
            // Hide bottom sheet
            bottomDrawer.visibility = View.GONE
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED)

            workflowFragment?.let {
                supportFragmentManager.beginTransaction()
                    .remove(it)
                    .commit()
            }
            chatFragment?.let {
                supportFragmentManager.beginTransaction()
                    .remove(it)
                    .commit()
            }
        } else {
            // For the user's own board only the empty-state check runs.
            refreshEmptyView()
        }
    }

    override fun onProjectShown(project: UserBinder) {
        Log.d(TAG, "afterProjectOpened: ")
        timelineFragment?.setSelectedProject(project)
        expandBottomSheetIfEmpty()
    }

    override fun onJoin(meet: UserBinder?) {
        // ignore the event
    }

    override fun onDataReady() {
        Log.d(TAG, "onChatDataReady: ")
        // A new project is picked in two cases: there is no current board, or the current board is
        // flagged deleted. A live current board is kept.
        if (viewModel.getCurrentBoard() != null) {
            if (viewModel.getCurrentBoard()?.isDeleted == true) {
                Log.d(
                    TAG,
                    "onChatDataReady: no projects or the current project is deleted, will pick new one."
                )
                viewModel.pickNewProject()
            }
        } else {
            Log.d(TAG, "onChatDataReady: no projects or the current project is deleted, will pick new one.")
            viewModel.pickNewProject()
        }
        refreshEmptyView()
    }

    override fun onDataNotReady() {
        // Like onDataReady, but here a live board also leads to a new pick when the current
        // project is flagged deleted.
        if (viewModel.getCurrentBoard() != null) {
            if (viewModel.getCurrentBoard()?.isDeleted == true) {
                Log.d(
                    TAG,
                    "onChatDataUpdated: no projects or the current project is deleted, will pick new one."
                )
                viewModel.pickNewProject()
            } else if (viewModel.getCurrentProject()?.isDeleted == true) {
                Log.d(
                    TAG,
                    "onChatDataUpdated: no projects or the current project is deleted, will pick new one."
                )
                viewModel.pickNewProject()
            }
        } else {
            Log.d(TAG, "onChatDataUpdated: no projects or the current project is deleted, will pick new one.")
            viewModel.pickNewProject()
        }

        refreshEmptyView()
    }

    override fun onOpenChat(chat: UserBinder?) {
        // A null chat is ignored.
        if (chat != null) {
            // The drawer is closed first, and the project opens 200 ms later. Any pending open is
            // removed in onDestroy, so it does not run after the activity is gone.
            drawerLayout.closeDrawer(GravityCompat.START)
            handler.postDelayed({ viewModel.openProject(chat) }, 200)
        }
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun prepareLayout() {
        Log.d(TAG, "initEmptyView: ")
        // The layout has to be set before inflate(), because a ViewStub can be inflated only once;
        // the result becomes emptyView.
        emptyViewStub.setLayoutResource(R.layout.partial_client_project_empty)
        emptyView = emptyViewStub.inflate()
    }

    override fun setupPlainUserActions() {
        Log.d(TAG, "addDrawerContent: show timeline as drawer content")
        // Looking the fragment up by tag lets a fragment that the fragment manager restored be
        // reused, so a second timeline is not added to the container.
        val fragment = supportFragmentManager.findFragmentByTag(FRAG_TIMELINE)
        timelineFragment = fragment as? TimelineFragment
        if (timelineFragment == null) {
            timelineFragment = MEPClient.createTimelineFragment() as TimelineFragment
            supportFragmentManager.beginTransaction()
                .add(R.id.project_list_container, timelineFragment!!, FRAG_TIMELINE)
                .commit()
        }
        // The callback is set in both cases, so a reused fragment reports to this activity
        // instance.
        timelineFragment!!.setCallback(this)
    }

    override fun onWindowInsetsApplied(v: View, windowInsets: WindowInsetsCompat, insets: Insets) {
        val params: ViewGroup.MarginLayoutParams =
            emptyView.layoutParams as CoordinatorLayout.LayoutParams
        // The bottom margin equals the bottom inset. For example, a 48 px bottom inset lifts the
        // panel 48 px so a bottom system bar does not cover it.
        params.bottomMargin = insets.bottom
        // Assigning the params again makes the view lay itself out with the new margin.
        emptyView.layoutParams = params
    }

    private fun refreshEmptyView() {
        // When projects exist the drawer is usable. When there are none, the panel is shown, the
        // bottom drawer is hidden, and the drawer is locked closed so an empty project list cannot
        // be swiped open.
        if (viewModel.hasProjects()) {
            emptyView.visibility = View.GONE
            Log.d(TAG, "refreshEmptyView: set LOCK_MODE_UNDEFINED")
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED)
        } else {
            emptyView.visibility = View.VISIBLE
            bottomDrawer.visibility = View.GONE
            Log.d(TAG, "refreshEmptyView: set LOCK_MODE_LOCKED_CLOSED")
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }

    private fun refreshLogo(logoImageView: ShapeableImageView) {
        Log.d(TAG, "refreshLogo: ")
        val organization = MepCoreManager.getInstance().groupManager.groupObject
        // With no square logo, a background and drawable built from the organization are used and
        // nothing is fetched.
        if (TextUtils.isEmpty(organization.squareLogo)) {
            logoImageView.background = BinderManager.createLogoBackground(this, logoImageView)
            logoImageView.setImageDrawable(BinderManager.createLogoDrawable(this, organization))
        } else {
            // A non-empty path means the logo file is already stored locally, so Glide loads it
            // directly.
            val logo = ChatSettingsStore.getInstance().getLogoPath()
            if (TextUtils.isEmpty(logo)) {
                // Fetch the logo first, then load it again
                ChatSettingsStore.getInstance().downloadLogo(object : OnDownloadListener {
                    override fun onComplete(requestId: String?, result: String?) {
                        // After the download finishes, this method runs again, so the stored path
                        // is read once more and the Glide branch can run.
                        refreshLogo(logoImageView)
                    }

                    override fun onProgress(requestId: String?, bytes: Long, totalBytes: Long) {
                        // Do nothing
                    }

                    override fun onError(requestId: String?, errorCode: Int, errorMessage: String?) {
                        // A failed download falls back to the same generated background and
                        // drawable used when no square logo is set.
                        logoImageView.background = BinderManager.createLogoBackground(this@ClientProjectActivity, logoImageView)
                        logoImageView.setImageDrawable(BinderManager.createLogoDrawable(this@ClientProjectActivity, organization))
                    }
                }
                )
            } else {
                // DiskCacheStrategy.ALL keeps both the source and the decoded result in Glide's
                // disk cache, so later loads of this path avoid decoding again.
                val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                Glide.with(this).load(logo).apply(options)
                    .into(LogoTarget(logoImageView))
            }
        }
    }

    private fun openAccountSettings() {
        Log.d(TAG, "performAccountSettings: ")
        val currentUser = MyProfileInteractorImpl.getInstance().currentUser
        startActivity(ProfileDetailsActivity.createIntent(this, currentUser))
    }

    /**
     * A custom Glide target writes the drawable into the view itself instead of using Glide's
     * default ImageView handling.
     */
    class LogoTarget(
        private val logoImageView: ShapeableImageView
    ) : LoadTarget<Drawable>() {
        /**
         * Nothing is reset here, so the view keeps the last logo when Glide clears the request.
         */
        override fun onLoadCleared(placeholder: Drawable?) {
            // Do nothing
        }

        override fun onResourceReady(resource: Drawable, transition: LoadTransition<in Drawable>?) {
            // The generated logo background is removed so it does not show behind the loaded
            // image.
            logoImageView.background = null
            logoImageView.setImageDrawable(resource)
        }
    }

    companion object {
        private const val TAG = "ClientProjectActivity"

        /**
         * This tag is shared by the add and the lookup in setupPlainUserActions, and both must use
         * the same value.
         */
        private const val FRAG_TIMELINE = "fragment_timeline"

        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, ClientProjectActivity::class.java)
        }
    }
}
