/*
 * Shows a welcome screen for a workflow binder. It reads a wrapped UserBinderVO and an optional
 * follow-on intent from the launching intent, fills in the header and welcome text, shows up to
 * three steps assigned to the current user, and then hands off to the follow-on intent.
 * createIntent packs both extras; onCreate unpacks them, binds the views and sets showSteps before
 * the presenter is attached. showWorkflow, the WorkflowView callback, fills the header and the
 * steps list. Back and close act differently for anonymous sessions, and onDestroy tears down the
 * presenter and the anonymous binder subscription.
 */
package com.belrazo.mepsdk.chat

import parcel.ParcelUtils
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Html
import android.text.Spannable
import android.text.TextUtils
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import app.binder.SessionManager
import app.collab.MepCoreManager
import com.google.android.material.appbar.MaterialToolbar
import app.common.MeetUiUtil
import app.conversation.FlowTemplatePresenter as WorkflowPresenter
import app.conversation.WorkflowView
import app.core2.ApplicationDelegate
import app.image.BinderUtil
import app.image.ImePadding
import app.image.UserNames
import app.model.Board
import app.model.UserBinder
import app.model.Workflow
import app.mvp.MxActivity
import app.workspace.MagicLinkUtils
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log

class FlowWelcomeActivity : MxActivity(), WorkflowView {

    private lateinit var mPresenter: WorkflowPresenter
    private lateinit var stepCountTv: TextView
    private lateinit var noStepsAssigneeTv: TextView
    private lateinit var moreCountTv: TextView
    private lateinit var stepsLayout: LinearLayout
    private lateinit var turnOnOffInfoTv: TextView
    private lateinit var cover: MXCoverView
    private lateinit var title: TextView
    private lateinit var avatar: MXCoverView
    private lateinit var nameView: TextView
    private lateinit var userTitle: TextView
    private lateinit var welcomeMsg: TextView

    /**
     * Set in onCreate from the intent extras before any other use. Its boardId drives the header
     * in showWorkflow, the login URI check and the presenter's data.
     */
    private lateinit var mUserBinder: UserBinder

    /**
     * Set in onCreate from whether a jump intent exists. When it is false, updateSteps only clears
     * the list and hides its labels.
     */
    private var showSteps = true

