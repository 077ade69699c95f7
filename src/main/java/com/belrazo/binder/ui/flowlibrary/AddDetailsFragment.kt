/*
 * Collects the details for a new flow built from a template: its topic, description, welcome
 * message, due date, auto-archive days and the chat and AI chat switches. Each edit is mirrored
 * into the activity-scoped CreateFlowViewModel as it happens. Properties come from PropsViewModel
 * through a fragment result. Each field starts from the value already held by the view model, and
 * falls back to the template default only on a fresh start (savedInstanceState == null). The Next
 * action is enabled only while the topic is not blank and the due date is not expired. Next copies
 * the final values into the view model and adds FlowPreviewFragment on top of this one.
 */
package com.belrazo.binder.ui.flowlibrary

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.color.MaterialColors
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.ViewModelProvider
import app.binder.SessionManager
import app.calendar2.DatePickerDialog
import app.common.TimeUtils
import app.core2.ApplicationDelegate
import app.flow.CreateFlowViewModel
import app.image.BinderUtil
import app.image.ImePadding
import app.image.LearnMoreView
import app.model.Board
import app.mvp.MxFragment
import app.ui.util.DdrUtil
import com.google.android.material.divider.MaterialDivider
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.properties.EditPropsFragment
import com.belrazo.binder.ui.properties.PropsViewModel
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import java.util.Calendar
import java.util.Locale

private const val TAG = "AddDetailsFragment"

/**
 * All lateinit fields are assigned in onViewCreated or the setup helpers it calls. Anything that
 * reads them, such as updateNextMenuState or performNext, must run after that.
 */
class AddDetailsFragment : MxFragment() {
    private lateinit var etConversationTopic: TextInputEditText
    /**
     * The three watchers are kept in fields so onDestroyView can remove the exact instances that
     * were added.
     */
    private lateinit var mTextWatcher1: TextWatcher
    private lateinit var etDescription: TextInputEditText
    private lateinit var mTextWatcher3: TextWatcher
    private lateinit var archiveSwitch: MaterialSwitch
    private lateinit var etAutoArchive: TextInputEditText
    private lateinit var autoArchiveLayout: TextInputLayout
    private lateinit var etWelcomeMsg: TextInputEditText
    private lateinit var mTextWatcher2: TextWatcher

    /**
     * Stays null until onCreateOptionsMenu runs. updateNextMenu uses safe calls, so enabling or
     * disabling before then does nothing.
     */
    private var nextMenuItem: MenuItem? = null

    /**
     * Obtained from the activity, so the same instance and its state are shared with any other
     * fragment that asks the same activity for it.
     */
    private lateinit var viewModel: CreateFlowViewModel

    private lateinit var propsViewModel: PropsViewModel
    private lateinit var propsGroup: Group
    private lateinit var etDueDate: TextInputEditText
    private lateinit var ilDueDate: TextInputLayout

    private lateinit var chatEnabledSwitch: MaterialSwitch
    private lateinit var enableAIChatLayout: ConstraintLayout
    private lateinit var enableAIChatSwitch: MaterialSwitch

    companion object {
        fun newInstance(): Fragment {
            return AddDetailsFragment()
        }
    }

