package transaction.todo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import app.mvp.MxFragment
import todo.ReminderPicker
import todo2.DatePickerDialogFragment as PickerDialog

class TodoOptionsFragment : MxFragment(), PickerDialog.OnDialogResultListener {

    companion object {
        const val TAG = "fragment_additional_opts"

        @JvmField
        val FACTORY = Factory.INSTANCE
    }

    private lateinit var etRemindMe: TextInputEditText

    lateinit var viewModel: TodoViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_transaction_todo_additional_options,
            container, false
        )
    }

    /**
     * Removes every item already in the menu, so none shows while this panel is up.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Opting into the options menu is what makes onCreateOptionsMenu run.
        super.setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)
        etRemindMe = view.findViewById(R.id.et_remind_me)
        etRemindMe.setOnClickListener { onRemindMeClicked(it) }
        // Only a positive stored time fills the field at start.
        if (viewModel.sessionState.reminderTime > 0) {
            updateRemindMeText()
        }
    }

    private fun onRemindMeClicked(view: View) {
        Log.d("TransactionToDoOptionsFragment", "onViewCreated: set reminder date")
        // The tag REMIND_DATE_PICKER is how onClearClick recognises a clear from this picker; the
        // stored time is passed as the picker's starting value.
        ReminderPicker.show(context, this,
            viewModel.sessionState.reminderTime,
            "REMIND_DATE_PICKER", this
        ) { time: Long -> onReminderDatePicked(time) }
    }

    private fun onReminderDatePicked(time: Long) {
        viewModel.sessionState.reminderTime = time
        updateRemindMeText()
    }

    private fun updateRemindMeText() {
        // Zero means no reminder and blanks the field; any other value is formatted into the
        // remind_me_on string.
        if (viewModel.sessionState.reminderTime != 0L) {
            etRemindMe.setText(getString(R.string.remind_me_on,
                AndroidUtils.formatFileSize(viewModel.sessionState.reminderTime)))
        } else {
            etRemindMe.setText("")
        }
    }

    override fun onClearClick(tag: String?, view: View?) {
        if ("REMIND_DATE_PICKER" == tag) {
            viewModel.sessionState.reminderTime = 0L
            updateRemindMeText()
        }
    }

    class Factory private constructor() {
        fun <T : ActionViewModel<*>> newInstance(viewModel: T): Fragment {
            val fragment = TodoOptionsFragment()
            fragment.viewModel = viewModel as TodoViewModel
            return fragment
        }

        companion object {
            val INSTANCE = Factory()
        }
    }
}
