/*
 * Drives the screen for setting up or reviewing an e-signature envelope action and decides when
 * its Next button may be pressed. When the view opens on an existing mock item outside DocuSign
 * mode, it creates the envelope, then checks each step's identity-verification choice against the
 * options the server lists. If envelope creation fails with code 2083, a banner may offer a
 * reconnect link; that link starts an OAuth flow, whose result is saved before the checks run
 * again. The `loading` flag, together with the title and `errorText`, decides the Next button
 * state. Next either opens the anchor-tag screen or the preview screen.
 */
package com.talmelor.service.docusign

import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.talmelor.central.auth.AuthResult
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.central.auth.OAuthViewModel
import com.talmelor.central.auth.registerForAuthResult
import com.belrazo.binder.ui.action.ActionPreviewFragment
import com.belrazo.binder.ui.action.LoadState
import com.belrazo.binder.ui.action.NewActionFragment
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import app.binder.MyProfileInteractorImpl
import app.image.UserNames
import app.model.Board
import app.model.Transaction
import app.signing.model.IdVerification
import app.signing.model.UserCredentials
import theme.ThemeColors
import docusign.DocuSignClient
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.regex.Pattern

class NewEnvelopeFragment : NewActionFragment<NewEnvelopeViewModel>() {

    /**
     * Assigned only in onViewCreated, and only when currentItem is non-null, so every method that
     * touches these two views relies on that having happened first.
     */
    private lateinit var errorLayout: ConstraintLayout
    private lateinit var errorTextView: AppCompatTextView

    /**
     * Registered as a field initializer, so the launcher exists from construction. A null result
     * is ignored, and a result for any service other than DocuSign shows the generic error dialog.
     */
    private val authLauncher = registerForAuthResult(
        callback = { result ->
            Log.d("EnvelopePreviewFragment", "auth success: $result")
            result?.let {
                if (result.service == OAuthViewModel.SERVICE_DOCUSIGN) {
                    doDocusignAuth(result)
                } else {
                    AndroidUtils.showDsErrorDialog(requireContext())
                }
            }
        },
        error = { errorCode, message ->
            Log.e("EnvelopePreviewFragment", "auth failed: errorCode=${errorCode}, message=$message")
            AndroidUtils.showDsErrorDialog(requireContext())
        }
    )

    /**
     * Builds the OAuth intent from the client's current access token and auth id. It runs in
     * lifecycleScope, so the work is tied to the fragment's lifecycle.
     */
    private fun doReconnected() {
        lifecycleScope.launch {
            val token = DocuSignClient.getAccessToken()
            Log.d("EnvelopePreviewFragment", "onViewCreated: connecting...")
            val intent = OAuthActivity.buildIntent(
                requireActivity(),
                OAuthViewModel.SERVICE_DOCUSIGN,
                token,
                DocuSignClient.getAuthId()
            )
            authLauncher.launch(intent)
        }
    }

