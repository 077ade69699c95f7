/*
 * Runs the portal-creation progress screen by chaining view-model requests: a domain availability
 * check, then portal creation, then a template copy, each started from the observer that sees the
 * previous one complete. Each completion also posts refreshRunnable one or more times, and every
 * run reveals one more row of the progress list, ending with a scroll and a slide animation that
 * expose the start button. The view model is scoped to the activity, so its LiveData results
 * outlive this fragment's view, and the null checks on those results keep a recreated view from
 * repeating a request. Pressing start logs in; a successful login opens the next activity and
 * finishes this one.
 */
package com.belrazo.mepwl.bizportal

import com.belrazo.mepwl.R
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.button.MaterialButton
import com.google.android.material.divider.MaterialDivider
import com.google.android.material.imageview.ShapeableImageView
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepwl.bizportal.builder.BuildWorkspaceActivity
import com.belrazo.mepwl.login.LoginData
import com.belrazo.mepwl.onboarding.OnBoardingActivity
import app.core2.ApplicationDelegate
import app.common.BinderManager
import app.meet.client.MEPClientInternal
import app.image.SharedPrefsUtil
import app.image.UserNames
import app.binder.PortalData
import app.model.GroupObject
import app.mvp.MxFragment
import app.chatdata.Resource
import altatia.CreatePortalViewModel as AccountService
import app.session.SessionHolder
import java.util.UUID
import java.util.regex.Pattern
import dialog.AlertDialogBuilder

class PortalCreatingFragment : MxFragment() {

    /**
     * Obtained from the activity's ViewModelProvider, so every fragment of the same activity
     * shares this instance and its results.
     */
    private lateinit var viewModel: AccountService
    /**
     * Bound to the looper of the thread that constructs the fragment; the !! throws if that thread
     * has none. Every step reveal is queued here, and onDestroy clears the queue.
     */
    private val handler = Handler(Looper.myLooper()!!)

    /**
     * Each run advances the progress list by exactly one row. Posts add up to six: one delayed
     * post at view creation, two on domain success, two on portal creation and one per copy
     * emission, which matches the six reveals in revealNextStep.
     */
    private val refreshRunnable = Runnable {
        revealNextStep()
    }

    companion object {
        /**
         * Shared by the slide and the fade in animateSteps, so both finish together after two
         * seconds.
         */
        private const val ANIMATION_DURATION = 2000L
    }

