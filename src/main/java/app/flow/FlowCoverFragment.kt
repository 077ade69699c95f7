/*
 * Builds a read-only preview cover for a flow being created: the org logo, the current user's
 * name, display id and avatar, a welcome message, the flow title, today's date, up to three
 * workflow steps and a row of member avatars. The data comes from a CreateFlowViewModel shared at
 * activity scope and from the current user's profile. onCreateView only inflates the layout.
 * onViewCreated binds every view, fills the fixed parts once, and then observes
 * loadHeaderMembersLiveData so the avatar row refreshes when new members arrive. The lateinit
 * views are assigned inside onViewCreated, so showColoredRectLogo and showSteps must only run
 * after their views are bound.
 */
package app.flow

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.TextPaint
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import app.common.MeetUiUtil
import app.collab.MepCoreManager
import app.binder.MyProfileInteractorImpl
import app.image.UserNames
import app.members.countDistinctUsers
import app.model.User
import app.model.UserBinder
import app.mvp.MxFragment
import app.session.SessionHolder
import app.task.DeviceHelper
import app.ui.util.DdrUtil

import com.google.android.material.color.MaterialColors
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCompoundedLeftLogoView
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log

internal class FlowCoverFragment : MxFragment() {

    /**
     * Taken from the activity's ViewModelProvider, so this fragment shares the instance with
     * anything else in the same activity that asks for CreateFlowViewModel.
     */
    private lateinit var viewModel: CreateFlowViewModel

    private lateinit var nameText: TextView
    private lateinit var titleText: TextView
    private lateinit var avatarView: MXCoverView

    private lateinit var welcomeMsg: TextView

    private lateinit var logo: MXCompoundedLeftLogoView

    private lateinit var cover: MXCoverView
    private lateinit var binderTitle: TextView
    private lateinit var timeTv: TextView
    private lateinit var userAvatarListView: MXCoverView
    private lateinit var stepCountTv: TextView
    /**
     * Stays INVISIBLE rather than GONE when unused, so it keeps its layout space.
     */
    private lateinit var moreCountTv: TextView
    private lateinit var stepsLayout: LinearLayout

    private lateinit var subtitle: TextView

    private fun showColoredRectLogo() {
        Log.d("FlowCoverFragment", "showColoredRectLogo: ")
        // The current org's own logo (no brand id), as a small logo without the brand name.
        logo.loadLogo(false, false, null)
    }

