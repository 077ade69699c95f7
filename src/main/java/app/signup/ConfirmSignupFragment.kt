/*
 * Collects a signup's final profile details (name, optional job title and sometimes a password),
 * then sends the registration request that matches the signup type. onCreate fills the shared
 * signupData from the fragment arguments, and an optional group member can override fields along
 * the way. bindViews then builds the form from that data. The create button runs validateForm, may
 * show a confirmation dialog, and then calls submitSignup, which copies the form back into
 * signupData and picks a register call on the view model. bindObservers re-applies group settings
 * once the group object loads, and showErrorByCode turns registration error codes into dialogs or
 * page changes.
 */
package app.signup

import com.belrazo.mepwl.R
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.vo.BizGroupMemberVO
import com.belrazo.mepsdk.widget.MXCompoundedLeftLogoView
import com.belrazo.mepsdk.widget.MXPasswordView
import com.belrazo.util.Log

import app.core2.ApplicationDelegate
import app.chatdata.Resource
import app.model.BizGroupMember
import app.model.GroupObject
import app.image.UserNames
import app.image.WindowSizeClassHelper
import app.task.DeviceHelper
import api.json.JsonWrapper
import parcel.ParcelUtils
import theme.ThemeColors

import kotlin.math.max

/**
 * Relies on BaseSignupFragment for signupData, viewModel, loginViewModel and the page-switching
 * helpers. The lateinit views are assigned only in bindViews, so they must not be touched before
 * onViewCreated.
 */
class ConfirmSignupFragment : BaseSignupFragment() {
    private lateinit var mBrandLogoView: MXCompoundedLeftLogoView
    private lateinit var mPwdView: MXPasswordView
    private lateinit var mNameLayout: TextInputLayout
    private lateinit var mNameEdit: TextInputEditText
    private lateinit var mJobTitleLayout: TextInputLayout
    private lateinit var mJobTitleEdit: TextInputEditText
    private lateinit var mCreateBtn: Button
    /**
     * Set only in onCreate, from the "BizGroupMemberVO" argument. It stays null when no member was
     * passed.
     */
    private var groupMember: BizGroupMember? = null
    /**
     * This is fixed once in bindViews rather than read again from isPasswordRequired. That matters
     * because submitSignup writes the password into countryCode, which would flip
     * isPasswordRequired to false after the first submit.
     */
    private var passwordFieldShown = false

    /**
     * True only when a member was passed and signupData.organization is non-empty. The welcome
     * texts and the name-field locking both depend on this.
     */
    private val isInternalUserWithToken: Boolean
        get() = groupMember != null && !TextUtils.isEmpty(signupData.organization)

    /**
     * The checks run in a fixed order. termsAccepted, which onCreate copies from the member's
     * isUnknownType, always wins. Next, an internal user with a token follows the group's
     * isClientNameEditingDisabled flag. Every other case leaves the name editable.
     */
    private fun updateNameLayoutEnabled() {
        if (signupData.termsAccepted) {
            // if internal
            mNameLayout.isEnabled = true
        } else if (isInternalUserWithToken) {
            // groupObject may still be loading here, so bindObservers calls this again once group
            // data completes or fails.
            mNameLayout.isEnabled = !loginViewModel.getCurrentGroupObject().isClientNameEditingDisabled
        } else {
            mNameLayout.isEnabled = true
        }
    }

    /**
     * Reads the current group object, so the result changes once group data arrives. bindObservers
     * calls this again at that point, but only when the password view was set up.
     */
    private fun updatePasswordToggle() {
        mPwdView.setPasswordVisibilityToggleEnabled(loginViewModel.getCurrentGroupObject().isPasswordShowButtonEnabled)
    }

    /**
     * The job title field shows only when termsAccepted is set. Otherwise it is GONE and takes no
     * layout space.
     */
    private fun updateJobTitleVisibility() {
        mJobTitleLayout.visibility = if (signupData.termsAccepted) View.VISIBLE else View.GONE
    }