    private lateinit var rootView: ConstraintLayout
    private lateinit var orgLogo: ShapeableImageView
    private lateinit var titleText: AppCompatTextView
    private lateinit var dividerOne: MaterialDivider
    private lateinit var dividerTwo: MaterialDivider
    private lateinit var groupOne: Group
    private lateinit var groupTwo: Group
    private lateinit var groupThree: Group
    private lateinit var groupFour: ConstraintLayout
    private lateinit var stepTwoText: AppCompatTextView
    private lateinit var alphaLayout: View
    private lateinit var startButton: MaterialButton
    private lateinit var scrollView: NestedScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(AccountService::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_creating_portal, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending post, so no queued reveal runs after the fragment is
        // destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view.findViewById(R.id.root_layout)
        titleText = view.findViewById(R.id.tv_create_portal_title)
        dividerOne = view.findViewById(R.id.divider_step_one)
        dividerTwo = view.findViewById(R.id.divider_step_two)
        groupOne = view.findViewById(R.id.group_step_one)
        groupTwo = view.findViewById(R.id.group_step_two)
        groupThree = view.findViewById(R.id.group_step_three)
        groupFour = view.findViewById(R.id.group_step_four)
        // Its on-screen y position sets how far animateSteps slides the whole layout.
        stepTwoText = view.findViewById(R.id.tv_step_one)
        alphaLayout = view.findViewById(R.id.sricm_layout)
        orgLogo = view.findViewById(R.id.iv_org_logo)
        scrollView = view.findViewById(R.id.scrollView)
        // First row appears one second after the view exists, whether or not any request has
        // finished.
        handler.postDelayed(refreshRunnable, 1 * 1000L)

        val name = arguments?.getString("fullName")
        val companyName = arguments?.getString("orgName")
        val password = arguments?.getString("pass")
        // A null org name gives an empty string, so the domain becomes just "-unit" plus the app
        // domain.
        val sanitizedOrgName = companyName?.let { sanitizeOrgName(it) } ?: ""
        // For example, org name "Acme & Co." sanitizes to "AcmeCo", giving "AcmeCo-unit" followed
        // by the app_domain string.
        val orgDomain = "$sanitizedOrgName-unit${resources.getString(R.string.app_domain)}"
        // Skipped when a result already exists; observing domainResult below replays that stored
        // value instead.
        if (viewModel.domainResult.value == null) {
            viewModel.checkPortalAvailability(orgDomain)
        }
        // Emissions come from doLogin, started either by the start button or by the retry dialog
        // below.
        viewModel.loginResult.observe(viewLifecycleOwner) { res ->
            when (res.status) {
                Resource.ResourceStatus.COMPLETED -> {
                    hideFloatingView()
                    // Record the base domain
                    res.data?.let {
                        SharedPrefsUtil.put(
                            context,
                            "key_pref_app_base_domain",
                            it
                        )
                    }
                    // Picks the workspace builder when online meet is enabled, otherwise the main
                    // window; the activity is finished in both cases.
                    if (MEPClientInternal.isOnlineMeetEnabled()) {
                        val intent: Intent =
                            BuildWorkspaceActivity.createIntent(
                                requireActivity()
                            )
                        startActivity(intent)
                    } else {
                        MEPClientInternal.openMainWindow(requireActivity())
                    }
                    requireActivity().finish()
                }

                Resource.ResourceStatus.REQUESTING -> {
                    ensureFloatView()
                }

                Resource.ResourceStatus.FAILED -> {
                    hideFloatingView()
                    // Retrying clears the session id before logging in again, exactly as
                    // onStartButtonClick does.
                    AndroidUtils.showRetryDialog(
                        requireContext(),
                        false,
                        { _, _ ->
                            SessionHolder.getInstance().sessionId = ""
                            viewModel.doLogin()
                        },
                        null
                    )
                }
                else -> {}
            }
        }

        // The status is not checked, so every emission, including a replay to a new view, posts
        // one more reveal.
        viewModel.copyResult.observe(viewLifecycleOwner) {
            handler.post(refreshRunnable)
        }

        viewModel.domainResult.observe(viewLifecycleOwner) { res ->
            when (res.status) {
                Resource.ResourceStatus.COMPLETED -> {
                    // A null full name yields an empty given name and an empty display name; the
                    // last name is passed as parseLastName returns it.
                    val firstName = UserNames.getGivenName(name) ?: ""
                    val lastName = UserNames.parseLastName(name)
                    val displayName = name ?: ""
                    val orgName = companyName ?: ""
                    // portalDomain is the domain the availability check accepted, which may carry
                    // a random suffix after a 409 retry.
                    val response = PortalData(
                        firstName = firstName,
                        lastName = lastName,
                        fullName = displayName,
                        portalName = orgName,
                        portalDomain = res.data,
                        pwd = password
                    )
                    // Two posts advance the list by two rows in order, whichever rows are still
                    // hidden.
                    handler.post(refreshRunnable)
                    handler.post(refreshRunnable)
                    // Guards against creating the portal twice when the stored domain result is
                    // replayed.
                    if (viewModel.createResult.value == null) {
                        viewModel.createPortal(response)
                    }
                }

                Resource.ResourceStatus.FAILED -> {
                    // On 409 the check is repeated with the first four characters of a random UUID
                    // after "-unit", e.g. "AcmeCo-unit3f9a" plus the app domain. Every further 409
                    // repeats this with a new suffix.
                    if (res.code == 409) {
                        viewModel.checkPortalAvailability(
                            "$sanitizedOrgName-unit${
                                UUID.randomUUID()
                                    .toString()
                                    .substring(0, 4)
                            }${resources.getString(R.string.app_domain)}"
                        )
                    } else {
                        // Any other failure shows an alert whose dismissal finishes the whole
                        // activity.
                        AndroidUtils.showSomethingWentWrongAlert(
                            requireContext()
                        ) { requireActivity().finish() }
                    }
                }

                else -> {}
            }
        }

