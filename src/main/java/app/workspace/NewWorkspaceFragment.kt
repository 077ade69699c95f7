/*
 * Screen for editing a workspace's title, description and due date. onViewCreated builds a
 * WorkspaceViewModel from the Board passed in the arguments, fills the fields, and observes
 * savingState to show progress and close the activity once saving completes. Every text change and
 * date pick runs updateSaveButton. That method enables the Save action view, which
 * onCreateOptionsMenu installs, only when something differs from the view model's stored values.
 * The picked due date lives in viewModel.binderId, not in the text field, so the field's text is
 * only for display.
 */
package app.workspace

import parcel.ParcelHelper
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
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.calendar2.DatePickerDialog
import app.chatdata.Resource
import app.common.TimeUtils
import app.core2.ApplicationDelegate
import app.image.BinderUtil
import app.model.Board
import app.mvp.MxFragment
import theme.ThemeColors
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import java.util.Calendar
import java.util.Locale

/**
 * Registers itself as the TextWatcher on both text fields, so every keystroke re-checks the Save
 * button.
 */
class NewWorkspaceFragment: MxFragment(), TextWatcher {

    private lateinit var etTitle: TextInputEditText
    private lateinit var etDescription: TextInputEditText
    private lateinit var etDueDate: TextInputEditText
    /**
     * Null until onCreateOptionsMenu runs, so updateSaveButton uses a safe call and changes
     * nothing before the menu exists.
     */
    private var saveMenuItem: MenuItem? = null