    /**
     * Builds the error text as a four-character placeholder, two spaces and the localized Required
     * text. The ImageSpan over characters 0 to 4 draws the info icon in place of the placeholder,
     * so the two spaces become the gap between icon and text.
     */
    private fun showNameError(nameLayout: TextInputLayout) {
        val fullText =
            "icon  " + ApplicationDelegate.getString2(R.string.Required)
        val spannableString = SpannableString(fullText)
        val span =
            ImageSpan(requireContext(), R.drawable.universal_samples_ic_info, ImageSpan.ALIGN_BASELINE)
        spannableString.setSpan(span, 0, 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        nameLayout.setErrorEnabled(true)
        nameLayout.setErrorTextAppearance(R.style.WsAppTheme_SSO_TextInputLayout_Error)
        nameLayout.setError(spannableString)
    }

    /**
     * True for signup types 100, 500 and 200, and only while countryCode is empty. For these flows
     * submitSignup fills countryCode from the password field.
     */
    private val isPasswordRequired: Boolean
        get() = (signupData.signupType == 100 || signupData.signupType == 500 || signupData.signupType == 200
                ) && TextUtils.isEmpty(
            signupData.countryCode
        )

    /**
     * The dialog can't be cancelled, so the user has to press Close. That moves focus back to the
     * name field, and the focus listener set in bindViews clears any inline error there.
     */
    private fun showNameTooLongDialog() {
        val dlgBuilder = MaterialAlertDialogBuilder(requireContext())
        dlgBuilder.setTitle(R.string.Error).setMessage(R.string.Invalid_Name)
            .setPositiveButton(R.string.Close) { dialog: DialogInterface?, which: Int ->
                mNameEdit.requestFocusFromTouch()
            }.setCancelable(false)
        dlgBuilder.show()
    }

    /**
     * Shown before submitting when the group doesn't hide the terms policy. Continue goes on to
     * submitSignup, and Learn More opens the policies URL without submitting. Dismissing the
     * dialog does neither.
     */
    private fun showAccountExistsDialog() {
        val dlgBuilder = MaterialAlertDialogBuilder(requireContext())
        dlgBuilder.setTitle(R.string.Your_Clips_Account)
            .setMessage(R.string.Account_with_this_email_exists)
            .setNegativeButton(R.string.Learn_More) { dialog: DialogInterface?, which: Int ->
                val policiesUrl = ApplicationDelegate.getInstance().policiesUrl
                UIDeviceHelper.openWebUrl(requireContext(), policiesUrl)
            }.setPositiveButton(R.string.Continue) { dialog: DialogInterface?, which: Int ->
                this.submitSignup()
            }
        dlgBuilder.show()
    }

    /**
     * The password and name checks both run, so both errors can show at the same time. The method
     * returns true only when the password (if shown) is valid and the trimmed name is non-empty
     * and within the registration_given_name_max_length resource.
     */
    private fun validateForm(): Boolean {
        var validated = true
        UIDeviceHelper.hideKeyboard(requireActivity())
        // The password is checked whenever the password field was shown for this view.
        if (passwordFieldShown) {
            mPwdView.clearError()
            if (!mPwdView.isPasswordValid(mPwdView.password)) {
                mPwdView.showError(true)
                validated = false
            }
        }
        mNameEdit.clearFocus()
        // A name that is too long gets a blocking dialog, while an empty name gets an inline error
        // on the layout. Either way the method falls through to return false.
        if (trimmedText(mNameEdit).length > resources.getInteger(R.integer.registration_given_name_max_length)) {
            showNameTooLongDialog()
        } else if (trimmedText(mNameEdit).isEmpty()) {
            showNameError(mNameLayout)
        } else {
            // Reached only when the name passed. The result then reflects the password check
            // alone.
            return validated
        }
        return false
    }

    /**
     * The local val shadows the inherited property, so every write below goes into the same shared
     * signupData object that onCreate filled.
     */
    private fun submitSignup() {
        val signupData = signupData
        // The password is written into countryCode only when the field was shown. Otherwise
        // countryCode keeps whatever value came in the arguments.
        if (passwordFieldShown) {
            signupData.countryCode = mPwdView.password
        }
        // The trimmed name goes into photoUrl and the job title into lastName. The name is then
        // split by UserNames into password (the given-name part) and verificationCode (the rest).
        signupData.photoUrl = trimmedText(mNameEdit)
        signupData.lastName = trimmedText(mJobTitleEdit)
        signupData.password = UserNames.getGivenName(signupData.photoUrl)
        signupData.verificationCode = UserNames.getRestOfName(signupData.photoUrl)

        // There is no else branch, so a signup type other than these five sends no request at all.
        when (signupData.signupType) {
            // The !! operators throw NullPointerException if a value is null. countryCode is
            // non-null here because either it was already non-empty or, with the field shown, it
            // was just set from mPwdView.
            200 -> {
                viewModel.registerWithInvitationToken(
                    signupData.fullName,
                    signupData.email,
                    signupData.phone,
                    signupData.countryCode!!,
                    signupData.photoUrl,
                    signupData.password,
                    signupData.verificationCode,
                    signupData.lastName,
                    signupData.organization!!
                )
            }

            100 -> {
                val organizationValue = signupData.organization
                // Uses organization as the token when it is non-empty and falls back to
                // referralCode. For example, organization "" with referralCode "R1" passes "R1".
                val memberInvitationToken =
                    if ((TextUtils.isEmpty(organizationValue))) signupData.referralCode else signupData.organization
                viewModel.registerWithVerificationCode(
                    signupData.fullName,
                    signupData.termsAccepted,
                    signupData.email,
                    signupData.phone,
                    signupData.countryCode,
                    signupData.photoUrl,
                    signupData.password,
                    signupData.verificationCode,
                    signupData.lastName,
                    signupData.nickname,
                    signupData.avatarUrl,
                    signupData.isVerified,
                    memberInvitationToken
                )
            }

            // The token prefers referralCode, then organization, then the empty string, so it is
            // never null even when both are missing.
            500 -> {
                viewModel.registerWithQrToken(
                    signupData.fullName,
                    signupData.termsAccepted,
                    signupData.email,
                    signupData.phone,
                    signupData.countryCode!!,
                    signupData.photoUrl,
                    signupData.password!!,
                    signupData.verificationCode,
                    signupData.lastName,
                    signupData.referralCode ?: (signupData.organization ?: "")
                )
            }

            // The Google and Apple flows pass no email, phone or invitation token. companyName and
            // token are the only fields that differ between the two calls.
            300 -> {
                viewModel.registerByGoogleJwt(
                    signupData.fullName,
                    signupData.termsAccepted,
                    signupData.photoUrl,
                    signupData.password,
                    signupData.verificationCode,
                    signupData.lastName,
                    signupData.countryCode,
                    signupData.companyName,
                    signupData.isVerified,
                    signupData.organization
                )
            }

            400 -> {
                viewModel.registerByAppleJwt(
                    signupData.fullName,
                    signupData.termsAccepted,
                    signupData.photoUrl,
                    signupData.password,
                    signupData.verificationCode,
                    signupData.lastName,
                    signupData.countryCode,
                    signupData.token,
                    signupData.isVerified,
                    signupData.organization
                )
            }
        }
    }

    /**
     * Removes every character at or below the space character from both ends. For example, "  Ann
     * Lee \n" (length 11) moves st to 2 and end down to 8, giving substring(2, 9) = "Ann Lee".
     * Empty or all-blank text returns "".
     */
    private fun trimmedText(editText: EditText): String {
        var text = ""
        val editable = editText.text
        if (editable != null) {
            text = editable.toString()
        }
        var st = 0
        var end = text.length - 1
        var leadingTrimmed = false
        // The first phase advances st until it finds a non-blank character. The second phase walks
        // end backwards from the tail and stops at the first non-blank character, so the loop ends
        // once both sides are trimmed or st passes end.
        while (st <= end) {
            val leadingChar = text[if (leadingTrimmed) end else st]
            val isSpace = leadingChar <= ' '
            if (!leadingTrimmed) {
                if (!isSpace) {
                    leadingTrimmed = true
                } else {
                    st++
                }
                continue
            }
            if (!isSpace) {
                break
            }
            end--
        }
        return text.substring(st, end + 1)
    }

    private fun bindViews(root: View) {
        val mToolbar = root.findViewById<Toolbar>(R.id.toolbar)
        // The toolbar's back arrow goes through the activity's back dispatcher, so any registered
        // back callbacks run just as they would for a system back press.
        mToolbar.setNavigationOnClickListener { v: View? ->
            val componentActivity = getHostActivity()
            componentActivity?.onBackPressedDispatcher?.onBackPressed()
        }
        val guideline = root.findViewById<ImageView>(R.id.guideline)
        mBrandLogoView = root.findViewById(R.id.logo_brand_signup)
        val title = root.findViewById<TextView>(R.id.title)
        val subtitle = root.findViewById<TextView>(R.id.sub_title)
        val contentLayout2 = root.findViewById<View>(R.id.content_layout2)
        val leftLayout = root.findViewById<ViewGroup>(R.id.left_layout)

        // An internal user with a token gets a welcome-back title that includes the member's first
        // name, plus a prompt to confirm their name. Everyone else gets the generic welcome and
        // profile setup texts.
        val headerResId =
            if (this.isInternalUserWithToken) R.string.Welcome_back_X else R.string.Welcome_to_Y
        val bodyTextId =
            if (this.isInternalUserWithToken) R.string.Please_enter_or_confirm_your_name else R.string.Please_set_up_profile
        if (this.isInternalUserWithToken) {
            title.text = getString(headerResId, groupMember?.firstName)
            subtitle.text = getString(bodyTextId)
        } else {
            title.text = getString(headerResId)
            subtitle.text = getString(bodyTextId)
        }

        mNameLayout = root.findViewById(R.id.layout_full_name_signup)
        mNameEdit = root.findViewById(R.id.edit_full_name_signup)
        mJobTitleLayout = root.findViewById(R.id.layout_job_title_signup)
        mJobTitleEdit = root.findViewById(R.id.edit_job_title_signup)

        mCreateBtn = root.findViewById(R.id.btn_create_account)

        //init password view
        mPwdView = root.findViewById(R.id.password_view_signup)

        //for tablet
        if (DeviceHelper.isTablet()) {
            // Tablets get the primary-colored left panel, the rounded content card and the brand
            // logo. The logo loads only when signupData.fullName is non-null. Phones hide the logo
            // and guideline and instead tint the toolbar.
            leftLayout.setBackgroundColor(
                ThemeColors.resolveColor(
                    leftLayout,
                    com.belrazo.mepsdk.R.attr.mepColorPrimary
                )
            )
            guideline.visibility = View.VISIBLE
            contentLayout2.setBackgroundResource(R.drawable.white_top_round_rect)
            mBrandLogoView.visibility = View.VISIBLE
            val fullName = signupData.fullName
            if (fullName != null) {
                mBrandLogoView.loadLogo(false, true, fullName)
            }
        } else {
            mToolbar.setBackgroundColor(
                ThemeColors.resolveColor(
                    mToolbar,
                    com.belrazo.mepsdk.R.attr.mepColorOnSurface
                )
            )
            guideline.visibility = View.GONE
            mBrandLogoView.visibility = View.GONE
        }

        // The password view is configured only inside this branch, so hint, IME action, toggle and
        // initView are skipped entirely when no password is required.
        passwordFieldShown = this.isPasswordRequired
        if (passwordFieldShown) {
            mPwdView.visibility = View.VISIBLE
            mPwdView.setHintText(getString(R.string.Password))
            // The Next key on the password keyboard moves focus to the name field. Any other
            // action returns false so the default handling still runs.
            mPwdView.setOnEditorActionListener(TextView.OnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
                if (actionId != EditorInfo.IME_ACTION_NEXT) {
                    return@OnEditorActionListener false
                }
                mNameEdit.requestFocus()
                true
            })

            this.updatePasswordToggle()
            mPwdView.initView()
        }

        //Init user name
        mNameEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                mNameLayout.isErrorEnabled = false
                mNameLayout.error = null
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
        mNameEdit.onFocusChangeListener = View.OnFocusChangeListener { view: View?, hasFocus: Boolean ->
            if (hasFocus) {
                mNameLayout.isErrorEnabled = false
                mNameLayout.error = null
            }
        }
        // The length limit is the larger of the prefilled name and the configured maximum, so a
        // prefilled name is never cut off. For example, a 70-character name with a max of 50
        // allows 70. validateForm still checks against the configured maximum.
        if (!TextUtils.isEmpty(signupData.photoUrl)) {
            val nameMax = max(
                signupData.photoUrl!!.length.toDouble(),
                resources.getInteger(R.integer.registration_given_name_max_length).toDouble()
            ).toInt()
            mNameEdit.filters = arrayOf(InputFilter.LengthFilter(nameMax))
            mNameEdit.setText(signupData.photoUrl)
        }
        if (!TextUtils.isEmpty(signupData.lastName)) {
            mJobTitleEdit.setText(signupData.lastName)
        }

        // These run after the edit fields are filled. Group settings may not be loaded yet, so
        // bindObservers calls updateNameLayoutEnabled again later.
        this.updateJobTitleVisibility()
        this.updateNameLayoutEnabled()
        // A click submits only when validateForm passes. If the group hides the terms policy, the
        // request goes straight out; otherwise the confirmation dialog decides.
        mCreateBtn.setOnClickListener { v: View? ->
            if (this.validateForm()) {
                val groupObject = loginViewModel.getCurrentGroupObject()
                if (groupObject.isTermsPolicyHidden) {
                    this.submitSignup()
                } else {
                    this.showAccountExistsDialog()
                }
            }
        }
        // This listener is set on the activity's decor view, so it replaces any other inset
        // listener on that view until this fragment's view is destroyed. The top and bottom insets,
        // including the keyboard, become the padding of leftLayout.
        ViewCompat.setOnApplyWindowInsetsListener(
            requireActivity().window.decorView,
            OnApplyWindowInsetsListener { v: View, insets: WindowInsetsCompat ->
                val fullscreen =
                    insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
                // Keeps the existing left and right padding and replaces the top and bottom with
                // the combined system-bar and IME insets. Returning the insets unchanged lets
                // child views still see them.
                leftLayout.setPadding(
                    leftLayout.paddingLeft,
                    fullscreen.top,
                    leftLayout.paddingRight,
                    fullscreen.bottom
                )
                insets
            })
    }

