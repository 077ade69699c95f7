/*
 * Hosts the meeting's shared content view inside a coordinator container and lays annotation tool
 * buttons and a controller picker over it. The fragment owns the widgets, and the LiveMeetingView
 * built in onCreate owns the provider state. Clicks go to the presenter through showType or its
 * roster setter, and the presenter calls back through onRosterSelected, onTypeChanged and
 * onShowTips to update highlights, names and snackbars. selectedToolButton is the one piece of
 * selection state shared by the click handlers and onTypeChanged. The presenter is attached only
 * after every view field is bound, destroyed with the view and detached with the fragment.
 */
package com.belrazo.binder.ui.meet

import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LightingColorFilter
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import app.mvp.MxFragment
import com.google.android.material.color.MaterialColors
import com.google.android.material.snackbar.Snackbar
import com.belrazo.binder.ui.common.MXAlertDialog
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.mepsdk.R
import app.core2.ApplicationDelegate
import com.google.android.material.elevation.SurfaceColors
import app.image.SnackbarUtils
import app.image.UserNames
import app.model.SessionRoster

class QuaraRaFragment : MxFragment(), MeetPresenter {
    /**
     * Holds the presenter's meeting view as its only child and is the anchor for both cobrowsing
     * snackbars.
     */
    private lateinit var mContainer: CoordinatorLayout
    /**
     * Only one of this group and the viewer group is visible at a time, chosen in onRosterSelected
     * from mPresenter.isEnabled; only this one opens the controller menu.
     */
    private lateinit var mPresenterPresenterGroup: View
    private lateinit var mViewerPresenterGroup: View
    private lateinit var mPresenterPresenterName: TextView
    private lateinit var mViewerPresenterName: TextView
    private lateinit var mPenButton: ImageView
    private lateinit var mArrowButton: ImageView
    private lateinit var mEraserButton: ImageView
    private lateinit var mTabsButton: ImageView
    private lateinit var mPresenterDropDownImageView: ImageView
    /**
     * Created in onCreate, before any view callback runs; reading it earlier throws because it is
     * lateinit.
     */
    private lateinit var mPresenter: LiveMeetingView

    // current selected type display state.
    private var selectedToolButton: ImageView? = null

    companion object ButtonHighlighter {
        private fun setHighlighted(imageView: ImageView, highlighted: Boolean) {
            // Multiplying by black zeroes every colour channel, and adding the theme colour then
            // paints the whole drawable in that flat colour while keeping its alpha.
            val foregroundColorFilter = LightingColorFilter(
                Color.BLACK,
                MaterialColors.getColor(imageView, R.attr.colorPrimary)
            )
            val backgroundColorFilter = LightingColorFilter(
                Color.BLACK,
                MaterialColors.getColor(imageView, R.attr.colorSurface)
            )
            // A highlighted button is inverted: the icon takes the surface colour and its
            // background takes the primary colour, while an idle button has a primary icon on a
            // surface background.
            if (highlighted) {
                applyFilters(imageView, backgroundColorFilter, foregroundColorFilter)
            } else {
                applyFilters(imageView, foregroundColorFilter, backgroundColorFilter)
            }
        }

        private fun applyFilters(
            imageView: ImageView, foregroundColorFilter: ColorFilter,
            backgroundColorFilter: ColorFilter
        ) {
            imageView.colorFilter = foregroundColorFilter
            // Requires the button to have a background drawable; with none, this platform-typed
            // access throws a NullPointerException.
            imageView.background.colorFilter = backgroundColorFilter
        }
    }

    private fun showEraseAllDialog() {
        // Returns without showing anything when the fragment is not attached to an activity.
        val fragmentActivity: FragmentActivity = activity ?: return
        val builder = MXAlertDialog.AlertDialogBuilder(fragmentActivity)
        builder.setTitle(R.string.Erase_all_annotations)
            .setMessage(R.string.This_will_erase_annotations_made_by_all_participants_)
            .setPositiveButton(
                R.string.ERASE_ALL, this,
                ApplicationDelegate.getColor2(R.color.mxColorDanger)
            ).setNegativeButton(R.string.Cancel, this)
        // The tag must match the string onDialogDismissed checks, or the erase request is never
        // sent.
        super.showDialog2(builder.create(), "erase_all_dialog")
    }

