/*
 * Shows a business-card or welcome screen for a domain's invitation link or QR code, then sends
 * the user on to sign-up, login or a chat. newInstance packs the domain, an optional token,
 * optional member ids and a QR flag into the arguments. onCreate turns those arguments into a
 * QrLoginPresenter, and onViewCreated binds the views and attaches this fragment as the
 * presenter's view. The presenter then drives the screen through the QrLoginView callbacks:
 * showMemberLogin or showWelcome fill in the card, and the other callbacks navigate away or show
 * an alert. Back presses are held back until the user confirms a leave dialog, which is tracked in
 * leaveConfirmed.
 */
package com.belrazo.mepwl.invitation

import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import app.meet.client.MEPClient
import app.meet.client.MEPClientInternal
import app.collab.MepCoreManager
import app.common.LoginLauncher
import app.core2.ApplicationDelegate
import app.image.AvatarUtils
import app.image.UserNames
import app.image.WindowSizeClassHelper
import app.model.BizGroupMember
import app.model.GroupObject
import app.mvp.MxActivity
import app.mvp.MxFragment
import app.qrlogin.QrLoginPresenter
import app.qrlogin.QrLoginPresenterImpl
import app.qrlogin.QrLoginView
import app.config.ChatSettingsStore
import app.signup.SignupData
import app.task.DeviceHelper
import app.task.PendingTask

import com.bumptech.glide.Glide
import com.belrazo.binder.ui.common.CommonDialog
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.widget.MXCompoundedLogoView
import com.belrazo.mepwl.R
import com.belrazo.mepwl.integration.MoxoSchemeActivity
import com.belrazo.mepwl.onboarding.OnBoardingActivity
import com.belrazo.util.Log

/**
 * Implements MxActivity.BackPressHandler so the host activity can ask, on each back press, whether
 * this fragment consumes it; see handleBackPress.
 */
class BusinessCardFragment : MxFragment(), QrLoginView, MxActivity.BackPressHandler {
    private lateinit var cardGroupView: View
    private lateinit var invalidCardGroupView: View
    private lateinit var avatarView: ImageView
    private lateinit var nameView: TextView
    private lateinit var titleView: TextView
    private lateinit var textView: TextView
    private lateinit var subtextView: TextView
    private lateinit var loginLinkView: TextView
    private lateinit var connectButton: Button
    /**
     * Nullable, yet showMemberLogin and showWelcome dereference it with !!, so those callbacks
     * rely on onViewCreated having run first.
     */
    private var logoView: MXCompoundedLogoView? = null

    private var domain: String? = null
    private var qrToken: String? = null
    /**
     * Chooses between the QR-code and invitation wording in showWelcome.
     */
    private var isQrCode = false
    /**
     * Becomes true only after the leave dialog reports dismissal; until then handleBackPress
     * swallows every back press.
     */
    private var leaveConfirmed = false
    /**
     * Stays uninitialized when onCreate bails out on an empty domain, which is why the lifecycle
     * callbacks check isInitialized before touching it.
     */
    private lateinit var presenter: QrLoginPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        qrToken = arguments?.getString(EXTRA_QR_TOKEN)
        isQrCode = arguments?.getBoolean(EXTRA_IS_QR_CODE, false) ?: false
        domain = arguments?.getString(EXTRA_DOMAIN)
        val objectId = arguments?.getString(EXTRA_OBJECT_ID)
        val itemId = arguments?.getString(EXTRA_ITEM_ID)
        // A member is built only when both ids are non-empty; if either is missing, the presenter
        // gets null and no member card is implied.
        val bizGroupMember =
            if (!TextUtils.isEmpty(objectId) && !TextUtils.isEmpty(itemId)) {
                BizGroupMember(objectId, itemId)
            } else null

