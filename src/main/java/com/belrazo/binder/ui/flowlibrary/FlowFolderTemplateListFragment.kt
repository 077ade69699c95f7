/*
 * Shows the templates of one folder inside the flow template library. reloadTemplateList shows the
 * progress view, asks viewModel to load folder templates, and then hides the progress view and
 * refreshes the empty state. observeTemplates pushes each non-null folderItems list into
 * templatesAdapter, and templateList reads the same live data.
 */
package com.belrazo.binder.ui.flowlibrary

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.binder.ResultCallback2
import com.belrazo.util.Log
import app.model.UserBinder

class FlowFolderTemplateListFragment : FlowTemplateListFragment() {

    override fun reloadTemplateList() {
        Log.d(TAG, "reloadTemplateList: ")
        progress.setVisibility(View.VISIBLE)
        // Success and error run the same two steps, so a failed load shows only as the empty state
        // from whatever list is present.
        viewModel.loadFolderTemplates(object : ResultCallback2<Void?> {
            override fun onResult(response: Void?) {
                progress.setVisibility(View.GONE)
                updateEmptyState()
            }

            override fun onError(errorCode: Int, message: String?) {
                progress.setVisibility(View.GONE)
                updateEmptyState()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun observeTemplates() {
        // clear the previous folder items before observing
        viewModel.folderItems.setValue(null)
        viewModel.folderItems.observe(viewLifecycleOwner) { list ->
            if (list != null) {
                templatesAdapter.currentList = list
                templatesAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Stays null until the first load completes or after the reset in observeTemplates.
     */
    override val templateList: List<UserBinder>?
        get() = viewModel.folderItems.value

    companion object {
        private const val TAG = "FlowFolderTemplateListFragment"

        fun newInstance(args: Bundle?): Fragment {
            val fragment = FlowFolderTemplateListFragment()
            fragment.setArguments(args)
            return fragment
        }
    }
}
