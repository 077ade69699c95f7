/*
 * Shows a signup screen for a member already recorded in a business group, prefilled from that
 * member, where the user either sets a password and continues or starts Google or Apple sign-in in
 * an external app. newInstance packs the signup data and a wrapped member VO into the arguments,
 * and onCreate unpacks them into signupData and groupMember before any view exists, so bindViews
 * can prefill the email or phone field. onViewCreated starts fetchBizGroup, and the observers in
 * bindObservers then refresh the password toggle, SSO buttons and password rules. They also act on
 * member lookup results by navigating onward, showing a dialog or showing an error.
 */
package app.signup

import com.belrazo.mepwl.R
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.chatdata.Resource
import app.model.BizGroupMember
import app.model.GroupObject as Group
import app.task.DeviceHelper
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.vo.BizGroupMemberVO
import com.belrazo.mepsdk.widget.MXCompoundedLeftLogoView
import com.belrazo.mepsdk.widget.MXPasswordView
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView
import com.belrazo.util.Log
import org.parceler.Parcels

class PendingUserSignupFragment : BaseSignupFragment() {
    companion object Factory {
        private const val TAG = "PendingUserSignupFragment"

        /**
         * Both keys are written by newInstance and read back by onCreate, so they must stay
         * identical in both places.
         */
        private const val KEY_SIGNUP_DATA = "signup_data"

        private const val KEY_BIZ_GROUP_MEMBER = "BizGroupMemberVO"

        @JvmStatic
        fun newInstance(signupData: SignupData, groupMember: BizGroupMember, args: Bundle?) = PendingUserSignupFragment().apply {
            val data = Bundle()
            data.putParcelable(KEY_SIGNUP_DATA, signupData)
            val vo = BizGroupMemberVO()
            vo.copyFrom(groupMember)
            data.putParcelable(KEY_BIZ_GROUP_MEMBER, Parcels.wrap(vo))
            if (args != null && !args.isEmpty) {
                data.putAll(args)
            }
            arguments = data
        }
    }

    private lateinit var googleButton: Button

    private lateinit var appleButton: Button

    private lateinit var ssoDivider: View

    private lateinit var continueButton: Button

    private lateinit var emailEdit: TextInputEditText

    private lateinit var passwordView: MXPasswordView

    private lateinit var toolbar: Toolbar

    private lateinit var titleView: TextView

    private lateinit var subtitleView: TextView

    private lateinit var errorView: TextView

    private lateinit var brandLogoView: MXCompoundedLeftLogoView

    /**
     * Assigned only in onCreate when the wrapped VO unwraps to non-null; the continue handler and
     * the member observer read it, so the arguments must carry the member.
     */
    private lateinit var groupMember: BizGroupMember

