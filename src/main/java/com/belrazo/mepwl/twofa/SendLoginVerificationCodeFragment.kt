/*
 * Lets the user choose whether a login verification code is sent by e-mail or by SMS, and asks the
 * activity-scoped LoginViewModel to send it. onViewCreated binds the views, fills the subtitles
 * from the arguments and preselects a channel. onSubmitClicked reads the arguments and records the
 * chosen channel. The observer registered in onCreate then reacts to the request's status: on
 * success it hands that channel to the hosting activity through NavigationCallback, and on failure
 * it shows a dialog chosen by the error code.
 */
package com.belrazo.mepwl.twofa

import android.graphics.LightingColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.chatdata.Resource
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.mepwl.R
import com.belrazo.mepwl.login.LoginData
import com.belrazo.mepwl.login.LoginViewModel
import com.belrazo.mepwl.login.LoginViewModelFactory
import dialog.AlertDialogBuilder
import app.mvp.MxFragment
import navigation.NavigationCallback
import com.google.android.material.color.MaterialColors

class SendLoginVerificationCodeFragment : MxFragment() {
    companion object {
        /**
         * The bundle is read later under the keys "login_data", "user_id", "displayed_email",
         * "displayed_phone_number" and "is_phone_number_primary".
         */
        fun newInstance(args: Bundle): Fragment {
            return SendLoginVerificationCodeFragment().apply {
                arguments = args
            }
        }
    }

    private lateinit var mEmailSubtitleTv: TextView
    private lateinit var mEmailRadioBtn: RadioButton
    private lateinit var mSMSSubtitleTv: TextView
    private lateinit var mSMSRadioBtn: RadioButton
    /**
     * Null until the first submit, then overwritten by each submit; the COMPLETED branch prefers
     * it to the live radio state.
     */
    private var mCodeRequestedByEmail: Boolean? = null

    private fun createRoundedBackground(): Drawable {
        // RoundRectShape takes eight radii, one x/y pair per corner, so all four corners get the
        // same 4dp radius converted to pixels.
        var outerRadius = FloatArray(8)
        for (i in 0..7) {
            outerRadius[i] = UIDeviceHelper.dpToPx(requireContext(), 4f).toFloat()
        }
        val shape: ShapeDrawable =
            ShapeDrawable(RoundRectShape(outerRadius, null, null))
        var primaryColor = MaterialColors.getColor(requireContext(), R.attr.colorPrimary, "No primary color")
        // The multiply colour has zero RGB, so each pixel's colour becomes the primary colour
        // added in, whatever the shape's own paint colour is.
        shape.setColorFilter(LightingColorFilter(-0x1000000, primaryColor))
        // Alpha runs from 0 to 255, so 26 gives the tint roughly 10% opacity behind the icon.
        shape.setAlpha(26)
        return shape
    }

    /**
     * Scoped to the activity, so other fragments of the same activity see the same LiveData. It is
     * lazy, and requireActivity throws if this is first read while detached.
     */
    private val viewModel: LoginViewModel by lazy {
        ViewModelProvider(requireActivity(), LoginViewModelFactory())[LoginViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_send_login_verification_code, container, false)
        return view
    }

    private fun onBackClicked(view: View?) {
        activity?.onBackPressedDispatcher?.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered once in onCreate with this fragment as owner, so it is removed when the
        // fragment is destroyed; LiveData replays the last value to a new observer.
        viewModel.verificationCodeResult.observe(this) { resource ->
            resource?.let {
                when (resource.status) {
                    // Only REQUESTING calls ensureFloatView; every other status, including unknown
                    // ones, calls hideFloatingView.
                    Resource.ResourceStatus.REQUESTING -> {
                        ensureFloatView()
                    }
                    Resource.ResourceStatus.COMPLETED -> {
                        hideFloatingView()
                        // Passes on the channel chosen at submit; the radio button is read only
                        // when no submit was made by this instance.
                        if (activity is NavigationCallback) {
                            (activity as NavigationCallback).onNavigate(
                                addToBackStack = true, isCodeFromEmail = mCodeRequestedByEmail ?: mEmailRadioBtn.isChecked
                            )
                        }
                    }
                    Resource.ResourceStatus.FAILED -> {
                        hideFloatingView()
                        showError(resource.code, resource.message)
                    }
                    else -> {
                        hideFloatingView()
                    }
                }
            }
        }
    }