    private fun showPresenterMenu() {
        val popupMenu = PopupMenu(requireContext(), mPresenterPresenterGroup)
        val menu = popupMenu.menu
        // getRosters builds a new sorted list on each call, and the click lambda captures this
        // same list, so menu item ids still map to the right entry if participants change while
        // the menu is open.
        val rosters = mPresenter.rosters
        val current = mPresenter.roster
        for ((index, roster) in rosters.withIndex()) {
            val isMe: Boolean = roster.isMyself
            var userName = UserNames.getActorFullName(roster)
            if (isMe) {
                userName = getString(R.string.x_You, userName)
            }
            // Compares by id rather than by object, so the current controller is marked even when
            // getRoster returned a different instance.
            if (roster.rosterId == current.rosterId) {
                userName = "✓ $userName"
            }
            // The item id is the roster's index, so the third entry gets id 2 and selects
            // rosters[2] in onRosterMenuItemClick.
            menu.add(0, index, 0, userName)
        }
        popupMenu.setOnMenuItemClickListener { item -> onRosterMenuItemClick(rosters, item) }
        popupMenu.setOnDismissListener { menu -> onPresenterMenuDismiss(menu) }
        popupMenu.show()
    }

    private fun onRosterMenuItemClick(rosters: List<SessionRoster>, item: MenuItem): Boolean {
        // The setter only asks the provider for a new controller; the labels change later when the
        // presenter reports onControllerChanged through onRosterSelected.
        mPresenter.roster = rosters[item.itemId]
        return true
    }

    private fun onPresenterMenuDismiss(menu: PopupMenu?) {
        // Undoes the 180 degree turn from onPresenterDropDownClick, whether or not an item was
        // chosen.
        mPresenterDropDownImageView.rotation = 0F
    }

    private val statusBarHeight: Int
        get() {
            // The top of the window's visible frame equals the height taken above the content,
            // used as the container's top margin. It is computed on every read and needs an
            // attached activity.
            val rectangle = Rect()
            val window = requireActivity().window
            window.decorView.getWindowVisibleDisplayFrame(rectangle)
            return rectangle.top
        }

    /**
     * Toggles the tool buttons. Clicking the selected button clears the selection; clicking
     * another button moves the highlight. For example, with the pen selected, clicking the arrow
     * unhighlights the pen and highlights the arrow.
     */
    private fun setSelectedToolButton(imageView: ImageView) {
        val previous = selectedToolButton
        if (previous === imageView) {
            ButtonHighlighter.setHighlighted(imageView, false)
            selectedToolButton = null
        } else {
            if (previous != null) {
                ButtonHighlighter.setHighlighted(previous, false)
            }
            ButtonHighlighter.setHighlighted(imageView, true)
            selectedToolButton = imageView
        }
    }

    /**
     * Start drawing action.
     *
     * @param v The current clicked view.
     */
    private fun onPenClick(v: View?) {
        val cur = selectedToolButton
        // Sends type 0 when the pen is already selected and type 1 otherwise, before toggling. For
        // example, a second pen click sends 0 and leaves no button highlighted.
        mPresenter.showType(if (cur === mPenButton) 0 else 1)
        setSelectedToolButton(mPenButton)
    }

    /**
     * Start arrow annotate action.
     *
     * @param v The current clicked view.
     */
    private fun onArrowClick(v: View?) {
        val cur = selectedToolButton
        // Same toggle as the pen, with type 2 for the arrow.
        mPresenter.showType(if (cur === mArrowButton) 0 else 2)
        setSelectedToolButton(mArrowButton)
    }