    /**
     * Clears any existing items and adds one Next item with group Menu.FIRST and id 1000. It
     * carries a custom action view whose own click listener calls onNextClicked. The enabled state
     * is applied at once from the current topic and expiry.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()

        nextMenuItem = menu.add(Menu.FIRST, 1000, Menu.NONE, R.string.Next)
        nextMenuItem?.actionView = ActionButtonView(requireContext()).apply {
            text = getString(R.string.Next)
            setOnClickListener { onNextClicked(it) }
        }
        nextMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        updateNextMenuState()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // mRootView is the inherited field that ImePadding and performNext later use.
        mRootView = inflater.inflate(R.layout.fragment_flow_add_details, container, false)
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The menu is requested only here, after the layout exists. This means onCreateOptionsMenu
        // can read etConversationTopic through updateNextMenuState.
        setHasOptionsMenu(true)
        ImePadding.padBottomForIme(mRootView)
        viewModel = ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java)
        propsViewModel = ViewModelProvider(requireActivity()).get(PropsViewModel::class.java)
        // The props model is pointed at the template's board before load(), so it works on the
        // template's properties.
        propsViewModel.binder = Board(viewModel.templateBoardId)
        propsViewModel.load()

        // Whenever a result arrives under "editing_props", the properties currently being edited
        // in PropsViewModel are copied into the flow view model. The bundle itself is ignored.
        setFragmentResultListener("editing_props") { _, _ ->
            viewModel.setProperties(propsViewModel.editingProperties)
        }

        // Usable text width is the screen width minus dimen_38, truncated to Int. For example,
        // 1080 px minus 114.0 px gives 966.
        val screenWidth: Int =
            (resources.displayMetrics.widthPixels - resources.getDimension(R.dimen.dimen_38)).toInt()

        etConversationTopic = view.findViewById(R.id.et_conversation_topic)
        // Each keystroke re-evaluates the Next action in onTextChanged, then stores the full text
        // as viewModel.topic in afterTextChanged.
        mTextWatcher1 = object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                updateNextMenuState()
            }

            override fun afterTextChanged(editable: Editable?) {
                viewModel.topic = etConversationTopic.text.toString()
            }
        }
        etConversationTopic.addTextChangedListener(mTextWatcher1)
        // Assigning the array replaces any filters the layout declared, leaving TopicInputFilter
        // as the only one.
        etConversationTopic.filters = arrayOf(TopicInputFilter())

        // A non-empty initTopicRaw always wins. initTopic is used only on a fresh start. After
        // recreation with no raw topic, an empty string is passed.
        val topicText = if (!TextUtils.isEmpty(viewModel.initTopicRaw)) {
            viewModel.initTopicRaw
        } else if (savedInstanceState == null && !TextUtils.isEmpty(viewModel.initTopic)) {
            viewModel.initTopic
        } else {
            ""
        }

        // The `!!` requires viewModel.binder and its workflow to be non-null here; otherwise a
        // NullPointerException ends onViewCreated. The text is handed over to this call rather
        // than being set on the field directly.
        DdrUtil.applyVariableSpansDefaults(
            text = topicText, canViewDdr = SessionManager.getInstance().getCurrentUser().canAssignDAPerms(),
            workflow = viewModel.binder?.workflow!!,
            forgeValues = null,
            defaultBgColor = MaterialColors.getColor(etConversationTopic, R.attr.colorSurfaceContainerLow),
            defaultTextColor = MaterialColors.getColor(etConversationTopic, R.attr.colorOnSurface),
            defaultHighlightColor = MaterialColors.getColor(etConversationTopic, R.attr.colorError),
            allowUnavailableBlocks = true, targetView = etConversationTopic,
            targetWidth = screenWidth,
            outlineColor = MaterialColors.getColor(
                etConversationTopic,
                R.attr.colorOutlineVariant
            ),
            emptyText = resources.getDimension(R.dimen.dimen_24)
        )

        // This watcher reads etDescription only when a change fires. That can happen only after
        // etDescription is assigned and the watcher is attached below.
        mTextWatcher3 = object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                viewModel.description = etDescription.text.toString()
            }
        }

        etDescription = view.findViewById(R.id.et_description)
        etDescription.addTextChangedListener(mTextWatcher3)
        etDescription.filters = arrayOf(DescriptionInputFilter())

        // Same precedence as the topic: a non-empty sessionLink first, the default description
        // only on a fresh start, otherwise empty.
        val description = if (!TextUtils.isEmpty(viewModel.sessionLink)) {
            viewModel.sessionLink
        } else if (savedInstanceState == null && !TextUtils.isEmpty(viewModel.defaultDescription)) {
            viewModel.defaultDescription
        } else {
            ""
        }

        DdrUtil.applyVariableSpansDefaults(
            text = description, canViewDdr = SessionManager.getInstance().getCurrentUser().canAssignDAPerms(),
            workflow = viewModel.binder?.workflow!!,
            forgeValues = null,
            defaultBgColor = MaterialColors.getColor(etDescription, R.attr.colorSurfaceContainerLow),
            defaultTextColor = MaterialColors.getColor(etDescription, R.attr.colorOnSurface),
            defaultHighlightColor = MaterialColors.getColor(etDescription, R.attr.colorError),
            allowUnavailableBlocks = true,
            targetView = etDescription,
            targetWidth = screenWidth - resources.getDimension(R.dimen.dimen_32).toInt(),
            outlineColor = MaterialColors.getColor(etDescription, R.attr.colorOutlineVariant),
            emptyText = resources.getDimension(R.dimen.dimen_24)
        )

        etWelcomeMsg = view.findViewById(R.id.et_welcome_msg)
        mTextWatcher2 = WelcomeMsgWatcher()
        // The watcher is attached before setText, so the initial welcome text is also copied into
        // viewModel.initTopicValue.
        etWelcomeMsg.addTextChangedListener(mTextWatcher2)

        if (!TextUtils.isEmpty(viewModel.welcomeMessage)) {
            etWelcomeMsg.setText(viewModel.welcomeMessage)
        } else if (savedInstanceState == null && !TextUtils.isEmpty(viewModel.templateWelcomeMessage)) {
            etWelcomeMsg.setText(viewModel.templateWelcomeMessage)
        }

        // setupAiChat must run before setupChatSwitch. The chat switch's listener and its initial
        // state call setAiChatEnabled, which uses the AI chat views assigned in setupAiChat; if
        // they were not yet set, an UninitializedPropertyAccessException would be thrown.
        setupAiChat(view)
        setupArchiveSection(view, savedInstanceState)
        setupChatSwitch(view)

        LearnMoreView(requireContext(), view)

        view.findViewById<TextInputLayout>(R.id.ti_conversation_topic).hint =
            getString(R.string.workspace_title)

        view.findViewById<TextInputLayout>(R.id.ti_description).apply {
            hint = getString(R.string.hint_ws_description)
            helperText = getString(R.string.helper_text_for_description_field)
        }

        // The error icon is removed, so an expired date shows only the error text.
        ilDueDate = view.findViewById<TextInputLayout>(R.id.ti_workspace_due_date).apply {
            hint = getString(R.string.Workspace_Due_Date)
            setErrorIconDrawable(null)
        }

        view.findViewById<TextInputLayout>(R.id.ti_automatically_archive).helperText =
            getString(R.string.Automatically_archive_message)

        propsGroup = view.findViewById(R.id.props_group)
        // The properties section is shown only when BinderUtil.isRecordingAllowedForGuest()
        // returns true.
        propsGroup.visibility = if (BinderUtil.isRecordingAllowedForGuest()) View.VISIBLE else View.GONE
        view.findViewById<Button>(R.id.btn_edit_props).setOnClickListener {
            onEditPropsClicked(it)
        }

        etDueDate = view.findViewById<TextInputEditText>(R.id.et_workspace_due_date).apply {
            setOnClickListener { onDueDateClicked(it) }
        }

        // A positive expiryTime is shown and checked. A zero value shows nothing. Because let
        // returns Unit for any non-null expiryTime, the elvis branch runs only when expiryTime is
        // null. So a cleared date (0) does not bring back the template date.
        viewModel.expiryTime?.let {
            if (it > 0) {
                etDueDate.setText(
                    DateUtils.formatDateTime(
                        requireContext(),
                        it,
                        DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_YEAR
                    )
                )
                refreshDueDateError()
            }
        } ?: let {
            // On a fresh start the template due date is both shown and written back as expiryTime.
            // After that, recreation takes the first branch.
            if (savedInstanceState == null && viewModel.templateDueDate > 0) {
                etDueDate.setText(
                    DateUtils.formatDateTime(
                        requireContext(),
                        viewModel.templateDueDate,
                        DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_YEAR
                    )
                )
                viewModel.expiryTime = viewModel.templateDueDate
                refreshDueDateError()
            }
        }
    }

    /**
     * Detaches the three field watchers so edits to views being torn down no longer write into the
     * view model.
     */
    override fun onDestroyView() {
        etConversationTopic.removeTextChangedListener(mTextWatcher1);
        etWelcomeMsg.removeTextChangedListener(mTextWatcher2);
        etDescription.removeTextChangedListener(mTextWatcher3);
        super.onDestroyView()
    }

