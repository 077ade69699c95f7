/*
 * Lets the user change either their email address or their phone number, chosen by the edit-type
 * argument, and drives the change through EditEmailPresenterImpl. Typing enables the continue
 * button only for a valid, changed value. Pressing continue asks the presenter for a verification
 * code, or, for email when the group skips verification, updates at once. When the presenter
 * reports that the code was sent, a VerifyCodeFragment is pushed; its success callback either
 * shows an already-in-use error or posts the final update. The presenter's success then ends the
 * activity with a result. Arguments must be set before onCreate runs.
 */
package app.profile;

import app.mvp.MxPresenterFragment;

import app.collab.MepCoreManager;
import dialog.AlertDialogBuilder;
import app.image.ByteStrings;
import app.image.ImePadding;
import app.model.BizGroupMember;
import app.model.GroupObject;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.profile.password.VerifyCodeFragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;

public class EditEmailFragment extends MxPresenterFragment<EditEmailPresenter>
        implements EditEmailView, View.OnClickListener {
    /**
     * Read once when the fragment object is constructed; only its email-verification-ignored flag
     * is consulted, in onClick.
     */
    private GroupObject currentGroup = MepCoreManager.getInstance().getUserManager().getCurrentGroup();

    // 0 edits the email address, any other value the phone number
    private int editType = 0;

    private TextView titleInfoView;

    private TextView currentValueView;

    private TextView emailErrorView;
    private TextInputLayout emailInputLayout;
    private TextInputEditText emailEdit;
    private EditPhoneNumberView phoneNumberView;
    private MaterialButton continueButton;
    private TextWatcher emailWatcher;
    /**
     * Copy of the arg_email argument taken in onViewCreated; the watcher compares input against
     * it, so re-entering the current address keeps continue disabled.
     */
    private String currentEmail;

    public EditEmailFragment() {
        // The presenter is created here, but its callbacks have no view to report to until
        // onViewCreated attaches this fragment.
        this.presenter = new EditEmailPresenterImpl();
    }

    /**
     * Runs from VerifyCodeFragment's success listener and pops that screen first. A non-null
     * member is treated as the target being taken, so the in-use error is shown instead of an
     * update.
     */
    private void onVerifySuccess(FragmentManager fragmentManager, boolean phone, String target, GroupObject user, String code, BizGroupMember bizMember) {
        fragmentManager.popBackStack();
        if (bizMember != null) {
            this.showAlreadyInUseError();
        } else {
            // The update is posted to this thread's looper instead of running inline, so it runs
            // after this callback returns and after the asynchronous back-stack pop has been
            // queued.
            Handler handler = new Handler();
            handler.post(() -> this.applyVerifiedChange(phone, target, code));

        }
    }

    private void setupInputWatcher() {
        this.emailWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String newEmail = s.toString();
                // Empty input disables continue. Otherwise the trimmed text must pass isValidEmail
                // and must not match currentEmail according to sameAddress.
                boolean _enable = !TextUtils.isEmpty(newEmail) && ByteStrings.isValidEmail(newEmail.trim())
                        && !ByteStrings.sameAddress(newEmail.trim(), currentEmail);
                if (continueButton != null) {
                    continueButton.setEnabled(_enable);
                }

                // Any edit clears an error shown earlier, such as the in-use message, so it does
                // not linger over new input.
                emailErrorView.setVisibility(View.GONE);
            }
        };

        // Only one input is live in each mode: email mode gets this text watcher, phone mode gets
        // its own validity callback.
        if (editType == 0) {
            emailEdit.addTextChangedListener(emailWatcher);
        } else {
            phoneNumberView.setPhoneNumberWatcher(this::onPhoneNumberChanged);
        }
    }

    /**
     * Shown inline, not as a dialog; it is reached both when verification returns an existing
     * member and when the update fails with 409.
     */
    private void showAlreadyInUseError() {
        if (editType == 0) {
            emailErrorView.setText(getString(R.string.Email_address_already_in_use));
            emailErrorView.setVisibility(View.VISIBLE);
        } else {
            phoneNumberView.setError(getString(R.string.Phone_number_already_in_use));

        }
    }

    /**
     * Returns an empty string when the arguments or the key are absent, so the equality checks in
     * onClick need no null guard.
     */
    private String getEmail() {
        if (getArguments() != null && getArguments().containsKey("arg_email")) {
            return getArguments().getString("arg_email");
        }

        return "";
    }

    private String getPhoneNumber() {
        if (getArguments() != null && getArguments().containsKey("arg_phone")) {
            return getArguments().getString("arg_phone");
        }

        return "";
    }

    private void onNavigationClick(View view) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * The parsed number is ignored; the button follows the view's own isValidNumber, and any shown
     * error is cleared on each change.
     */
    private void onPhoneNumberChanged(PhoneNumber validity) {
        this.phoneNumberView.setErrorEnabled(false);
        if (this.continueButton != null) {
            this.continueButton.setEnabled(this.phoneNumberView.isValidNumber());
        }
    }

    /**
     * Phone mode goes to updateEmailWithPassword and email mode to updateEmail, both with the
     * verified code as the second argument.
     */
    private void applyVerifiedChange(boolean asPhone, String target, String code) {
        if (asPhone) {
            if (this.presenter != null) {
                ((EditEmailPresenter) this.presenter).updateEmailWithPassword(target, code);
            }
        } else {
            if (this.presenter != null) {
                ((EditEmailPresenter) this.presenter).updateEmail(target, code);
            }
        }

    }

    /**
     * Adds the verification screen over fragment_container in the parent manager, keyed by
     * VerifyCodeFragment.TAG, so a repeated request does not stack a second copy.
     */
    public void showPasswordDialog(String target, boolean asPhone, boolean autoSend) {
        FragmentManager fm = this.getParentFragmentManager();
        String tag = VerifyCodeFragment.TAG;
        if (fm.findFragmentByTag(tag) == null) {
            VerifyCodeFragment.VerifySuccessListener listener = (u, t, m) ->
                    EditEmailFragment.this.onVerifySuccess(fm, asPhone, target, u, t, m);
            VerifyCodeFragment verify;
            if (asPhone) {
                verify = VerifyCodeFragment.newInstanceForPhone(null, target, null, 400, autoSend, listener);
            } else {
                verify = VerifyCodeFragment.newInstanceForEmail(null, target, null, 300, autoSend, listener);
            }

            fm.beginTransaction()
                    .add(R.id.fragment_container, verify, tag)
                    .addToBackStack(tag)
                    .commit();
        } else {
            // An existing verification screen is brought back by popping every entry above it;
            // flag 0 keeps the tagged entry itself.
            fm.popBackStack(tag, 0);
        }

    }

    @Override
    public void showVerification(String target, boolean asPhone) {
        // Reached after the presenter has already requested the code, and passes autoSend as
        // false.
        this.showPasswordDialog(target, asPhone, false);
    }

    @Override
    public void showFetchCodeError(int errorCode) {
        AlertDialogBuilder builder = new AlertDialogBuilder(this.getActivity());
        int title;
        int message;
        int button;
        // 413 and 429 get the rate-limit texts with a Dismiss button. 3000 picks the no-connection
        // or the generic text by checking connectivity at this moment. Every other code gets the
        // generic text with OK.
        switch (errorCode) {
            case 413:
                title = R.string.Too_Many_Requests;
                message = R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code;
                button = R.string.Dismiss;
                break;
            case 429:
                title = R.string.Too_many_attempts;
                message = R.string.Identity_verification_has_been_temporarily_disabled_for_security_reasons;
                button = R.string.Dismiss;
                break;
            case 3000:
                if (!AndroidUtils.isNetworkConnected(this.getActivity())) {
                    title = R.string.No_internet_connection;
                    message = R.string.Please_try_again_once_you_have_a_network_connection;
                } else {
                    title = R.string.Something_went_wrong;
                    message = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue;
                }

                button = R.string.OK;
                break;
            default:
                title = R.string.Something_went_wrong;
                message = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue;
                button = R.string.OK;
        }

        builder.setTitle(title).setMessage(message).setPositiveButton(button, null);
        builder.show();
    }

    @Override
    public void finishWithResult() {
        Intent result = new Intent();
        // Tells the caller which field changed (0 for email) along with RESULT_OK; nothing happens
        // if the fragment is already detached.
        result.putExtra("arg_edit_type", this.editType);
        if (this.getActivity() != null) {
            this.getActivity().setResult(Activity.RESULT_OK, result);
            this.getActivity().finish();
        }

    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        // Only the continue button is handled; clicks from any other source using this listener
        // are ignored.
        if (vId != R.id.btn_edit_email_continue) {
            return;
        }

        String phone;
        String origPhone;
        if (this.editType == 0) {
            // In email mode this local holds the trimmed email despite its name.
            phone = this.emailEdit.getText().toString().trim();
            if (TextUtils.equals(phone, this.getEmail())) {
                if (this.getActivity() != null) {
                    this.getActivity().finish();
                }
                return;

            }

            // Groups that skip email verification update straight away with a null key; all others
            // wait for a code first.
            if (!this.currentGroup.isEmailVerificationIgnored()) {
                this.presenter.fetchVerificationCode(phone, null);
            } else if (this.presenter != null) {
                ((EditEmailPresenter) this.presenter).updateEmail(phone, null);
            }
        } else {
            // The E.164 form is what gets sent, but the unchanged check compares the international
            // form with arg_phone, so that shortcut fires only when arg_phone is stored in the
            // same format.
            phone = this.phoneNumberView.getE164Number();
            origPhone = this.phoneNumberView.getInternationalNumber();
            if (TextUtils.equals(origPhone, this.getPhoneNumber())) {
                if (this.getActivity() != null) {
                    this.getActivity().finish();
                }
                return;

            }

            // Phone changes always go through verification; no group flag is checked in this
            // branch.
            this.presenter.fetchVerificationCode(null, phone);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        // getArguments must be non-null here; a missing key reads as 0, which selects email mode.
        this.editType = args.getInt("arg_edit_type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.mep_fragment_edit_email_phone, container, false);
        return this.rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }

        this.getActivity().onBackPressed();
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImePadding.padTopForIme(view.findViewById(R.id.app_bar_layout));
        AppCompatActivity activity = (AppCompatActivity) this.getActivity();
        Toolbar toolbar = view.findViewById(R.id.edit_email_toolbar);
        if (activity != null) {
            // Toolbar navigation goes through onNavigationClick, which does nothing if the
            // activity is gone.
            toolbar.setNavigationOnClickListener(v -> EditEmailFragment.this.onNavigationClick(v));
        }

        this.titleInfoView = view.findViewById(R.id.tv_info_1);
        this.currentValueView = view.findViewById(R.id.tv_info_2);
        this.emailErrorView = view.findViewById(R.id.tv_email_error);
        this.emailEdit = view.findViewById(R.id.edit_profile_email);
        this.emailInputLayout = view.findViewById(R.id.edit_profile_email_group);
        this.phoneNumberView = view.findViewById(R.id.edit_profile_phone_num);
        // The phone view gets the parent manager, the same one the verification screen is added
        // to.
        this.phoneNumberView.setFragmentManager(this.getParentFragmentManager());
        this.continueButton = view.findViewById(R.id.btn_edit_email_continue);
        this.continueButton.setOnClickListener(this);
        ((EditEmailPresenter) this.presenter).attachView(this);
        // Must be set before setupInputWatcher, whose watcher compares input against it.
        this.currentEmail = this.getEmail();
        if (this.editType == 0) {
            toolbar.setTitle(R.string.Edit_Email_Address);
            this.titleInfoView.setText(R.string.Change_email_address);
            this.currentValueView.setText(this.getString(R.string.Your_current_email_address_is, this.currentEmail));
            this.phoneNumberView.setVisibility(View.GONE);
            this.emailInputLayout.setVisibility(View.VISIBLE);
        } else {
            toolbar.setTitle(R.string.Edit_Phone_Number);
            this.titleInfoView.setText(R.string.Change_phone_number);
            this.currentValueView.setText(this.getString(R.string.Your_current_phone_number_is, this.getPhoneNumber()));
            this.phoneNumberView.setVisibility(View.VISIBLE);
            this.emailInputLayout.setVisibility(View.GONE);
        }

        // Runs last because it needs the views found above and the editType set in onCreate.
        this.setupInputWatcher();
    }

    @Override
    public void showUpdateError(int errorCode) {
        FragmentActivity context = this.getActivity();
        if (context == null) {
            return;
        }

        // 409 is shown inline next to the input, not as a dialog.
        if (errorCode == 409) {
            this.showAlreadyInUseError();
            return;
        }

        com.belrazo.binder.ui.common.AlertDialogFragment.AlertDialogBuilder builder = new com.belrazo.binder.ui.common.AlertDialogFragment.AlertDialogBuilder(context);
        // Here 3000 always shows the no-connection text, unlike showFetchCodeError, which checks
        // connectivity first. 400 maps to the character-limit text, and every other code gets the
        // generic text.
        if (errorCode == 3000) {
            builder.setTitle(R.string.No_internet_connection)
                    .setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
                    .setPositiveButton(R.string.OK, this);

        } else if (errorCode != 400) {
            builder.setTitle(R.string.Something_went_wrong)
                    .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                    .setPositiveButton(R.string.OK, this);

        } else {
            builder.setTitle(R.string.Error)
                    .setMessage(R.string.Character_limit_exceeded)
                    .setPositiveButton(R.string.OK, this);
        }

        // Shown through the base class under the tag "error".
        super.showDialog2(builder.build(), "error");
    }
}
