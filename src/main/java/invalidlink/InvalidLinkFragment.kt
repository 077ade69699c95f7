/*
 * Shows an invalid-link screen whose toolbar closes the host activity and whose contact button
 * opens a mail app addressed to the group's support email. The address is read from MepCoreManager
 * when the button is tapped, not when the view is created.
 */
package invalidlink

import com.belrazo.mepwl.R
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.collab.MepCoreManager
import com.belrazo.binder.ui.util.UIDeviceHelper

class InvalidLinkFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_invalid_link, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.invalid_link_toolbar).apply {
            setNavigationOnClickListener {
                activity?.finish()
            }
        }
        view.findViewById<Button>(R.id.contact_mx).setOnClickListener {
            // If the fragment is detached, activity is null and the tap does nothing.
            activity?.run {
                MepCoreManager.getInstance().userManager.groupObject.supportEmail.apply {
                    // A null or empty address skips the mail intent. Inside apply, this is the
                    // address string, while this@run is the activity.
                    if (!TextUtils.isEmpty(this)) {
                        val intent = Intent(Intent.ACTION_SENDTO)
                        intent.setData(Uri.parse("mailto:$this"))
                        // The intent starts only if some app can handle mailto, which avoids
                        // ActivityNotFoundException; otherwise the tap is ignored.
                        if (UIDeviceHelper.canResolveIntent(this@run, intent)) {
                            this@InvalidLinkFragment.startActivity(intent)
                        }
                    }
                }
            }
        }
    }
}