    @SuppressLint("DefaultLocale")
    private fun showSteps(userBinder: UserBinder) {
        // Clearing first means a repeated call redraws the rows instead of appending duplicates.
        stepsLayout.removeAllViews()

        moreCountTv.visibility = View.INVISIBLE
        stepCountTv.visibility = View.GONE

        userBinder.workflow?.let { workflow ->
            val steps = workflow.activeSteps.sortedBy { step -> step.orderNumber }
            if (steps.isEmpty()) {
                stepCountTv.visibility = View.GONE
            } else {
                // Do not show steps with type == 4,
                // or show at least 1 step if all steps are with type == 4.
                val last4list = steps.filter { step -> step.type != 4 }
                // For example, types [4, 4] keep only the first step, giving a count of 1. Types
                // [1, 4, 2, 3, 5] keep four steps: three rows are drawn and the label reads 1
                // more.
                val last4 = if (last4list.isEmpty()) {
                    steps.take(1)
                } else {
                    last4list
                }
                stepCountTv.visibility = View.VISIBLE
                stepCountTv.text = resources.getQuantityString(R.plurals.flow_steps_count, last4.size, last4.size)

                // Only the first three steps get rows, so the label carries the rest (size minus
                // 3).
                if (last4.size > 3) {
                    moreCountTv.visibility = View.VISIBLE
                    moreCountTv.text = resources.getString(R.string.count_more, last4.size - 3)
                }

                for ((index, step) in last4.take(3).withIndex()) {
                    val stepView = LayoutInflater.from(requireContext())
                        .inflate(R.layout.layout_flow_cover_step_item, null)
                    stepView.findViewById<TextView>(R.id.tv_title).text = step.name
                    val stepIndex = stepView.findViewById<TextView>(R.id.tv_index)
                    val stepDot = stepView.findViewById<ImageView>(R.id.iv_dot)
                    // Parallel workflows have no sequence, so each row shows a dot instead of a
                    // number. Otherwise rows are numbered from 1 using the position in the
                    // filtered list.
                    if (workflow.isProcessInParallel) {
                        stepIndex.visibility = View.GONE
                        stepDot.visibility = View.VISIBLE
                    } else {
                        stepIndex.visibility = View.VISIBLE
                        stepDot.visibility = View.GONE
                        stepIndex.text = "%d".format(index + 1)
                    }
                    stepsLayout.addView(stepView)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_flow_cover, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java)

        logo = view.findViewById(R.id.logo)
        // This must come after logo is assigned on the line above, because showColoredRectLogo
        // uses the lateinit field.
        showColoredRectLogo()

        nameText = view.findViewById(R.id.tv_name)
        titleText = view.findViewById(R.id.tv_title)
        avatarView = view.findViewById(R.id.cv_user_avatar)

        welcomeMsg = view.findViewById(R.id.tv_welcome_msg)
        // An empty or null description falls back to the default welcome text.
        if (!TextUtils.isEmpty(viewModel.getDescription())) {
            welcomeMsg.text = viewModel.getDescription()
        } else {
            welcomeMsg.text = getString(R.string.default_flow_welcome_msg)
        }

        val user = MyProfileInteractorImpl.getInstance().getCurrentUser()
        nameText.text = UserNames.getPlainContactName(user)
        val displayId = MeetUiUtil.getDisplayId(user)
        // The display id row collapses entirely when there is no id, rather than showing a blank
        // line.
        if (!TextUtils.isEmpty(displayId)) {
            titleText.visibility = View.VISIBLE
            titleText.text = displayId
        } else {
            titleText.visibility = View.GONE
        }

        CoverLoader.showUserAvatarFor(avatarView, user, false)

        cover = view.findViewById(R.id.cover)

        binderTitle = view.findViewById(R.id.tv_flow_title)
        // The width available for the title is the screen width minus a fixed dimen_180 margin, in
        // pixels.
        val width: Int =
            (resources.displayMetrics.widthPixels - resources.getDimension(R.dimen.dimen_180)).toInt()
        // The title spans are applied only when the view model has a user binder with a workflow
        // when the view is created.
        val workflow = viewModel.getViewModelScope()?.workflow
        if (workflow != null) DdrUtil.applyVariableSpansDefaults(
            viewModel.getInitTopicRaw(),
            MyProfileInteractorImpl.getInstance().getCurrentUser().isGuest,
            workflow,
            null,
            MaterialColors.getColor(binderTitle, R.attr.colorSurfaceContainerLow),
            MaterialColors.getColor(binderTitle, R.attr.colorOnSurface),
            MaterialColors.getColor(binderTitle, R.attr.colorError),
            true,
            binderTitle,
            width,
            MaterialColors.getColor(binderTitle, R.attr.colorOutlineVariant),
            resources.getDimension(R.dimen.dimen_24)
        )

        timeTv = view.findViewById(R.id.tv_time)
        // This shows today's date, with the year and abbreviated names. It is not a date stored on
        // the flow.
        timeTv.text = DateUtils.formatDateTime(
            context, System.currentTimeMillis(),
            DateUtils.FORMAT_SHOW_DATE
                .or(DateUtils.FORMAT_SHOW_YEAR)
                .or(DateUtils.FORMAT_ABBREV_ALL)
        )

        userAvatarListView = view.findViewById(R.id.action_items_cover)

        stepCountTv = view.findViewById(R.id.tv_step_count)
        moreCountTv = view.findViewById(R.id.tv_more_count)
        stepsLayout = view.findViewById(R.id.layout_steps)

        subtitle = view.findViewById(R.id.subtitle)

        // Each link in the HTML string gets a NoUnderlineSpan over the same range. The text stays
        // clickable through LinkMovementMethod but is drawn without an underline.
        val html = Html.fromHtml(getString(R.string.flow_cover_clicking_open_flow)) as Spannable
        for (span in html.getSpans(0, html.length, URLSpan::class.java)) {
            html.setSpan(NoUnderlineSpan(), html.getSpanStart(span), html.getSpanEnd(span), 0)
        }
        subtitle.text = html
        subtitle.movementMethod = LinkMovementMethod.getInstance()
        // The subtitle is hidden when the current org has isFlowHidden set.
        subtitle.visibility =
            if (MepCoreManager.getInstance().userManager.currentOrg.isFlowHidden) View.GONE else View.VISIBLE

        // The cover image and steps are drawn only when the view model has a user binder.
        // Otherwise both keep their layout defaults.
        viewModel.getViewModelScope()?.let {
            CoverLoader.showFlowCoverAuto(cover, it)
            // stepsLayout, stepCountTv and moreCountTv are bound just above, which showSteps
            // needs.
            showSteps(viewModel.getViewModelScope()!!)
        }

        viewModel.loadHeaderMembersLiveData.observe(viewLifecycleOwner) {
            // Assignees come first, then viewers, so assignees win the four visible slots.
            var members = it.assignees.plus(it.viewers)
            if (members.size > 4) {
                // For example, 7 members keep the first 4. If countDistinctUsers reports 5 for the
                // other 3 (using teamId2UserIds), then 5 blank users are appended, giving 9
                // entries.
                val leftCount = members.drop(4).countDistinctUsers(it.teamId2UserIds)
                // Blank entries stand for the members beyond the first four
                val newList = arrayListOf<app.model.EntityBase>().apply {
                    addAll(members.take(4))
                    for (i in 0 until leftCount) {
                        add(User("", ""))
                    }
                }
                members = newList.toList()
            }
            // The list is capped at 4 avatars. The extra blank entries only affect the count past
            // that limit.
            CoverLoader.showMemberAvatarsLimited(userAvatarListView, members, 4)
        }
    }

    private class NoUnderlineSpan : UnderlineSpan() {
        /**
         * super is not called, because UnderlineSpan's version would turn the underline on. This
         * override only clears the flag.
         */
        override fun updateDrawState(tp: TextPaint) {
            // no super
            tp.isUnderlineText = false
        }
    }
}
