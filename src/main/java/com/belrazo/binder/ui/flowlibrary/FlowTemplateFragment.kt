/*
 * Shows a workflow template in a read-only step view built on AddStepFragment. newInstance stores
 * the given template as a parcel in the arguments bundle under "UserBinderVO".
 * getUserBinderFromArguments reads it back when a step preview is prepared, so the preview can
 * carry the template's role label map. Load errors 403 and 404 close the page, and refresh does
 * nothing.
 */
package com.belrazo.binder.ui.flowlibrary

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import app.conversation.AddStepFragment
import app.model.User
import app.model.UserBinder
import app.model.WorkflowStep
import com.belrazo.binder.ui.vo.UserBinderVO
import org.parceler.Parcels

class FlowTemplateFragment : AddStepFragment() {
    /**
     * Set to true in init and never changed afterwards, so shouldShowBlankWorkspace always answers
     * true.
     */
    private val showBlankWorkspace: Boolean

    init {
        showBlankWorkspace =
            true
    }

    override fun refresh() {}

    override fun isEditable(): Boolean {
        return false
    }

    override fun shouldShowBlankWorkspace(): Boolean {
        return showBlankWorkspace
    }

    override fun getStepAssignees(step: WorkflowStep): List<User> {
        return step.getAllAssignees(true, true)
    }

    override fun onLoadError(code: Int, message: String?) {
        // Only these two access errors close the page; any other code is ignored here and the page
        // stays open.
        if (code == 403 || code == 404) {
            // Blocked, user cannot access this template.
            closePage()
        }
    }

    override fun onPrepareStepPreview(step: WorkflowStep, args: Bundle?) {
        // args may be null; then neither the preview type nor the role labels are stored.
        args?.putInt("workflow_preview_type", 100)
        if (getUserBinderFromArguments() != null) {
            // Each call decodes the bundle anew, so parent is still typed as nullable here.
            val parent = getUserBinderFromArguments()
            // Set the role label map from parent item.
            val map = parent?.getWorkflow()?.roleLabelMap
            if (map != null && args != null) {
                args.putParcelable("workflow_role_labels", Parcels.wrap(map))
            }
        }
    }

    private fun getUserBinderFromArguments(): UserBinder? {
        val parcelable: Parcelable? = if (arguments != null) {
            // From API 33 (TIRAMISU) the typed getParcelable overload is used; older releases fall
            // back to the untyped one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments!!.getParcelable(
                    "UserBinderVO",
                    Parcelable::class.java
                )
            } else {
                arguments!!.getParcelable("UserBinderVO")
            }
        } else {
            null
        }
        val parcel: UserBinderVO? = Parcels.unwrap(parcelable)
        return parcel?.toUserBinder()
    }

    companion object {
        fun newInstance(template: UserBinder?): Fragment {
            val fragment = FlowTemplateFragment()
            // With a null template no arguments are set, so later step previews get no role label
            // map.
            if (template != null) {
                val args = Bundle()
                val parcel = UserBinderVO()
                parcel.copyFrom(template)
                args.putParcelable(
                    "UserBinderVO",
                    Parcels.wrap(parcel)
                )
                fragment.setArguments(args)
            }
            return fragment
        }
    }
}