    /**
     * Finishes the host activity if the fragment is still attached, which ends the whole signup
     * flow.
     */
    protected override fun onSignupCancelled() {
        val activity = getHostActivity()
        if (activity != null) {
            activity.finish()
        }
    }

    /**
     * All dialogs here can't be cancelled and have only a Close button that dismisses them. For
     * signup type 500, codes 409 and 2086 switch to the signup page and the group join page
     * instead of showing a dialog.
     */
    protected override fun showErrorByCode(errorCode: Int) {
        val dlgBuilder = MaterialAlertDialogBuilder(requireContext()).setCancelable(false)
        var errMsgResId: Int
        var titleResId: Int
        when (errorCode) {
            409 -> {
                errMsgResId = R.string.This_email_has_already_registered
                titleResId = R.string.Login_Failed
                if (signupData.signupType == 500) {
                    showSignupPage(signupData)
                } else {
                    dlgBuilder.setTitle(titleResId).setMessage(errMsgResId)
                        .setPositiveButton(R.string.Close) { dialog: DialogInterface?, which: Int -> }
                    dlgBuilder.show()
                }
            }

            2070 -> {
                titleResId = R.string.Too_Many_Tries
                errMsgResId = R.string.Too_Many_Incorrect_Attempts_This_User
                dlgBuilder.setTitle(titleResId).setMessage(errMsgResId)
                    .setPositiveButton(R.string.Close) { dialog: DialogInterface?, which: Int -> }
                dlgBuilder.show()
            }

            2086 -> {
                errMsgResId = R.string.This_email_has_already_registered
                titleResId = R.string.Login_Failed
                if (signupData.signupType == 500) {
                    showGroupJoinPage(signupData)
                } else {
                    dlgBuilder.setTitle(titleResId).setMessage(errMsgResId)
                        .setPositiveButton(R.string.Close) { dialog: DialogInterface?, which: Int -> }
                    dlgBuilder.show()
                }
            }

            3000 -> {
                titleResId = R.string.System_Down
                errMsgResId = R.string.Cant_contact_server
                dlgBuilder.setTitle(titleResId).setMessage(errMsgResId)
                    .setPositiveButton(R.string.Close) { dialog: DialogInterface?, which: Int -> }
                dlgBuilder.show()
            }

            else -> {
                titleResId = R.string.Login_Failed
                errMsgResId = R.string.This_email_has_already_registered
                dlgBuilder.setTitle(titleResId).setMessage(errMsgResId)
                    .setPositiveButton(R.string.Close) { dialog: DialogInterface?, which: Int -> }
                dlgBuilder.show()
            }
        }
    }

