/*
 * Lets the user link or unlink a DocuSign account, showing either the connect layout or the
 * disconnect layout with the account email. Connecting fetches an access token, opens the OAuth
 * screen through authLauncher, and passes a DocuSign result to DocuSignClient.saveAuthResult. On
 * success, startAuth posts COMPLETED into the shared view model's unlinkState, whose observer
 * calls refreshUI to re-read the link state. Disconnecting asks for confirmation, calls
 * viewModel.disconnect(), and reacts to disconnectState: a floating progress view while
 * requesting, then the connect layout once completed.
 */
package docusign

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.chatdata.Resource
import app.mvp.MxFragment
import com.talmelor.central.auth.AuthResult
import com.talmelor.central.auth.AuthService
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.central.auth.registerForAuthResult
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import dialog.AlertDialogBuilder
import kotlinx.coroutines.launch

class DocuSignAccountFragment: MxFragment() {

    /**
     * Taken from the activity's ViewModelProvider, so its state is shared with any other fragment
     * of the same activity that asks for TemplateListViewModel.
     */
    private lateinit var viewModel: TemplateListViewModel
    private lateinit var disconnectLayout: ConstraintLayout
    private lateinit var connectLayout: ConstraintLayout
    private lateinit var connectButton: Button
    private lateinit var disconnectBtn: Button
    private lateinit var accountView: TextView

    /**
     * The first callback receives the OAuth outcome and the second a failure code; a failure is
     * only logged, with no dialog and no UI change.
     */
    private val authLauncher = registerForAuthResult(this, { result: AuthResult? ->
        Log.d(TAG, "auth success: $result")
        // A null result is ignored, so the screen keeps its current layout.
        if (result == null) {
            return@registerForAuthResult;
        }
        // Only a DocuSign result is saved; a result for any other service shows the DocuSign error
        // dialog instead.
        if (result.service == AuthService.DOCUSIGN) {
            startAuth(result)
        } else {
            AndroidUtils.showDsErrorDialog(requireContext())
        }
    }, { errorCode: Int, message: String? ->
        Log.e(TAG, "auth failed: errorCode=$errorCode, message=$message")
    })

    companion object {
        private const val TAG = "DocuSignAccountFragment"
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_ds_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(requireActivity())[TemplateListViewModel::class.java]
        // LiveData delivers values only once the view lifecycle is started, which happens after
        // this method returns, so the lateinit views assigned below are ready before the observer
        // first runs.
        viewModel.disconnectState.observe(viewLifecycleOwner) {
            Log.d(TAG, "onViewCreated: log out -> ${it.data}")
            when (it.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    ensureFloatView()
                }

                Resource.ResourceStatus.COMPLETED -> {
                    hideFloatingView()
                    disconnectLayout.visibility = View.GONE
                    connectLayout.visibility = View.VISIBLE
                }

                else -> {}
            }
        }
        // startAuth also sets this to COMPLETED after a successful save, so this one path
        // refreshes the UI after both linking and unlinking.
        viewModel.unlinkState.observe(viewLifecycleOwner) {
            if (it.status == Resource.ResourceStatus.COMPLETED) {
                refreshUI()
            }
        }
        disconnectLayout = view.findViewById(R.id.ds_account_disconnect_layout)
        connectLayout = view.findViewById(R.id.ds_account_connect_layout)
        connectButton = view.findViewById(R.id.ds_connect_button)
        connectButton.setOnClickListener({
            // Runs in lifecycleScope, so the token fetch and the launch are cancelled if the
            // fragment is destroyed first.
            lifecycleScope.launch {
                val accessToken = DocuSignClient.getAccessToken()
                Log.d(TAG, "onViewCreated: connecting...")
                val intent = OAuthActivity.createIntent(requireActivity(), AuthService.DOCUSIGN, accessToken, DocuSignClient.getAuthId())
                authLauncher.launch(intent)
            }
        })
        disconnectBtn = view.findViewById(R.id.btn_disconnect)
        disconnectBtn.setOnClickListener {
            showDisconnectDialog()
        }
        accountView = view.findViewById(R.id.tv_account)
        refreshUI()
    }

    private fun refreshUI() {
        Log.d(TAG, "refreshUI: ")
        // Which layout shows depends only on DocuSignClient's link state, not on the view model.
        if (DocuSignClient.isLinked()) {
            disconnectLayout.visibility = View.VISIBLE
            connectLayout.visibility = View.GONE
        } else {
            disconnectLayout.visibility = View.GONE
            connectLayout.visibility = View.VISIBLE
        }
        val userCredentials = viewModel.userCredentials
        // The email is only overwritten when credentials exist; otherwise the text view keeps
        // whatever it showed before.
        if (userCredentials != null) {
            accountView.text = userCredentials.email
        }
    }

    /**
     * Nothing is disconnected unless the user confirms; the progress and layout switch that follow
     * come from the disconnectState observer.
     */
    private fun showDisconnectDialog() {
        AlertDialogBuilder(requireActivity())
            .setTitle(R.string.Are_you_sure_you_want_to_disconnect)
            .setMessage(R.string.docusign_disconnected)
            .setNegativeButton(R.string.Cancel, null)
            .setPositiveButton(R.string.Disconnect) { _, _ ->
                viewModel.disconnect()
            }.show()
    }

    private fun startAuth(result: AuthResult) {
        Log.d(TAG, "doDocusignAuth: ")
        // The spinner stays up until saveAuthResult calls either callback, and both of them
        // dismiss it.
        ProgressHudManager.showSpinner(requireContext())
        DocuSignClient.saveAuthResult(lifecycleScope, result, {
            ProgressHudManager.dismiss2()
            viewModel.unlinkState.value = Resource(Resource.ResourceStatus.COMPLETED)
        }, { _, _ ->
            ProgressHudManager.dismiss2()
            AndroidUtils.showDsErrorDialog(requireContext())
        })
    }
}