    /**
     * Does nothing unless the item carries DocuSign data. Otherwise it asks the server for the
     * allowed identity-verification options and compares them with what each visible step
     * requests.
     */
    private fun submitExistingAction(existAction: Transaction) {
        existAction.getDocuSignData()?.run {
            val userCredentials = UserCredentials(this)
            DocuSignClient.listIDVerificationOptions(
                lifecycleScope,
                userCredentials,
                { idvsFromServer ->
                    val idvIds = idvsFromServer?.map { it.id }

                    existAction.visibleSteps?.let { steps ->
                        for (step in steps) {
                            // Only the first action of each visible step is inspected for an
                            // identity_verification object.
                            val payload = step.actions[0].payload
                            if (payload != null) {
                                val obj = JSONObject(payload);
                                val idv = obj.optJSONObject("identity_verification");
                                if (idv != null) {
                                    val type = object : TypeToken<IdVerification>() {}.type
                                    val idVerification = Gson().fromJson<IdVerification>(
                                        idv.toString(), type
                                    )
                                    // If the server returned null, this comparison yields null
                                    // rather than true, so any step that asks for verification is
                                    // treated as not allowed.
                                    if (idvIds?.contains(idVerification.id) == true) {
                                        continue
                                    } else {
                                        // Guests get the client-side wording; other users get the
                                        // invalid-verification wording.
                                        val errorMsg =
                                            if (MyProfileInteractorImpl.getInstance().permissions.isGuest) {
                                                context?.getString(R.string.ds_id_verification_client_error)
                                            } else {
                                                context?.getString(R.string.ds_invalid_identity_verification_found_error)
                                            }
                                        hideFloatingView()
                                        // Leaving loading true keeps Next disabled, because
                                        // updateNextButtonState refuses to enable it while loading
                                        // is set.
                                        loading = true
                                        updateNextButtonState()
                                        errorLayout.visibility = View.VISIBLE
                                        errorTextView.text = errorMsg
                                        // Leaves only the success lambda, so the reset of loading
                                        // below is skipped for a rejected step.
                                        return@listIDVerificationOptions
                                    }

                                }
                            }
                        }
                    }

                    // Reached only when every step's verification id was found, or no step asks
                    // for one.
                    hideFloatingView()
                    loading = false
                    updateNextButtonState()
                },
                { error, content ->
                    hideFloatingView()
                    // A failed listing is not shown to the user; it only clears loading so the
                    // Next state is recomputed.
                    loading = false
                    updateNextButtonState()
                }
            )
        }
    }

    /**
     * Shows a spinner while the auth result is saved. On success the banner is hidden and, for an
     * existing item, the verification check runs again; on failure an error dialog appears
     * instead.
     */
    private fun doDocusignAuth(result: AuthResult) {
        Log.d("EnvelopePreviewFragment", "doDocusignAuth: ")
        ProgressHudManager.showSpinner(requireContext())
        DocuSignClient.saveAuthResult(lifecycleScope, result, {
            ProgressHudManager.dismiss2()
            errorLayout.visibility = View.GONE
            val existAction = viewModel.currentItem
            if (existAction != null) {
                submitExistingAction(existAction)
            } else {
                // With no existing item there is nothing to re-check, so Next only waits on the
                // title and errorText.
                loading = false
                updateNextButtonState()
            }
        }, { error, content ->
            ProgressHudManager.dismiss2()
            AndroidUtils.showDsErrorDialog(requireContext())
        })
    }

    private fun loadDataFromTemplate2() {
        // A due date of 0 means none is set, so the field is left untouched.
        if (viewModel.sessionState.dueDate == 0L) return
        // With a step or template, the due date is shown as an interval; otherwise the absolute
        // date is formatted numerically with the year.
        if (viewModel.hasStepOrTemplate) {
            updateTimeIntervalText()
        } else {
            if (viewModel.sessionState.dueDate != 0L) {
                Log.d("fragment_new_envelope", "loadDataFromTemplate: show real timestamp")
                dueDateEditText.setText(
                    DateUtils.formatDateTime(
                        requireContext(),
                        viewModel.sessionState.dueDate,
                        DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE
                    )
                )
            }
        }
    }

    override fun onDestroyView() {
        // Saves the fields first, then writes the session's source folder and binder ids back into
        // the view model before the view is torn down.
        saveActionFields()
        viewModel.setSourceFolderId(viewModel.sessionState.sourceFolderId)
        viewModel.setSourceBinderId(viewModel.sessionState.sourceBinderId)
        super.onDestroyView()
    }

