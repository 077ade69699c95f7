/*
 * Shows a fixed error screen for a domain. The domain passed through newArgs is read back in
 * onCreate, but nothing else in the shown code uses it. The toolbar's navigation button closes the
 * whole host activity instead of popping the fragment.
 */
package invalidlink

import com.belrazo.mepwl.R
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import app.mvp.MxFragment

class DomainErrorFragment : MxFragment() {

    private lateinit var domain: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments leave domain as an empty string, so the lateinit field is always set
        // after onCreate.
        domain = arguments?.getString("domain") ?: ""
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_domain_error, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Toolbar>(R.id.toolbar)?.run {
            setNavigationOnClickListener {
                requireActivity().finish()
            }
        }
    }

    companion object DomainErrorArgs {
        @JvmStatic
        fun newArgs(domain: String): Bundle = bundleOf("domain" to domain)
    }
}
