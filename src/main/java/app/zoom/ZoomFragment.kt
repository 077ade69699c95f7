/*
 * Connects or disconnects the user's meeting-service account. loadData shows a spinner, requests
 * an access token, then binds the account or shows a failure alert. disconnect goes through an
 * activity-scoped ZoomViewModel, whose disconnectResult drives progress and closes the screen.
 */
package app.zoom

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.chatdata.Resource
import app.meeting.connection.AccountConnectionFragment
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R

class ZoomFragment : AccountConnectionFragment() {
    private lateinit var viewModel: ZoomViewModel

    override fun getServiceTypeLabel(): String {
        return getString(R.string.Zoom)
    }

    override fun disconnect() {
        viewModel.disconnect(getClientToken())
    }

    override fun loadData() {
        ProgressHudManager.showSpinner(requireContext())

        // Runs in the host activity's lifecycleScope; the cast requires the host to be an
        // AppCompatActivity.
        ZoomClient.requestAccessToken(
            scope = (getContext() as AppCompatActivity).lifecycleScope,
            realm = "zoom",
            onSuccess = {
                ProgressHudManager.dismiss2()
                bindAccount(it)
            },
            onFailed = { _, _ ->
                ProgressHudManager.dismiss2()
                context?.let { AndroidUtils.showConnectionFailedAlert(it, getServiceTypeLabel()) }
            }
        )
    }

    override fun initViews() {
        // Scoped to the activity, so every fragment in it shares this view model and its
        // disconnectResult.
        viewModel = requireActivity().let {
            ViewModelProvider(it).get(ZoomViewModel::class.java)
        }

        viewModel.disconnectResult.observe(viewLifecycleOwner) {
            when (it.getStatus()) {
                Resource.ResourceStatus.REQUESTING -> {
                    showProgress()
                }
                Resource.ResourceStatus.COMPLETED -> {
                    // Resets the shared LiveData first, so a later observer does not replay
                    // COMPLETED and leave at once.
                    viewModel.disconnectResult.setValue(Resource(Resource.ResourceStatus.REQUESTING))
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
