/*
 * Lets the user choose which calendars of one connected Google or Outlook account are used, save
 * that choice, or disconnect the account. The fragment shares an activity-scoped
 * AvailabilityViewModel that holds the calendar type, the fetched calendarItems and the editable
 * selectedCalendarIds. onCreate sets the type from the arguments; onViewCreated seeds the
 * selection from calendarIds, starts queryCalendarList and observes three request results.
 * Checkbox changes edit selectedCalendarIds directly and refresh the Save button, and
 * onDestroyView clears the shared state because the view model outlives this screen.
 */
package com.belrazo.mepsdk.profile.fenvaria

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import availability2.AvailabilityViewModel
import app.signing.model.CalendarCredentials
import app.chatdata.Resource
import com.talmelor.central.auth.OAuthViewModel
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import dialog.AlertDialogBuilder
import kotlinx.coroutines.launch
import app.mvp.MxFragment

class DisconnectCalendarFragment : MxFragment() {

    /**
     * Scoped to the activity, so the same instance and its state survive after this fragment is
     * gone.
     */
    private lateinit var viewModel: AvailabilityViewModel
    private lateinit var recyclerView: RecyclerView
    private var doneMenuItem: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val parentActivity = requireActivity()
        viewModel = ViewModelProvider(parentActivity)[AvailabilityViewModel::class.java]
        // A missing "type" argument falls back to Google; any other value matches no branch below,
        // leaving the labels, checkboxes and disconnect action unset.
        val calendarType = requireArguments().getString("type", "calendar_type_google")
        viewModel.setCalendarType(calendarType)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_disconnect_calendar, container, false).also {
            // Stored in rootView, a field that comes from MxFragment.
            rootView = it
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first keeps the host's items from appearing next to the Save action.
        menu.clear()
        inflater.inflate(R.menu.menu_done, menu)
        doneMenuItem = menu.findItem(R.id.mi_done)

        doneMenuItem?.let { item ->
            val actionView = ActionButtonView(requireContext())
            actionView.text = getString(R.string.Save)
            actionView.setOnClickListener { saveChanges() }
            item.actionView = actionView
        }
        // The first enable state is set here; afterwards only checkbox changes update it.
        updateDoneButtonState()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run for onCreateOptionsMenu to be called at all.
        setHasOptionsMenu(true)

        val tvType = view.findViewById<TextView>(R.id.tv_type)
        val tvEmail = view.findViewById<TextView>(R.id.tv_email)
        when (viewModel.calendarType) {
            "calendar_type_google" -> {
                tvType.text = getString(R.string.Gmail)
            }

            "calendar_type_outlook" -> {
                tvType.text = getString(R.string.Outlook)
            }
        }
        // Credentials are optional, so the email label keeps its layout text when none were
        // passed.
        val credentials = getCredentials()
        credentials?.let {
            tvEmail.text = it.accountEmail
        }
        val progressBar = view.findViewById<ProgressBar>(R.id.cpi_progress)
        viewModel.disconnectResult.observe(viewLifecycleOwner) { response ->
            when (response?.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    progressBar.visibility = View.VISIBLE
                }

                Resource.ResourceStatus.COMPLETED -> {
                    progressBar.visibility = View.GONE
                    // A completed disconnect closes this screen.
                    parentFragmentManager.popBackStack()
                }

                else -> {
                    progressBar.visibility = View.GONE
                }
            }
        }
        val disconnectButton = view.findViewById<Button>(R.id.btn_disconnect)
        disconnectButton.setOnClickListener { showDisconnectConfirmation() }
        recyclerView = view.findViewById(R.id.recycler_view)
        val fixedLinearLayoutManager = FixedLinearLayoutManager(requireContext())
        recyclerView.layoutManager = fixedLinearLayoutManager
        // The adapter holds no list of its own; it reads viewModel.calendarItems, so the list must
        // be refreshed whenever those items change.
        recyclerView.adapter = CalendarEventAdapter()
        viewModel.calendarInfoResult.observe(viewLifecycleOwner) { response ->
            when (response.status) {
                Resource.ResourceStatus.REQUESTING -> progressBar.visibility = View.VISIBLE
                Resource.ResourceStatus.COMPLETED -> {
                    progressBar.visibility = View.GONE
                    // The whole list is redrawn because the adapter cannot tell which rows
                    // changed.
                    recyclerView.adapter?.notifyDataSetChanged()
                }

                Resource.ResourceStatus.FAILED -> {
                    progressBar.visibility = View.GONE
                }

                else -> {}
            }
        }
        // Leave the screen once the view model reports a completed request.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.requestFlow.collect { response ->
                when (response.status) {
                    Resource.ResourceStatus.REQUESTING -> {
                        progressBar.visibility = View.VISIBLE
                    }

                    Resource.ResourceStatus.COMPLETED -> {
                        progressBar.visibility = View.GONE
                        // Here the activity's back handling is used, where a completed disconnect
                        // pops the fragment back stack directly.
                        requireActivity().onBackPressed()
                    }

                    else -> {
                        progressBar.visibility = View.GONE
                    }
                }
            }
        }
        // Start the selection from the calendars already chosen.
        val selectedCalendarIds = viewModel.selectedCalendarIds
        // Clearing before adding drops edits left from an earlier visit, since the set lives in
        // the shared view model.
        selectedCalendarIds.clear()
        viewModel.calendarIds?.let {
            selectedCalendarIds.addAll(it)
        }
        // Runs after the observers are registered, so the REQUESTING state shows the progress bar.
        viewModel.queryCalendarList()
    }

    override fun onDestroyView() {
        // Resetting the results keeps a stale COMPLETED from closing the screen again when it is
        // next opened with the same view model.
        viewModel.disconnectResult.value = null
        viewModel.calendarInfoResult.value = null
        // Emptying the items and selection returns the shared view model to a clean state for the
        // next visit.
        viewModel.calendarItems.clear()
        viewModel.selectedCalendarIds.clear()
        super.onDestroyView()
    }

    private fun saveChanges() {
        // The result arrives through requestFlow, whose COMPLETED state closes the screen.
        viewModel.saveCalendarSelection()
    }

    private fun updateDoneButtonState() {
        // Save is enabled only while the view model reports a change in the calendar selection.
        if (viewModel.hasCalendarChanges()) {
            setDoneEnabled(true)
        } else {
            setDoneEnabled(false)
        }
    }

    private fun setDoneEnabled(enabled: Boolean) {
        // Does nothing until the menu exists, because doneMenuItem is still null.
        doneMenuItem?.actionView?.isEnabled = enabled
    }

    private fun showDisconnectConfirmation() {
        AlertDialogBuilder(requireContext())
            .setTitle(R.string.Confirm_to_disconnect)
            .setMessage(R.string.If_you_disconnect_we_will_not_be_able_to_check_your_availability_on_this_calendar_anymore)
            .setPositiveButton(R.string.Confirm) { _, _ ->
                val calendarType = viewModel.calendarType
                // The type string is mapped to the OAuth service constant; other types make
                // Confirm a no-op.
                when (calendarType) {
                    "calendar_type_google" -> viewModel.disconnect(OAuthViewModel.SERVICE_GOOGLE_CALENDAR)
                    "calendar_type_outlook" -> viewModel.disconnect(OAuthViewModel.SERVICE_OUTLOOK_CALENDAR)
                }
            }
            .setNegativeButton(R.string.Cancel, null)
            .show()
    }

    private fun getCredentials(): CalendarCredentials? {
        // Returns null when newInstance was called without credentials.
        return arguments?.getParcelable("credentials")
    }

    inner class CalendarEventAdapter : RecyclerView.Adapter<CalendarEventViewHolder>() {
        override fun getItemCount(): Int {
            return viewModel.calendarItems.size
        }

        override fun onBindViewHolder(holder: CalendarEventViewHolder, position: Int) {
            holder.bind(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CalendarEventViewHolder {
            // Inflated from the fragment's context, which exists while the fragment is attached.
            val view = LayoutInflater.from(context).inflate(R.layout.layout_calendar_event_list, parent, false)
            return CalendarEventViewHolder(view)
        }
    }

    inner class CalendarEventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val primaryText: TextView = itemView.findViewById(R.id.tv_primary)
        private val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)
        fun bind(position: Int) {
            // A recycled view still holds the listener of its previous item.
            checkBox.setOnCheckedChangeListener(null)
            // Position indexes the shared list, so it must match the count reported by
            // getItemCount.
            val calendarItem = viewModel.calendarItems[position]
            when (viewModel.calendarType) {
                "calendar_type_google" -> {
                    // The primary Google calendar shows a fixed label instead of its summary.
                    checkBox.text = if (calendarItem.isPrimary) getString(R.string.My_Calendar) else calendarItem.summary
                    // An empty selection is shown as every calendar checked, so a first uncheck
                    // starts from the full visible set.
                    checkBox.isChecked = if (viewModel.selectedCalendarIds.isEmpty()) true
                    else viewModel.selectedCalendarIds.contains(calendarItem.id)
                    primaryText.visibility = if (calendarItem.isPrimary) View.VISIBLE else View.GONE
                    // The primary calendar cannot be unchecked; its box stays shown as checked and
                    // disabled.
                    checkBox.isEnabled = !calendarItem.isPrimary
                }
                "calendar_type_outlook" -> {
                    checkBox.text = calendarItem.name
                    checkBox.isChecked = if (viewModel.selectedCalendarIds.isEmpty()) true
                    else viewModel.selectedCalendarIds.contains(calendarItem.id)
                    // Outlook marks its default calendar through isDefaultCalendar instead of an
                    // isPrimary flag.
                    primaryText.visibility = if (calendarItem.isDefaultCalendar()) View.VISIBLE else View.GONE
                    checkBox.isEnabled = !calendarItem.isDefaultCalendar()
                }
            }
            // Set only after isChecked is assigned, so binding does not record a change.
            checkBox.setOnCheckedChangeListener { _, checked ->
                if (checked) {
                    viewModel.selectedCalendarIds.add(calendarItem.id)
                } else {
                    // An empty selection means all calendars, so it is expanded before removal;
                    // with items A, B, C and an empty set, unchecking B leaves A and C selected.
                    if (viewModel.selectedCalendarIds.isEmpty()) {
                        viewModel.calendarItems.forEach { viewModel.selectedCalendarIds.add(it.id) }
                    }
                    viewModel.selectedCalendarIds.remove(calendarItem.id)
                }
                // Every toggle recomputes whether Save should be enabled.
                updateDoneButtonState()
            }
        }
    }

    companion object {
        /**
         * Builds the argument bundle that onCreate and getCredentials read; credentials are left
         * out when null.
         */
        fun newInstance(calendarType: String, credentials: CalendarCredentials?): Fragment {
            return DisconnectCalendarFragment().apply {
                arguments = Bundle().apply {
                    putString("type", calendarType)
                    credentials?.let { putParcelable("credentials", it) }
                }
            }
        }
    }
}
