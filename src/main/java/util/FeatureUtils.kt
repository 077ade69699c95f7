package util

import app.config.FeatureFlags
import com.belrazo.mepsdk.R

/** Client-side switches of the content library: the R.bool flags this build ships (app.config.FeatureFlags). */
object FeatureUtils {
    /** PDF-form actions (transaction type 40) are offered by this client: R.bool.enable_pdf_form. */
    @JvmStatic
    fun isPdfFormSupported(): Boolean = FeatureFlags.getInstance().isEnabled(R.bool.enable_pdf_form)
}
