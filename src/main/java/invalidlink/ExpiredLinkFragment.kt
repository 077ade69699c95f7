/*
 * Shows an expired-link screen and lets the user ask, through ExpiredLinkViewModel, for the access
 * token to be resent. Domain and token come from the bundle built by newArgs. A reset tap calls
 * checkLink with status tracking, and the LiveData status then drives a floating view, the reset
 * button and the tips. Each time the view is created, the fragment also fires one untracked
 * checkLink.
 */
package invalidlink

import com.belrazo.mepwl.R
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.mvp.MxFragment
import invalidlink.ExpiredLinkViewModel.ViewModelCompanion
import kotlinx.coroutines.launch

class ExpiredLinkFragment : MxFragment() {
    private val viewModel: ExpiredLinkViewModel by viewModels()
    private lateinit var domain: String
    private lateinit var accessToken:String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        domain = arguments?.getString("domain")?:""
        accessToken = arguments?.getString("access_token")?:""
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_expire_link, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Toolbar>(R.id.toolbar)?.run {
            setNavigationOnClickListener {
                requireActivity().finish()
            }
        }

        val resetBtn = view.findViewById<View>(R.id.reset_button)
        resetBtn?.setOnClickListener {
            // While a tracked request is running, the view model's loading check drops repeated
            // taps.
            viewModel.checkLink(domain,accessToken)
        }

        // LiveData hands over its current value when observed, so a fresh view starts from
        // STATUS_INITIAL: no floating view, reset shown, tips hidden. A tap moves it to LOADING,
        // then to SUCCESS (reset gone, tips shown), or back to INITIAL on error.
        viewModel.status.observe(viewLifecycleOwner) {
            when (it) {
                ViewModelCompanion.STATUS_LOADING -> ensureFloatView()
                else -> hideFloatingView()
            }

            // The reset button stays until a request succeeds, then the tips replace it
            resetBtn.visibility = if (it != ViewModelCompanion.STATUS_SUCCESS) View.VISIBLE else View.GONE
            view.findViewById<View>(R.id.twice_tips).visibility = if (it == ViewModelCompanion.STATUS_SUCCESS) View.VISIBLE else View.GONE
        }
        lifecycleScope.launch {
            // Passing false sends the request without touching status, so its result never changes
            // this screen.
            viewModel.checkLink(domain,accessToken,false)
        }
    }


    companion object ExpiredLinkArgs {
        @JvmStatic
        fun newArgs(domain: String,accessToken: String): Bundle = bundleOf(
            "TYPE" to "TYPE_EXPIRED_ACCESS_TOKEN",
            "domain" to domain,
            "access_token" to accessToken
        )
    }
}
