/*
 * Shows a verification-code entry screen for an email or phone contact and drives a presenter
 * through the code check, resends and error feedback. onCreate picks the contact from the
 * arguments, email before phone, and builds the presenter. Without a contact, onViewCreated just
 * navigates back. When the typed code reaches full length, it goes to the presenter as a sign-up
 * or an account check, depending on actionType. The presenter answers through the SignUpView
 * callbacks, which toggle the send button, the 60-second ResendCountdown, the error text and the
 * confirmed label. Success is reported after a 1.5 s delay to one of two listeners. All delayed
 * work runs on the shared handler and is cancelled in onDestroyView.
 */
package com.belrazo.mepsdk.profile.password;

import app.core2.ApplicationDelegate;

import app.account.SignUpPresenter;
import app.account.SignUpView;

import app.binder.ResultCallback2;

import app.image.PhoneFormatter;
import app.image.WindowSizeClassHelper;

import app.meet.client.MEPClient;

import app.model.BizGroupMember;
import app.model.GroupObject;

import app.mvp.MxFragment;

import app.collab.MepCoreManager;

import androidx.window.core.layout.WindowSizeClass;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXVerifyCodeView;
import com.belrazo.util.Log;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

public class VerifyCodeFragment extends MxFragment implements SignUpView {

    public final static String TAG = "h";

    /**
     * Called after a successful code check, with the group found in onStart; the second argument
     * receives the entered code.
     */
    public interface VerifySuccessListener {
        void onVerifySuccess(GroupObject group, String domain, BizGroupMember member);
    }

    /**
     * Receives the suggestion list from showSuggestions after the 1.5 s confirmation delay.
     */
    public interface VerificationCodeListener {
        void onCodesSent(List<String> suggestions);
    }

    /**
     * The handler is on the main thread. It drives the delayed callbacks and the resend countdown,
     * and all of them are removed in onDestroyView.
     */
    private final Handler handler = new Handler();
    private SignUpPresenter presenter;
    private GroupObject group;
    private MXVerifyCodeView codeView;
    private TextView errorView;
    private TextView sendButton;
    private TextView countdownView;
    private TextView sentView;
    private View confirmedView;
    private VerifySuccessListener verifySuccessListener;
    private VerificationCodeListener codeSentListener;
    /**
     * When true, onViewCreated sends a code right away through resendCode, without the user
     * pressing send.
     */
    private boolean autoSend = false;
    private String domain;
    private String contact = null;
    /**
     * Non-null only while a countdown is running; ResendCountdown keeps reposting only while this
     * field is set.
     */
    private Runnable countdownRunnable = null;
    /**
     * Replaced in onCreate by the argument value, which is 0 when the key is missing. 100, 200,
     * 300, 400, 500 and 800 choose titles, messages and which presenter call is made.
     */
    private int actionType = 100;

    /**
     * The delayed step after the "sent" label: calls showLoginScreen to bring the send button
     * back.
     */
    private void showResendOptionDelayed() {
        showLoginScreen();
    }

    private void notifyCodesSent(List<String> suggestions) {
        if(codeSentListener != null) {
            codeSentListener.onCodesSent(suggestions);
        }
    }

    private void onBackClicked(View view) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * When the field gains focus while it is in the error state, showSignUpSuccess clears the code
     * and hides the error text and labels, so the user can type again.
     */
    private void onCodeFocusChanged(boolean hasFocus) {
        if (hasFocus && codeView.isErrorEnabled()) {
            showSignUpSuccess();
        }
    }

    /**
     * Runs on every change to the code. Below full length it only clears the error state. At full
     * length it locks the input and send button and submits once. For example, if getmEtNumber()
     * is 6, the fifth digit only clears errors and the sixth digit triggers the submit.
     */
    private void onCodeEntered(String text, String code) {
        errorView.setVisibility(View.GONE);
        if (code.length() != codeView.getmEtNumber()) {
            codeView.setErrorEnabled(false);
        } else {
            codeView.setEnabled(false);
            sendButton.setEnabled(false);
            // For action 200, hasAcceptedTerms() decides whether the contact goes in as phone
            // (true) or email (false); the other slot is null.
            if(actionType == 200) {
                final String contactEmail = presenter.hasAcceptedTerms() ? null : contact;
                final String contactPhone = presenter.hasAcceptedTerms() ? contact : null;
                final String appInfo = ApplicationDelegate.getPackageName2();
                presenter.signUp(domain, contactEmail, contactPhone, code, appInfo);
            } else {
                presenter.checkAccountAvailable(code);
            }
        }
    }