    override fun getLogTag(): String = "ConfirmSignupFragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val argBundle: Bundle? = this.arguments
        if (argBundle != null) {
            // Android 13 (API 33) and later use the typed getParcelable. Older versions use the
            // untyped call and a safe cast, so a value of the wrong type yields null instead of
            // throwing.
            val bundleSignupData: SignupData? = if (Build.VERSION.SDK_INT >= 33) {
                argBundle.getParcelable("signup_data", SignupData::class.java)
            } else {
                argBundle.getParcelable<Parcelable>("signup_data") as? SignupData
            }
            // Copies into the existing signupData rather than replacing it. Without this argument
            // the inherited defaults stay in place.
            if (bundleSignupData != null) {
                signupData.copyFrom(bundleSignupData)
            }
            val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
                argBundle.getParcelable("BizGroupMemberVO", Parcelable::class.java)
            } else {
                argBundle.getParcelable<Parcelable>("BizGroupMemberVO")
            }
            // Reverses the ParcelUtils.wrap done in newInstance. The cast allows null, so a
            // missing argument leaves groupMember null.
            val bizGroupMemberVO = ParcelUtils.unwrap(
                parcelable
            ) as BizGroupMemberVO?
            if (bizGroupMemberVO != null) {
                groupMember = bizGroupMemberVO.toBizGroupMember()
                // Member values overwrite the name, email, phone, title and termsAccepted fields
                // just copied from the arguments. bindViews then prefills the form from these
                // values.
                if (groupMember != null) {
                    signupData.photoUrl = groupMember!!.displayName
                    signupData.email = groupMember!!.email
                    signupData.phone = groupMember!!.phoneNumber
                    signupData.lastName = groupMember!!.title
                    signupData.termsAccepted = groupMember!!.isUnknownType
                }
            }
        }
        // Logs only the signup type, a boolean and whether each token is present, never the token
        // values themselves.
        Log.d(
            logTag,
            "mSignupData: signupType=" + signupData.signupType + ", isInternalUser=" + signupData.termsAccepted + ", hasInvitationToken=" + !TextUtils.isEmpty(signupData.organization) + ", hasQrToken=" + !TextUtils.isEmpty(signupData.referralCode)
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_confirm_signup, container, false)
    }

    /**
     * bindViews must come first because the observers and the window-size listener use its
     * lateinit views. The group object is always fetched, but the biz group is fetched only when a
     * password is required, because its rules feed only the password view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.bindViews(view)
        loginViewModel.fetchGroupObject(signupData.fullName)
        if (this.isPasswordRequired) {
            viewModel.fetchBizGroup(signupData.fullName)
        }
        // observe window size class
        WindowSizeClassHelper.observeWindowSizeClass(
            requireContext(),
            view,
            object : WindowSizeClassHelper.WindowSizeClassListener {
                override fun onWindowSizeClassChanged(
                    view: View?,
                    windowSizeClass: androidx.window.core.layout.WindowSizeClass
                ) {
                    if (view == null) {
                        return
                    }
                    // At 840dp or wider, the button wraps its content and the guidelines narrow
                    // the content to the middle half, from 0.25 to 0.75. Below that, the button
                    // fills the width and the guidelines open to the full width, from 0 to 1.
                    if (windowSizeClass.isWidthAtLeastBreakpoint(840)) {
                        //create button
                        val layoutParams = mCreateBtn.layoutParams
                        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                        // Gravity is set only when the button's params are Toolbar.LayoutParams.
                        // With any other params, only the width changes.
                        val lp = if (layoutParams is Toolbar.LayoutParams) layoutParams else null
                        lp?.gravity = Gravity.END or Gravity.CENTER_VERTICAL
                        mCreateBtn.layoutParams = layoutParams

                        //adjust the left leftLayout
                        WindowSizeClassHelper.animateGuideline(
                            view,
                            R.id.left_content_landscape_guide_begin,
                            0.25f
                        )
                        WindowSizeClassHelper.animateGuideline(
                            view,
                            R.id.left_content_landscape_guide_end,
                            0.75f
                        )
                    } else {
                        //Create button
                        val layoutParams =
                            mCreateBtn.layoutParams
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                        val lp = if (layoutParams is Toolbar.LayoutParams) layoutParams else null
                        lp?.gravity = Gravity.CENTER
                        mCreateBtn.layoutParams = layoutParams

                        //adjust the left leftLayout
                        WindowSizeClassHelper.animateGuideline(
                            view,
                            R.id.left_content_landscape_guide_begin,
                            0.0f
                        )
                        WindowSizeClassHelper.animateGuideline(
                            view,
                            R.id.left_content_landscape_guide_end,
                            1.0f
                        )
                    }
                }
            })
    }

    override fun onDestroyView() {
        // This runs before super so the fragment is still attached and the activity window can be
        // reached. It removes the decor-view inset listener set in bindViews, which would
        // otherwise keep updating this fragment's destroyed views.
        activity?.window?.decorView?.let { ViewCompat.setOnApplyWindowInsetsListener(it, null) }
        super.onDestroyView()
    }

    override fun bindObservers() {
        super.bindObservers()
        // Both COMPLETED and FAILED re-apply the group-dependent settings. Even on failure,
        // getCurrentGroupObject is read again so the name field and toggle settle.
        loginViewModel.groupObjectData.observe(viewLifecycleOwner) { groupObjectResource: Resource<GroupObject> ->
            if ((groupObjectResource.status === Resource.ResourceStatus.COMPLETED) || (groupObjectResource.status === Resource.ResourceStatus.FAILED)) {
                if (this.isPasswordRequired) {
                    updatePasswordToggle()
                }
                updateNameLayoutEnabled()
            }
        }
        // Only a completed biz group response passes its data to the password view as rules.
        // Loading and failed states leave the current rules unchanged.
        viewModel.getBizGroupData().observe(viewLifecycleOwner) { jsonWrapperResource: Resource<JsonWrapper> ->
            if ((jsonWrapperResource.status === Resource.ResourceStatus.COMPLETED)) {
                mPwdView.setPasswordRuleVos(jsonWrapperResource.data)
            }
        }
    }

    companion object {
        /**
         * The extra bundle is copied first, so the "signup_data" and "BizGroupMemberVO" entries
         * overwrite any keys of the same name in it. These key strings must match those read in
         * onCreate.
         */
        @JvmStatic
        fun newInstance(
            signupData: SignupData,
            groupMember: BizGroupMember?,
            extraBundle: Bundle?
        ): ConfirmSignupFragment {
            val fragment = ConfirmSignupFragment()
            val bundle = Bundle()
            if (extraBundle != null) {
                bundle.putAll(extraBundle)
            }
            bundle.putParcelable("signup_data", signupData)
            if (groupMember != null) {
                // The member is copied into a BizGroupMemberVO and wrapped with ParcelUtils before
                // going into the bundle. onCreate unwraps it and converts it back.
                val vo = BizGroupMemberVO()
                vo.copyFrom(groupMember)
                bundle.putParcelable(
                    "BizGroupMemberVO",
                    ParcelUtils.wrap(vo)
                )
            }
            fragment.arguments = bundle
            return fragment
        }
    }
}