    /**
     * Only group Menu.FIRST, id 1000 triggers performNext. Every other item goes straight to
     * super, and super's result is returned in both cases.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.groupId != Menu.FIRST) {
            return super.onOptionsItemSelected(item)
        }

        val id = item.itemId
        if (id == 1000) {
            performNext()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onNextClicked(view: View) {
        performNext()
    }

    private fun onEditPropsClicked(v: View) {
        openEditProps()
    }

    /**
     * Opens the picker at the later of the stored expiry and now. An expiry from yesterday opens
     * at today; one next week opens next week. With no expiry, it opens at the current time.
     */
    private fun onDueDateClicked(v: View) {
        val dueCalendar = Calendar.getInstance()
        viewModel.expiryTime?.let {
            val expTime = it.toLong()
            dueCalendar.timeInMillis = expTime.coerceAtLeast(System.currentTimeMillis()).coerceAtLeast(expTime)
        }

        showDatePicker(dueCalendar)
    }

    /**
     * Uses add, not replace, so this fragment's view stays underneath. The back stack entry lets
     * Back pop EditPropsFragment and return here.
     */
    private fun openEditProps() {
        Log.d(TAG, "performEditProps: ")
        val fragment = EditPropsFragment()
        parentFragmentManager.beginTransaction()
            .add(R.id.fragment_container, fragment, "edit_props")
            .addToBackStack(null)
            .commit()
    }

