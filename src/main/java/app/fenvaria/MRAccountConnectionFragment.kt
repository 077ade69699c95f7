/*
 * Shows an account-connection component for the meeting type held in the activity's shared
 * FenvaRiaViewModel, and lets the user connect an account before going on. onCreate fetches the
 * view model, and onViewCreated builds the component in a mode chosen by isEditing, with this
 * fragment as its listener. The component calls back into onServiceSelected, which pushes a setup
 * screen, or onServiceUnavailable, which gets a token and starts the OAuth screen through
 * authLauncher. The toolbar button runs proceed, which stores the component's options and then
 * either commits the edit or opens the action preview.
 */
package app.fenvaria

import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.binder.ResultCallback2
import app.binder.SessionManager
import app.image.SnackbarUtils
import app.meeting.connection.AccountConnectionFragment
import app.meeting.connection.MeetComponent
import app.meeting.connection.MeetComponentFactory
import app.mvp.MxFragment
import com.google.android.material.snackbar.Snackbar
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.central.auth.registerForAuthResult
import com.belrazo.binder.ui.action.ActionPreviewFragment
import com.belrazo.binder.ui.action.ActionStatus
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.widget.ActionButtonView
import com.belrazo.mepsdk.R
import com.belrazo.util.Log

class MRAccountConnectionFragment : MxFragment(), MeetComponent.ServiceListener {

    /**
     * Assigned in onCreate and possibly again by another instance in onViewCreated; several paths
     * cast it to FenvaRiaViewModel, so it must hold that type.
     */
    lateinit var viewModel: ActionViewModel<*>

    /**
     * Kept so the COMMITTING state can swap the button for a progress view; null until the options
     * menu is built.
     */
    private var nextMenuItem: MenuItem? = null

    /**
     * Null until onViewCreated; proceed and the auth callbacks dereference it with !!, so they
     * rely on the view having been created.
     */
    private var accountConnection: MeetComponent? = null

    companion object {

        fun <T : ActionViewModel<*>> newInstance(viewModel: T): Fragment {
            // The passed view model is not stored here; onCreate fetches the activity-scoped
            // FenvaRiaViewModel, so callers must share that activity.
            return MRAccountConnectionFragment()
        }
    }

    /**
     * Called by the component, because this fragment was passed to showStartView as its listener.
     */
    override fun onServiceSelected(sessionServiceType: String) {
        // jump to prepare account fragment
        val accountViewFragment = AccountConnectionFragment.createFragment(sessionServiceType)
        // Assigning a new Bundle replaces any arguments createFragment set, so both keys must be
        // supplied here.
        val bundle = Bundle()
        bundle.putBoolean("is_show_toolbar", false)
        bundle.putString("arg_meet_service_type", sessionServiceType)
        accountViewFragment.arguments = bundle

        // Added on top rather than replaced, and put on the back stack, so Back returns to this
        // screen with its component intact.
        requireActivity().supportFragmentManager.beginTransaction()
            .add(R.id.fragment_container, accountViewFragment)
            .addToBackStack(null)
            .commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so other fragments in the same activity get this same instance.
        viewModel = ViewModelProvider(requireActivity()).get(FenvaRiaViewModel::class.java)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clears items from the activity or other fragments so that only this single action shows.
        menu.clear()

        // Confirm when editing, because proceed commits directly; Next otherwise, because proceed
        // opens the preview.
        val strId = if (viewModel.isEditing) R.string.Confirm else R.string.Next
        val addMenu = menu.add(2023, 316, 0, strId)
        // MenuItem.setContentDescription needs API 26, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            addMenu.contentDescription = getString(R.string.Description_Next)
        }
        addMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        val context = requireContext()
        // The custom action view takes the item's place in the toolbar, and its click listener is
        // what calls proceed.
        val actionView = ActionButtonView(context).apply {
            text = getString(strId)
            setOnClickListener { proceed() }
        }
        addMenu.actionView = actionView
        nextMenuItem = addMenu
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mr_account_connection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Requested here, after onCreate has set viewModel, which onCreateOptionsMenu reads.
        setHasOptionsMenu(true)

        // Whatever fragment sits in the container, this one included, receives this fragment's
        // view model if it is of this class.
        val curFragment = parentFragmentManager.findFragmentById(R.id.fragment_container)
        if (curFragment is MRAccountConnectionFragment) {
            curFragment.viewModel = viewModel
        }

        val accountContainer = view.findViewById<ViewGroup>(R.id.account_container)
        val tvInfo = view.findViewById<TextView>(R.id.tv_info)