        // A missing or empty domain triggers a back press and returns before the presenter exists,
        // so nothing later may assume it was created.
        if (TextUtils.isEmpty(domain)) {
            Log.w(TAG, "Illegal arguments, exit this page!")
            activity?.onBackPressedDispatcher?.onBackPressed()
            return
        }
        presenter = QrLoginPresenterImpl(domain!!, qrToken, bizGroupMember)
        presenter.setData(null)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_business_card, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Detach the presenter's view!
        if (::presenter.isInitialized) {
            presenter.detachView()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Destroy the presenter!
        if (::presenter.isInitialized) {
            presenter.destroy()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The same domain check repeats here because the back press issued in onCreate may not
        // have removed the fragment before its view is created; without it, the presenter calls
        // below would hit an uninitialized lateinit.
        if (TextUtils.isEmpty(domain)) {
            Log.w(TAG, "Illegal arguments, exit this page!")
            activity?.onBackPressedDispatcher?.onBackPressed()
            return
        }
        val toolbar = view.findViewById<Toolbar>(R.id.business_card_toolbar)
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
        cardGroupView = view.findViewById(R.id.business_card_group)
        invalidCardGroupView = view.findViewById(R.id.business_card_invalid_group)
        logoView = view.findViewById(R.id.org_icon)
        avatarView = view.findViewById(R.id.business_card_avatar)
        nameView = view.findViewById(R.id.business_card_name)
        titleView = view.findViewById(R.id.business_card_title)
        textView = view.findViewById(R.id.business_card_text)
        subtextView = view.findViewById(R.id.business_card_subtext)
        loginLinkView = view.findViewById(R.id.business_card_login_link)
        connectButton = view.findViewById(R.id.business_card_connect)
        // Whatever label the button shows (join, connect or continue), a tap always goes to
        // presenter.login.
        connectButton.setOnClickListener {
            presenter.login()
        }
        val infoButton = view.findViewById<ImageView>(R.id.toolbar_info)
        LoginLauncher.initInfoButton(infoButton, requireActivity(), domain)
        infoButton.setOnClickListener {
            LoginLauncher.openInfo(
                activity,
                true
            )
        }
        // When a client is linked, the info button's visibility follows ChatSettingsStore;
        // otherwise it follows the flag on the core manager's group object.
        if (MEPClient.isLinked()) {
            Log.d(TAG, "onViewCreated: logged in, read from real group object.")
            infoButton.visibility =
                if (ChatSettingsStore.getInstance().isBelrazoLogoHidden) View.GONE else View.VISIBLE
        } else {
            val hidden =
                MepCoreManager.getInstance().userManager.groupObject.isBelrazoLogoHidden
            Log.d(
                TAG,
                "onViewCreated: not logged in, read from mock group object, flag is {}",
                hidden
            )
            infoButton.visibility = if (hidden) View.GONE else View.VISIBLE
        }
        val context = requireContext()
        // Re-centers the content with guidelines whenever the window size class changes; see
        // WindowSizeListener.
        WindowSizeClassHelper.observeWindowSizeClass(context, view, WindowSizeListener())
        // Attached only after every view field has been assigned, since the view callbacks write
        // to those lateinit fields.
        presenter.attachView(this)
    }

    override fun onDialogDismissed(dialog: CommonDialog) {
        super.onDialogDismissed(dialog)
        // Only the leave dialog's dismissal marks the leave as confirmed and replays the back
        // press; handleBackPress then returns false and the activity performs the normal back
        // navigation.
        if (TAG_LEAVE == dialog.tag) {
            leaveConfirmed = true
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
    }

    /**
     * Starts the onboarding sign-up flow with the group's login options; unlike showLoginPrompt
     * and openChat, it leaves the current activity running.
     */
    override fun openBinder(domain: String, groupObject: GroupObject, token: String?) {
        activity?.let { nonNullActivity ->
            val data = SignupData()
            data.signupType = 100
            data.fullName = domain
            data.termsAccepted = false
            data.referralCode = token // the card owner's quick-connect token, sent as qr_token on sign-up
            nonNullActivity.startActivity(
                OnBoardingActivity.createSignupIntent(
                    nonNullActivity,
                    groupObject.loginOptions,
                    data,
                    null,
                    null
                )
            )
        }
    }

    override fun showLoginPrompt(
        domain: String,
        email: String?,
        phoneNumber: String?,
        qrToken: String?,
        popUpBiometricPrompt: Boolean
    ) {
        // Hands the domain, contact details, token and biometric flag to MoxoSchemeActivity, then
        // finishes this activity so the user does not come back to the card.
        MoxoSchemeActivity.navigateWithPendingData(
            domain,
            presenter.groupObject.loginOptions,
            email,
            phoneNumber,
            qrToken,
            popUpBiometricPrompt
        )
        activity?.finish()
    }

    override fun openChat(binderId: String) {
        // Opens the chat through MEPClient and closes this screen.
        MEPClient.openChat(binderId, 0L, null)
        activity?.finish()
    }

    /**
     * Shows the member card and hides the invalid-card group; the two groups are toggled as a pair
     * here and in showWelcome.
     */
    override fun showMemberLogin(member: BizGroupMember, token: String) {
        invalidCardGroupView.visibility = View.GONE
        cardGroupView.visibility = View.VISIBLE
        // The avatar is resolved in order: a URI that uses the token, then the member's default
        // URI, then the bundled user_avarta drawable when both return null.
        val avatarUri = AvatarUtils.getAvatarUri(member, token) ?: AvatarUtils.getDefaultAvatarUri(member)
        if (avatarUri == null) {
            Glide.with(this).load(R.drawable.user_avarta).into(avatarView)
        } else {
            Glide.with(this).load(avatarUri)
                .placeholder(R.drawable.user_avarta)
                .into(avatarView)
        }
        val userFullName = UserNames.getFallbackUserName(member)
        nameView.text = userFullName
        val title = member.title
        titleView.text = title
        // An empty title hides its row instead of leaving a blank line.
        titleView.visibility = if (TextUtils.isEmpty(title)) View.GONE else View.VISIBLE

        val loginOptions = presenter.groupObject
        val brandUseOnlineBilling = loginOptions.isOnlineBilling
        val isDarkTheme = AndroidUtils.isDarkTheme(requireContext())
        // The logo key falls back to the client's base domain when domain is empty.
        val logoKey = if (TextUtils.isEmpty(domain)) MEPClientInternal.getBaseDomain() else domain!!
        logoView!!.loadLogo(
            17, brandUseOnlineBilling,
            isDarkTheme, logoKey
        )
        // The prompt uses the group's name when brandName is empty and the brand name otherwise;
        // with an empty brandName and a group named "Acme", the text is the membership string
        // formatted with the user's name and "Acme".
        if (TextUtils.isEmpty(loginOptions.brandName)) {
            textView.text = getString(
                R.string.prompt_text_business_card_membership,
                userFullName,
                loginOptions.name
            )
        } else {
            textView.text = getString(
                R.string.prompt_text_business_card_membership_brand,
                userFullName,
                loginOptions.brandName
            )
        }

        subtextView.visibility = View.GONE
        // Three states: login ready and already a member hides the button; login ready but not a
        // member shows "continue"; not ready shows "connect" together with the login link.
        if (presenter.isLoginReady()) {
            if (presenter.isCurrentMember()) {
                connectButton.visibility = View.GONE
            } else {
                connectButton.setText(R.string.btn_continue)
                connectButton.visibility = View.VISIBLE
            }
            loginLinkView.visibility = View.GONE
        } else {
            connectButton.setText(R.string.login_connect)
            connectButton.visibility = View.VISIBLE
            loginLinkView.visibility = View.VISIBLE
            setLoginLinkText(R.string.prompt_existing_billing)
        }
        // Returns when the fragment is detached, which skips only the dark-theme elevation step.
        val context = context ?: return
        // On API 29 and above, dark theme gives the card a 12f elevation; lighter themes keep the
        // layout's value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (AndroidUtils.isDarkTheme(context)) {
                cardGroupView.elevation = 12f
            }
        }
    }