    /**
     * The topic counts only if it is non-empty after trim, so "   " keeps Next disabled. An
     * expired due date disables Next whatever the topic holds.
     */
    private fun updateNextMenuState() {
        val topicValid =
            !TextUtils.isEmpty(etConversationTopic.text?.let { it.trim() })

        if (topicValid && !viewModel.isExpired) {
            updateNextMenu(true)
        } else {
            updateNextMenu(false)
        }
    }

    private fun updateNextMenu(enabled: Boolean) {
        Log.d(TAG, "updateNextMenu: enabled=$enabled")
        // Only the action view is enabled or disabled, since its own click listener is what
        // triggers Next.
        nextMenuItem?.actionView?.isEnabled = enabled
    }

    /**
     * Clears focus and hides the keyboard first. If the due date has expired, it shows the dialog
     * and stores nothing.
     */
    private fun performNext() {
        mRootView?.clearFocus()

        AndroidUtils.hideSoftKeyboard(requireContext(), etConversationTopic)
        if (viewModel.isExpired) {
            showDueDateInvalidDialog()
            return
        }

        viewModel.topic = etConversationTopic.text.toString()
        // The welcome message is stored in initTopicValue, the same field WelcomeMsgWatcher
        // writes.
        viewModel.initTopicValue = etWelcomeMsg.text.toString()
        viewModel.description = etDescription.text.toString()

        // Switch off gives 0 days. Switch on with an empty field gives 90. Otherwise the field is
        // parsed, and toLong throws NumberFormatException on non-numeric text.
        val autoArchiveDays: Long
        if (archiveSwitch.isChecked) {
            autoArchiveDays =
                if (etAutoArchive.text.toString().isEmpty()) {
                    90
                } else {
                    etAutoArchive.text.toString().toLong()
                }
        } else {
            autoArchiveDays = 0
        }
        viewModel.durationDays = autoArchiveDays

        Log.d(
            TAG,
            "performNext: topic=" + viewModel.initTopicRaw + ", welcome_msg=" + viewModel.welcomeMessage
        )
        // The stored flag is the inverse of the switch: switch on means chat is not disabled.
        viewModel.isChatDisabled = !chatEnabledSwitch.isChecked
        // The preview is added on top of this fragment with tag "flow_preview" and receives the
        // current binder. Back returns here with all fields intact.
        parentFragmentManager.beginTransaction()
            .add(
                R.id.fragment_container,
                FlowPreviewFragment.newInstance(viewModel.binder),
                "flow_preview"
            )
            .addToBackStack(null)
            .commit()
    }