    private fun hasAnchorTagArg(): Boolean {
        return arguments?.getBoolean("arg_with_anchor_tag", false) ?: false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val value = TypedValue()
        // Resolves colorSurface from the current theme and uses its raw value as the background
        // color.
        context?.theme?.resolveAttribute(R.attr.colorSurface, value, true)
        view.setBackgroundColor(value.data)
        // A preview fragment restored under this tag (the tag onNextAction uses) gets this
        // fragment's view model reattached.
        val savedFragment =
            parentFragmentManager.findFragmentByTag("action_preview_fragment")
        if (savedFragment is ActionPreviewFragment) {
            savedFragment.viewModel = viewModel
        }
        loadDataFromTemplate2()
        viewModel.preloadDocuments()
        if (viewModel.currentItem != null) {
            view.findViewById<ConstraintLayout>(R.id.action_docusign_edit_message_layout).visibility =
                View.VISIBLE
            errorTextView = view.findViewById(R.id.tv_error_banner)
            errorLayout = view.findViewById(R.id.error_banner_layout)
            val existAction = viewModel.currentItem!!
            // Only a mock item outside DocuSign mode triggers envelope creation; loading stays
            // true until the verification check finishes.
            if (existAction.isMock && !viewModel.isDocuSignMode()) {
                ensureFloatView()
                loading = true
                updateNextButtonState()
                viewModel.createEnvelope({
                    submitExistingAction(existAction)
                }, { errorCode, _ ->
                    loading = true
                    updateNextButtonState()
                    hideFloatingView()
                    // Only error code 2083 leads to the banner; every other code shows the generic
                    // dialog.
                    if (errorCode == 2083) {
                        showErrorBanner()
                    } else {
                        AndroidUtils.showDsErrorDialog(requireContext())
                    }
                })
            }
        }
    }

    /**
     * Disables Next and picks one of three messages. The item's creator gets a reconnect link,
     * other members get the creator's name and email, and guests get a generic text.
     */
    private fun showErrorBanner() {
        viewModel.currentItem?.run {
            val menuItemView = nextMenuItem?.actionView
            menuItemView?.isEnabled = false
            activity?.invalidateOptionsMenu()


            this.getDocuSignData()?.run {
                val userCredentials = UserCredentials(this)
                errorLayout.visibility = View.VISIBLE
                // The creator is recognised by comparing the stored creator user id with the
                // signed-in user's id.
                if (userCredentials.creatorUserId == MyProfileInteractorImpl.getInstance().permissions.userId) {
                    val msg = getString(
                        R.string.creator_error_msg_for_detail,
                        userCredentials.creatorDSEmail
                    )
                    val pattern = Pattern.compile(getString(R.string.Reconnect));
                    val matcher = pattern.matcher(msg)
                    // If the reconnect label never occurs in the message, both stay 0 and the
                    // spans cover nothing, so no text is clickable.
                    var start = 0
                    var end = 0;
                    // the last match of the reconnect label becomes the clickable part
                    while (matcher.find()) {
                        start = matcher.start()
                        end = matcher.end()
                    }
                    val builder = SpannableStringBuilder()
                        .append(msg)
                    // The click starts the OAuth reconnect through doReconnected.
                    builder.setSpan(object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            doReconnected()
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            // Drops the underline a ClickableSpan draws by default, leaving only
                            // the primary color to mark the link.
                            ds.isUnderlineText = false
                        }
                    }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    val color = ThemeColors.resolveColor(errorTextView, R.attr.colorPrimary)
                    builder.setSpan(
                        ForegroundColorSpan(color),
                        start,
                        end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    // Without LinkMovementMethod the TextView would not forward touches to the
                    // ClickableSpan.
                    errorTextView.movementMethod = LinkMovementMethod.getInstance()
                    errorTextView.text = builder

                } else if (!MyProfileInteractorImpl.getInstance().permissions.isGuest) {
                    // A Board holding only the item's objectId is used to list that board's users.
                    // The creator lookup can yield null, and that null is passed straight to
                    // getContactName.
                    val board = Board()
                    board.objectId = objectId
                    val userVOs = board.getUsers(true)
                    val find = userVOs.find { userCredentials.creatorUserId == it.userId }

                    errorTextView.text = getString(
                        R.string.internal_error_msg_for_detail,
                        UserNames.getContactName(find),
                        userCredentials.creatorDSEmail
                    )
                } else {
                    errorTextView.text = getString(R.string.external_error_msg_for_detail)
                }

                // Disables Next directly rather than through updateNextButtonState.
                setNextEnabled(false)
            }
        }
    }

