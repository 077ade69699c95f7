/*
 * Shows a form of input fields fetched through the shared IntegrationViewModel and moves to a
 * preview screen once preview data is ready. On view creation it observes the view model's
 * input-list and preview LiveData, then asks for the input list. A completed list rebuilds the
 * dropdown and text views, whose shared change listener keeps the toolbar Next button enabled only
 * while every view has text. Pressing Next commits the views' values into their fields and either
 * requests fresh preview data or, when nothing needs refetching, opens ActionPreviewFragment on
 * the back stack. The viewModel field must be set, as newInstance does, before the view is
 * created.
 */
package app.integration

import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.content.res.Resources
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.LinearLayoutCompat
import app.chatdata.Resource
import app.chatdata.Resource.ResourceStatus
import app.mvp.MxFragment
import app.signing.model.ChoiceField
import app.signing.model.CreateTransResponse
import app.signing.model.InputList
import app.signing.model.TextFieldData
import com.belrazo.binder.ui.action.ActionPreviewFragment
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import widget.input.DropDownInputView
import widget.input.InputView
import widget.input.TextInputView
import kotlin.math.roundToInt

class InputListFragment : MxFragment() {

    /**
     * Menu item whose action view is the Next button; null until onCreateOptionsMenu runs, so
     * enable updates made before then are skipped.
     */
    private var nextMenuItem: MenuItem? = null
    /**
     * Shared with the preview fragment; assigned by newInstance and handed again to an existing
     * preview fragment in onViewCreated.
     */
    lateinit var viewModel: IntegrationViewModel

    /**
     * Input views currently shown, in the order the input list returned them; rebuilt by
     * renderInputs.
     */
    private val inputViews = ArrayList<InputView>()

    private fun onNextClicked(view: View) {
        performNext()
    }

    /**
     * Fetches preview data when any value was edited, or when there is neither a current template
     * nor stored preview data; the preview observer then opens the preview on completion.
     * Otherwise the existing data is reused and the preview opens directly.
     */
    private fun performNext() {
        // Must run first so isFieldsChanged reflects the edits checked below.
        syncInputValues()

        if (viewModel.isFieldsChanged) {
            Log.d(LOG_TAG, "performNext: get preview data, fields changed")
            viewModel.retrievePreviewData()
        } else if (!viewModel.hasCurrentTemplate() && !viewModel.hasPreviewData()) {
            Log.d(LOG_TAG, "performNext: get preview data, creating")
            viewModel.retrievePreviewData()
        } else {
            Log.d(LOG_TAG, "performNext: go to preview page.")
            showPreview()
        }
    }

    /**
     * Hides the keyboard and clears focus, then builds the step list from the view model's
     * template or preview data before the preview fragment reads it.
     */
    private fun showPreview() {
        UIDeviceHelper.hideKeyboard(requireActivity())
        rootView.clearFocus()
        viewModel.loadInitialData()

        val fragment = ActionPreviewFragment.newInstance(viewModel)

        // Added over this fragment rather than replacing it, so Back returns to the filled-in
        // form.
        parentFragmentManager.beginTransaction()
            .add(R.id.fragment_container, fragment, "ActionPreviewFragment")
            .addToBackStack(null)
            .commit()

    }

    private fun syncInputValues() {
        // Modification is checked across all views before any value is committed.
        val changed = inputViews.any { it.isModified() }

        inputViews.forEach { it.commitValue() }

        // Read by performNext and reported by the view model's isCustomDataChanged.
        viewModel.isFieldsChanged = changed
    }

    /**
     * One listener instance shared by every input view; each change re-evaluates whether Next is
     * enabled.
     */
    private val inputListeners = object : InputView.OnInputChangedListener { override fun onInputChanged() {
        nextMenuItem?.actionView?.isEnabled = allInputsValid()
    } }

    /**
     * Also true for an empty list, so with no supported fields Next is enabled.
     */
    private fun allInputsValid(): Boolean {
        return inputViews.all { it.hasText() }
    }

    /**
     * Clears old views first so a repeated COMPLETED emission does not duplicate fields.
     */
    private fun renderInputs(inputListContainer: ViewGroup) {
        inputListContainer.removeAllViews()
        inputViews.clear()

        val info = viewModel.integrationInfo

        info?.data?.forEach {
            // Entries without a field are skipped.
            val inputField = it.field ?: return@forEach

            // Only the type strings Dropdown and TextInput produce views; any other type is
            // dropped, and each cast expects the field class to match its type string.
            val view: InputView? = when (inputField.getType()) {
                "Dropdown" -> DropDownInputView(requireContext()).apply {
                    bind(inputField as ChoiceField)
                }
                "TextInput" -> TextInputView(requireContext()).apply {
                    bind(inputField as TextFieldData)
                }
                else -> null
            }

            view?.let { inputViews.add(it) }

        }

        inputViews.forEach { input ->
            input.onInputChangedListener = inputListeners

            input.layoutParams = LinearLayoutCompat.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // A 24dp gap above each field; at density 2.0 this becomes 48px.
                topMargin = dpToPx(24.0f).roundToInt()
            }

            inputListContainer.addView(input)
        }