    /**
     * Ask for confirmation before erasing all annotations.
     *
     * @param v The current clicked view.
     */
    private fun onEraserClick(v: View?) {
        // The eraser is not highlighted here; it is highlighted only when type 3 comes back
        // through onTypeChanged.
        showEraseAllDialog()
    }

    /**
     * Show the co-browse tabs page.
     *
     * @param v The current clicked view.
     */
    private fun onTabsClick(v: View?) {
        // Opens the tabs page with no arguments. mTabsButton is enabled only while this user is
        // the controller.
        UIDeviceHelper.startFragment(
            activity,
            MXStackActivity::class.java,
            QuaraRaTabsFragment::class.java.name, null
        )
    }

    /**
     * Show drop down rosters list menu and switch presenter to select item.
     *
     * @param v The current clicked view.
     */
    private fun onPresenterDropDownClick(v: View?) {
        showPresenterMenu()
        // Points the arrow up while the menu is open; onPresenterMenuDismiss turns it back.
        mPresenterDropDownImageView.rotation = 180F
    }

    // =====================================================================================
    // implemented of MeetPresenter interfaces.
    // =====================================================================================
    override fun onShowTips() {
        val args = Bundle()
        // This is the only argument passed to the tips page.
        args.putBoolean("open_url", true)
        UIDeviceHelper.startFragment(
            activity, MXStackActivity::class.java,
            StartQuaraRaFragment::class.java.name, args
        )
    }

    override fun onRosterSelected(controller: SessionRoster, showTips: Boolean) {
        // Only the controller may open tabs, so the button's enabled state follows whether the
        // controller is this user.
        if (controller.isMyself) {
            mTabsButton.isEnabled = true
            mPresenterPresenterName.setText(R.string.You)
            mViewerPresenterName.setText(R.string.You)
            // showTips is false on the initial call from attachView and true when the controller
            // changes, so the snackbar appears only on a change.
            if (showTips) {
                SnackbarUtils.showFromResource(
                    mContainer, R.string.You_are_controlling_cobrowsing,
                    Snackbar.LENGTH_SHORT
                )
            }
        } else {
            mTabsButton.isEnabled = false
            val userName = UserNames.getActorFullName(controller)
            mViewerPresenterName.text = userName
            mPresenterPresenterName.text = userName
            if (showTips) {
                SnackbarUtils.showText(
                    mContainer,
                    getString(R.string.x_is_controlling_cobrowsing, userName),
                    Snackbar.LENGTH_SHORT
                )
            }
        }
        // This is decided by the presenter's flag, which is read once when the presenter is built,
        // not by the roster passed in.
        if (mPresenter.isEnabled) {
            mPresenterPresenterGroup.visibility = View.VISIBLE
            mViewerPresenterGroup.visibility = View.GONE
        } else {
            mPresenterPresenterGroup.visibility = View.GONE
            mViewerPresenterGroup.visibility = View.VISIBLE
        }
    }

    // =====================================================================================
    // MX fragment override methods.
    // =====================================================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setData registers the presenter on the event bus. This is paired with the unregister in
        // detachView, which runs in onDestroy.
        mPresenter =
            QuaraRaPresenter(LiveMeetManager.getInst().quaraRaProvider)
        mPresenter.setData(null)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_quarara, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after onDestroyView has already called destroy. It clears the provider listener
        // again and unregisters the presenter from the event bus.
        mPresenter.detachView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Rebases the meeting view's context on the application context, so it no longer refers to
        // this activity after the view is torn down.
        val meetingContext: Context? = mPresenter.view?.context
        if (meetingContext is MutableContextWrapper) {
            meetingContext.setBaseContext(meetingContext.applicationContext)
        }
        // Detaches the meeting view from this container so it can be added to a fresh container
        // the next time onViewCreated runs.
        mContainer.removeAllViews()
        // Clears the provider listener and the presenter's view reference, so later provider
        // callbacks no longer reach widgets that are being released.
        mPresenter.destroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val cobGroup = view.findViewById<ViewGroup>(R.id.quarara_control_group)
        // Tints the control bar with the elevated surface colour of the current theme.
        cobGroup.setBackgroundColor(SurfaceColors.SURFACE_2.getColor(requireContext()))