    /**
     * Same branching as resendCode, but without resetting the code field first.
     */
    private void onResendClicked(View view) {
        if(actionType == 200) {
            final String contactEmail = presenter.hasAcceptedTerms() ? null : contact;
            final String contactPhone = presenter.hasAcceptedTerms() ? contact : null;
            presenter.submitVerificationCode(domain, contactEmail, contactPhone);
        } else {
            // Every action type other than 100 (and other than 200, handled above) sends 0.
            final int action = (actionType == 100) ? 2 : 0;
            presenter.handleSignUpError(action);
        }
    }

    /**
     * group is whatever the onStart lookup stored, or null if that lookup has not returned or has
     * failed.
     */
    private void notifyVerified(BizGroupMember member, String code) {
        Log.d(TAG, "showVerifySuccess(), mGroupObject={}, member={}", group, member);
        if(verifySuccessListener != null) {
            verifySuccessListener.onVerifySuccess(group, code, member);
        }
    }

    /**
     * Stores the contact under "phone" or "email" so that onCreate picks the matching presenter.
     * It fixes action 200 and leaves autoSend false.
     */
    public static VerifyCodeFragment newInstanceForContact(@NonNull String domain, @NonNull String contact, boolean isPhone, @Nullable VerificationCodeListener listener) {
        final VerifyCodeFragment instance = new VerifyCodeFragment();
        final Bundle args = new Bundle();
        if(!TextUtils.isEmpty(domain)) args.putString("domain", domain);
        if(isPhone) {
            args.putString("phone", contact);
        } else {
            args.putString("email", contact);
        }
        args.putInt("verification_code_action", 200);
        instance.setArguments(args);
        instance.codeSentListener = listener;
        return instance;
    }

    /**
     * The account is stored as email, so onCreate builds an email presenter. The qr token is
     * passed through to the presenter.
     */
    @NonNull
    public static VerifyCodeFragment newInstanceForEmail(String domain, String account, @Nullable String qrToken,
                                                         int actionType, boolean autoSend,
                                                         @Nullable VerifySuccessListener listener) {
        VerifyCodeFragment instance = new VerifyCodeFragment();
        Bundle args = new Bundle();
        args.putString("domain", domain);
        args.putString("email", account);
        args.putString("qr_token", qrToken);
        args.putInt("verification_code_action", actionType);
        args.putBoolean("arg_auto_send", autoSend);
        instance.setArguments(args);
        instance.verifySuccessListener = listener;
        return instance;
    }

    /**
     * Identical to newInstanceForEmail except that the account is stored under "phone", which
     * makes onCreate choose createForPhone.
     */
    @NonNull
    public static VerifyCodeFragment newInstanceForPhone(String domain, String account, @Nullable String qrToken,
                                                         int actionType, boolean autoSend,
                                                         @Nullable VerifySuccessListener listener) {
        final VerifyCodeFragment instance = new VerifyCodeFragment();
        final Bundle args = new Bundle();
        args.putString("domain", domain);
        args.putString("phone", account);
        args.putString("qr_token", qrToken);
        args.putInt("verification_code_action", actionType);
        args.putBoolean("arg_auto_send", autoSend);
        instance.setArguments(args);
        instance.verifySuccessListener = listener;
        return instance;
    }

