/*
 * Shows the details of one scheduled workspace: its cover, name, source workflow, start date and
 * time, repeat rule, and two member lists (assignees and viewers). createIntent packs a
 * UserBinderVO into the intent. onCreate unpacks it into a UserBinder, wires the views and calls
 * viewModel.initialize last. All content then arrives through the view model's LiveData observers,
 * and each observer updates one part of the screen. An app bar offset listener fades two cover
 * masks as the header collapses. An EventBus subscription, registered in onCreate and removed in
 * onDestroy, closes the screen when this binder is reported deleted.
 */
package com.belrazo.mepsdk.calendar

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log

import app.core2.ApplicationDelegate
import app.mvp.MxActivity
import app.call.ui.ScheduledWorkspaceViewModel
import app.events2.EventBus
import app.events2.Payload
import app.image.BinderUtil
import app.image.DateTextFormatter
import app.model.Board
import app.model.BoardUserGroup
import app.model.UserBinder
import app.config.FeatureFlags
import org.greenrobot.eventbus.Subscribe
import parcel.ParcelUtils

class ScheduledWorkspaceDetailsActivity : MxActivity(),
    AppBarLayout.OnOffsetChangedListener {
    private lateinit var backView: AppCompatImageView
    private lateinit var coverView: MXCoverView
    private lateinit var expandCoverMask: View
    private lateinit var toolbarCoverView: MXCoverView
    private lateinit var collapseCoverMask: View
    private lateinit var collapseCoverGroup: View
    private lateinit var nameView: TextView
    private lateinit var infoView: TextView
    private lateinit var dateView: TextView
    private lateinit var timeView: TextView
    private lateinit var rruleView: TextView
    private lateinit var rruleLayout: View
    private lateinit var assigneesLayout: View
    private lateinit var assigneesCountView: TextView
    private lateinit var membersView: RecyclerView
    private lateinit var viewersLayout: View
    private lateinit var viewersCountView: TextView
    private lateinit var viewersView: RecyclerView
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var viewModel: ScheduledWorkspaceViewModel
    private var assigneesAdapter: MemberListAdapter? = null
    private var viewersAdapter: MemberListAdapter? = null
    /**
     * Supplies the RGB for both cover masks in onOffsetChanged, which varies only the alpha. It
     * stays 0 until onCreate sets it to mxWhite.
     */
    @ColorInt
    private var toolbarColor = 0
    /**
     * Set once in onCreate from the intent extra. It is read by the member click listener, by
     * bindBinderInfo for the name, time and repeat rule, and by the delete event handler to match
     * the deleted binder.
     */
    private lateinit var userBinder: UserBinder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scheduled_workspace_details)
        EventBus.register(this)
        viewModel =
            ViewModelProvider(this).get(ScheduledWorkspaceViewModel::class.java)
        // The observers are registered before any view is looked up or adapter is created. This
        // works because LiveData delivers values only once the activity is at least started, which
        // is after onCreate returns.
        observeViewModel()
        val intent = intent
        val extras = intent.extras
        // The key must match the one used in createIntent. The non-null cast below fails if the
        // extra is missing or holds another type.
        val parcelable = extras?.getParcelable<Parcelable>("UserBinderVO")
        val binderVO =
            ParcelUtils.unwrap(parcelable) as UserBinderVO
        userBinder = binderVO.toUserBinder()

        /* Initialize all views */
        val toolbar = findViewById<Toolbar>(R.id.scheduled_workspace_details_toolbar)
        // The title is cleared and hidden because the layout draws its own cover, name and back
        // button in place of the action bar title.
        toolbar.title = null
        setSupportActionBar(toolbar)
        val supportActionBar = supportActionBar
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(false)
            supportActionBar.setDisplayShowTitleEnabled(false)
        }
        collapseCoverGroup = findViewById(R.id.fl_scheduled_workspace_collapse_group)
        backView = findViewById(R.id.iv_scheduled_workspace_toolbar_back)
        backView.setOnClickListener(View.OnClickListener { view -> onBackClicked(view) })
        appBarLayout = findViewById(R.id.abl_scheduled_workspace)
        appBarLayout.addOnOffsetChangedListener(this)
        coverView = findViewById(R.id.scheduled_workspace_cover)
        expandCoverMask = findViewById(R.id.v_scheduled_workspace_expand_cover_mask)
        toolbarCoverView = findViewById(R.id.cover_scheduled_workspace_toolbar)
        collapseCoverMask = findViewById(R.id.v_scheduled_workspace_collapse_cover_mask)
        toolbarColor = resources.getColor(R.color.mxWhite)
        assigneesAdapter = MemberListAdapter(this, userBinder)
        viewersAdapter = MemberListAdapter(this, userBinder)
        // One listener serves both lists. Org-type members always open the team profile. Other
        // members open a personal profile only if they are neither disabled nor deleted, and the
        // profile page flag is on. In an inbox binder, they must also not be inherited and shared.
        val listener: MemberListAdapter.MemberClickListener = object : MemberListAdapter.MemberClickListener {
            override fun onItemClick(member: BoardUserGroup) {
                if (member!!.isOrgType) {
                    startActivity(
                        TeamProfileDetailsActivity.createIntentWithBinder(
                            this@ScheduledWorkspaceDetailsActivity, member.membership, viewModel.getBinder(), true
                        )
                    )
                } else {
                    if (member.isDisabled || member.isBoardUserDeleted) return
                    if (!FeatureFlags.getInstance().isEnabled(R.bool.enable_user_profile_page)) return
                    if (!userBinder.isInbox || !member.isInheritedAndShared) {
                        val intent = ProfileDetailsActivity.createIntent(this@ScheduledWorkspaceDetailsActivity, member, viewModel.getBinder(), true, true)
                        startActivity(intent)
                    }
                }
            }

            override fun onItemLongClick(view: View?, member: BoardUserGroup?) {

            }
        }

        assigneesAdapter!!.setOnMemberClickListener(listener)
        viewersAdapter!!.setOnMemberClickListener(listener)

        assigneesCountView = findViewById(R.id.scw_assignees_count)
        membersView = findViewById(R.id.scw_assignees_recyclerView)
        membersView.setLayoutManager(FixedLinearLayoutManager(this))
        // Nested scrolling is turned off so the lists do not scroll on their own inside the
        // collapsing layout.
        membersView.setNestedScrollingEnabled(false
        )
        membersView.setAdapter(assigneesAdapter)

        viewersCountView = findViewById(R.id.scw_viewers_count)
        viewersView = findViewById(R.id.scw_viewers_recyclerView)
        viewersView.setLayoutManager(FixedLinearLayoutManager(this))
        viewersView.setNestedScrollingEnabled(false
        )
        viewersView.setAdapter(viewersAdapter)

        nameView = findViewById(R.id.sc_workspace_name)
        infoView = findViewById(R.id.sc_workspace_info)
        dateView = findViewById(R.id.tv_sc_date)
        timeView = findViewById(R.id.tv_sc_time)
        rruleView = findViewById(R.id.tv_sc_rrule)
        rruleLayout = findViewById(R.id.layout_rrule)
        assigneesLayout = findViewById(R.id.layout_assignees)
        viewersLayout = findViewById(R.id.layout_viewers)

        // Called after every view and adapter exists, so the first data the view model publishes
        // has somewhere to go.
        viewModel.initialize(userBinder)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.unregister(this)
        // Released here, while the EventBus registration from onCreate is undone just above.
        viewModel.release()
    }

    @Subscribe
    fun onSubscribeEvent(event: Payload) {
        // 239: a list of user binders was deleted
        if (event.type == 239) {
            // The payload is cast to a list of UserBinder without a check. A null payload leaves
            // the loop below unrun.
            val deletedUserBinders =
                if (event.data != null) event.data as MutableList<UserBinder> else null
            var deletedUserBinder: UserBinder? = null
            if (deletedUserBinders != null) {
                // Finishes on the first entry whose object id and binder id both equal this
                // screen's binder. Once a match is found, the loop stops on the next pass.
                for (userBinder in deletedUserBinders) {
                    if (deletedUserBinder != null) {
                        break
                    }
                    // match both the object id and the user binder id
                    if (userBinder
                            .getObjectId() == this.userBinder
                            .getObjectId() && userBinder
                            .getId() == this.userBinder
                            .getId()
                    ) {
                        deletedUserBinder = userBinder
                    }
                }
            }
            if (deletedUserBinder != null) {
                finish()
            }
        }
    }

    /**
     * The expand mask gets more opaque as the bar collapses. The collapse mask over the toolbar
     * cover gets more transparent near the end. For a range of 400 and an offset of -100: offset
     * is 100, scroll is 0.25 and alpha is 63. expandAlpha is min(300*2, 255) = 255, and 100 <=
     * 200, so the toolbar group stays hidden.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        val offset = Math.abs(verticalOffset)
        val totalScrollRange = appBarLayout.totalScrollRange
        val scroll = offset.toFloat() / totalScrollRange
        val alpha = (255f * scroll).toInt()
        Log.v("ScheduledWorkspaceDetailsActivity", "scroll={}, alpha={}", scroll, alpha)
        val collapsed = Color.argb(
            alpha,
            Color.red(toolbarColor),
            Color.green(toolbarColor),
            Color.blue(toolbarColor)
        )
        // Stays 255 until fewer than 128 pixels of scroll remain, then drops by 2 per pixel to 0.
        // At an offset of 350 of 400 it is min(50*2, 255) = 100.
        val expandAlpha = Math.min(Math.max(totalScrollRange - offset, 0) * 2, 255)
        val expanded = Color.argb(
            expandAlpha,
            Color.red(toolbarColor),
            Color.green(toolbarColor),
            Color.blue(toolbarColor)
        )
        // Integer division. For a range of 401 the group appears once the offset passes 200.
        val halfRange = totalScrollRange / 2
        if (offset <= halfRange) {
            collapseCoverGroup.visibility = View.INVISIBLE
        } else {
            collapseCoverGroup.visibility = View.VISIBLE
            collapseCoverMask.setBackgroundColor(expanded)
        }
        // Tinted on every offset change. The collapse mask above changes only while the toolbar
        // group is visible.
        expandCoverMask.setBackgroundColor(collapsed)
    }

    private fun observeViewModel() {
        // Board updates redraw the header. Assignees and viewers each come from their own list.
        // countData overwrites the viewer count shown by updateViewers, so whichever arrives last
        // is shown. Presence changes only redraw both adapters.
        viewModel.getBinderData().observe(this, androidx.lifecycle.Observer<Board> { binderObject: Board ->
            bindBinderInfo(
                binderObject
            )
        })
        viewModel.membersData.observe(this,
            androidx.lifecycle.Observer<List<BoardUserGroup>> { members: List<BoardUserGroup>? -> updateAssignees(members!!) })
        viewModel.otherMembersData.observe(this,
            androidx.lifecycle.Observer<List<BoardUserGroup>> { otherMembers: List<BoardUserGroup>? -> updateViewers(otherMembers!!) })
        viewModel.countData.observe(this,
            androidx.lifecycle.Observer { count: Int? ->
                updateViewersCount(
                    count!!
                )
            })
        viewModel.presenceData.observe(this, androidx.lifecycle.Observer { _: Boolean? ->
            viewersAdapter?.notifyDataSetChanged()
            assigneesAdapter?.notifyDataSetChanged()
        })
    }

    private fun bindBinderInfo(binderObject: Board) {
        // The same board drives both the large header cover and the small toolbar cover.
        CoverLoader.showChannelCover(coverView, binderObject)
        CoverLoader.showChannelCover(toolbarCoverView, binderObject)
        // The name comes from the user binder passed in, not from the board.
        nameView.text = userBinder.getDisplayName()
        // The via text is always filled in but is hidden for folder-type boards.
        infoView.text = getString(R.string.via_template, binderObject.workflow.getName())
        if (binderObject.isFolderType) {
            infoView.visibility = View.GONE
        } else {
            infoView.visibility = View.VISIBLE
        }
        val meetTime = BinderUtil.getMeetStartTime(userBinder)
        dateView.text = DateTextFormatter.formatDateAbbrev(meetTime)
        // Only the time is shown, with 12- or 24-hour flags from AndroidUtils.getTimeFormatFlags.
        timeView.text = DateUtils.formatDateTime(
            this,
            meetTime, DateUtils.FORMAT_SHOW_TIME or AndroidUtils.getTimeFormatFlags(this)
        )
        val rruleStr = userBinder.getRrule()
        // No rule hides the row. Otherwise the row is shown, but its text is set only when the app
        // listener exists and the rule decodes with a repeating frequency.
        if (rruleStr == null || rruleStr.isEmpty()) {
            rruleLayout.visibility = View.GONE
        } else {
            rruleLayout.visibility = View.VISIBLE
            val holder = ApplicationDelegate.getInstance().appListener
            if (holder != null) {
                val codec = holder.codec
                val rrule = codec.decode(userBinder.getRrule())
                // frequency type 0: not repeating
                if (rrule != null && rrule.getFreqType() != 0) {
                    var repeatDesc = BinderUtil.getRepeatFlowText(rrule)
                    // end type 4: the repeat never ends
                    val untilDesc = if (rrule.getEndType() != 4) {
                        DateUtils.formatDateTime(this, rrule.getEndDate().time,
                            DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH
                        )
                    } else {
                        getString(R.string.Never)
                    }
                    // The repeat text and the end line are joined with a newline into one text
                    // view.
                    repeatDesc =
                        repeatDesc + " \n" + getString(R.string.Flow_Msg_End_Repeat, untilDesc)
                    rruleView.text = repeatDesc
                }
            }
        }
    }

    private fun onBackClicked(view: View?) {
        finish()
    }

    private fun updateAssignees(members: List<BoardUserGroup>) {
        val userCount = members.size
        // An empty list hides the section and leaves the adapter's earlier rows untouched.
        if (userCount > 0) {
            assigneesLayout.visibility = View.VISIBLE
            // The count passes twice: once to choose the plural form and once as the format
            // argument.
            assigneesCountView.text = ApplicationDelegate.getQuantityString2(
                R.plurals.x_Assignees,
                userCount,
                userCount
            )
            assigneesAdapter?.setMembers(members)
        } else {
            assigneesLayout.visibility = View.GONE
        }
    }

    private fun updateViewers(otherMembers: List<BoardUserGroup>) {
        val userCount = otherMembers.size
        // Same rule as assignees: an empty list hides the viewers section without clearing its
        // adapter.
        if (userCount > 0) {
            viewersLayout.visibility = View.VISIBLE
            viewersCountView.text = ApplicationDelegate.getQuantityString2(
                R.plurals.x_VIEWERS,
                userCount,
                userCount
            )
            viewersAdapter?.setMembers(otherMembers)
        } else {
            viewersLayout.visibility = View.GONE
        }
    }

    private fun updateViewersCount(totalViewers: Int) {
        // This can differ from the list size set in updateViewers. It replaces that text with the
        // total reported by countData.
        viewersCountView.text = ApplicationDelegate.getQuantityString2(
            R.plurals.x_VIEWERS,
            totalViewers,
            totalViewers
        )
    }

    companion object {
        @JvmStatic
        fun createIntent(
            context: Context,
            userBinder: UserBinder): Intent {
            // The UserBinder is copied into a VO and wrapped as a Parcelable under the key that
            // onCreate reads back.
            val intent = Intent(context, ScheduledWorkspaceDetailsActivity::class.java)
            val binderVO = UserBinderVO()
            binderVO.copyFrom(userBinder)
            intent.putExtra("UserBinderVO", ParcelUtils.wrap(binderVO))
            return intent
        }
    }
}