        // The menu may already exist, so the button state is refreshed once the views are in
        // place.
        nextMenuItem?.actionView?.isEnabled = allInputsValid()

    }

    /**
     * Converts using the system display metrics rather than this fragment's context resources.
     */
    fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp,
            Resources.getSystem().displayMetrics
        )
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Removes items added by the superclass or earlier passes so only one Next item exists.
        menu.clear()

        val menuItem = menu.add(
            2023,
            316,
            0,
            R.string.Next
        )
        // MenuItem.contentDescription is only available from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            menuItem.contentDescription = getString(R.string.Description_Next)
        }
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        // A custom action view replaces the plain menu title so its enabled state can track input
        // validity; its clicks go to performNext.
        val button = ActionButtonView(requireContext())
        button.text = getString(R.string.Next)
        button.setOnClickListener { v -> onNextClicked(v) }

        // Inputs may already be rendered when the menu is created, so the initial state is
        // computed here.
        button.isEnabled = allInputsValid()

        menuItem.actionView = button
        nextMenuItem = menuItem
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_integration_inputs, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Makes the host call onCreateOptionsMenu, which adds the Next item.
        super.setHasOptionsMenu(true)

        // A preview fragment restored on the back stack is given this fragment's view model.
        parentFragmentManager
            .findFragmentByTag("ActionPreviewFragment")?.let {
                if (it is ActionPreviewFragment) {
                    it.viewModel = viewModel
                }
            }

        val inputListContainer = view.findViewById<LinearLayoutCompat>(R.id.integration_inputs_container)
        val progressBar = view.findViewById<ProgressBar>(R.id.integration_progress)

        /**
         * Observer for [IntegrationViewModel.inputListLiveData]
         */
        val inputListObserver = LiveDataObserverWrapper<Resource<InputList>> {
            // REQUESTING shows the spinner, COMPLETED hides it and rebuilds the form, FAILED
            // disables Next and shows a generic alert.
            when (it.status) {
                ResourceStatus.REQUESTING -> progressBar.visibility = View.VISIBLE
                ResourceStatus.COMPLETED -> {
                    progressBar.visibility = View.GONE
                    renderInputs(inputListContainer)
                }
                ResourceStatus.FAILED -> {
                    progressBar.visibility = View.GONE
                    nextMenuItem?.actionView?.isEnabled = false
                    AndroidUtils.showSomethingWentWrongAlert(requireContext(), null)
                }
                else -> {
                    Log.d("InputList", "getInputListObserver: unknown state -> ${it.status}")
                }
            }
        }


        viewModel.inputListLiveData.observe(
            viewLifecycleOwner,
            inputListObserver
        )

        /**
         * Observer for [IntegrationViewModel.previewLiveData]
         */
        val previewDataObserver = LiveDataObserverWrapper<Resource<CreateTransResponse>?> {
            // Null is posted after a failure to clear the state, so it is ignored rather than
            // treated as a status.
            if (it == null) {
                Log.w("InputList", "onViewCreated: state is reset!")
                return@LiveDataObserverWrapper
            }

            when (it.status) {
                ResourceStatus.REQUESTING -> progressBar.visibility = View.VISIBLE
                ResourceStatus.COMPLETED -> {
                    progressBar.visibility = View.GONE

                    // Each view captures its current text before the preview opens.
                    inputViews.forEach { item ->
                        item.captureText()
                    }

                    showPreview()
                }

                ResourceStatus.FAILED -> {
                    progressBar.visibility = View.GONE
                    Log.d("InputList", "getPreviewDataObserver: unknown state -> ${it.status}")

                    // Code 403 gets the invalid-token message; any other failure code gets the
                    // generic alert.
                    if (it.code == 403) {
                        AndroidUtils.showErrorMessage(
                            requireContext(),
                            getString(R.string.integration_error_invalid_token)
                        )
                    } else {
                        AndroidUtils.showSomethingWentWrongAlert(requireContext(), null)
                    }

                    // Clears the LiveData so the FAILED value is not delivered again when the
                    // observer reattaches.
                    viewModel.previewLiveData.postValue(null)

                }
                else -> {}
            }
        }

        // Attached only while the view model holds no preview data.
        if (!viewModel.hasPreviewData()) {
            viewModel.previewLiveData.observe(
                viewLifecycleOwner,
                previewDataObserver
            )
        }


        // Returns the cached list at once when present, otherwise starts a fetch.
        viewModel.retrieveInputList()

    }

    companion object {

        private val LOG_TAG = InputListFragment::class.java.simpleName

        fun getLogTag(): String {
            return LOG_TAG
        }

        /**
         * Sets viewModel, which onViewCreated and the menu rely on.
         */
        fun newInstance(vm: IntegrationViewModel): InputListFragment {
            val fragment = InputListFragment()

            fragment.viewModel = vm

            return fragment
        }
    }
}
