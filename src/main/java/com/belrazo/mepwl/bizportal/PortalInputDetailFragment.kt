/*
 * Collects a full name, an organisation name and, for one registration type, a password, then
 * passes them as arguments to inputCompletionFragment. Portal data comes from the activity-scoped
 * CreatePortalViewModel. Password rules come from a fragment-scoped SignupViewModel and are
 * fetched only when a password is required. The fragment watches both text fields itself to enable
 * the create button, and the click handler checks the password before navigating.
 */
package com.belrazo.mepwl.bizportal

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import app.chatdata.Resource
import com.google.android.material.button.MaterialButton
import com.belrazo.mepsdk.widget.MXPasswordView
import com.belrazo.mepwl.R
import app.mvp.MxFragment
import altatia.CreatePortalViewModel
import app.signup.SignupViewModel
import app.signup.SignupViewModelFactory

internal class PortalInputDetailFragment : MxFragment(), TextWatcher {

    companion object {

        /**
         * Runs on create-button taps. When a password is required, any earlier error is cleared
         * first, and an invalid password shows the error and stops here without navigating.
         */
        private fun onCreateClick(fragment: PortalInputDetailFragment, view: View) {
            val requirePwd = fragment.isPasswordRequired()
            if (requirePwd) {
                fragment.pwdView.resetError()
                if (!fragment.pwdView.isPasswordValid(fragment.pwdView.getPassword())) {
                    fragment.pwdView.showError(true)
                    return
                }
            }

            // Names are trimmed, so "  Ann " is sent as "Ann", while the password is passed
            // exactly as typed.
            val args = Bundle()
            args.putString("fullName", fragment.fullNameEt.text.toString().trim())
            args.putString("orgName", fragment.orgNameEt.text.toString().trim())
            args.putString("pass", fragment.pwdView.password)
            fragment.findNavController().navigate(R.id.inputCompletionFragment, args)

        }
    }

    private lateinit var viewModel: CreatePortalViewModel
    /**
     * Scoped to this fragment rather than the activity, so its bizgroup data is not shared with
     * other screens.
     */
    private val inputViewModel by lazy {
        ViewModelProvider(this, SignupViewModelFactory()).get(SignupViewModel::class.java)
    }

    private lateinit var fullNameEt: EditText
    private lateinit var orgNameEt: EditText
    private lateinit var createBtn: MaterialButton
    private lateinit var pwdView: MXPasswordView

    override fun afterTextChanged(s: Editable?) {
        updateCreateButtonState()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the same instance CreatePortalActivity filled from the intent, since both use the
        // activity as the ViewModel store.
        viewModel = ViewModelProvider(requireActivity()).get(CreatePortalViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_portal_input_detail, container, false)
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        fullNameEt = view.findViewById(R.id.et_fn)
        val loginData = viewModel.portal
        // Prefilled from the portal's country value when present. setText runs before the watcher
        // is attached, so the prefill does not update the button state by itself.
        loginData?.country?.let {
            fullNameEt.setText(it)
        }
        fullNameEt.addTextChangedListener(this)

        orgNameEt = view.findViewById(R.id.et_org_url)
        orgNameEt.addTextChangedListener(this)
        createBtn = view.findViewById(R.id.button_create_portal)
        createBtn.setOnClickListener { view ->
            onCreateClick(this, view)
        }
        pwdView = view.findViewById(R.id.password_view_create_portal)
        if (isPasswordRequired()) {
            pwdView.visibility = View.VISIBLE
            pwdView.setHintText(getString(R.string.create_password_to_start))
            pwdView.setPasswordVisibilityToggleEnabled(true)
            // Next moves focus to the organisation field and consumes the action. Any other action
            // returns false so default handling continues.
            pwdView.setOnEditorActionListener { v, actionId, _ ->
                return@setOnEditorActionListener when (actionId) {
                    EditorInfo.IME_ACTION_NEXT -> {
                        orgNameEt.requestFocus()
                        true
                    }
                    else -> {
                        false
                    }
                }
            }
        } else {
            pwdView.visibility = View.GONE
        }

        // Registered before the fetch below. Only COMPLETED results reach the password view, and
        // other statuses are ignored.
        inputViewModel.getBizGroupData().observe(viewLifecycleOwner) { result ->
            if (result.getStatus() == Resource.ResourceStatus.COMPLETED) {
                pwdView.setPasswordRuleVos(result.getData())
            }
        }
        if (isPasswordRequired()) {
            inputViewModel.fetchBizGroup("account.example")
        }
    }

    /**
     * Enabled only when both fields are non-blank after trimming, so "  " and "" both count as
     * empty.
     */
    private fun updateCreateButtonState() {
        createBtn.isEnabled =
                fullNameEt.text.toString().trim().isNotEmpty() && orgNameEt.text.toString().trim()
                        .isNotEmpty()
    }

    /**
     * True only when portal data is present and registerType is 400. A null portal means no
     * password field, no rules fetch and no validation on click.
     */
    private fun isPasswordRequired(): Boolean {
        val user = viewModel.portal
        return user != null && user.registerType == 400
    }
}
