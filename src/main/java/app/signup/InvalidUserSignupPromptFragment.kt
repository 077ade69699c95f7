/*
 * Shows a prompt screen built from a SignupData passed in through newInstance's argument bundle
 * under the "signup_data" key. onCreate reads that object back before any view exists, and
 * onViewCreated then wires the toolbar's back navigation and a contact-us button and styles the
 * screen differently on tablets and phones. The full name in the signup data feeds both the tablet
 * logo and the contact-us intent.
 */
package app.signup

import com.belrazo.mepwl.R
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import com.belrazo.mepwl.login.BaseLoginFragment
import app.task.DeviceHelper
import theme.ThemeColors
import com.belrazo.mepsdk.widget.MXCompoundedLeftLogoView
import com.belrazo.mepwl.contactus.ContactUsActivity

class InvalidUserSignupPromptFragment: BaseLoginFragment(){

    private var signupData: SignupData? = null

    companion object {
        @JvmStatic
        fun newInstance(signupData: SignupData): InvalidUserSignupPromptFragment =
            InvalidUserSignupPromptFragment().apply {
                // The key written here must match the one onCreate reads, so the fragment is meant
                // to be built through this factory for its data to arrive.
                arguments = Bundle()
                    .apply { putParcelable("signup_data", signupData) }
            }
    }

    override fun getLogTag(): String {
        return "InvalidUserSignupPromptFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments, or a stored value that is not a SignupData, leave signupData null;
        // the tablet logo and the contact-us button then do nothing.
        signupData = arguments?.run {
            // From API 33 the typed getParcelable overload is used; older releases fall back to
            // the untyped call with a safe cast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getParcelable("signup_data", SignupData::class.java)
            } else {
                getParcelable<Parcelable>("signup_data") as? SignupData
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_signup_ivalid_user_prompt, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
    }

    private fun bindViews(view: View) {
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationOnClickListener { onNavigateUp(it) }
        }
        view.findViewById<Button>(R.id.btn_contact_us).setOnClickListener { onContactUs(it) }

        val bgImage = view.findViewById<ImageView>(R.id.bg_image)
        val userLogo = view.findViewById<MXCompoundedLeftLogoView>(R.id.mx_user_logo)
        val bgView = view.findViewById<View>(R.id.bg)
        val mainContainer = view.findViewById<ViewGroup>(R.id.container)
        // Tablets get a window-background container, a visible background image under a
        // translucent overlay, and the user's logo; phones only recolor the toolbar and hide the
        // image and logo.
        if (DeviceHelper.isTablet()) { // apply tablet UI
            mainContainer.setBackgroundColor(ThemeColors.getColor(mainContainer, R.attr.colorWindowBackground))
            bgImage.visibility = View.VISIBLE
            bgView.setBackgroundResource(R.color.transparent_blackE6)
            userLogo.visibility = View.VISIBLE
            // With no signup data or no full name, loadLogo is never called and the view stays
            // visible without a logo.
            signupData?.fullName?.let { userLogo.loadLogo(false, true, it) }
        } else { // mobile UI
            toolbar.setBackgroundColor(ThemeColors.getColor(toolbar, R.attr.colorAppToolbar))
            bgImage.visibility = View.GONE
            userLogo.visibility = View.GONE
        }
    }

    /**
     * Up navigation goes through the host activity's back dispatcher so it acts like a system back
     * press; nothing happens when no host activity is attached.
     */
    private fun onNavigateUp(view: View) {
        // pop up
        hostActivity?.onBackPressedDispatcher?.onBackPressed()
    }

    /**
     * Without signup data no activity is started.
     */
    private fun onContactUs(view: View) {
        signupData?.apply {
            startActivity(ContactUsActivity.newIntent(requireContext(), fullName))
        }
    }
}