        viewModel.createResult.observe(viewLifecycleOwner) { res ->
            when (res.status) {
                Resource.ResourceStatus.COMPLETED -> {
                    handler.post(refreshRunnable)
                    handler.post(refreshRunnable)
                    // Runs after creation succeeds, because the logo is taken from the group data
                    // the view model holds.
                    loadOrgLogo()
                    // Same replay guard as the other requests, so templates are copied at most
                    // once per stored result.
                    if (viewModel.copyResult.value == null) {
                        viewModel.copyTemplates(
                            AndroidUtils.getVersionName(
                                requireContext(),
                                "6.1.0"
                            )
                        )
                    }
                }

                Resource.ResourceStatus.FAILED -> {
                    // Code 2070 offers a retry that requests a verification code; that result is
                    // handled in observeProgressState, not here.
                    if (res.code == 2070) {
                        showRetryDialog()
                    } else {
                        AndroidUtils.showSomethingWentWrongAlert(requireContext()) {
                            requireActivity().finish()
                        }
                    }
                }

                else -> {}
            }
        }

        observeProgressState()
        startButton = view.findViewById(R.id.btn_get_started)
        startButton.apply {
            setOnClickListener { onStartButtonClick(it) }
        }
    }

    /**
     * Handles the verification-code request made by retrySubmit. Success builds LoginData with the
     * portal email and "email" as country code, opens the verification screen and finishes this
     * activity. A null value or any other status only hides the floating view.
     */
    private fun observeProgressState() {
        viewModel.verificationCodeResult.observe(viewLifecycleOwner) { res ->
            when (res?.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    ensureFloatView()
                }

                Resource.ResourceStatus.COMPLETED -> {
                    hideFloatingView()
                    val data = LoginData(400)
                    data.email = viewModel.portal?.email
                    data.countryCode = "email"
                    val intent: Intent = OnBoardingActivity.createVerificationCodeIntent(
                        requireActivity(),
                        data
                    )
                    requireActivity().startActivity(intent)
                    requireActivity().finish()
                }

                Resource.ResourceStatus.FAILED -> {
                    hideFloatingView()
                    // Only the error code chooses the dialog text; the response body is not shown.
                    showErrorDialog(res.code)
                }

                else -> hideFloatingView()
            }
        }
    }

    private fun onStartButtonClick(v: View) {
        // Clears the stored session id before every login attempt started from the button.
        SessionHolder.getInstance().sessionId = ""
        viewModel.doLogin()
    }

    private fun sanitizeOrgName(name: String): String {
        // Keeps ASCII letters, digits and hyphens only; spaces, punctuation and accented letters
        // are dropped, so "Café-1 Ltd" becomes "Caf-1Ltd".
        val pattern = Pattern.compile("[^0-9a-zA-Z-]")
        val matcher = pattern.matcher(name)
        return matcher.replaceAll("")
    }

    // Shows the next hidden step of the progress list, one per call
    private fun revealNextStep() {
        // Each branch needs the previous row VISIBLE and its own row GONE, so rows appear strictly
        // in order. Once all six are visible, no branch matches and further calls do nothing.
        if (groupOne.visibility == View.GONE) {
            groupOne.visibility = View.VISIBLE
        } else if (groupOne.visibility == View.VISIBLE && dividerOne.visibility == View.GONE) {
            dividerOne.visibility = View.VISIBLE
        } else if (dividerOne.visibility == View.VISIBLE && groupTwo.visibility == View.GONE) {
            groupTwo.visibility = View.VISIBLE
        } else if (groupTwo.visibility == View.VISIBLE && dividerTwo.visibility == View.GONE) {
            dividerTwo.visibility = View.VISIBLE
        } else if (dividerTwo.visibility == View.VISIBLE && groupThree.visibility == View.GONE) {
            groupThree.visibility = View.VISIBLE
        } else if (groupThree.visibility == View.VISIBLE && groupFour.visibility == View.GONE) {
            groupFour.visibility = View.VISIBLE
            // The last step shows the final group together with alphaLayout, then scrolls and
            // animates.
            alphaLayout.visibility = View.VISIBLE

            // Posting defers the scroll until after the views just made visible have been laid
            // out, so the button's position is current.
            scrollView.post {
                // Bring the start button into view
                scrollToStartButton()
            }

            animateSteps()
        }
    }

    private fun scrollToStartButton() {
        val startButtonRect = Rect()
        // The drawing rect is in the button's own coordinates, as requestChildRectangleOnScreen
        // expects; true scrolls at once without animation.
        startButton.getDrawingRect(startButtonRect)
        scrollView.requestChildRectangleOnScreen(startButton, startButtonRect, true)
    }

    private fun animateSteps() {
        val location = IntArray(2)
        // location[1] is the text's y on screen; translating the root by its negative moves that
        // text up by the same amount, e.g. y = 640 slides the root to -640 over two seconds at
        // constant speed.
        stepTwoText.getLocationOnScreen(location)
        rootView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        val animation1 =
            ObjectAnimator.ofFloat(rootView, "translationY", 0f, -location[1].toFloat())
        animation1.duration = ANIMATION_DURATION
        animation1.interpolator = LinearInterpolator()
        animation1.start()

        // Runs alongside the slide, fading the final group from 30% to full opacity.
        val animation2 = ObjectAnimator.ofFloat(groupFour, "alpha", 0.3f, 1f)
        animation2.duration = ANIMATION_DURATION
        animation2.start()
    }

    private fun buildAppName(): String {
        // Gives "app" followed by the app_domain string, the domain sent with the
        // verification-code request.
        return "app" + resources.getString(R.string.app_domain)
    }

    private fun retrySubmit() {
        val domain = buildAppName()
        // Uses the portal email held by the view model; if portal is null, a null email is sent.
        viewModel.requestVerificationCode(domain, viewModel.portal?.email, null)
    }

    /**
     * Errors 413 and 429 each get their own title and message with one button label. Any other
     * code switches to a second label and uses a network message only for 3000 when no connection
     * is reported, otherwise a general one.
     */
    private fun showErrorDialog(errorCode: Int) {
        val builder = AlertDialogBuilder(requireContext())
        var ok = 2132017819
        var title: Int
        var message: Int
        when (errorCode) {
            413 -> {
                title = 2132019512
                message = 2132018897
            }

            429 -> {
                title = 2132019513
                message = 2132018261
            }

            else -> {
                ok = 2132018750
                if (errorCode == 3000 && !AndroidUtils.isNetworkConnected(activity)) {
                    title = 2132018723
                    message = 2132018896
                } else {
                    title = 2132019258
                    message = 2132019748
                }
            }
        }
        builder.setTitle(title)
            .setMessage(message)
            .setPositiveButton(ok, null)
        builder.show()
    }

    private fun showRetryDialog() {
        // Skipped when the fragment is no longer attached to an activity.
        activity?.let {
            AlertDialogBuilder(it)
                .setTitle(R.string.Transaction_failed)
                .setMessage(R.string.Something_went_wrong)
                .setPositiveButton(R.string.Retry) { dialog, which -> retrySubmit() }
                .show()
        }
    }

    /**
     * Builds a GroupObject from the org id of the view model's group. A non-empty square logo path
     * is appended to the server base URL and loaded with Glide; otherwise a default background and
     * a logo drawable built from the group are shown.
     */
    private fun loadOrgLogo() {
        val resp = viewModel.group
        val group = GroupObject(resp?.orgId)
        val url = group.squareLogo
        // TextUtils.isEmpty treats null and "" alike, so both take the fallback branch.
        if (!TextUtils.isEmpty(url)) {
            val logoUrl =
                ApplicationDelegate.getInstance().getBizServerFactory().getServerConfig().baseUrl + url
            val target = Uri.parse(logoUrl)
            val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)

            // Glide.with(this) ties the request to this fragment's lifecycle, and
            // DiskCacheStrategy.ALL caches both the source and decoded images.
            Glide.with(this)
                .load(target)
                .apply(options)
                .into(object : CustomTarget<Drawable?>() {
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }

                    override fun onResourceReady(
                        image: Drawable,
                        transition: Transition<in Drawable?>?
                    ) {
                        // The background is cleared so only the loaded image shows, unlike the
                        // fallback, which sets both.
                        orgLogo.background = null
                        orgLogo.setImageDrawable(image)
                    }
                })
        } else {
            orgLogo.background = BinderManager.createDefaultBackground(requireContext())
            orgLogo.setImageDrawable(BinderManager.createLogoDrawable(requireContext(), group))
        }
    }
}
