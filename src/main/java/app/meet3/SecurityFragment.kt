/*
 * Lets the user pick a meeting security type (standard, waiting room for guests or for everyone,
 * password, private) and hands the choice back to the hosting activity as its result. onCreate
 * reads the starting selection and flags from the arguments, and onViewCreated binds the rows and
 * radio buttons. It then draws state through updateRadioSelection and updateControlsEnabled, both
 * of which also consult the current user's private-meet and meet-password flags. A row click, back
 * press or toolbar Up all end in finishWithResult, which writes the fields into an Intent and
 * finishes the activity. When a click unchecks a waiting room button on a recurrent meeting, a
 * one-time recommendation dialog is shown, and isDialogShowing holds off finishing until it is
 * dismissed.
 */
package app.meet3

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.belrazo.mepsdk.R
import app.collab.MepCoreManager as MeetApp
import dialog.AlertDialogBuilder
import app.image.ImePadding
import app.mvp.MxActivity
import app.mvp.BaseFragment
import theme.ThemeColors
import app.update.WaitingRoomAudience

class SecurityFragment : BaseFragment(), View.OnClickListener, MxActivity.BackPressHandler {
    // Security types: 1 standard, 2 waiting room, 3 password, 4 private
    private var initialSecurityType = 2
    /**
     * Selection being edited and later returned. It stays 2 when there are no arguments, but
     * becomes 1 when arguments exist without "arg_security_type", because onCreate copies
     * initialSecurityType into it.
     */
    private var securityType = 2
    /**
     * Only meaningful while securityType is 2. A value matching neither GUEST nor ALL leaves both
     * waiting room buttons unchecked in updateRadioSelection.
     */
    private var waitingRoomAudience: Int = WaitingRoomAudience.WAITING_ROOM_AUDIENCE_GUEST.value
    /**
     * Together with hasPoppedUpWaitingRoomRecommended, gates the waiting room recommendation
     * dialog in the two checked-change handlers.
     */
    private var isRecurrentMeeting = false
    /**
     * Set once the dialog has been shown and returned in the result, so a caller that passes it
     * back in prevents the dialog from appearing again.
     */
    private var hasPoppedUpWaitingRoomRecommended = false
    /**
     * True from showing the dialog until its Dismiss button is pressed. While true,
     * finishWithResult does nothing.
     */
    private var isDialogShowing = false