    /**
     * The dialog's only button re-runs refreshDueDateError, which shows the field error again and
     * re-checks Next. It does not open the picker.
     */
    private fun showDueDateInvalidDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.Due_date_invalid)
            .setMessage(R.string.The_workspace_due_date_is_no_longer_valid)
            .setNegativeButton(R.string.Update_date) { _, _ -> refreshDueDateError() }
            .show()
    }

    private fun showDatePicker(
        selectedDate: Calendar
    ) {
        // Dates before the current moment cannot be picked.
        val minDate = Calendar.getInstance()
        minDate.timeInMillis = System.currentTimeMillis()

        // The positive and negative buttons have no listeners of their own. The chosen date
        // arrives only through setOnDateSelectedListener.
        DatePickerDialog.Builder(requireContext())
            .setSelectionMode(1)
            .setButtonTextColor(
                MaterialColors.getColor(
                    requireContext(),
                    R.attr.colorPrimary,
                    0
                )
            )
            .setPositiveButton(
                ApplicationDelegate.getString2(R.string.OK)
                    .uppercase(Locale.getDefault()), null as View.OnClickListener?
            )
            .setNegativeButton(
                ApplicationDelegate.getString2(R.string.Cancel)
                    .uppercase(Locale.getDefault()), null as View.OnClickListener?
            )
            .setMinDate(minDate)
            .setInitialDate(selectedDate)
            .setDialogTitle(ApplicationDelegate.getString2(R.string.Select_Date))
            .setNeutralButton(
                if (viewModel.expiryTime == null || viewModel.expiryTime != 0.toLong())
                    ApplicationDelegate.getString2(
                        R.string.Clear
                    ).uppercase(Locale.getDefault()) else null,
                null as View.OnClickListener?
            )
            .setOnDateSelectedListener { year, month, day, dateValid ->
                onDatePicked(
                    year,
                    month,
                    day,
                    dateValid
                )
            }
            .show()
    }

    /**
     * An invalid result clears both the text and expiryTime. It stores 0, not null, which also
     * hides Clear and keeps the template date from returning.
     */
    private fun onDatePicked(year: Int, month: Int, day: Int, dateValid: Boolean) {
        if (dateValid) {
            val cal = Calendar.getInstance()
            // This is Calendar.set(year, month, day): the month is taken as zero-based and the
            // current time of day is kept. The text shows that date, while the stored expiryTime
            // is first passed through TimeUtils.adjustToWorkStart.
            cal[year, month] = day
            etDueDate.setText(
                DateUtils.formatDateTime(
                    requireContext(),
                    cal.timeInMillis,
                    DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_YEAR
                )
            )
            viewModel.expiryTime = TimeUtils.adjustToWorkStart(cal.timeInMillis)
        } else {
            etDueDate.setText("")
            viewModel.expiryTime = 0
        }
        // Runs on both paths, so the error text and the Next action always follow the new expiry.
        refreshDueDateError()
    }

    private fun setupArchiveSection(view: View, savedInstanceState: Bundle?) {
        val archiveDivider = view.findViewById<MaterialDivider>(R.id.archive_top_divider)

        archiveSwitch = view.findViewById(R.id.archive_switch)
        etAutoArchive = view.findViewById(R.id.et_automatically_archive)
        autoArchiveLayout = view.findViewById(R.id.ti_automatically_archive)

        archiveDivider.visibility = View.VISIBLE
        archiveSwitch.visibility = View.VISIBLE

        // A positive durationDays is restored. On a fresh start the template's days are shown,
        // even when that is 0. Otherwise the field keeps whatever the view restored.
        if (viewModel.durationDays > 0) {
            etAutoArchive.setText(viewModel.durationDays.toString())
        } else if (savedInstanceState == null) {
            etAutoArchive.setText(viewModel.templateArchiveDays.toString())
        }

        // The checked state is set before the listener is attached, so the field's visibility is
        // applied explicitly on the next line.
        archiveSwitch.isChecked = viewModel.isTemplateArchiveEnabled()
        setAutoArchiveVisible(archiveSwitch.isChecked)

        archiveSwitch.setOnCheckedChangeListener { _, isChecked ->
            setAutoArchiveVisible(isChecked)
        }

        // Leaving the field empty refills it with 90, the same default performNext uses.
        etAutoArchive.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                val et = v as TextInputEditText
                if (et.text.toString().isEmpty()) {
                    et.setText("90")
                }
            }
        }

        etAutoArchive.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) = Unit

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                clampAutoArchiveDays(s?.toString())
            }
        })
    }

    private fun setAutoArchiveVisible(visible: Boolean) {
        autoArchiveLayout.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Keeps the field within 1..1000. "0" becomes "1", "1500" becomes "1000", "05" becomes "5",
     * and "250" stays. toInt throws NumberFormatException on non-digits or values beyond Int
     * range.
     */
    private fun clampAutoArchiveDays(input: String?) {
        if (input.isNullOrEmpty()) return

        val value = input.toInt()
        val clamped = when {
            value > 1000 -> 1000
            value < 1 -> 1
            else -> value
        }

        // setText fires afterTextChanged again. On that pass the input equals the clamped value,
        // so the rewriting stops. The cursor is moved to the end.
        if (input != clamped.toString()) {
            etAutoArchive.setText(clamped.toString())
            etAutoArchive.setSelection(clamped.toString().length)
        }
    }

    private fun setupChatSwitch(view: View) {
        chatEnabledSwitch = view.findViewById(R.id.chat_enabled_switch)
        // Turning chat off also turns AI chat off. Turning it on restores AI chat only when the
        // template offers the chat agent.
        chatEnabledSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                setAiChatEnabled(false)
            } else {
                setAiChatEnabled(viewModel.isChatAgentOffered)
            }
        }

        // This is set after the listener is attached, so the initial state also runs the AI chat
        // rule; a switch already off fires no change, so the off rule is applied here too.
        chatEnabledSwitch.isChecked = !viewModel.isTemplateChatDisabled
        if (!chatEnabledSwitch.isChecked) {
            setAiChatEnabled(false)
        }
    }

    /**
     * The listener forwards every change of the AI chat switch to viewModel.setAiChatEnabled. It
     * fires only when the checked state actually changes.
     */
    private fun setupAiChat(view: View) {
        enableAIChatLayout = view.findViewById(R.id.enable_ai_chat_layout)
        enableAIChatSwitch = view.findViewById(R.id.ai_chat_switch)
        enableAIChatSwitch.setOnCheckedChangeListener { _, isChecked ->
            viewModel.setAiChatEnabled(isChecked)
        }

        // Visibility and checked state both follow whether the template offers the chat agent.
        val isChatAgentOffered = viewModel.isChatAgentOffered
        enableAIChatLayout.visibility = if (isChatAgentOffered) View.VISIBLE else View.GONE
        enableAIChatSwitch.isChecked = isChatAgentOffered
        setAiChatEnabled(viewModel.isChatAgentOffered)
    }

    /**
     * Turning it off hides the row and unchecks the switch. That uncheck fires the listener from
     * setupAiChat, so the view model also receives false.
     */
    private fun setAiChatEnabled(enabled: Boolean) {
        enableAIChatLayout.visibility = if (enabled) View.VISIBLE else View.GONE
        enableAIChatSwitch.isChecked = enabled
    }

    /**
     * The error follows viewModel.isExpired. Next is re-checked afterwards, because expiry is one
     * of its two conditions.
     */
    private fun refreshDueDateError() {
        if (viewModel.isExpired) {
            ilDueDate.error = getString(R.string.The_date_is_no_longer_valid)
        } else {
            ilDueDate.error = ""
        }
        updateNextMenuState()
    }

    /**
     * Mirrors the welcome message into viewModel.initTopicValue after each edit, not into
     * viewModel.welcomeMessage.
     */
    private inner class WelcomeMsgWatcher : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
        }

        override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
        }

        override fun afterTextChanged(editable: Editable?) {
            viewModel.initTopicValue = etWelcomeMsg.text.toString()
        }
    }
}