        mContainer = view.findViewById(R.id.quarara_content_group)
        mPenButton = view.findViewById(R.id.quarara_ctrl_pen)
        mArrowButton = view.findViewById(R.id.quarara_ctrl_arrow)
        mEraserButton = view.findViewById(R.id.quarara_ctrl_eraser)
        mTabsButton = view.findViewById(R.id.quarara_ctrl_tabs)

        mPresenterPresenterGroup = view.findViewById(R.id.quarara_presenter_presenter_group)
        mPresenterPresenterName = view.findViewById(R.id.quarara_presenter_presenter_name)
        mPresenterDropDownImageView = view.findViewById(R.id.quarara_presenter_dropdown)

        mViewerPresenterGroup = view.findViewById(R.id.quarara_viewer_presenter_group)
        mViewerPresenterName = view.findViewById(R.id.quarara_viewer_presenter_name)

        // The meeting view comes from the presenter, not from this layout. Its wrapper context is
        // pointed at the activity while it is shown, and onDestroyView reverses this.
        val meetingView: View = mPresenter.view
        val context: Context = meetingView.context
        if (context is MutableContextWrapper && activity != null) {
            context.setBaseContext(activity)
        }
        // Clears whatever the layout placed in the container so the meeting view is its only
        // child.
        mContainer.removeAllViews()
        val lp = CoordinatorLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        mContainer.addView(meetingView, lp)

        // Keep the content below the status bar.
        val params = mContainer.layoutParams as ConstraintLayout.LayoutParams
        // Pushes the content below the status bar.
        params.topMargin = statusBarHeight
        mContainer.layoutParams = params

        // Starts all three tool buttons unhighlighted. The tabs button gets no colour filter.
        ButtonHighlighter.setHighlighted(mPenButton, false)
        mPenButton.setOnClickListener { v: View? -> onPenClick(v) }
        ButtonHighlighter.setHighlighted(mArrowButton, false)
        mArrowButton.setOnClickListener { v: View? -> onArrowClick(v) }
        ButtonHighlighter.setHighlighted(mEraserButton, false)
        mEraserButton.setOnClickListener { v: View? -> onEraserClick(v) }
        mTabsButton.setOnClickListener { v: View? -> onTabsClick(v) }
        mPresenterPresenterGroup.setOnClickListener { v: View? -> onPresenterDropDownClick(v) }
        // Must come last: attachView calls onRosterSelected at once, which reads mTabsButton and
        // the name views, and these throw if they are not yet bound.
        mPresenter.attachView(this)
    }

    // =====================================================================================
    // Overrides of MeetPresenter methods
    // =====================================================================================
    override fun onTypeChanged(type: Int) {
        // Maps 1, 2 and 3 to the pen, arrow and eraser; any other value, such as 0, means no tool.
        var newSelected: ImageView? = null
        when (type) {
            1 -> {
                newSelected = mPenButton
            }
            2 -> {
                newSelected = mArrowButton
            }
            3 -> {
                newSelected = mEraserButton
            }
        }
        val oldSelected = selectedToolButton
        // Nothing to do when the selection already matches, including when both are null. This
        // also stops a type set by a local click from being toggled off again if the provider
        // reports it back.
        if (oldSelected === newSelected) {
            return
        }
        // No tool was reported while a button is still highlighted, so toggling the old button
        // clears it. oldSelected cannot be null here, because the both-null case returned above.
        if (newSelected == null) {
            setSelectedToolButton(oldSelected!!)
        } else {
            setSelectedToolButton(newSelected)
        }
    }

    override fun onDialogDismissed(dialog: MXAlertDialog) {
        super.onDialogDismissed(dialog)
        // Only the erase-all dialog triggers type 3, the request to erase all annotations.
        if ("erase_all_dialog" == dialog.getTag()) {
            mPresenter.showType(3)
        }
    }
}