    private lateinit var toolbar: Toolbar
    /**
     * The five row layouts are the click targets. onClick tells them apart by view id.
     */
    private lateinit var standardLayout: ConstraintLayout
    private lateinit var waitingRoomGuestsLayout: ConstraintLayout
    private lateinit var waitingRoomAllLayout: ConstraintLayout
    private lateinit var passwordLayout: ConstraintLayout
    private lateinit var privateLayout: ConstraintLayout
    private lateinit var standardTitle: AppCompatTextView
    private lateinit var waitingRoomGuestsTitle: TextView
    private lateinit var waitingRoomAllTitle: TextView
    private lateinit var passwordTitle: AppCompatTextView
    private lateinit var privateTitle: AppCompatTextView
    private lateinit var standardSubtitle: AppCompatTextView
    private lateinit var waitingRoomGuestsSubtitle: TextView
    private lateinit var waitingRoomAllSubtitle: TextView
    private lateinit var passwordSubtitle: AppCompatTextView
    private lateinit var privateSubtitle: AppCompatTextView
    /**
     * The radio buttons are checked and unchecked individually by updateRadioSelection rather than
     * by any grouping shown here.
     */
    private lateinit var standardRB: RadioButton
    private lateinit var waitingRoomGuestsRB: RadioButton
    private lateinit var waitingRoomAllRB: RadioButton
    private lateinit var passwordRB: RadioButton
    private lateinit var privateRB: RadioButton
    /**
     * Visible only when the account's private-meet or meet-password flag locks the choice.
     */
    private lateinit var warningLayout: ConstraintLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing key yields 1 (standard) here.
            initialSecurityType = it.getInt("arg_security_type", 1)
            if (initialSecurityType == 2) {
                // Bundle.getInt returns 0 when the key is absent. The audience is read only for a
                // starting type of 2, so other types keep the GUEST default.
                waitingRoomAudience = it.getInt("waiting_room_audience")
            }
            isRecurrentMeeting = it.getBoolean("is_recurrent_meeting")
            hasPoppedUpWaitingRoomRecommended = it.getBoolean("has_popped_up_waiting_room_recommended")
        }
        // Both fields start equal, and only clicks change securityType afterwards.
        securityType = initialSecurityType
    }

    /**
     * Returns true even when finishWithResult exits early because the dialog is up.
     */
    override fun handleBackPress(): Boolean {
        finishWithResult()
        return true
    }

    /**
     * Binds views, wires listeners, then renders the state loaded in onCreate. The checked-change
     * listeners are attached before the first updateRadioSelection call, so that call can already
     * trigger them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val appBar = view.findViewById<View>(R.id.app_bar_layout)
        ImePadding.padTopForIme(appBar)
        toolbar = view.findViewById(R.id.toolbar)
        // The nullable cast still throws ClassCastException if the host is non-null but not an
        // AppCompatActivity.
        val activity = hostActivity as AppCompatActivity?
        if (activity != null) {
            activity.setSupportActionBar(toolbar)
            val supportActionBar = activity.supportActionBar
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true)
                // The options menu is enabled only when a support action bar exists, so Up reaches
                // onOptionsItemSelected only in that case.
                setHasOptionsMenu(true)
            }
        }

        standardLayout = view.findViewById(R.id.security_standard)
        standardLayout.setOnClickListener(this)

        waitingRoomGuestsLayout = view.findViewById(R.id.security_waiting_room_guests)
        waitingRoomGuestsLayout.setOnClickListener(this)

        waitingRoomAllLayout = view.findViewById(R.id.security_waiting_room_all)
        waitingRoomAllLayout.setOnClickListener(this)

        passwordLayout = view.findViewById(R.id.security_password)
        passwordLayout.setOnClickListener(this)

        privateLayout = view.findViewById(R.id.security_private)
        privateLayout.setOnClickListener(this)

        standardTitle = view.findViewById(R.id.security_standard_title)
        waitingRoomGuestsTitle = view.findViewById(R.id.security_waiting_room_guests_title)
        waitingRoomAllTitle = view.findViewById(R.id.security_waiting_room_all_title)
        passwordTitle = view.findViewById(R.id.security_password_title)
        privateTitle = view.findViewById(R.id.security_private_title)
        standardSubtitle = view.findViewById(R.id.security_standard_subtitle)
        waitingRoomGuestsSubtitle = view.findViewById(R.id.security_waiting_room_guests_subtitle)
        waitingRoomAllSubtitle = view.findViewById(R.id.security_waiting_room_all_subtitle)
        passwordSubtitle = view.findViewById(R.id.security_password_subtitle)
        privateSubtitle = view.findViewById(R.id.security_private_subtitle)
        standardRB = view.findViewById(R.id.security_standard_rb)
        waitingRoomGuestsRB = view.findViewById(R.id.rb_security_waiting_room_guests)
        waitingRoomAllRB = view.findViewById(R.id.rb_security_waiting_room_all)
        passwordRB = view.findViewById(R.id.security_password_rb)
        privateRB = view.findViewById(R.id.security_private_rb)

        // These listeners also fire when updateRadioSelection changes isChecked from code. That is
        // how a click on another row, which unchecks a waiting room button, can raise the
        // recommendation dialog.
        waitingRoomGuestsRB.setOnCheckedChangeListener { button: CompoundButton, isChecked: Boolean -> onWaitingRoomGuestsChecked(button, isChecked) }
        waitingRoomAllRB.setOnCheckedChangeListener { button: CompoundButton, isChecked: Boolean -> onWaitingRoomAllChecked(button, isChecked) }

        warningLayout = view.findViewById(R.id.warning_layout)

        updateRadioSelection()
        // Must run after updateRadioSelection and after every view is bound, since it touches all
        // rows and the warning.
        updateControlsEnabled()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Stored in the base class field rootView, then returned non-null.
        rootView = inflater.inflate(R.layout.fragment_security, container, false)
        return rootView!!
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The activity is asked to finish, and the item is still passed on to super.
            finishWithResult()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Updates the selection, redraws the buttons, then tries to finish. For example, with waiting
     * room (guests) selected on a recurrent meeting, tapping Standard sets securityType to 1. The
     * redraw unchecks the guests button, its listener sees isChecked false and type 1, and it
     * shows the dialog. The finishWithResult below then returns early, so the activity closes only
     * when Dismiss is pressed.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.security_standard -> {
                securityType = 1
                updateRadioSelection()
            }
            R.id.security_waiting_room_guests -> {
                securityType = 2
                waitingRoomAudience = WaitingRoomAudience.WAITING_ROOM_AUDIENCE_GUEST.value
                updateRadioSelection()
            }
            R.id.security_waiting_room_all -> {
                securityType = 2
                waitingRoomAudience = WaitingRoomAudience.WAITING_ROOM_AUDIENCE_ALL.value
                updateRadioSelection()
            }
            R.id.security_password -> {
                securityType = 3
                updateRadioSelection()
            }
            R.id.security_private -> {
                securityType = 4
                updateRadioSelection()
            }
        }

        // Any click returns the current selection to the caller
        finishWithResult()
    }

    /**
     * The account flags take priority over securityType, but only for display: with meet-password
     * enabled, passwordRB is checked even if securityType is 1, and the result still carries 1.
     * Each branch sets all five buttons, except type 2 with an unknown audience, which leaves both
     * waiting room buttons as they were after the other three are cleared.
     */
    private fun updateRadioSelection() {
        if (MeetApp.getInstance().userManager.currentUser.isPrivateMeetEnabled()) {
            standardRB.isChecked = false
            waitingRoomGuestsRB.isChecked = false
            waitingRoomAllRB.isChecked = false
            passwordRB.isChecked = false
            privateRB.isChecked = true
        } else if (MeetApp.getInstance().userManager.currentUser.isMeetPasswordEnabled()) {
            standardRB.isChecked = false
            waitingRoomGuestsRB.isChecked = false
            waitingRoomAllRB.isChecked = false
            passwordRB.isChecked = true
            privateRB.isChecked = false
        } else {
            when (securityType) {
                1 -> {
                    standardRB.isChecked = true
                    waitingRoomGuestsRB.isChecked = false
                    waitingRoomAllRB.isChecked = false
                    passwordRB.isChecked = false
                    privateRB.isChecked = false
                }
                3 -> {
                    standardRB.isChecked = false
                    waitingRoomGuestsRB.isChecked = false
                    waitingRoomAllRB.isChecked = false
                    passwordRB.isChecked = true
                    privateRB.isChecked = false
                }
                4 -> {
                    standardRB.isChecked = false
                    waitingRoomGuestsRB.isChecked = false
                    waitingRoomAllRB.isChecked = false
                    passwordRB.isChecked = false
                    privateRB.isChecked = true
                }
                2 -> {
                    standardRB.isChecked = false
                    passwordRB.isChecked = false
                    privateRB.isChecked = false
                    if (waitingRoomAudience == WaitingRoomAudience.WAITING_ROOM_AUDIENCE_GUEST.value) {
                        waitingRoomGuestsRB.isChecked = true
                        waitingRoomAllRB.isChecked = false
                    } else if (waitingRoomAudience == WaitingRoomAudience.WAITING_ROOM_AUDIENCE_ALL.value) {
                        waitingRoomGuestsRB.isChecked = false
                        waitingRoomAllRB.isChecked = true
                    }
                }
            }
        }
    }

    /**
     * Uses the same two account flags as updateRadioSelection. Making the rows unclickable stops
     * onClick, so the locked state cannot be changed here, and the titles and subtitles switch to
     * disabled colors.
     */
    private fun updateControlsEnabled() {
        val userManager = MeetApp.getInstance().userManager
        if (userManager.currentUser.isPrivateMeetEnabled() || userManager.currentUser.isMeetPasswordEnabled()) {
            standardRB.isEnabled = false
            waitingRoomGuestsRB.isEnabled = false
            waitingRoomAllRB.isEnabled = false
            passwordRB.isEnabled = false
            privateRB.isEnabled = false
            standardLayout.isClickable = false
            waitingRoomGuestsLayout.isClickable = false
            waitingRoomAllLayout.isClickable = false
            passwordLayout.isClickable = false
            privateLayout.isClickable = false
            standardTitle.setTextColor(ThemeColors.resolveColor(standardTitle, R.attr.colorOnDisabled))
            waitingRoomGuestsTitle.setTextColor(ThemeColors.resolveColor(waitingRoomGuestsTitle, R.attr.colorOnDisabled))
            waitingRoomAllTitle.setTextColor(ThemeColors.resolveColor(waitingRoomAllTitle, R.attr.colorOnDisabled))
            passwordTitle.setTextColor(ThemeColors.resolveColor(passwordTitle, R.attr.colorOnDisabled))
            privateTitle.setTextColor(ThemeColors.resolveColor(privateTitle, R.attr.colorOnDisabled))
            standardSubtitle.setTextColor(ThemeColors.resolveColor(standardSubtitle, R.attr.colorOnDisabled))
            waitingRoomGuestsSubtitle.setTextColor(ThemeColors.resolveColor(waitingRoomGuestsSubtitle, R.attr.colorOnDisabled))
            waitingRoomAllSubtitle.setTextColor(ThemeColors.resolveColor(waitingRoomAllSubtitle, R.attr.colorOnDisabled))
            passwordSubtitle.setTextColor(ThemeColors.resolveColor(passwordSubtitle, R.attr.colorOnDisabled))
            privateSubtitle.setTextColor(ThemeColors.resolveColor(privateSubtitle, R.attr.colorOnDisabled))
            warningLayout.visibility = View.VISIBLE
        } else {
            // Restores the enabled look. Titles and subtitles use different theme color
            // attributes.
            standardRB.isEnabled = true
            waitingRoomGuestsRB.isEnabled = true
            waitingRoomAllRB.isEnabled = true
            passwordRB.isEnabled = true
            privateRB.isEnabled = true
            standardLayout.isClickable = true
            waitingRoomGuestsLayout.isClickable = true
            waitingRoomAllLayout.isClickable = true
            passwordLayout.isClickable = true
            privateLayout.isClickable = true
            standardTitle.setTextColor(ThemeColors.resolveColor(standardTitle, R.attr.colorOnSurface))
            waitingRoomGuestsTitle.setTextColor(ThemeColors.resolveColor(waitingRoomGuestsTitle, R.attr.colorOnSurface))
            waitingRoomAllTitle.setTextColor(ThemeColors.resolveColor(waitingRoomAllTitle, R.attr.colorOnSurface))
            passwordTitle.setTextColor(ThemeColors.resolveColor(passwordTitle, R.attr.colorOnSurface))
            privateTitle.setTextColor(ThemeColors.resolveColor(privateTitle, R.attr.colorOnSurface))
            standardSubtitle.setTextColor(ThemeColors.resolveColor(standardSubtitle, R.attr.colorOnSurfaceVariant))
            waitingRoomGuestsSubtitle.setTextColor(ThemeColors.resolveColor(waitingRoomGuestsSubtitle, R.attr.colorOnSurfaceVariant))
            waitingRoomAllSubtitle.setTextColor(ThemeColors.resolveColor(waitingRoomAllSubtitle, R.attr.colorOnSurfaceVariant))
            passwordSubtitle.setTextColor(ThemeColors.resolveColor(passwordSubtitle, R.attr.colorOnSurfaceVariant))
            privateSubtitle.setTextColor(ThemeColors.resolveColor(privateSubtitle, R.attr.colorOnSurfaceVariant))
            warningLayout.visibility = View.GONE
        }
    }

    /**
     * Shows the dialog only when the guests button is unchecked by a switch to Standard (type 1),
     * on a recurrent meeting, and only if the dialog has not yet been shown. Switching to password
     * or private does not trigger it.
     */
    private fun onWaitingRoomGuestsChecked(compoundButton: CompoundButton?, isChecked: Boolean) {
        if (!isChecked && securityType == 1 && isRecurrentMeeting && !hasPoppedUpWaitingRoomRecommended) {
            val ctx = requireContext()
            showWaitingRoomRecommendedDialog(ctx)
        }
    }

    /**
     * Same rule as the guests handler, applied to the everyone button.
     */
    private fun onWaitingRoomAllChecked(compoundButton: CompoundButton?, isChecked: Boolean) {
        if (!isChecked && securityType == 1 && isRecurrentMeeting && !hasPoppedUpWaitingRoomRecommended) {
            val ctx = requireContext()
            showWaitingRoomRecommendedDialog(ctx)
        }
    }

    /**
     * Not cancelable, so the Dismiss button is the only path that clears isDialogShowing and lets
     * the activity finish.
     */
    private fun showWaitingRoomRecommendedDialog(ctx: Context) {
        isDialogShowing = true
        val builder = AlertDialogBuilder(ctx)
        builder
            .setTitle(R.string.Waiting_room_recommended)
            .setMessage(R.string.Anyone_with_the_meeting_link_can_join_all_future_repeated_meeting_from_the_same_link_with_approval)
            .setCancelable(false)
            .setPositiveButton(R.string.Dismiss) { dialogInterface: DialogInterface?, i: Int ->
                onRecommendedDialogDismissed(
                    dialogInterface,
                    i
                )
            }
        builder.show()
        // Set after show(), so the flag reported in the result reflects that the dialog was
        // displayed.
        hasPoppedUpWaitingRoomRecommended = true
    }

    /**
     * Clears the guard first so the deferred finishWithResult from the click actually runs, using
     * the securityType already set by that click.
     */
    private fun onRecommendedDialogDismissed(dialog: DialogInterface?, which: Int) {
        isDialogShowing = false
        finishWithResult()
    }

    /**
     * Result keys mirror the argument keys read in onCreate, so a caller can feed the result back
     * in as arguments.
     */
    private fun finishWithResult() {
        if (isDialogShowing) return
        val resultIntent = Intent()
        resultIntent.putExtra("arg_security_type", securityType)
        // The audience is only attached for waiting room. For other types the key is omitted
        // rather than sent stale.
        if (securityType == 2) {
            resultIntent.putExtra("waiting_room_audience", waitingRoomAudience)
        }
        resultIntent.putExtra("has_popped_up_waiting_room_recommended", hasPoppedUpWaitingRoomRecommended)
        // requireActivity throws if the fragment is no longer attached.
        requireActivity().setResult(Activity.RESULT_OK, resultIntent)
        requireActivity().finish()
    }
}
