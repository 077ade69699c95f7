/*
 * Shows the signup verification-code screen, reusing VerifyCodeFragment with its own layout and
 * styling. onViewCreated lets the base class run first, then styles the screen by whether branding
 * is on. With branding it uses a surface background and a logo from the signup's full name;
 * without it, a tinted toolbar with the logos hidden. It then registers a listener that moves two
 * guidelines as the window width class changes. create() packs the action, the optional bundle,
 * the login data and the signup data into the fragment's arguments.
 */
package app.signup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.Toolbar

import com.belrazo.mepsdk.widget.MXCompoundedLeftLogoView
import com.belrazo.mepwl.R
import com.belrazo.mepwl.login.LoginData
import com.belrazo.mepwl.twofa.VerifyCodeFragment

import app.branding.BrandingManager
import com.google.android.material.color.MaterialColors

import app.image.WindowSizeClassHelper

class VerifySignupVerificationCodeFragment : VerifyCodeFragment() {
    override fun getLogTag(): String = "VerifySignupVerificationCodeFragment"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_verify_vertication_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val layout = view.findViewById<ViewGroup>(R.id.verify_vertication_code_layout)
        val mToolbar = view.findViewById<Toolbar>(R.id.toolbar)
        val logoImageView = view.findViewById<ImageView>(R.id.mxlogo)
        val logoView = view.findViewById<MXCompoundedLeftLogoView>(R.id.logo_area)
        val separatorLine = view.findViewById<View>(R.id.separator_line)

        // With branding on, the background follows the theme's colorSurface, the separator gets
        // the kyc drawable and both logo views show. Otherwise both logo views are GONE and only
        // the toolbar is tinted.
        if (BrandingManager.getInstance().isBrandingEnabled()) {
            val colorSurface = MaterialColors.getColor(layout, R.attr.colorSurface)
            layout.setBackgroundColor(colorSurface)

            logoImageView.setVisibility(View.VISIBLE)
            separatorLine.setBackgroundResource(R.drawable.kyc_separator_line)
            logoView.setVisibility(View.VISIBLE)

            // signupData comes from the base class.
            val orgName = signupData.fullName
            // With no full name the logo view stays visible, but loadLogo is skipped.
            if(orgName != null){
                logoView.loadLogo(false, true, orgName)
            }
        } else {
            // The theme attribute is passed as a literal ID rather than an R.attr name, and it
            // resolves against mToolbar's theme.
            val toolbarColor = MaterialColors.getColor(mToolbar, 2130968945)
            mToolbar.setBackgroundColor(toolbarColor)

            logoImageView.setVisibility(View.GONE)
            logoView.setVisibility(View.GONE)
        }
        val context = requireContext()
        // The listener gets the root view on each change and keeps no reference to this fragment.
        WindowSizeClassHelper.observeWindowSizeClass(context, view, WindowSizeChangeListener())
    }

    private class WindowSizeChangeListener : WindowSizeClassHelper.WindowSizeClassListener {
        override fun onWindowSizeClassChanged(rootView: View?, windowSizeClass: androidx.window.core.layout.WindowSizeClass) {
            if (rootView == null) return
            // At 840 or wider the content is narrowed to the middle half, with guidelines at 0.25
            // and 0.75. Below that it spans the full width, 0 to 1. Both changes are animated.
            if (windowSizeClass.isWidthAtLeastBreakpoint(840)) {
                WindowSizeClassHelper.animateGuideline(rootView, R.id.content_guideline_start, 0.25f)
                WindowSizeClassHelper.animateGuideline(rootView, R.id.content_guideline_end, 0.75f)
            } else {
                WindowSizeClassHelper.animateGuideline(rootView, R.id.content_guideline_start, 0.0f)
                WindowSizeClassHelper.animateGuideline(rootView, R.id.content_guideline_end, 1f)
            }
        }
    }

    companion object {
        @JvmStatic
        fun create(
            verificationCodeAction: Int,
            loginData: LoginData?,
            signupData: SignupData?,
            args: Bundle?
        ): VerifySignupVerificationCodeFragment {
            val fragment = VerifySignupVerificationCodeFragment()

            // args are copied after the action, so a verification_code_action key in args
            // overrides the parameter. login_data and signup_data are put last and override any
            // same keys in args.
            val bundle = Bundle()
            bundle.putInt("verification_code_action", verificationCodeAction)
            if (args != null) bundle.putAll(args)
            if (loginData != null) bundle.putParcelable("login_data", loginData)
            if (signupData != null) bundle.putParcelable("signup_data", signupData)
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
