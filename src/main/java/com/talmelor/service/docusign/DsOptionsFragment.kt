/*
 * Shows two option rows. One pushes DSFoldersFragment onto the back stack. The other starts
 * NewEnvelopeActivity and then finishes the host activity. The workflow step and step position are
 * read from this fragment's arguments, the bundle passed to newInstance, and whether a
 * WorkflowStepVO is present there decides which intent factory method is used. The keyword comes
 * from the activity-scoped TemplateListViewModel, which onCreate fetches before the view and its
 * click listeners exist.
 */
package com.talmelor.service.docusign

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import app.model.WorkflowStep
import app.mvp.MxFragment
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.mepsdk.R
import docusign.TemplateListViewModel
import parcel.ParcelUtils

class DsOptionsFragment : MxFragment() {

    private lateinit var viewModel: TemplateListViewModel

    private lateinit var templateOptionLayout: ConstraintLayout

    private lateinit var anchorTagLayout: ConstraintLayout

    companion object {
        @JvmStatic
        fun newInstance(args: Bundle?): DsOptionsFragment {
            val fragment = DsOptionsFragment()
            fragment.arguments = args
            return fragment
        }
    }

    // Falls back to 100 when no step position was passed in
    private fun getStepPosition(): Int {
        // If the key holds a value that is not an Int, the result is also the getInt default of
        // 100.
        return if (requireArguments().containsKey("step_position")) {
            requireArguments().getInt("step_position", 100)
        } else {
            100
        }
    }

    @Suppress("DEPRECATION")
    private fun getWorkflowStep(): WorkflowStep? {
        val bundle = arguments
        val parcelable: Parcelable? = if (bundle != null) {
            // The typed getParcelable overload exists from API 33. Older versions use the
            // deprecated untyped call, hence the suppression.
            if (Build.VERSION.SDK_INT >= 33) {
                bundle.getParcelable("WorkflowStepVO", Parcelable::class.java)
            } else {
                bundle.getParcelable<Parcelable>("WorkflowStepVO") as? Parcelable
            }
        } else {
            null
        }
        // The unwrapped value is cast to a nullable WorkflowStepVO, so a missing bundle or key
        // yields a null step. Otherwise the value is converted with toWorkflowStep.
        val stepVo = ParcelUtils.unwrap(parcelable) as WorkflowStepVO?
        return stepVo?.toWorkflowStep()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the same activity scope as DsIntegrationFragment, so both fragments share one
        // TemplateListViewModel and its keyword.
        viewModel = ViewModelProvider(requireActivity()).get(TemplateListViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ds_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        templateOptionLayout = view.findViewById(R.id.layout_option_template)
        templateOptionLayout.setOnClickListener {
            openFolders(it)
        }
        anchorTagLayout = view.findViewById(R.id.layout_option_anchor_tag)
        anchorTagLayout.setOnClickListener {
            launchNewEnvelope(it)
        }
    }

    /**
     * Adds the folders page over the container under the tag "DSFoldersFragment" instead of
     * replacing the current page. It is recorded on the back stack so that Back removes it. Null
     * arguments become an empty Bundle.
     */
    private fun openFolders(common: View) {
        parentFragmentManager
            .beginTransaction()
            .add(R.id.fragment_container, DSFoldersFragment.newInstance(arguments ?: Bundle()), "DSFoldersFragment")
            .addToBackStack(null)
            .commit()
    }

    private fun launchNewEnvelope(view: View) {
        val workflowStep = getWorkflowStep()
        // Without a workflow step, the anchor-tag intent takes the keyword as it is, possibly
        // null. With a step, the keyword is asserted non-null, and the step is read from the
        // arguments again along with the step position.
        val launchIntent = if (workflowStep == null) {
            val context = requireContext()
            NewEnvelopeActivity.factory.createAnchorTagIntent(context, viewModel.keyword)
        } else {
            val context = requireContext()
            NewEnvelopeActivity.factory.createStepAnchorIntent(context, viewModel.keyword!!,
                70,
                getWorkflowStep()!!,
                getStepPosition()
            )
        }
        // The host activity finishes right after the envelope activity starts, so Back from that
        // activity does not return here.
        startActivity(launchIntent)
        activity?.finish()
    }
}