    private lateinit var viewModel: WorkspaceViewModel

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.menu_new_action, menu)
        // The !! fails fast if menu_new_action has no menu_item_next; the item is kept so
        // updateSaveButton can reach the button placed in its action view.
        val item = menu.findItem(R.id.menu_item_next).also {
            saveMenuItem = it
        }!!
        ActionButtonView(requireContext()).apply {
            text = getString(R.string.Save)
            setOnClickListener {
                val title = etTitle.text.toString()
                val description = etDescription.text.toString()
                // Sends the raw, untrimmed field text; no due date is passed here because the view
                // model already holds it in binderId.
                viewModel.saveWorkspace(title, description)
            }
        }.also {
            item.actionView = it
        }
        // Runs after the action view is attached, so a freshly built button starts with the
        // enabled state that matches the current text.
        updateSaveButton()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_new_blank_workspace, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val boardObject = getBinderObject()
        // The view model must exist and hold the board before the setText calls below, because
        // those calls fire onTextChanged, and updateSaveButton reads the view model.
        viewModel = ViewModelProvider(this).get(WorkspaceViewModel::class.java)
        viewModel.setBinder(boardObject)
        // REQUESTING shows the floating progress view; COMPLETED hides it and finishes the
        // activity; any other status only hides it and leaves the screen open for another try.
        viewModel.savingState.observe(viewLifecycleOwner) { state ->
            when (state.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    super.ensureFloatView()
                }
                Resource.ResourceStatus.COMPLETED -> {
                    super.hideFloatingView()
                    requireActivity().finish()
                }
                else -> {
                    super.hideFloatingView()
                }
            }
        }
        super.setHasOptionsMenu(true)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        (requireActivity() as AppCompatActivity).setSupportActionBar(toolbar)
        (requireActivity() as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            requireActivity().finish()
        }
        toolbar.title = getString(R.string.Edit_Workspace_Info)

        view.findViewById<TextInputLayout>(R.id.ti_title).apply {
            hint = getString(R.string.workspace_title)
        }
        view.findViewById<TextInputLayout>(R.id.ti_description).apply {
            hint = getString(R.string.hint_ws_description)
            helperText = getString(R.string.helper_text_for_description_field)
        }.also {
            etTitle = view.findViewById(R.id.et_title)
            etDescription = view.findViewById(R.id.et_description)
            etTitle.addTextChangedListener(this)
            etDescription.addTextChangedListener(this)
            val dueDateLayout = view.findViewById<TextInputLayout>(R.id.ti_workspace_due_date).apply {
                hint = getString(R.string.Workspace_Due_Date)
            }
            etDueDate = view.findViewById(R.id.et_workspace_due_date)

            etDueDate.setOnClickListener {
                val calendar = Calendar.getInstance()
                // The picker opens on the later of the stored due date and now; for example,
                // binderId 0 (no date) opens on today.
                val startTime = viewModel.binderId.coerceAtLeast(System.currentTimeMillis())
                calendar.timeInMillis = startTime.coerceAtLeast(viewModel.binderId)
                showDatePicker(calendar)
            }

            // With no board in the arguments, the fields stay empty and both layouts keep the
            // visibility set in the layout file.
            if (boardObject != null) {
                etTitle.setText(BinderUtil.getChannelDisplayName(boardObject))
                if (!boardObject.description.isNullOrEmpty()) {
                    etDescription.setText(boardObject.description)
                }
                // A dueDate of 0 or less counts as unset, so the field stays blank.
                if (boardObject.dueDate > 0) {
                    etDueDate.setText(
                        DateUtils.formatDateTime(
                            requireContext(),
                            boardObject.dueDate,
                            131076
                        )
                    )
                }

                // Here it is the description layout from the enclosing also; the description and
                // due date inputs are shown only for board-type objects.
                it.visibility = if (boardObject.isBoardType) View.VISIBLE else View.GONE
                dueDateLayout.visibility = if (boardObject.isBoardType) View.VISIBLE else View.GONE
            }
        }


    }

    /**
     * Reads the BinderObjectVO parcelable argument, unwraps it with ParcelHelper and converts it
     * to a Board; returns null when the unwrapped value is null.
     */
    private fun getBinderObject(): Board? {
        val binderObjectVO = ParcelHelper.unwrap(arguments?.getParcelable("BinderObjectVO")) as BinderObjectVO?
        return binderObjectVO?.toBinderObject()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        updateSaveButton()
    }

    override fun afterTextChanged(s: Editable?) {

    }

    // Saving is enabled only when the title, description or due date differs from the stored one
    private fun updateSaveButton() {
        // Both new values are trimmed before comparing, while the stored values are compared as
        // they are.
        val newTitle = etTitle.text?.let { it.trim() }
        val oldTitle = viewModel.displayTitle2
        val newDescription = etDescription.text?.let { it.trim() }
        val oldDescription = viewModel.binderTitle

        val saveButton = saveMenuItem?.actionView

        // Checks in order: a non-empty title that differs from displayTitle2, then a description
        // that differs from binderTitle, then binderId differing from binderVersion. A cleared
        // title on its own does not enable saving, but a cleared title together with a changed
        // description still does.
        saveButton?.isEnabled = if(!TextUtils.isEmpty(newTitle) && !TextUtils.equals(oldTitle, newTitle)) true else if(!TextUtils.equals(oldDescription, newDescription)) true else viewModel.binderId != viewModel.binderVersion
    }

    private fun showDatePicker(selectedDate: Calendar) {

        // Sets the picker's minimum to now, so no date before today can be picked.
        val minDate = Calendar.getInstance().also {
            it.timeInMillis = System.currentTimeMillis()
        }

        // Clear appears only while a due date is set (binderId not 0); the buttons get null
        // listeners, so any result is handled in setOnDateSelectedListener.
        val dateBuilder = DatePickerDialog.Builder(requireContext())
            .setSelectionMode(1)
            .setButtonTextColor(ThemeColors.getColor(requireContext(), R.attr.colorPrimary, 0))
            .setPositiveButton(ApplicationDelegate.getString2(R.string.OK).uppercase(Locale.getDefault()), null as View.OnClickListener?)
            .setNegativeButton(ApplicationDelegate.getString2(R.string.Cancel).uppercase(Locale.getDefault()), null as View.OnClickListener?)
            .setMinDate(minDate)
            .setInitialDate(selectedDate)
            .setDialogTitle(ApplicationDelegate.getString2(R.string.Select_Date))
            .setNeutralButton(if (viewModel.binderId != 0L) ApplicationDelegate.getString2(R.string.Clear).uppercase(Locale.getDefault()) else null, null as View.OnClickListener?)
            .setOnDateSelectedListener { year, month, dayOfMonth, selected ->
                if (selected) {
                    val selectedDateTime = Calendar.getInstance()
                    // set changes only the year, month and day, so the time of day comes from the
                    // current moment before the value goes to TimeUtils.adjustToWorkStart.
                    selectedDateTime.set(year, month, dayOfMonth)
                    etDueDate.setText(DateUtils.formatDateTime(requireContext(), selectedDateTime.timeInMillis, 131076))
                    viewModel.binderId = TimeUtils.adjustToWorkStart(selectedDateTime.timeInMillis)
                } else {
                    // An unselected result clears both the text and binderId; 0 is the value this
                    // screen treats as no due date.
                    etDueDate.setText("")
                    viewModel.binderId = 0
                }
                // Re-checked because binderId feeds the last condition in updateSaveButton.
                updateSaveButton()
            }

        dateBuilder.show()
    }

}
