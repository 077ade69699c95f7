/*
 * Shows a form for creating or editing a workflow milestone and commits it through
 * MilestoneViewModel. When the view is created, it first fills the view model from the fragment
 * arguments. It then observes commit state and file errors, sets up the toolbar, and pre-fills the
 * title and description when an existing milestone was passed. The toolbar's action item is a
 * custom button labelled Save or Create; tapping it copies both text fields into the view model's
 * session state and calls commit. While the commit runs, a progress view replaces the button;
 * success finishes the activity, and failure rebuilds the menu so the button returns.
 */
package app.milestone

import parcel.ParcelUtils
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.action.ActionStatus
import com.belrazo.binder.ui.action.CommitErrorDialogs
import com.belrazo.binder.ui.vo.WorkflowMilestoneVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import app.model.Board
import app.mvp.MxFragment

class NewMilestoneFragment : MxFragment(), TextWatcher {

    private lateinit var viewModel: MilestoneViewModel

    /**
     * Kept so the commit observer can swap this item's action view for a progress indicator; it
     * stays null until onCreateOptionsMenu runs.
     */
    private var saveMenuItem: MenuItem? = null
    private lateinit var titleInput: TextInputEditText
    private lateinit var descriptionInput: TextInputEditText

    companion object

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_new_milestone, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Set HasMenu to true
        setHasOptionsMenu(true)

        // The view model is scoped to this fragment, and initViewModel must run before currentItem
        // is read below, because it sets currentItem from the arguments.
        viewModel = ViewModelProvider(this).get(MilestoneViewModel::class.java)
        initViewModel()

        viewModel.commitState.observe(viewLifecycleOwner, FunctionObserver { status ->
            when (status) {
                ActionStatus.COMMITTING -> {
                    //Start the loading animation
                    saveMenuItem?.setActionView(R.layout.toolbar_item_progress)
                }
                ActionStatus.COMMITTED -> {
                    // A successful commit closes the whole hosting activity, not just this
                    // fragment.
                    requireActivity().finish()
                }
                ActionStatus.FAILED -> {
                    // Rebuilding the menu calls onCreateOptionsMenu again, which puts a fresh
                    // button back in place of the progress view.
                    getHostActivity()?.invalidateOptionsMenu()
                }
                else -> {
                    Log.d("", "onViewCreated: unknown status!")
                }
            }
        })

        //Listen to events here
        viewModel.fileErrorEvent.observe(viewLifecycleOwner, FunctionObserver { error ->
            CommitErrorDialogs.showCommitErrorDialog(error, requireContext(),
                viewModel) {
                requireActivity().finish()
            }
        })

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        (requireActivity() as AppCompatActivity).setSupportActionBar(toolbar)
        (requireActivity() as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

        //Set close button
        toolbar.setNavigationOnClickListener {
            onCloseClicked(it)
        }

        // A passed-in milestone means edit mode; the same check picks the button label in
        // onCreateOptionsMenu.
        if (viewModel.currentItem != null) {
            toolbar.title = getString(R.string.edit_milestone)
        } else {
            toolbar.title = getString(R.string.new_milestone)
        }

        val emailInputLayout: TextInputLayout = view.findViewById(R.id.ti_title)
        emailInputLayout.setHint(getString(R.string.Title) + "*")
        titleInput = view.findViewById(R.id.et_title)
        descriptionInput = view.findViewById(R.id.et_description)

        val milestone = viewModel.currentItem
        if (milestone != null) {
            titleInput.setText(milestone.name)
            descriptionInput.setText(milestone.description)
        }

        //Listen to Title and Description changed
        titleInput.addTextChangedListener(this)
        descriptionInput.addTextChangedListener(this)
    }

    private fun onCloseClicked(view: View) {
        requireActivity().finish()
    }

    private fun saveMilestone() {
        Log.d("", "performCreate: ")
        // Text is copied into sessionState only here, right before commit, so the view model does
        // not see edits in the fields until save is tapped.
        viewModel.sessionState.title = titleInput.text.toString()
        viewModel.sessionState.description = descriptionInput.text.toString()

        viewModel.commit()
    }

    //Helpers
    private fun setupOptionsMenu() {

    }

    private val actionObject: Parcelable?
        private get() {
            val bundle = requireArguments()
            // From API 33 the class-typed getParcelable overload is used, and older releases fall
            // back to the untyped call; both return null when the key is absent.
            return if (Build.VERSION.SDK_INT >= 33) {
                bundle.getParcelable("action_obj", Parcelable::class.java)
            } else {
                bundle.getParcelable<Parcelable>("action_obj")
            }
        }
    private val currentStep: Parcelable?
        private get() {
            val bundle = requireArguments()
            return if (Build.VERSION.SDK_INT >= 33) {
                bundle.getParcelable("current_step", Parcelable::class.java)
            } else {
                bundle.getParcelable<Parcelable>("current_step")
            }
        }
    private val destBinderId: String
        /**
         * A missing argument falls back to an empty string here and to 100 for the step position
         * below.
         */
        private get() = requireArguments().getString("dest_binder_id", "")
    private val newStepPosition: Int
        private get() = requireArguments().getInt("new_step_position", 100)

    //Init ViewModel
    private fun initViewModel() {
        Log.d("", "initViewModel: ")
        //Get param from arguments
        viewModel.currentItem = (ParcelUtils.unwrap(actionObject) as WorkflowMilestoneVO?)?.toMilestone()
        viewModel.pendingStep = (ParcelUtils.unwrap(currentStep) as WorkflowStepVO?)?.toWorkflowStep()
        viewModel.newStepPosition = newStepPosition
        viewModel.binder = Board(destBinderId)
    }

    private fun onSaveClicked(view: View) {
        saveMilestone()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first stops repeated calls, such as after invalidateOptionsMenu on failure,
        // from stacking duplicate items.
        menu.clear()
        inflater.inflate(R.menu.menu_new_action, menu)
        val item = menu.findItem(R.id.menu_item_next)
        saveMenuItem = item

        //Create a custom view for the "Save" / "Create" button
        val button = ActionButtonView(requireContext())
        button.text = if (viewModel.currentItem != null) {
            getString(R.string.Save)
        } else {
            getString(R.string.Create)
        }

        button.setOnClickListener { v -> onSaveClicked(v) }
        // The button becomes the item's visible content, so taps reach onSaveClicked through the
        // button's own listener.
        item.actionView = button
        setupOptionsMenu()
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * These watcher callbacks do nothing; the field text is read only when saving.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable?) {
    }
}
