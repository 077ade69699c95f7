package acknowledgement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.mvp.MxFragment
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.binder.ui.action.TransactionViewModel
import app.image.DateFormatUtils
import com.belrazo.mepsdk.R
import com.google.android.material.textfield.TextInputEditText
import todo.ReminderPicker
import todo2.DatePickerDialogFragment as PickerDialog

/**
 * The additional options of a new action (approval, acknowledgement, file request...): when
 * to remind me of it. Shown from the new-action screen's "Additional options" when the action
 * has options.
 */
class AdditionalOptionsFragment : MxFragment(), PickerDialog.OnDialogResultListener {
    private lateinit var viewModel: ActionViewModel<*>
    private var etRemindMe: TextInputEditText? = null

    companion object {
        /** Whether the action offers any of these options. */
        fun hasOptions(viewModel: ActionViewModel<*>): Boolean =
            viewModel is TransactionViewModel && viewModel.isReminderRequired()

        fun <T : ActionViewModel<*>> newInstance(viewModel: T): Fragment {
            return AdditionalOptionsFragment().apply { this.viewModel = viewModel }
        }
    }

    /** The new-action screen hands the view model again after a recreation. */
    fun setViewModel(viewModel: ActionViewModel<*>) {
        this.viewModel = viewModel
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_transaction_todo_additional_options, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Only this screen's options show while it is on top.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)
        etRemindMe = view.findViewById(R.id.et_remind_me)
        etRemindMe?.setOnClickListener {
            ReminderPicker.show(context, this, viewModel.sessionState.reminderTime, "REMIND_DATE_PICKER", this) { time: Long ->
                viewModel.sessionState.reminderTime = time
                updateRemindMeText()
            }
        }
        updateRemindMeText()
    }

    private fun updateRemindMeText() {
        val time = viewModel.sessionState.reminderTime
        etRemindMe?.setText(if (time > 0L) getString(R.string.remind_me_on, DateFormatUtils.formatDateTime(time)) else "")
    }

    override fun onClearClick(tag: String?, view: View?) {
        if ("REMIND_DATE_PICKER" == tag) {
            viewModel.sessionState.reminderTime = 0L
            updateRemindMeText()
        }
    }
}