    /**
     * Resets the code UI: clears and re-enables the field and hides the error, confirmed and sent
     * labels. Each view is null-checked, because this is called from resendCode, which may run
     * outside the view lifecycle.
     */
    @Override
    public void showSignUpSuccess() {
        if (codeView != null) {
            codeView.clearCode();
            codeView.setEnabled(true);
            codeView.setErrorEnabled(false);
        }
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
        if (confirmedView != null) {
            confirmedView.setVisibility(View.GONE);
        }
        if (sentView != null) {
            sentView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns without showing anything when the fragment is no longer attached to an activity.
     */
    private void showErrorDialog(@StringRes int title, @StringRes int message, @StringRes int actionId) {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(title)
            .setMessage(message)
            .setPositiveButton(actionId, null);
        builder.show();
    }

    /**
     * Shows the code-expired text and then puts the field into its editable error state through
     * showPhoneInput.
     */
    @Override
    public void showTermsDialog() {
        errorView.setText(R.string.Code_is_no_longer_valid_Please_request_a_new_code_to_continue);
        errorView.setVisibility(View.VISIBLE);
        showPhoneInput();
    }

    /**
     * Resets the code UI before asking the presenter for a new code. With a null presenter only
     * the reset happens.
     */
    public void resendCode(){
        showSignUpSuccess();
        if (presenter != null) {
            if (actionType == 200) {
                final String contactEmail = presenter.hasAcceptedTerms() ? null : contact;
                final String contactPhone = presenter.hasAcceptedTerms() ? contact : null;
                presenter.submitVerificationCode(domain, contactEmail, contactPhone);
            } else {
                final int action = (actionType == 100) ? 2 : 0;
                presenter.handleSignUpError(action);
            }
        }
    }

    /**
     * Called on a successful check: the input stays locked, because onCodeEntered disabled it, and
     * only the confirmed label changes.
     */
    @Override
    public void showContactPicker(String code, BizGroupMember member) {
        confirmedView.setVisibility(View.VISIBLE);
        codeView.setEnabled(false);
        sendButton.setEnabled(false);
        // Waits 1.5 s with the confirmed label visible before notifying the listener. The callback
        // is removed in onDestroyView, so it does not run after the view is gone.
        handler.postDelayed(() -> notifyVerified(member, code), 1_500); // after 1.5 second
    }

    /**
     * Shows only the no-connection dialog and does not touch the code field or send button.
     */
    @Override
    public void showNextStep() {
        showErrorDialog(R.string.No_internet_connection,
            R.string.Please_try_again_once_you_have_a_network_connection, R.string.OK);
    }

    /**
     * Reports a wrong code and re-enables the field with its error state shown.
     */
    @Override
    public void showPasswordInput() {
        errorView.setText(R.string.Incorrect_verification_code_Please_try_again);
        errorView.setVisibility(View.VISIBLE);
        showPhoneInput();
    }

    /**
     * Used by the two error paths above to put the field into its error state and make it editable
     * again.
     */
    @Override
    public void showPhoneInput() {
        codeView.setErrorEnabled(true);
        codeView.setEnabled(true);
    }

    /**
     * Hides the send button in both branches. When hasAcceptedTerms() is true it starts the
     * countdown, otherwise it shows the "sent" label for 2 s before showResendOptionDelayed
     * restores the button.
     */
    @Override
    public void showEmailInput() {
        if (presenter.hasAcceptedTerms()) {
            sendButton.setVisibility(View.GONE);
            sendButton.setEnabled(false);
            countdownView.setVisibility(View.VISIBLE);
            // Starts a new 60-second countdown. Any previous countdown is removed first, so only
            // one countdown runs at a time.
            handler.removeCallbacks(countdownRunnable);
            countdownRunnable = new ResendCountdown();
            handler.post(countdownRunnable);
        } else {
            sendButton.setVisibility(View.GONE);
            sendButton.setEnabled(false);
            countdownView.setVisibility(View.GONE);
            sentView.setVisibility(View.VISIBLE);
            handler.postDelayed(this::showResendOptionDelayed, 2_000); // after 2 second
        }
    }

    /**
     * Mirrors showContactPicker, but hands the suggestions to the code-sent listener instead.
     */
    @Override
    public void showSuggestions(List<String> suggestions) {
        confirmedView.setVisibility(View.VISIBLE);
        codeView.setEnabled(false);
        sendButton.setEnabled(false);
        handler.postDelayed(() -> notifyCodesSent(suggestions), 1_500); // after 1.5 second
    }

    /**
     * For 429 the message depends on actionType: 100 and 200 have their own texts, and every other
     * type shares the identity-verification text. 413 asks the user to wait, and any other code
     * gets the generic dialog.
     */
    @Override
    public void showRetryDelay(int error) {
        if(error == 429) {
            if(actionType == 100) {
                showErrorDialog(R.string.Too_many_attempts, R.string.Password_retrieval_has_been_temporarily_disbaled_for_security_reasons, R.string.Dismiss);
            } else if(actionType == 200){
                showErrorDialog(R.string.Too_many_attempts, R.string.Portal_URL_has_been_temporarily_disabled_for_security_reason, R.string.Dismiss);
            } else if(actionType == 300) {
                showErrorDialog(R.string.Too_many_attempts, R.string.Identity_verification_has_been_temporarily_disabled_for_security_reasons, R.string.Dismiss);
            } else if(actionType == 400) {
                showErrorDialog(R.string.Too_many_attempts, R.string.Identity_verification_has_been_temporarily_disabled_for_security_reasons, R.string.Dismiss);
            } else {
                showErrorDialog(R.string.Too_many_attempts, R.string.Identity_verification_has_been_temporarily_disabled_for_security_reasons, R.string.Dismiss);
            }
        } else if (error == 413){
            showErrorDialog(R.string.Too_Many_Requests, R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code,
                R.string.OK);
        } else {
            showErrorDialog(R.string.Something_went_wrong, R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue, R.string.OK);
        }
    }

    /**
     * Unlocks the code field and send button after onCodeEntered disabled them.
     */
    @Override
    public void showRegionPicker() {
        codeView.setEnabled(true);
        sendButton.setEnabled(true);
    }

    /**
     * Email takes priority over phone. If both are empty or the arguments are missing, presenter
     * stays null and onViewCreated backs out.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if(args != null) {
            domain = args.getString("domain");
            actionType = args.getInt("verification_code_action");
            final String qrLoginToken = args.getString("qr_token");
            autoSend = args.getBoolean("arg_auto_send", false);
            contact = args.getString("email");
            if(!TextUtils.isEmpty(contact)) {
                presenter = VerificationPresenter.createForEmail(domain, contact, qrLoginToken);
            } else {
                contact = args.getString("phone");
                if(!TextUtils.isEmpty(contact)) {
                    presenter = VerificationPresenter.createForPhone(domain, contact, qrLoginToken);
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_verify_verification_code, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Looks up the group for the domain on every start and stores it for notifyVerified. On error
     * it only logs, so the previous value, possibly null, is kept.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!TextUtils.isEmpty(domain)) {
            MepCoreManager.getInstance().getUserManager().retrieveGroupByDomain(domain, new ResultCallback2<GroupObject>() {
                @Override
                public void onResult(GroupObject groupObject) {
                    VerifyCodeFragment.this.group = groupObject;
                }

                @Override
                public void onError(int error, String message) {
                    Log.e(TAG, "refreshMockGroup errorCode={},message={}", error, message);
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The early return leaves the views unbound and the presenter unattached. Callbacks that
        // use those fields are only reached through the presenter, which is null here.
        if (presenter == null) {
            // No email or phone argument, nothing to verify
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.getOnBackPressedDispatcher().onBackPressed();
            }
            return;
        }

        final Toolbar toolbar = view.findViewById(R.id.toolbar_verify_verification_code);
        final TextView subtitleView = view.findViewById(R.id.tv_verify_verification_code_subtitle);
        codeView = view.findViewById(R.id.verify_code_view);
        confirmedView = view.findViewById(R.id.tv_verify_verification_code_confirmed);
        errorView = view.findViewById(R.id.tv_verify_verification_code_error);
        sendButton = view.findViewById(R.id.tv_verify_verification_code_send);
        countdownView = view.findViewById(R.id.tv_verify_verification_code_count_backwards);
        sentView = view.findViewById(R.id.tv_verify_verification_code_sent);

        // The Forgot password title requires both action 100 and a linked client. Action 100 when
        // not linked, like any unlisted type, gets no title.
        final boolean isLinked = MEPClient.isLinked();
        if ((actionType == 300)) {
            toolbar.setTitle(R.string.Edit_Email_Address);
        } else if (actionType == 400) {
            toolbar.setTitle(R.string.Edit_Phone_Number);
        } else if ((isLinked) && (actionType == 100)) {
            toolbar.setTitle(R.string.Forgot_password);
        } else if (actionType == 500) {
            toolbar.setTitle(R.string.Account_verification);
        } else if (actionType == 800) {
            toolbar.setTitle(R.string.Add_Password);
        } else {
            toolbar.setTitle(null);
        }
        toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        toolbar.setNavigationContentDescription(R.string.Description_Navigate_up);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
        codeView.setOnChildFocusChangeListener(this::onCodeFocusChanged);
        codeView.setOnCodeChangeListener(this::onCodeEntered);
        sendButton.setOnClickListener(this::onResendClicked);

        // When hasAcceptedTerms() is true the contact is handled as a phone number, so it is shown
        // in international format; otherwise it is shown as given.
        final String contactTitle;
        if (presenter.hasAcceptedTerms()) {
            contactTitle = PhoneFormatter.toInternationalFormat(contact);
        } else {
            contactTitle = contact;
        }
        if (actionType == 200) {
            subtitleView.setText(getString(R.string.Access_your_Portal_URL_by_entering_the_verification_code, contactTitle));
        } else {
            subtitleView.setText(getString(R.string.We_just_sent_a_verification_code_to_your_email, contactTitle));
        }
        codeView.setFocusable(true);
        // Resets the code UI, then shows either the running countdown or the resend button, before
        // the presenter is attached.
        showSignUpSuccess();
        if (presenter.hasAcceptedTerms()) {
            showEmailInput();
        } else {
            showLoginScreen();
        }
        // Widths of at least 840 narrow the content to the middle half between the guidelines;
        // smaller widths use the full width.
        WindowSizeClassHelper.INSTANCE.observeWindowSizeClass(requireContext(), view, this::adjustGuidelines);
        presenter.attachView(this);
        // resendCode runs after attachView, so the presenter already has this view when its
        // response arrives.
        if(autoSend) {
            resendCode();
        }
    }

    /**
     * Ends the countdown state and shows the enabled send button. For the phone case, clearing
     * countdownRunnable also stops a ResendCountdown that is currently running from reposting
     * itself.
     */
    @Override
    public void showLoginScreen() {
        if (presenter.hasAcceptedTerms()) {
            handler.removeCallbacks(countdownRunnable);
            countdownRunnable = null;
            countdownView.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
            sendButton.setEnabled(true);
        } else {
            countdownView.setVisibility(View.GONE);
            sentView.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
            sendButton.setEnabled(true);
        }
    }

    private void adjustGuidelines(@NonNull View view, @NonNull WindowSizeClass windowSizeClass) {
        if (windowSizeClass.isWidthAtLeastBreakpoint(840)) {
            WindowSizeClassHelper.INSTANCE.animateGuideline(view, R.id.gl_left, 0.25f);
            WindowSizeClassHelper.INSTANCE.animateGuideline(view, R.id.gl_right, 0.75f);
        } else {
            WindowSizeClassHelper.INSTANCE.animateGuideline(view, R.id.gl_left, 0.0f);
            WindowSizeClassHelper.INSTANCE.animateGuideline(view, R.id.gl_right, 1.0f);
        }
    }

    /**
     * Ticks once per second on the shared handler. Each run shows secondsRemaining and then
     * decrements it. Starting from 60, the 60th run shows 1 and leaves 0, and the next run, about
     * 60 s after start, calls showLoginScreen.
     */
    private final class ResendCountdown implements Runnable {

        private int secondsRemaining = 60;

        @Override
        public void run() {
            if(secondsRemaining <= 0) {
                showLoginScreen();
            } else {
                if (countdownView != null) {
                    // Skipped if the countdown view has not been bound; the counter still
                    // decrements.
                    countdownView.setText(getResources().getString(R.string.Resend_in_xs, secondsRemaining));
                }
                secondsRemaining--;
                // Reposts the runnable held in the field, not this object, so clearing the field
                // in showLoginScreen ends the chain.
                if(countdownRunnable != null) {
                    handler.postDelayed(countdownRunnable, 1_000); // after 1 second
                }
            }
        }
    }
}
