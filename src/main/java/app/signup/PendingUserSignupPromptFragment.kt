/*
 * Shows a confirmation prompt during sign-up and, when the user presses OK, passes the sign-up
 * data and a group member on to the next sign-up step. newInstance packs a SignupData and a copy
 * of the member into the fragment arguments. onCreate copies the stored SignupData into the
 * inherited signupData. setupViews styles the header depending on whether branding is enabled.
 * submitMember reads the member back out of the arguments and calls navigateToSignup, so the
 * fragment must be created through newInstance.
 */
package app.signup

import com.belrazo.mepwl.R
import parcel.ParcelUtils
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import app.model.BizGroupMember
import app.branding.BrandingManager
import com.belrazo.binder.ui.vo.BizGroupMemberVO
import com.belrazo.mepsdk.widget.MXCompoundedLeftLogoView
import theme.ThemeColors

class PendingUserSignupPromptFragment : BaseSignupFragment() {

    companion object {
        @JvmStatic
        fun newInstance(
            signupData: SignupData,
            groupMember: BizGroupMember
        ): PendingUserSignupPromptFragment {
            return PendingUserSignupPromptFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("signup_data", signupData)
                    // The member is copied into a BizGroupMemberVO and wrapped by ParcelUtils so
                    // it fits in the Bundle as a Parcelable; submitMember reverses both steps
                    // under the same key.
                    val vo = BizGroupMemberVO().apply { copyFrom(groupMember) }
                    putParcelable("BizGroupMemberVO", ParcelUtils.wrap(vo))
                }
            }
        }
    }

    override fun getLogTag(): String = "PendingUserSignupPromptFragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The restored values are copied into the existing signupData rather than replacing it; a
        // missing bundle or entry leaves signupData unchanged.
        arguments?.let { bundle ->
            val restoredSignupData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getParcelable("signup_data", SignupData::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getParcelable("signup_data") as? SignupData
            }

            restoredSignupData?.let { signupData.copyFrom(it) }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_pending_user_prompt,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews(view)
    }

    private fun setupViews(view: View) {
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)

        val mohive = view.findViewById<ImageView>(R.id.mohive)
        val compoundedLogoView = view.findViewById<MXCompoundedLeftLogoView>(R.id.logoView)
        val headerSpace = view.findViewById<View>(R.id.header_space)
        val actionBar = view.findViewById<ViewGroup>(R.id.action_bar)

        toolbar.setNavigationOnClickListener { goBack(it) }
        view.findViewById<Button>(R.id.btn_ok).setOnClickListener { submitMember(it) }

        // With branding on, the action bar takes redColor08, the header gets the sign-in
        // background, and mohive and the logo view are shown; the logo loads only when fullName is
        // non-null. Otherwise only the toolbar is recoloured and both images are hidden.
        if (BrandingManager.getInstance().isBrandingEnabled()) {
            actionBar.setBackgroundColor(ThemeColors.getColor(actionBar, R.attr.redColor08))
            mohive.visibility = View.VISIBLE
            headerSpace.setBackgroundResource(R.drawable.headerbg_signin)
            compoundedLogoView.visibility = View.VISIBLE

            signupData.fullName?.let { fullName ->
                compoundedLogoView.loadLogo(false, true, fullName)
            }
        } else {
            toolbar.setBackgroundColor(ThemeColors.getColor(toolbar, R.attr.backgroundColor))
            mohive.visibility = View.GONE
            compoundedLogoView.visibility = View.GONE
        }
    }

    private fun goBack(view: View) {
        // Does nothing when no host activity is available.
        getHostActivity()?.let { componentActivity ->
            componentActivity.onBackPressedDispatcher?.onBackPressed()
        }
    }

    private fun submitMember(view: View) {
        val bundle = requireArguments()
        // Read as a plain Parcelable because the stored value is the ParcelUtils wrapper, not the
        // VO itself.
        val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bundle.getParcelable("BizGroupMemberVO", Parcelable::class.java)
        } else {
            @Suppress("DEPRECATION")
            bundle.getParcelable("BizGroupMemberVO") as? Parcelable
        }
        // A null result skips navigation; a non-null value of another type makes the cast throw
        // ClassCastException.
        val bizGroupMemberVO = ParcelUtils.unwrap(parcelable) as BizGroupMemberVO?

        bizGroupMemberVO?.let { vo ->
            val bizGroupMember = vo.toBizGroupMember()
            navigateToSignup(signupData, bizGroupMember)
        }
    }
}
