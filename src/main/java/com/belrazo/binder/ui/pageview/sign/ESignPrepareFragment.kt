package com.belrazo.binder.ui.pageview.sign

import android.os.Bundle
import app.assignee.SigneeAssignFragment

/**
 * The prepare step of an e-sign file (ESignActivity launch type 3): the page viewer in field
 * assignment mode, for the wrapped BinderFileVO that the launch extras carry under "BinderFileVO".
 */
class ESignPrepareFragment : SigneeAssignFragment() {

    /** The file's pages in field assignment mode (signee strip, action item). */
    override fun onSignatureLoaded() {
        prepareSigning(signatureFile)
    }

    companion object {

        fun newInstance(bundle: Bundle?): ESignPrepareFragment {
            return ESignPrepareFragment().apply {
                arguments = Bundle().apply {
                    if (bundle != null) {
                        putAll(bundle)
                    }
                }
            }
        }
    }
}