    override fun observeViewModel() {
        // With the anchor-tag argument, this fragment creates its own activity-scoped view model
        // and points it at the source binder before observing. Without the argument, the base
        // class setup runs.
        if (hasAnchorTagArg()) {
            viewModel = createViewModel()
            dataBinder.objectId = viewModel.getSourceBinderId2()
            viewModel.setBinder(dataBinder)
            viewModel.loadEvents.observe(viewLifecycleOwner) { event: LoadState? ->
                when (event) {
                    LoadState.SUCCESS -> {
                        // Once loading succeeds, the spinner is hidden and template data fills the
                        // fields.
                        hideFloatingView()
                        loadDataFromTemplate()
                    }
                    LoadState.INIT -> {
                        ensureFloatView()
                    }
                    LoadState.FAILURE -> {
                        hideFloatingView()
                    }
                    else -> {
                    }
                }
            }
            viewModel.customDueDate.observe(
                viewLifecycleOwner
            ) { duedate ->
                Log.d("fragment_new_envelope", "initViewModel: custom due date -> $duedate")
                // The custom due date settings; the exclude weekends box is shown only when
                // isNone is true.
                viewModel.sessionState.dueDate = duedate.dueDate
                // Both due-date fields are copied before updateTimeIntervalText runs, so the text
                // reflects the new choice.
                viewModel.sessionState.dueInTimeframe = duedate.dueInTimeframe
                excludeWeekendsCheckBox.run {
                    visibility = if (duedate.isNone()) View.VISIBLE else View.GONE
                }
                updateTimeIntervalText()
            }
        } else {
            super.observeViewModel()
        }
    }

    override fun onNextAction() {
        // Focus is cleared and the soft keyboard hidden before the fields are saved and the screen
        // changes.
        rootView?.clearFocus()

        val view: View? = view
        val token = view?.rootView?.windowToken
        if (token != null) {
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE)
                    as InputMethodManager
            imm.hideSoftInputFromWindow(token, 0)
        }

        saveActionFields()
        // DocuSign mode goes to the anchor-tag screen. Otherwise anchor tags are applied and
        // initial data loaded before the preview opens; both transactions are added to the back
        // stack, so Back returns here.
        if (viewModel.isDocuSignMode()) {
            parentFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_container,
                    AddAnchorTagsFragment.newInstance(),
                    "tag_action_add_anchor_tags"
                )
                .addToBackStack(null)
                .commit()
        } else {
            viewModel.applyAnchorTags()
            viewModel.loadInitialData()
            parentFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_container,
                    EnvelopePreviewFragment.createFragment(viewModel),
                    "action_preview_fragment"
                )
                .addToBackStack(null)
                .commit()
        }
    }

    override fun createViewModel(): NewEnvelopeViewModel {
        // Scoped to the activity, so any fragment asking this activity's provider for the same
        // class gets the same instance.
        return ViewModelProvider(
            requireActivity()
        ).get(NewEnvelopeViewModel::class.java)
    }

    override fun getRequestFrom(): String {
        return "NEW_ESIGN"
    }

    override fun canAddFile(): Boolean {
        return false
    }

    private var errorText: String? = null
    private var loading = false
    override fun updateNextButtonState() {
        // Next is enabled only when the title is non-empty, errorText is null or empty, and
        // nothing is loading.
        if (isTitleEmpty || !TextUtils.isEmpty(errorText) || loading) {
            setNextEnabled(false)
        } else {
            setNextEnabled(true)
        }
    }

    override fun getIconResId(): Int {
        return R.drawable.ic_new_docusign
    }

    override fun getTitleText(): String {
        // The "add details" title appears only when there is neither a pending invitee nor a
        // current template.
        return if (viewModel.pendingInvitee == null && !viewModel.hasCurrentTemplate())
            requireContext().getString(R.string.Add_DocuSign_details)
        else
            requireContext().getString(R.string.review_details)
    }

    companion object Factory {
        /**
         * Stores the destination binder id and the anchor-tag flag as arguments; hasAnchorTagArg
         * reads that flag, defaulting to false.
         */
        fun create2(destBinderId: String?, withAnchorTag: Boolean = false): NewEnvelopeFragment {
            return NewEnvelopeFragment().apply {
                val args = Bundle()
                args.putString("dest_binder_id", destBinderId)
                args.putBoolean("arg_with_anchor_tag", withAnchorTag)
                arguments = args
            }
        }
    }
}
