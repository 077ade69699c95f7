/*
 * Shows a signature file read-only. onViewCreated unwraps the BinderFileVO from the arguments,
 * marks the global AppConfig as viewing a signature file and shows it. onDestroyView clears that
 * flag before the view goes away.
 */
package com.belrazo.binder.ui.pageview.sign

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import app.model.EntityBase
import com.belrazo.binder.ui.pageview.PageViewFragment
import com.belrazo.binder.ui.vo.BinderFileVO
import app.config.AppConfig
import org.parceler.Parcels as ParcelWrapper

class ESignViewFragment : PageViewFragment() {

    companion object {

        /**
         * Copies the given bundle into a new one, so later changes to the caller's bundle do not
         * reach this fragment.
         */
        fun newInstance(bundle: Bundle?): ESignViewFragment {
            return ESignViewFragment().apply {
                arguments = Bundle().apply {
                    if (bundle != null) putAll(bundle)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // need to remove all from super
        menu.clear()
    }

    override fun checkButtons(page: EntityBase?) {
        // Resets the buttons and then sets them view-only, so no edit actions appear for any page.
        actionPanel.resetButtons()
        actionPanel.setViewOnly(true)
    }

    override fun resetAnnotationState() {
        // do nothing.
    }

    override fun onDestroyView() {
        AppConfig.getInstance().setViewingSignatureFile(false)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val arguments = arguments
        var parcelable: Parcelable? = null
        if (arguments != null) {
            // API 33 added the typed getParcelable. Older versions use the untyped call.
            parcelable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments.getParcelable("BinderFileVO", Parcelable::class.java)
            } else {
                arguments.getParcelable<Parcelable>("BinderFileVO")
            }
        }
        // Parceler unwraps the stored object, and the cast expects a BinderFileVO under this key,
        // as ESignActivity's intent builders put it.
        val vo = ParcelWrapper.unwrap(parcelable) as BinderFileVO
        AppConfig.getInstance().setViewingSignatureFile(true)
        showFile(vo.toSignatureFile())
    }

}
