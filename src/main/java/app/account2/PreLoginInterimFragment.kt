/*
 * Works as a fragment with no view that picks which login screen to open and with which extras,
 * then removes itself. start packs the caller's values into a Bundle and adds the fragment by tag.
 * onCreate reads the domain and, when one is set, takes that organization's login options from the
 * group the user manager already holds or, in multi-account mode, fetches that group while a
 * spinner shows. launchLoginActivity then builds the intent, starts it and detaches the fragment.
 */
package app.account2

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.binder.ResultCallback2
import app.collab.GroupManager
import app.collab.MepCoreManager
import app.common.RoleItemData
import app.model.GroupObject
import app.model.OrgConfig
import app.model.SsoOption
import app.task.DeviceHelper
import app.task.PendingTask
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.util.Log

class PreLoginInterimFragment : Fragment() {

    /**
     * Set from the "domain" argument in onCreate; null or empty means no organization is known,
     * and the login screen opens with neither domain nor options.
     */
    private var domain: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            domain = args.getString("domain")
        }

        if (TextUtils.isEmpty(domain)) {
            launchLoginActivity(null, null)
        } else {
            // Outside multi-account mode the group object already held by the user manager supplies the
            // login options. In multi-account mode the group of that domain is fetched first while a spinner shows.
            if (!DeviceHelper.isMultiAccountMode()) {
                val groupManager: GroupManager = MepCoreManager.getInstance().userManager
                launchLoginActivity(domain, groupManager.groupObject.loginOptions)
            } else {
                showLoading()
                val groupManager = MepCoreManager.getInstance().userManager
                // The domain is non-empty here because the empty case is handled above, so the
                // assertion holds.
                groupManager.retrieveGroup(domain!!, true, object : ResultCallback2<GroupObject> {
                    override fun onResult(group: GroupObject) {
                        Log.d("PreLoginInterimFragment", "retrieveMockGroup() onCompleted")
                        // The spinner is dismissed before the isAdded check so it does not stay on
                        // screen when the fragment has already been detached; launching needs an
                        // attached fragment because requireContext throws otherwise.
                        hideLoading()
                        if (!isAdded) return
                        launchLoginActivity(domain, group.loginOptions)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.w("PreLoginInterimFragment", "retrieveMockGroup() onError, errorCode=$errorCode, message=$message")
                        hideLoading()
                        if (!isAdded) return
                        // A failed fetch still opens the login screen with the domain, just
                        // without the "org" extra.
                        launchLoginActivity(domain, null)
                    }
                })
            }
        }
    }

    private fun launchLoginActivity(domain: String?, loginOptions: OrgConfig?) {
        // start stores false under "is_logging_in", so fragments created through start use the
        // RoleItemData intent; only a true value picks the activity class from Navigator.
        val intent = if (arguments?.getBoolean("is_logging_in") == true) {
            Intent(requireContext(), Navigator.getActivityClass(26))
        } else {
            RoleItemData.createIntent(requireContext())
        }
        if (domain != null) {
            intent.putExtra("domain", domain)
        }
        if (loginOptions != null) {
            intent.putExtra("org", loginOptions)
        }
        // All arguments are copied after the explicit extras, so an argument key that matches one
        // set above replaces it; the email, phone, pending task, SSO option and both flags reach
        // the new activity this way.
        if (arguments != null) {
            intent.putExtras(arguments!!)
        }
        startActivity(intent)
        // Removal is skipped when the host is not an AppCompatActivity, in which case the fragment
        // stays attached after the launch.
        removeFragment()
    }

    private fun showLoading() {
        ProgressHudManager.showSpinnerCancelable(requireContext(), false)
    }

    private fun hideLoading() {
        ProgressHudManager.dismiss2()
    }

    private fun removeFragment() {
        val activity = activity
        if (activity is AppCompatActivity) {
            activity.supportFragmentManager.beginTransaction().remove(this).commit()
        }
    }

    companion object {
        private fun createFragment(args: Bundle): Fragment {
            val fragment: Fragment = PreLoginInterimFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * The fragment is added without a container, so it has no UI; a host that is not an
         * AppCompatActivity gets nothing added, and no login screen opens.
         */
        private fun showFragment(activity: Activity, args: Bundle) {
            if (activity is AppCompatActivity) {
                val fragment = createFragment(args)
                activity.supportFragmentManager.beginTransaction().add(fragment, "PreLoginInterimFragment").commit()
            }
        }

        @JvmStatic
        fun start(activity: Activity, domain: String?, email: String?, phoneNumber: String?, pendingTask: PendingTask?, ssoOption: SsoOption?, showInputDomainPage: Boolean, popUpBiometricPrompt: Boolean) {
            val args = Bundle()
            args.putBoolean("is_logging_in", false)
            if (domain != null) {
                args.putString("domain", domain)
            }
            if (email != null) {
                args.putString("email", email)
            }
            if (phoneNumber != null) {
                args.putString("phone", phoneNumber)
            }
            if (pendingTask != null) {
                args.putParcelable("pending_task", pendingTask)
            }
            if (ssoOption != null) {
                args.putParcelable("sso_option", ssoOption)
            }
            args.putBoolean("pop_up_biometric_prompt", popUpBiometricPrompt)
            args.putBoolean("show_input_domain_page", showInputDomainPage)

            showFragment(activity, args)
        }
    }
}