        val context = requireContext()
        // A null meetType falls back to "SERVICE_DEFAULT".
        accountConnection = MeetComponentFactory.createComponentForService(
            context,
            (viewModel as FenvaRiaViewModel).meetInputData.meetType ?: "SERVICE_DEFAULT",
            if (viewModel.isEditing) {
                MeetComponent.MeetComponentFrom.MEET_REQUEST_PREPARE_ACCOUNT
            } else {
                MeetComponent.MeetComponentFrom.MEET_REQUEST_CREATE_EDIT_ACCOUNT
            }
        )
        accountConnection!!.showStartView(accountContainer, this)

        if (viewModel.isEditing) {
            // edit one action
            tvInfo.text = getString(
                R.string.As_the_meeting_host_please_connect_your_integration_account_to_get_this_action_ready,
                accountConnection!!.hint
            )
            // Bound to the view lifecycle so the observer goes away with the view. FAILED
            // invalidates the menu, which rebuilds the button in place of the progress view set
            // during COMMITTING.
            viewModel.getCommitState().observe(viewLifecycleOwner) {
                when (it) {
                    ActionStatus.COMMITTING -> {
                        nextMenuItem?.setActionView(R.layout.toolbar_item_progress)
                    }
                    ActionStatus.COMMITTED -> {
                        requireActivity().finish()
                    }
                    ActionStatus.FAILED -> {
                        activity?.invalidateOptionsMenu()
                    }
                    else -> {
                        Log.d("MRAccountConnectionFragment", "onViewCreated: unknown status!")
                    }
                }
            }
            // Any file error event shows the generic alert.
            viewModel.fileErrorEvent.observe(viewLifecycleOwner) {
                AndroidUtils.showSomethingWentWrongAlert(requireContext(), null)
            }
        } else {
            // schedule actions
            tvInfo.text = getString(R.string.This_action_needs_your_account_connection_to_continue)
        }

    }

    /**
     * Fetches an access token first, because the OAuth screen is opened with both the token and
     * the component's title.
     */
    override fun onServiceUnavailable(sessionServiceType: String) {
        Log.d("MRAccountConnectionFragment", "connect: ")
        SessionManager.generateAccessToken(object : ResultCallback2<String?> {
            override fun onResult(token: String?) {
                // A null token, a component torn down or a fragment detached before the callback
                // returns ends the flow without opening the auth screen.
                token ?: return
                accountConnection ?: return
                if (!isAdded) return
                // The title is used as the setup URL here and is matched against the returned
                // service in authLauncher.
                val accountSetupUrl = accountConnection!!.title
                val authIntent = OAuthActivity.createIntent(
                    requireActivity(),
                    accountSetupUrl,
                    token,
                    null,
                    null
                )
                authLauncher.launch(authIntent)
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e("MRAccountConnectionFragment", "generateAccessToken: errorCode=$errorCode, message=$message")
                // A detached fragment has no context, so the alert is skipped.
                val ctx = context ?: return
                AndroidUtils.showSomethingWentWrongAlert(ctx, null)
            }

        })
    }

    private fun proceed() {
        // In edit mode, null options mean no account is connected, so the component resets and
        // nothing is committed. In create mode, null is stored and the preview still opens.
        val connectedAuthInfo = accountConnection?.getMeetOptions()
        if (connectedAuthInfo == null && viewModel.isEditing) {
            accountConnection!!.reset()
            return
        }

        (viewModel as? FenvaRiaViewModel)?.setZoomAuth(connectedAuthInfo)
        if (viewModel.isEditing) {
            (viewModel as FenvaRiaViewModel).commitFenvaRia()
        } else {
            showActionPreview()
        }
    }

    /**
     * Stacked over this fragment in the same container under a tag, with Back returning here.
     */
    private fun showActionPreview() {
        parentFragmentManager.beginTransaction()
            .add(
                R.id.fragment_container,
                ActionPreviewFragment.newInstance(viewModel),
                "ActionPreviewFragment"
            )
            .addToBackStack(null)
            .commit()
    }


    /**
     * Created as a property initializer, so it exists before any service callback can launch it.
     */
    private val authLauncher = registerForAuthResult(this, {
        // Only a result for the component's own service refreshes it and shows the snackbar; other
        // services are ignored. A null result throws at it!!.
        if (TextUtils.equals(it!!.service, accountConnection!!.title)) {
            accountConnection!!.refresh()

            // Show successful alert
            SnackbarUtils.showFromResource(
                requireActivity().window.decorView,
                R.string.connected_successfully,
                Snackbar.LENGTH_SHORT
            )
        }
    }, { errorCode, message ->
        Log.e("MRAccountConnectionFragment", "auth failed: errorCode=$errorCode, message=$message")
    }, {
        // The third callback only refreshes the component's subtitle.
        accountConnection!!.updateSubtitleView()
    })

}
