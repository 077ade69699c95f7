/*
 * Runs a login with no UI of its own on top of the AppCompatActivity that hosts it. The
 * companion's show methods add it by tag and pass their inputs in a Bundle. onCreate reads them
 * back and either logs in with the passed LoginData or completes an SSO login from a passed URI.
 * Overridden BaseLoginFragment hooks react to account state changes, show error dialogs, and swap
 * the sign-in progress for a switching snackbar when "show_switching" is set, after which later
 * loading dialogs are suppressed.
 */
package com.belrazo.mepwl.login

import com.belrazo.mepwl.R
import android.app.Activity
import android.content.DialogInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import app.image.Action
import app.image.ActionQueue
import app.model.AccountEntity
import app.task.PendingTask
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.mepsdk.account.AccountOperationState
import com.belrazo.mepsdk.account.LoadingActivity
import com.belrazo.util.Log
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.update.TracerManager

class AutomaticLoginFragment : BaseLoginFragment() {

    /**
     * Read from arguments on first use; false when there are no arguments or the key is absent.
     */
    private val showSwitchingFlag by lazy { arguments?.getBoolean("show_switching", false) ?: false }

    /**
     * Set only by showSignInLoading when the snackbar replaces the progress, and never cleared
     * here, so every later showLoadingDialog on this instance is skipped.
     */
    private var isSwitching = false

    private fun onCancelClick(dialog: DialogInterface?, which: Int) {
        removeSelf()
    }

    private fun onRetryClick(dialog: DialogInterface?, which: Int) {
        removeSelf()
    }

    /**
     * commitAllowingStateLoss lets the removal go through even after the host has saved its state;
     * a host that is not an AppCompatActivity leaves the fragment in place.
     */
    private fun removeSelf() {
        val activity = getHostActivity()
        if (activity is AppCompatActivity) {
            activity.supportFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }

    /**
     * Observers bind to the fragment itself because bindObservers runs from onCreate, before any
     * view lifecycle owner would be available.
     */
    override fun getBindingLifecycleOwner(): LifecycleOwner {
        return this
    }

    /**
     * Only three state types are handled and any other is ignored: LOGGEDOUT re-shows this
     * fragment with the same login data, DELETED logs in again at once, and SWITCHED queues a
     * re-show and opens the main page.
     */
    override fun onAccountOperationState(operationState: AccountOperationState, account: AccountEntity) {
        Log.d("AutomaticLoginFragment", "onLogoutAccountSuccess(), operateState=" + operationState.type)
        if (operationState.type == AccountOperationState.OperationStateType.LOGGEDOUT) {
            // Deferred through ActionQueue, so the new fragment is added to whichever Activity the
            // queue passes to run, not necessarily this fragment's host.
            ActionQueue.getInstance().enqueue(object : Action() {
                override fun run(activity: Activity) {
                    AutomaticLoginFragment.show(activity, getLoginData(), null)
                }
            })
        } else if (operationState.type == AccountOperationState.OperationStateType.DELETED) {
            performLogin(getLoginData())
        } else if (operationState.type == AccountOperationState.OperationStateType.SWITCHED) {
            ActionQueue.getInstance().enqueue(object : Action() {
                // Holds the queued re-show back while the current activity is a LoadingActivity.
                override fun canStart(activity: Activity): Boolean {
                    return activity !is LoadingActivity
                }
                override fun run(activity: Activity) {
                    show(activity, getLoginData(), null)
                }
            })
            // Runs immediately, before the queued action above gets a chance to start.
            showMainPage(false, true, operationState.result)
        }
    }

    override fun showLoadingDialog() {
        if (isSwitching) {
            Log.d("AutomaticLoginFragment", "showProgress: already in switching")
            return
        }
        super.showLoadingDialog()
    }

    /**
     * Defaults to the server-not-available message under the login-failed title. Example: 3000
     * with no network gives the internet error title and message, 3000 with a network keeps the
     * defaults, 80000 or 80010 give the verification message with no title, and any other code
     * keeps the defaults.
     */
    override fun showLoginError2(accountType: Int, errorCode: Int) {
        val builder = MaterialAlertDialogBuilder(requireActivity())
        var msgId = R.string.server_not_available
        var titleId = R.string.login_failed_title
        when(errorCode) {
            3000 -> {
                if (!AndroidUtils.isNetworkConnected(getHostActivity())) {
                    titleId = R.string.internet_error_title
                    msgId = R.string.network_error_message
                }
            }

            80000,
            80010 -> {
                // Zero marks "no title" for the check below.
                titleId = 0
                msgId = R.string.email_verification_is_required
            }
        }

        if (titleId != 0) {
            builder.setTitle(titleId)
        }
        builder.setMessage(msgId)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, this::onRetryClick)
        builder.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Observers are registered before performLogin below can report any results.
        bindObservers()

        Log.d("AutomaticLoginFragment", "onCreate: args=" + arguments)
        arguments?.let {
            // From API 33 the typed getParcelable is used; older versions fall back to an untyped
            // read with a safe cast, which yields null for a wrong type.
            val data: LoginData? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("login_data", LoginData::class.java)
            } else {
                it.getParcelable<Parcelable>("login_data") as? LoginData
            }
            data?.let {
                // Copied into the fragment's own login data, which the DELETED and LOGGEDOUT
                // branches reuse later.
                getLoginData().copyFrom(it)
                // Login proceeds only when the domain check passes; onCancelClick, handed to the
                // check, removes this fragment.
                if (checkDomainBeforeLogin(getLoginData().domain, this::onCancelClick)) {
                    performLogin(getLoginData())
                }
            }

            val uri: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("arg_uri", Uri::class.java)
            } else {
                it.getParcelable<Parcelable>("arg_uri") as? Uri
            }
            // Handled independently of login_data, although each show overload sets only one of
            // the two.
            uri?.let {
                super.onSsoLoginResult(it)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Intentionally does not call super.
    }