    override fun showWelcome() {
        cardGroupView.visibility = View.GONE
        invalidCardGroupView.visibility = View.VISIBLE
        val loginOptions = presenter.groupObject
        val brandUseOnlineBilling = loginOptions.isOnlineBilling
        val isDarkTheme = AndroidUtils.isDarkTheme(requireContext())
        val logoKey = if (TextUtils.isEmpty(domain)) MEPClientInternal.getBaseDomain() else domain!!
        logoView!!.loadLogo(
            17, brandUseOnlineBilling,
            isDarkTheme, logoKey
        )
        // The QR flag from the arguments selects which pair of headline and subtext strings is
        // shown.
        if (isQrCode) {
            textView.setText(R.string.prompt_text_welcome_qrcode)
            subtextView.setText(R.string.prompt_subtext_welcome_qrcode)
        } else {
            textView.setText(R.string.prompt_text_welcome_invitation)
            subtextView.setText(R.string.prompt_subtext_welcome_invitation)
        }

        // The welcome state always offers the join button and a login link.
        connectButton.setText(R.string.btn_join)
        connectButton.visibility = View.VISIBLE
        loginLinkView.visibility = View.VISIBLE
        setLoginLinkText(R.string.prompt_link_business_card_mcp)
        val context = context ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (AndroidUtils.isDarkTheme(context)) {
                invalidCardGroupView.elevation = 12f
            }
        }
    }

    /**
     * Returns true to consume the press and ask for confirmation, or false once leaveConfirmed is
     * set so the activity handles the press.
     */
    override fun handleBackPress(): Boolean {
        return if (leaveConfirmed) {
            false
        } else {
            showLeaveDialog()
            true
        }
    }

    private fun showLeaveDialog() {
        val activity = activity ?: return
        val builder = CommonDialog.AlertDialogBuilder(activity)
        builder.setTitle(R.string.login_cancel_capture)
            .setMessage(R.string.login_message_fail_capture)
            .setPositiveButton(
                R.string.btn_leave, this,
                ApplicationDelegate.getColor2(R.color.alert_dialog_btn_color_red)
            )
            .setNegativeButton(R.string.btn_stay)
        // The dialog is tagged TAG_LEAVE so that onDialogDismissed can tell it apart from other
        // dialogs.
        super.showDialog2(builder.create(), TAG_LEAVE)
    }

    /**
     * Builds the link text as the shared prefix, a space, and the given string, and makes only the
     * given string clickable.
     */
    private fun setLoginLinkText(textResId: Int) {
        val pre = resources.getString(R.string.prompt_link_business_card_prefix) + " "
        val textResource = resources.getString(textResId)
        val linkText = pre + textResource
        val linkSpan = SpannableString(linkText)
        linkSpan.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (AndroidUtils.isDarkTheme(requireContext()) && MEPClient.isLinked()) {
                    MoxoSchemeActivity.navigateWithPendingData(
                        domain!!,
                        presenter.groupObject.loginOptions,
                        null,
                        null,
                        qrToken,
                        false
                    )
                } else {
                    startOnBoarding()
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                // The link color is resolved from loginLinkView's theme colorAccent, and the text
                // is underlined to mark it as a link.
                ds.color = com.google.android.material.color.MaterialColors.getColor(loginLinkView, R.attr.colorAccent)
                ds.isUnderlineText = true
            }
        }, pre.length, linkText.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        loginLinkView.text = linkSpan
        // A ClickableSpan receives taps only when the TextView has a LinkMovementMethod.
        loginLinkView.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Opens onboarding in login mode for the same domain and login options, and is a no-op when
     * the fragment is detached.
     */
    private fun startOnBoarding() {
        val activity = activity ?: return
        val intent = OnBoardingActivity.createLoginIntent(
            activity,
            domain,
            presenter.groupObject.loginOptions,
            null,
            null,
            true
        )
        // Copied into a local because qrToken is a mutable property, which Kotlin cannot
        // smart-cast to non-null.
        val token = qrToken
        if (token != null) {
            // Carry the QR token over to onboarding as a pending task
            val pendingTask = PendingTask(100)
            pendingTask.title = token
            // The token travels inside a PendingTask under the "pending_task" extra, stored in its
            // title.
            intent.putExtra("pending_task", pendingTask)
        }
        requireActivity().startActivity(intent)
    }

    override fun showError(errorCode: Int) {
        val activity = activity ?: return
        // Error code 200 maps to the no-internet alert; every other code gets the generic
        // something-went-wrong alert.
        if (errorCode == 200) {
            AndroidUtils.showNoInternetAlert(activity, null)
        } else {
            AndroidUtils.showSomethingWentWrongAlert(activity, null)
        }
    }

    /**
     * A nested (not inner) class, so it holds no reference to the fragment and works only on the
     * root view it is given.
     */
    class WindowSizeListener : WindowSizeClassHelper.WindowSizeClassListener {
        override fun onWindowSizeClassChanged(
            rootView: View?,
            windowSizeClass: androidx.window.core.layout.WindowSizeClass
        ) {
            if (rootView == null) {
                return
            }
            // At an expanded width of at least 840dp, the guidelines move to 25% and 75%, so the
            // content fills the middle half; narrower windows use the full width from 0 to 1.
            if (windowSizeClass.isWidthAtLeastBreakpoint(840)) {
                WindowSizeClassHelper.animateGuideline(rootView, R.id.guideline_start, 0.25f)
                WindowSizeClassHelper.animateGuideline(rootView, R.id.guideline_end, 0.75f)
            } else {
                WindowSizeClassHelper.animateGuideline(rootView, R.id.guideline_start, 0f)
                WindowSizeClassHelper.animateGuideline(rootView, R.id.guideline_end, 1f)
            }
        }

    }

    companion object {
        private const val EXTRA_DOMAIN = "domain"
        private const val EXTRA_QR_TOKEN = "qr_token"
        private const val EXTRA_OBJECT_ID = "object_id"
        private const val EXTRA_ITEM_ID = "item_id"
        private const val EXTRA_IS_QR_CODE = "is_qr_code"
        private const val TAG_LEAVE = "dlg_leave"

        /**
         * Exposed as a plain static field so Java callers can read BusinessCardFragment.TAG.
         */
        @JvmField
        val TAG: String = BusinessCardFragment::class.java.simpleName

        /**
         * The only builder of the argument bundle that onCreate reads; the extra keys here must
         * match the ones read there.
         */
        @JvmStatic
        fun newInstance(
            domain: String,
            token: String?,
            member: BizGroupMember?,
            isQrCode: Boolean
        ): BusinessCardFragment {
            val fragment = BusinessCardFragment()
            val args = Bundle()
            args.putString(EXTRA_DOMAIN, domain)
            args.putString(EXTRA_QR_TOKEN, token)
            // With a null member the id keys stay absent, so onCreate reads nulls and passes no
            // member to the presenter.
            if (member != null) {
                args.putString(EXTRA_OBJECT_ID, member.objectId)
                args.putString(EXTRA_ITEM_ID, member.id)
            }
            args.putBoolean(EXTRA_IS_QR_CODE, isQrCode)
            fragment.arguments = args
            return fragment
        }
    }
}
