/*
 * Hosts a signing step that shows the user's signature file as a stamp and ignores the loaded
 * binder elements. It swaps the inherited action menu item for a "Finish" button, and a tap on
 * that button goes back through the parent's menu handling.
 */
package com.belrazo.binder.ui.pageview.sign

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import app.assignee.SigneeAssignFragment
import app.model.BinderElement
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R

class SignStampFragment : SigneeAssignFragment() {

    companion object {
        fun newInstance(args: Bundle?): SignStampFragment {
            val fragment = SignStampFragment()
            // The caller's arguments are copied into a fresh Bundle, so later edits to the passed
            // Bundle do not reach this fragment.
            fragment.arguments = Bundle().apply { putAll(args) }
            return fragment
        }
    }

    /**
     * Left empty, so elements loaded by the parent are never shown here.
     */
    override fun onElementsLoaded(elements: List<BinderElement>?) {
    }

    override fun onSignatureLoaded() {
        displayFile(getSignatureFile())
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Runs only when the parent supplies an action item; without one, no Finish button is
        // attached.
        actionMenuItem?.apply {
            val actionBtn = ActionButtonView(requireContext())
            actionBtn.setText(getString(R.string.Finish))
            // A button click calls onFinishClicked, which feeds the same item to
            // onOptionsItemSelected, so the parent's existing menu handling runs as if the item
            // itself were chosen.
            actionBtn.setOnClickListener(::onFinishClicked)
            setActionView(actionBtn)
        }
        setFinishEnabled(true)
    }

    private fun onFinishClicked(view: View) {
        onOptionsItemSelected(actionMenuItem)
    }
}