    override fun getLogTag(): String {
        return TAG
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            // API 33 and later use the typed getParcelable overload; older versions use the
            // untyped one with a safe cast, so a value of another type yields null and the copy is
            // skipped.
            val data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getParcelable(KEY_SIGNUP_DATA, SignupData::class.java)
            } else {
                getParcelable<Parcelable>(KEY_SIGNUP_DATA) as? SignupData
            }
            if (data != null) {
                signupData.copyFrom(data)
            }
            val parcelable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getParcelable(KEY_BIZ_GROUP_MEMBER, Parcelable::class.java)
            } else {
                getParcelable<Parcelable>(KEY_BIZ_GROUP_MEMBER)
            }
            val vo = Parcels.unwrap<BizGroupMemberVO>(parcelable)
            // Copies member fields into signupData with the mapping written below; bindViews reads
            // email and phone from signupData afterwards, so this must run before the view is
            // built.
            vo?.run {
                groupMember = this.toBizGroupMember()
                signupData.photoUrl = groupMember.displayName
                signupData.email = groupMember.email
                signupData.phone = groupMember.phoneNumber
                signupData.lastName = groupMember.title
                signupData.termsAccepted = groupMember.isUnknownType
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.pending_user_signup_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        // The same signupData.fullName value is also used as the brand logo URL on tablets in
        // bindViews.
        viewModel.fetchBizGroup(signupData.fullName)
    }

    private fun bindViews(view: View) {
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { view: View -> onBackClicked(view) }
        titleView = view.findViewById(R.id.tv_title_signup)
        subtitleView = view.findViewById(R.id.tv_subtitle_signup)
        emailEdit = view.findViewById(R.id.edit_email_signup)
        errorView = view.findViewById(R.id.tv_error)
        continueButton = view.findViewById(R.id.btn_continue)
        googleButton = view.findViewById(R.id.btn_google_signup)
        appleButton = view.findViewById(R.id.btn_apple_signup)
        ssoDivider = view.findViewById(R.id.divider_sso)
        val logoView = view.findViewById<ImageView>(R.id.logo_icon)
        brandLogoView = view.findViewById(R.id.logo_brand_signup)
        val headerContainer = view.findViewById<View>(R.id.signin_top_container)
        val phoneLayout = view.findViewById<TextInputLayout>(R.id.signup_edit_phone_layout)
        val phoneNumberView = view.findViewById<EditPhoneNumberView>(R.id.signup_phone_number_view)
        val rootContainer = view.findViewById<ViewGroup>(R.id.signup_container)
        passwordView = view.findViewById(R.id.password_view_signup)
        // Tablets get the second background colour, a header drawable and both logos; other
        // devices get a primary-coloured toolbar and hide the logos.
        if (DeviceHelper.isTablet()) {
            rootContainer.setBackgroundColor(MaterialColors.getColor(rootContainer, R.attr.colorBackgroundSecond))
            logoView.visibility = View.VISIBLE
            headerContainer.setBackgroundResource(R.drawable.signin_top_container_icon)
            brandLogoView.visibility = View.VISIBLE
            val brandUrl = signupData.fullName
            if (brandUrl != null) {
                brandLogoView.loadLogo(false, true, brandUrl)
            }
        } else {
            toolbar.setBackgroundColor(MaterialColors.getColor(toolbar, R.attr.colorPrimary))
            logoView.visibility = View.GONE
            brandLogoView.visibility = View.GONE
        }
        // Email wins over phone: the phone view is used only when email is empty, and when both
        // are empty neither branch runs and the layout's defaults stay.
        if (!TextUtils.isEmpty(signupData.email)) {
            emailEdit.setText(signupData.email)
            phoneLayout.isEnabled = false
            phoneLayout.visibility = View.VISIBLE
            phoneNumberView.visibility = View.GONE
        } else if (!TextUtils.isEmpty(signupData.phone)) {
            phoneNumberView.setFragmentManager(parentFragmentManager)
            // The non-empty check above means phone is non-null here.
            phoneNumberView.setE164PhoneNumber(signupData.phone!!)
            phoneNumberView.setEnabled(false)
            phoneLayout.visibility = View.GONE
            phoneNumberView.visibility = View.VISIBLE
        }
        passwordView.setHintText(getString(R.string.set_up_password))
        // These two calls set the initial state from the current group object; the group observer
        // calls them again once the fetch completes or fails.
        updatePasswordToggle()
        googleButton.setOnClickListener { v: View -> onGoogleClicked(v) }
        appleButton.setOnClickListener { v: View -> onAppleClicked(v) }
        updateSsoButtons()
        continueButton.setEnabled(true)
        // The fragment root is passed along so the keyboard can be hidden against it rather than
        // against the clicked button.
        continueButton.setOnClickListener { v: View -> onContinueClicked(view, v) }
    }

    private fun onBackClicked(view: View) {
        val activity = getHostActivity()
        activity?.onBackPressedDispatcher?.onBackPressed()
    }

    private fun onGoogleClicked(view: View) {
        // The flag is set before the browser opens; the member observer later reads it to decide
        // whether to warn that the external account is already bound.
        signupData.isVerified = true
        val uri = buildOAuthUri(300)
        Log.d(TAG, "Open google login url: $uri")
        UIDeviceHelper.openUri(requireContext(), uri)
    }

    private fun onAppleClicked(view: View) {
        signupData.isVerified = true
        val uri = buildOAuthUri(400)
        Log.d(TAG, "Open apple login url: $uri")
        UIDeviceHelper.openUri(requireContext(), uri)
    }

    /**
     * Stops without navigating when validation fails; otherwise stores the entered password in
     * signupData.countryCode and sets signupType to 200 before handing off to navigateToSignup.
     */
    private fun onContinueClicked(rootView: View, view: View) {
        if (!validatePassword()) {
            return
        }
        AndroidUtils.hideSoftKeyboard2(requireContext(), rootView)
        signupData.countryCode = passwordView.getPassword()
        signupData.signupType = 200
        navigateToSignup(signupData, groupMember)
    }

    /**
     * The error is cleared first so a message from an earlier attempt does not stay after a valid
     * entry. The method returns false only when isPasswordValid rejects the text.
     */
    private fun validatePassword(): Boolean {
        UIDeviceHelper.hideKeyboard(requireActivity())
        var isValid = true
        passwordView.clearError()
        val pwd = passwordView.getPassword()
        if (!passwordView.isPasswordValid(pwd)) {
            passwordView.showError(true)
            isValid = false
        }
        return isValid
    }

    override fun bindObservers() {
        super.bindObservers()
        viewModel.getGroupObjectData().observe(
            viewLifecycleOwner
        ) { resource: Resource<Group> ->
            when (resource.status) {
                // FAILED refreshes too, so after a failed fetch the buttons follow whatever
                // getGroupObject returns at that point.
                Resource.ResourceStatus.COMPLETED, Resource.ResourceStatus.FAILED -> {
                    updatePasswordToggle()
                    updateSsoButtons()
                }

                else -> {}
            }
        }
        viewModel.getBizGroupData().observe(
            viewLifecycleOwner
        ) { resource ->
            if (resource.status == Resource.ResourceStatus.COMPLETED) {
                // Password rules change only on COMPLETED; other statuses keep the rules already
                // set.
                passwordView.setPasswordRuleVos(resource.data)
            }
        }
        viewModel.getGroupMemberData().observe(
            viewLifecycleOwner
        ) { resource: Resource<BizGroupMember> ->
            when (resource.status) {
                Resource.ResourceStatus.REQUESTING -> showLoadingDialog()
                Resource.ResourceStatus.COMPLETED -> {
                    dismissLoading()
                    Log.d(TAG, "isBindAccount=" + signupData.isVerified)
                    // Example: after a Google tap isVerified is true; if the member has no email
                    // and the lookup returns data, the bound-account dialog shows and navigation
                    // stops, while a null result navigates. With an email, or without an SSO tap,
                    // it always navigates.
                    if (signupData.isVerified && groupMember.email.isNullOrEmpty()) {
                        if (resource.data != null) {
                            Log.w(
                                TAG,
                                "Google/Apple account has been bound to another account"
                            )
                            showAlertDialog3()
                        } else {
                            navigateToSignup(signupData, groupMember)
                        }
                    } else {
                        navigateToSignup(signupData, groupMember)
                    }
                }
                Resource.ResourceStatus.FAILED -> {
                    dismissLoading()
                    showErrorByCode(resource.errorCode)
                }

                else -> dismissLoading()
            }
        }
    }

    override fun showErrorByCode(errorCode: Int) {
        // Code 2000 is shown inline, naming the email, or the phone when the email is empty; every
        // other code goes to the base class handling.
        if (errorCode == 2000) {
            errorView.visibility = View.VISIBLE
            val account =
                if (!TextUtils.isEmpty(signupData.email)) signupData.email else signupData.phone
            errorView.text = getString(R.string.email_already_used, account)
        } else {
            super.showErrorByCode(errorCode)
        }
    }

    private fun updatePasswordToggle() {
        // The toggle follows the group object's flag each time this runs, so it updates after the
        // group fetch.
        passwordView.setPasswordVisibilityToggleEnabled(viewModel.getGroupObject().isPasswordShowButtonEnabled)
    }

    private fun updateSsoButtons() {
        // When isPasswordFreeEnabled() is false, all SSO entry points are hidden regardless of
        // the session's Google and Apple flags.
        if (!AndroidUtils.isPasswordFreeEnabled()) {
            googleButton.visibility = View.GONE
            appleButton.visibility = View.GONE
            ssoDivider.visibility = View.GONE
        } else {
            googleButton.visibility =
                if (viewModel.getGroupObject().isGoogleSignInEnabled) View.VISIBLE else View.GONE
            appleButton.visibility =
                if (viewModel.getGroupObject().isAppleSignInEnabled) View.VISIBLE else View.GONE
            // The divider follows the visibility just given to the buttons, so it shows when at
            // least one SSO button is shown, also before the view is attached to a window.
            ssoDivider.visibility =
                if (googleButton.visibility == View.VISIBLE || appleButton.visibility == View.VISIBLE) View.VISIBLE else View.GONE
        }
    }

    private fun showAlertDialog3() {
        // The dialog cannot be cancelled by tapping outside or pressing back; the Dismiss button
        // has no listener, so it only closes the dialog and the user stays on this screen.
        val builder = MaterialAlertDialogBuilder(requireContext())
            .setCancelable(false)
            .setTitle(getString(R.string.Error))
            .setMessage(R.string.google_apple_bound_to_another_tip)
            .setPositiveButton(R.string.Dismiss, null)
        builder.show()
    }
}
