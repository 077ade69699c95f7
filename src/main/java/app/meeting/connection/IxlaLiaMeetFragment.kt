package app.meeting.connection

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.chatdata.Resource
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R
import com.talmelor.central.auth.OAuthViewModel
import ixlalia.IxlaLiaClient
import ixlalia.MSTeamViewModel

/**
 * The Microsoft Teams account of the signed-in user ("SERVICE_MSTEAM"): shows the connected
 * account and disconnects it, as ZoomFragment does for Zoom.
 */
class IxlaLiaMeetFragment : AccountConnectionFragment() {
    private lateinit var viewModel: MSTeamViewModel

    override fun getServiceTypeLabel(): String {
        return getString(R.string.MS_Teams)
    }

    override fun disconnect() {
        viewModel.disconnect(getClientToken().authId)
    }

    override fun loadData() {
        ProgressHudManager.showSpinner(requireContext())
        IxlaLiaClient.requestAccessToken(
            (requireContext() as AppCompatActivity).lifecycleScope,
            OAuthViewModel.SERVICE_MS_TEAMS,
            {
                ProgressHudManager.dismiss2()
                bindAccount(it)
            },
            { _, _ ->
                ProgressHudManager.dismiss2()
                context?.let { AndroidUtils.showConnectionFailedAlert(it, getServiceTypeLabel()) }
            }
        )
    }

    override fun initViews() {
        // Scoped to the activity, like ZoomFragment's view model: the disconnect result outlives
        // the view.
        viewModel = ViewModelProvider(requireActivity()).get(MSTeamViewModel::class.java)

        viewModel.authValidResult.observe(viewLifecycleOwner) {
            when (it.getStatus()) {
                Resource.ResourceStatus.REQUESTING -> {
                    showProgress()
                }
                Resource.ResourceStatus.COMPLETED -> {
                    // Reset so a later observer does not leave the screen a second time.
                    viewModel.authValidResult.setValue(Resource(Resource.ResourceStatus.REQUESTING))
                    requireActivity().onBackPressed()
                    hideProgress()
                }
                else -> {
                    hideProgress()
                }
            }
        }
    }
}
