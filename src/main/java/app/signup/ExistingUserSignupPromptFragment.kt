/*
 * Sign-up data arrives in the fragment's arguments and is read once in onCreate. The screen names
 * the existing account and, on the log-in button, hands the host activity everything the fragment
 * was created with, plus the email or phone, so the login page can open on that account. The
 * toolbar's back arrow goes through the activity's back dispatcher, so any back handling
 * registered there still runs.
 */
package app.signup

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.belrazo.mepwl.R
import com.belrazo.mepwl.login.BaseLoginFragment
import com.belrazo.mepwl.login.LoginHost

/**
 * Shown when the email or phone given for sign-up already has an account in the org: the user is
 * sent to the login page for it instead.
 */
class ExistingUserSignupPromptFragment : BaseLoginFragment() {

    private var signupData: SignupData? = null

    companion object {
        @JvmStatic
        fun newInstance(signupData: SignupData): ExistingUserSignupPromptFragment =
            ExistingUserSignupPromptFragment().apply {
                arguments = Bundle().apply { putParcelable("signup_data", signupData) }
            }
    }

    override fun getLogTag(): String = "ExistingUserSignupPromptFragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On Android 13 and later the typed getParcelable is used, and before that the untyped one
        // with a safe cast. Either way, a missing argument or one of another type leaves
        // signupData null.
        signupData = arguments?.run {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getParcelable("signup_data", SignupData::class.java)
            } else {
                getParcelable<Parcelable>("signup_data") as? SignupData
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_signup_existing_user_prompt, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
        val data = signupData
        // The email wins when both are set; the phone is shown only when the email is null. With
        // neither, the message is formatted with an empty string.
        val account = data?.email ?: data?.phone
        view.findViewById<TextView>(R.id.tv_existing_user_message).text =
            getString(R.string.existing_user_signup_prompt, account ?: "")
        view.findViewById<Button>(R.id.btn_log_in).setOnClickListener { logIn() }
    }

    private fun logIn() {
        // When the activity is not a LoginHost, the tap does nothing.
        val host = activity as? LoginHost ?: return
        val args = Bundle()
        // The original arguments, "signup_data" included, are passed on. The email and phone keys
        // are then written over any entries of the same name.
        arguments?.let { args.putAll(it) }
        signupData?.email?.let { args.putString("email", it) }
        signupData?.phone?.let { args.putString("phone", it) }
        host.showAccountLogin(args, pageTag)
    }
}