    /**
     * With show_switching set, the switching snackbar and isSwitching take the place of the base
     * sign-in progress.
     */
    override fun showSignInLoading() {
        Log.d("AutomaticLoginFragment", "showLoginProgress: switching=" + showSwitchingFlag)
        if (showSwitchingFlag) {
            isSwitching = true
            AccountManager.getInstance().showSwitchingSnackbar(requireContext())
        } else {
            super.showSignInLoading()
        }
    }

    companion object Factory {
        /**
         * Only non-null values are stored, while show_switching is always written; the keys match
         * those read in onCreate and by showSwitchingFlag.
         */
        private fun newInstance(loginData: LoginData?, pendingTask: PendingTask?, uri: Uri?, showSwitching: Boolean): Fragment {
            Log.d("AutomaticLoginFragment", "newInstance: showSwitching=$showSwitching")
            val frg = AutomaticLoginFragment()
            val bundle = Bundle()
            loginData?.let {
                bundle.putParcelable("login_data", loginData)
            }
            pendingTask?.let {
                bundle.putParcelable("pending_task", it)
            }
            uri?.let {
                bundle.putParcelable("arg_uri", uri)
            }
            bundle.putBoolean("show_switching", showSwitching)
            frg.arguments = bundle
            return frg
        }

        /**
         * Each call adds a new instance under the same tag without checking for an existing one,
         * and does nothing for a non-AppCompat activity.
         */
        fun show(activity: Activity, loginData: LoginData, pendingTask: PendingTask?, showSwitching: Boolean = false) {
            Log.d("AutomaticLoginFragment", "show: activity=" + activity + ", showSwitching=" + showSwitching)
            if (activity is AppCompatActivity) {
                val frg = newInstance(loginData, pendingTask, null, showSwitching)
                activity.supportFragmentManager.beginTransaction().add(frg, "AutomaticLoginFragment").commitAllowingStateLoss()
            }
        }

        /**
         * URI variant, whose argument reaches onSsoLoginResult in onCreate instead of
         * performLogin.
         */
        @JvmStatic
        fun show(activity: Activity, loginUri: Uri, pendingTask: PendingTask?, showSwitching: Boolean) {
            Log.d("AutomaticLoginFragment", "show: activity=" + activity + ", showSwitching=" + showSwitching)
            if (activity is AppCompatActivity) {
                val frg = newInstance(null, pendingTask, loginUri, showSwitching)
                activity.supportFragmentManager.beginTransaction().add(frg, "AutomaticLoginFragment").commitAllowingStateLoss()
            }
        }
    }
}
