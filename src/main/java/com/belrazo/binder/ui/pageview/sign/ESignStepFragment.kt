/*
 * Reuses the signee assignment screen as the first e-sign step. Once the signature loads it calls
 * prepareSigning, it shows a Next button in the action slot, and it resets editing state before
 * going back.
 */
package com.belrazo.binder.ui.pageview.sign

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import app.assignee.SigneeAssignFragment
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R

class ESignStepFragment : SigneeAssignFragment() {

    companion object {

        @JvmStatic
        fun newInstance(bundle: Bundle?): ESignStepFragment {
            return ESignStepFragment().apply {
                arguments = Bundle().apply {
                    bundle?.let { putAll(it) }
                }
            }
        }
    }

    override fun onSignatureLoaded() {
        prepareSigning(signatureFile)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        // The base class rebuilds the menu after the clear, and its action item's view is then
        // replaced.
        super.onCreateOptionsMenu(menu, inflater)
        // show a "Next" button on the action item
        actionMenuItem?.let { sendItem ->
            sendItem.actionView = ActionButtonView(requireContext()).apply {
                text = getString(R.string.Next)
                // Calls the base class's handler directly with the action item, as a tap on the
                // Next button.
                setOnClickListener { super@ESignStepFragment.onOptionsItemSelected(actionMenuItem) }
            }
        }
        updateActionMenu(true)
    }

    override fun onBackClick(v: View?) {
        resetEditingState()
        getHostActivity()?.onBackPressed()
    }
}