    /**
     * Android 13 and later use the typed overload. Older versions read a plain Parcelable and cast
     * it with as?, so a missing extra or one of another type gives null.
     */
    private fun getJumpIntent(): Intent? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("jump_intent", Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Parcelable>("jump_intent") as? Intent
        }
    }

    /**
     * The extra holds a ParcelUtils wrapper put there by createIntent, not the VO itself, so it
     * has to be unwrapped before it is converted to a UserBinder.
     */
    private fun getUserBinder(): UserBinder {
        val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("UserBinderVO", Parcelable::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Parcelable>("UserBinderVO")
        }
        return ParcelUtils.unwrap<UserBinderVO>(parcelable).toUserBinder()
    }

    /**
     * For anonymous sessions, this dispatches back, which reaches the callback registered in
     * onCreate that closes the workspace. Other sessions go straight to the follow-on intent.
     */
    private fun onBackNavClick(view: View?) {
        if (SessionManager.getInstance().permissions.isAnonymous) {
            onBackPressedDispatcher.onBackPressed()
        } else {
            openJumpIntentAndFinish()
        }
    }

    private fun onGetStartedClick(view: View?) {
        openJumpIntentAndFinish()
    }

    private fun openJumpIntentAndFinish() {
        getJumpIntent()?.let {
            startActivity(it)
        }
        // Runs even when there is no jump intent, so the screen always closes here.
        finish()
    }

    private fun updateSteps(workflow: Workflow) {
        // Every view in the steps area is reset first, so calling this again does not stack rows
        // or leave stale labels visible.
        stepsLayout.removeAllViews()
        moreCountTv.visibility = View.GONE
        noStepsAssigneeTv.visibility = View.GONE
        stepCountTv.visibility = View.GONE
        if (showSteps) {
            // Steps are sorted by orderNumber and then kept only if at least one assignee matches
            // the user: an org-type contact counts when it is the user's team, any other contact
            // when it is the user.
            val assignedSteps = workflow.activeSteps
                .sortedBy { it.orderNumber }
                .filter { step ->
                    val contacts = step.getAllAssignees(false, true)
                    contacts.filter { contact ->
                        if (contact.isOrgType) {
                            contact.isMyTeam
                        } else {
                            contact.isMyself2
                        }
                    }.isNotEmpty()
                }
            if (assignedSteps.isEmpty()) {
                noStepsAssigneeTv.visibility = View.VISIBLE
                stepCountTv.visibility = View.GONE
            } else {
                noStepsAssigneeTv.visibility = View.GONE

                val count = assignedSteps.size
                stepCountTv.visibility = View.VISIBLE
                stepCountTv.text = resources.getQuantityString(R.plurals.flow_steps_assigned_to_you, count, count)
                // For example, with 5 matching steps the count label shows 5, the more label gets
                // 5 - 3 = 2, and only the first three steps get rows.
                if (count > 3) {
                    moreCountTv.visibility = View.VISIBLE
                    moreCountTv.text = resources.getString(R.string.count_more, count - 3)
                }
                assignedSteps.forEachIndexed { index, step ->
                    if (index < 3) {
                        // Inflating with a null parent means the layout_ attributes on the item's
                        // root are not applied when the item is added to stepsLayout.
                        val item = LayoutInflater.from(this).inflate(R.layout.layout_flow_welcome_step_item, null)
                        val titleView = item.findViewById<TextView>(R.id.tv_title)
                        titleView.text = step.name
                        val hotView = item.findViewById<ImageView>(R.id.iv_dot)
                        // The dark dot is used only on Android 10 and later with a dark theme.
                        // Otherwise the light dot is used.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkTheme(this)) {
                            hotView.setImageResource(R.drawable.bg_flow_welcome_list_dot_dark)
                        } else {
                            hotView.setImageResource(R.drawable.bg_flow_welcome_list_dot)
                        }
                        stepsLayout.addView(item)
                    }
                }
            }
        }
    }

    /**
     * A fresh Board is built with only the objectId set from mUserBinder.boardId. The cover,
     * title, owner avatar, name, display id and welcome message all come from that Board, not from
     * the workflow parameter.
     */
    override fun showWorkflow(workflow: Workflow?) {
        val binder = Board()
        binder.objectId = mUserBinder.boardId
        CoverLoader.showChannelCover(cover, binder)
        title.text = BinderUtil.getChannelDisplayName(binder)
        CoverLoader.showUserAvatarFor(avatar, binder.owner, false)
        nameView.text = UserNames.getContactName(binder.owner)
        userTitle.text = MeetUiUtil.getDisplayId(binder.owner)

        // A null or empty welcome message falls back to the default string.
        if (!TextUtils.isEmpty(binder.workflow?.welcomeMessage)) {
            welcomeMsg.text = binder.workflow?.welcomeMessage ?: ""
        } else {
            welcomeMsg.text = getString(R.string.default_flow_welcome_msg)
        }

        // A null workflow leaves the steps area as onCreate set it.
        if (workflow != null) updateSteps(workflow)
    }

    override fun showError(code: Int, message: String?) {
        Log.e("WorkflowFragment", "onBinderLoadError: code=$code, message=$message")
    }

    /**
     * A refresh completing closes the screen.
     */
    override fun onRefreshDone() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_flow_welcome)

        // Only anonymous sessions get this callback. It replaces the default back behaviour with
        // closing the workspace, and onBackNavClick relies on it.
        if (SessionManager.getInstance().permissions.isAnonymous) {
            onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    Log.d("FlowWelcomeActivity", "handleOnBackPressed: ")
                    MagicLinkUtils.closeWorkspaceForAnonymous(this@FlowWelcomeActivity)
                }
            })
        }

        val rootView = findViewById<View>(R.id.rootView)
        ImePadding.padBottomForIme(rootView)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_close)
        toolbar.setNavigationOnClickListener { onBackNavClick(it) }

        mUserBinder = getUserBinder()
        cover = findViewById<MXCoverView>(R.id.cover)
        title = findViewById<TextView>(R.id.title)
        avatar = findViewById<MXCoverView>(R.id.user_avatar)
        nameView = findViewById<TextView>(R.id.name)
        userTitle = findViewById<TextView>(R.id.user_title)
        welcomeMsg = findViewById<TextView>(R.id.tv_welcome_msg)
        stepCountTv = findViewById<TextView>(R.id.tv_step_count)
        noStepsAssigneeTv = findViewById<TextView>(R.id.no_steps_assign_to_you)
        moreCountTv = findViewById<TextView>(R.id.tv_more_count)
        stepsLayout = findViewById<LinearLayout>(R.id.layout_steps)
        turnOnOffInfoTv = findViewById<TextView>(R.id.tv_turn_off_on_info)

        val bgView = findViewById<ImageView>(R.id.iv_binder_bg)
        val scrimView = findViewById<View>(R.id.bg_flow_cover_scrim)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkTheme(this)) {
            bgView.setImageResource(R.drawable.ic_flow_cover_binder_dark_3)
            scrimView.setBackgroundResource(R.drawable.bg_flow_welcome)
        } else {
            bgView.setImageResource(R.drawable.ic_flow_cover_binder_3)
            scrimView.setBackgroundResource(R.drawable.bg_flow_cover_scrim)
        }

        val getStartedBtn = findViewById<Button>(R.id.btn_get_started)
        val turnBtn = findViewById<Button>(R.id.btn_hide)
        turnBtn.visibility = View.GONE
        // Whether there is a jump intent picks the mode. With one, the screen shows the steps and
        // a button that continues. Without one, it hides the button and step labels and shows the
        // info text instead.
        val redirectIntent = getJumpIntent()
        if (redirectIntent != null) {
            showSteps = true
            getStartedBtn.setOnClickListener { onGetStartedClick(it) }
            getStartedBtn.visibility = View.VISIBLE
            turnOnOffInfoTv.visibility = View.GONE
        } else {
            showSteps = false
            getStartedBtn.visibility = View.GONE
            moreCountTv.visibility = View.GONE
            noStepsAssigneeTv.visibility = View.GONE
            stepCountTv.visibility = View.GONE
            turnOnOffInfoTv.visibility = View.VISIBLE
        }

        // The policies URL is put into an HTML string resource. Each URL span then gets a
        // NoUnderlineSpan over the same range, so links keep their span but draw without an
        // underline.
        val magicLinkMsg = getString(R.string.flow_cover_clicking_magic_link, ApplicationDelegate.getInstance().policiesUrl.toString())
        val spannable = Html.fromHtml(magicLinkMsg) as Spannable
        val urlSpans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
        urlSpans.forEach {
            spannable.setSpan(NoUnderlineSpan(), spannable.getSpanStart(it), spannable.getSpanEnd(it), 0)
        }
        val magicLinkMsgView = findViewById<TextView>(R.id.tv_magic_link_msg)
        magicLinkMsgView.text = spannable
        val loginUri = MagicLinkUtils.getLoginUri(mUserBinder.boardId)
        // An anonymous session with no login URI for this board gets the Open flow label and
        // clickable links, and the message is hidden for subscription users. Every other case
        // hides the message and uses Get started.
        if (SessionManager.getInstance().permissions.isAnonymous && loginUri == null) {
            getStartedBtn.text = getString(R.string.open_flow)
            magicLinkMsgView.movementMethod = LinkMovementMethod.getInstance()
            if (MepCoreManager.getInstance().userManager.currentUser.isSubscription) {
                magicLinkMsgView.visibility = View.GONE
            } else {
                magicLinkMsgView.visibility = View.VISIBLE
            }
        } else {
            magicLinkMsgView.visibility = View.GONE
            getStartedBtn.text = getString(R.string.get_started)
        }

        // The presenter is created last, so the views, showSteps and mUserBinder are all ready
        // before attachView.
        mPresenter = WorkflowPresenter()
        mPresenter.setData(mUserBinder)
        mPresenter.attachView(this)
    }

    /**
     * The presenter is destroyed and then detached, and the anonymous binder subscription is
     * dropped, all before the superclass teardown.
     */
    override fun onDestroy() {
        mPresenter.destroy()
        mPresenter.detachView()
        MagicLinkUtils.unsubscribeBinderForAnonymous()
        super.onDestroy()
    }

    /**
     * Clears the underline on the paint, so the linked text in the magic-link message is drawn
     * without underlines.
     */
    class NoUnderlineSpan : UnderlineSpan() {
        override fun updateDrawState(tp: TextPaint) {
            tp.isUnderlineText = false
        }
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, binder: UserBinder, originIntent: Intent?): Intent {
            val intent = Intent(context, FlowWelcomeActivity::class.java)
            when (context) {
                is Application -> {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                else -> {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
            }
            val vo = UserBinderVO()
            vo.copyFrom(binder)
            // The VO is stored wrapped through ParcelUtils, matching the unwrap in getUserBinder.
            intent.putExtra("UserBinderVO", ParcelUtils.wrap(vo))
            // The jump_intent extra is left out when there is no origin intent, and that absence
            // is what puts the screen into its no-steps mode.
            if (originIntent != null) {
                intent.putExtra("jump_intent", originIntent)
            }
            return intent
        }
    }
}
