/*
 * Shows extra options for a new to-do: a reminder date and who may edit or complete it. These are
 * read from and written straight into a NewTodoViewModel that is shared with the calling screen.
 * The view model must be assigned before the view is created. onViewCreated fills the controls
 * from it, and later radio changes and picker results write back at once. toRadioId and
 * toControlType map between radio ids and stored control values, using request type 1 for edit and
 * 2 for complete.
 */
package todo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import app.binder.SessionManager
import app.mvp.BaseFragment
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import todo2.DatePickerDialogFragment as BuildWorkspaceTemplatePreviewFragment

/**
 * Implements the dialog result listener so the picker's clear action reaches onClearClick.
 */
class AdditionalOptionsFragment : BaseFragment(),
    BuildWorkspaceTemplatePreviewFragment.OnDialogResultListener {
    /**
     * Not saved with the fragment; after recreation NewTodoFragment assigns it again, and any read
     * before that throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel: NewTodoViewModel
    private lateinit var etRemindMe: TextInputEditText

    companion object {
        /**
         * Create the AdditionalOptionsFragment for the given view model
         */
        fun <T : ActionViewModel<*>> newInstance(viewModel: T): Fragment {
            return AdditionalOptionsFragment().apply {
                // The cast throws ClassCastException unless the given view model is a
                // NewTodoViewModel.
                this.viewModel = viewModel as NewTodoViewModel
            }
        }
    }

    // requestType 1: edit control, 2: complete control; type 0: anyone, 10: internal, 20: assignee
    private fun toRadioId(requestType: Int, type: Int): Int {
        // Unknown request types or values give 0, which callers treat as no button to check; for
        // example (1, 20) gives 0 because edit control has no assignee button.
        return when (requestType) {
            1 -> when (type) {
                0 -> R.id.radio_btn_todo_edit_control_anyone
                10 -> R.id.radio_btn_todo_edit_control_internal
                else -> 0
            }
            2 -> when (type) {
                0 -> R.id.radio_btn_todo_complete_control_anyone
                10 -> R.id.radio_btn_todo_complete_control_internal
                20 -> R.id.radio_btn_todo_complete_control_assignee
                else -> 0
            }
            else -> 0
        }
    }

    private fun toControlType(requestType: Int, checkedId: Int): Int {
        // Inverse of toRadioId; any unmatched id, such as -1 when a RadioGroup is cleared, maps to
        // 0 (anyone). Example: (2, complete_control_assignee) gives 20.
        return when (requestType) {
            1 -> when (checkedId) {
                R.id.radio_btn_todo_edit_control_anyone -> 0
                R.id.radio_btn_todo_edit_control_internal -> 10
                else -> 0
            }
            2 -> when (checkedId) {
                R.id.radio_btn_todo_complete_control_anyone -> 0
                R.id.radio_btn_todo_complete_control_assignee -> 20
                R.id.radio_btn_todo_complete_control_internal -> 10
                else -> 0
            }
            else -> 0
        }
    }

    private fun onRemindDateClick(view: View) {
        Log.d("AdditionalOptionsFragment", "onViewCreated: set reminder date")
        // Opens the picker at the current reminder time; the chosen time comes back through the
        // lambda to onRemindDateSet.
        ReminderPicker.show(
            context,
            this,
            viewModel.reminderTime,
            "REMIND_DATE_PICKER",
            this
        ) { reminderTime -> onRemindDateSet(reminderTime) }
    }

    private fun onRemindDateSet(reminderTime: Long) {
        // Stored before refreshing so updateRemindMeText reads the new time.
        viewModel.reminderTime = reminderTime
        updateRemindMeText()
    }

    private fun onEditControlChecked(group: RadioGroup, checkedId: Int) {
        viewModel.editableControl = toControlType(1, checkedId)
    }

    private fun onCompleteControlChecked(group: RadioGroup, checkedId: Int) {
        viewModel.completableControl = toControlType(2, checkedId)
    }

    private fun updateRemindMeText() {
        // A time of 0 means no reminder and leaves the field empty.
        if (viewModel.reminderTime != 0L) {
            etRemindMe.setText(
                getString(
                    R.string.remind_me_on,
                    AndroidUtils.formatFileSize(viewModel.reminderTime)
                )
            )
        } else {
            etRemindMe.setText("")
        }
    }

    override fun onClearClick(tag: String?, edited: View?) {
        // reset the remindTime to 0
        if ("REMIND_DATE_PICKER" == tag) {
            viewModel.reminderTime = 0
            updateRemindMeText()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops items added by the host, so this screen shows only what super adds.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_todo_additional_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Needed for onCreateOptionsMenu to be called for this fragment.
        super.setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)
        etRemindMe = view.findViewById(R.id.et_remind_me)
        etRemindMe.setOnClickListener { view -> onRemindDateClick(view) }
        // Skipped for 0 or negative times, so the field keeps its layout default.
        if (viewModel.reminderTime > 0) {
            updateRemindMeText()
        }
        val groupEdit = view.findViewById<RadioGroup>(R.id.radio_group_todo_edit_control)
        val groupComplete =
            view.findViewById<RadioGroup>(R.id.radio_group_todo_complete_control)
        val radioInternal =
            view.findViewById<RadioButton>(R.id.radio_btn_todo_complete_control_internal)

        // the first assignee decides whether INTERNAL can be selected
        val canSelectInternal = if (viewModel.assignees.isNotEmpty()) {
            // A null assignee, or one whose isUnknownType is not true, disables the internal
            // button; with no assignees it stays enabled. Only the complete-control internal
            // button is affected, not the edit one.
            viewModel.assignees[0].assignee?.isUnknownType == true
        } else {
            true
        }
        Log.d(
            "AdditionalOptionsFragment",
            "onViewCreated: canSelectInternal=$canSelectInternal",
        )
        radioInternal.isEnabled = canSelectInternal
        // Listeners are attached before the initial check calls below, so those calls fire them
        // and write the mapped value back; for example editableControl 10 checks the internal
        // button, which stores 10 again.
        groupEdit.setOnCheckedChangeListener { group, checkedId ->
            onEditControlChecked(
                group,
                checkedId,
            )
        }
        groupComplete.setOnCheckedChangeListener { group, checkedId ->
            onCompleteControlChecked(
                group,
                checkedId,
            )
        }
        val editRadioId = toRadioId(1, viewModel.editableControl)
        // With 0, no button is checked and the stored value is left unchanged.
        if (editRadioId != 0) {
            groupEdit.check(editRadioId)
        }
        val completeRadioId =
            toRadioId(2, viewModel.completableControl)
        if (completeRadioId != 0) {
            groupComplete.check(completeRadioId)
        }

        // hide the edit and complete control for external users
        val editControlsGroup =
            view.findViewById<Group>(R.id.edit_controls_group)
        // Guests see neither control group; the stored control values are not changed here.
        editControlsGroup.visibility =
            if (SessionManager.getInstance().permissions.isGuest) View.GONE else View.VISIBLE
    }
}