    private fun onSubmitClicked(view: View?) {
        // Throws IllegalStateException if the fragment was created without arguments.
        val arguments = requireArguments()

        // API 33 and up use the typed lookup. Older versions cast with as?, so a missing value or
        // one of another type yields null.
        var loginData: LoginData? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable("login_data", LoginData::class.java)
        } else {
            arguments.getParcelable<Parcelable>("login_data") as? LoginData
        }

        // The values may be null, for example when login_data is absent; they are passed to the
        // view model unchecked.
        val belrazoId = loginData?.domain
        val mxUserId = requireArguments().getString("user_id")
        val displayedEmail = requireArguments().getString("displayed_email")
        val displayedPhoneNumber = requireArguments().getString("displayed_phone_number")
        val deliverByEmail = mEmailRadioBtn.isChecked
        // Remembered so that navigation after COMPLETED uses the channel the request was sent for,
        // even if the radios change while it is in flight.
        mCodeRequestedByEmail = deliverByEmail

        viewModel.requestVerificationCodeVia(
            belrazoId,
            mxUserId,
            displayedEmail,
            displayedPhoneNumber,
            deliverByEmail
        )
    }

    // The two radio buttons are kept mutually exclusive by hand
    private fun onEmailCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // setChecked fires the listener only on a real change, so the bounce stops. For example,
        // checking email sets SMS false, whose listener sets email to true, already its value, so
        // nothing further fires.
        mSMSRadioBtn.isChecked = !isChecked
    }

    private fun onSmsCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        mEmailRadioBtn.isChecked = !isChecked
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            onBackClicked(it)
        }

        mEmailSubtitleTv = view.findViewById(R.id.tv_email_item_subtitle)
        mEmailRadioBtn = view.findViewById(R.id.radio_btn_email_item)

        mSMSSubtitleTv = view.findViewById(R.id.tv_sms_item_subtitle)
        mSMSRadioBtn = view.findViewById(R.id.radio_btn_sms_item)

        val emailIcon = view.findViewById<ImageView>(R.id.email_icon)
        val smsIcon = view.findViewById<ImageView>(R.id.sms_icon)

        // Each call builds a new drawable, so each icon gets its own instance.
        val sh = createRoundedBackground()
        emailIcon.background = sh
        smsIcon.background = createRoundedBackground()

        val submit = view.findViewById<Button>(R.id.submit_verification_code_request)
        submit.setOnClickListener {
            onSubmitClicked(it)
        }

        mEmailRadioBtn.setOnCheckedChangeListener { buttonView, isChecked ->
            onEmailCheckedChanged(buttonView, isChecked)
        }
        mSMSRadioBtn.setOnCheckedChangeListener { buttonView, isChecked ->
            onSmsCheckedChanged(buttonView, isChecked)
        }

        // With no arguments, the subtitles keep their layout text and neither radio is set here.
        val args = arguments
        args?.let {
            val displayedEmail = args.getString("displayed_email")
            mEmailSubtitleTv.text = displayedEmail
            val displayedPhoneNumber = args.getString("displayed_phone_number")
            mSMSSubtitleTv.text = displayedPhoneNumber
            // A missing "is_phone_number_primary" reads as false, so e-mail is preselected.
            // Setting email first triggers its listener, so the SMS line that follows only repeats
            // a value already in place.
            mEmailRadioBtn.isChecked = !args.getBoolean("is_phone_number_primary")
            mSMSRadioBtn.isChecked = args.getBoolean("is_phone_number_primary")
        }
    }

    /**
     * 413 and 429 get their own title and text with lbl_ok. Any other code uses ok with the
     * try-again text, which switches to the offline text only when the code is 3000 and
     * AndroidUtils reports no network.
     */
    fun showError(errorCode: Int, message: String?) {
        val builder = AlertDialogBuilder(requireActivity()).apply {
            var positiveButton = R.string.lbl_ok
            var displayMessage: Int
            var title: Int

            when (errorCode) {
                413 -> {
                    title = R.string.error
                    displayMessage = R.string.tick_three_cha
                }
                429 -> {
                    title = R.string.too_many_requests_alert_title
                    displayMessage = R.string.you_will_be_able_to_try
                }
                else -> {
                    positiveButton = R.string.ok
                    title = R.string.try_again
                    displayMessage = R.string.enter_6_digit_code_receivecode
                    if (errorCode == 3000 && !AndroidUtils.isNetworkConnected(activity)) {
                        title = R.string.alert_connection_title_offline
                        displayMessage = R.string.alert_connection_msg_offline
                    }
                }
            }
            setTitle(title).setMessage(displayMessage).setPositiveButton(positiveButton, null).setCancelable(false)
        }
        builder.show()
    }
}
