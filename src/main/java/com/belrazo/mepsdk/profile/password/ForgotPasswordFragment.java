/*
 * Lets the user choose email or phone to receive a password-reset verification code. The presenter
 * is created in onCreate, attached in onViewCreated and detached in onDestroyView. updateViews
 * reads the account config from the presenter to decide which options are shown and which one is
 * preselected. Continue calls fetchVerificationCode with one of email or phone set to null. The
 * presenter answers through showVerificationCode, which forwards to a host activity implementing
 * PasswordView, or through showVerificationError, which shows a dialog.
 */
package com.belrazo.mepsdk.profile.password;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.account.ForgotPasswordPresenter;
import app.account.ForgotPasswordPresenterImpl;
import app.account.ForgotPasswordView;
import app.common.AppInfo;
import app.image.ImePadding;
import app.image.PhoneFormatter;
import app.mvp.MxFragment;
import app.model.UserEntity;
import app.util.StringUtils;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.R;

import dialog.AlertDialogBuilder;

public class ForgotPasswordFragment extends MxFragment implements ForgotPasswordView {

    /**
     * Filled by updateViews and read again by Continue to get the raw phone number.
     */
    private UserEntity accountInfo;
    private ForgotPasswordPresenter presenter;

    private RadioButton emailRadio;
    private TextView emailText;
    private RadioButton phoneRadio;
    private TextView phoneText;
    private Button continueButton;

    public ForgotPasswordFragment() {
        // Required empty public constructor
    }

    private void onBackClicked(View v) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    private void onContinueClicked(View v) {
        // The check listeners keep the radios exclusive, so at most one branch runs, and with
        // neither checked nothing is sent. The phone path uses the raw number from account info
        // rather than phoneText, which holds formatted text. A null accountInfo falls back to an
        // empty string.
        if (phoneRadio.isChecked()) {
            String number = accountInfo != null ? accountInfo.getPhoneNumber() : "";
            presenter.fetchVerificationCode(null, number);
        } else if (emailRadio.isChecked()) {
            // emailText holds the account email that updateViews set.
            String email = emailText.getText().toString();
            presenter.fetchVerificationCode(email, null);
        }
    }

    /**
     * Checking one radio unchecks the other, which keeps the choice exclusive. Unchecking does
     * nothing.
     */
    private void onEmailChecked(CompoundButton view, boolean isSelected) {
        if (isSelected) {
            phoneRadio.setChecked(false);
        }
    }

    private void onPhoneChecked(CompoundButton view, boolean isSelected) {
        if (isSelected) {
            emailRadio.setChecked(false);
        }
    }

    private void updateViews() {
        // Runs from onViewCreated after attachView, so the presenter is attached when it is
        // queried here.
        accountInfo = presenter.getAccountConfig();

        String email = accountInfo.getEmail();
        String phone = accountInfo.getPhoneNumber();
        boolean hasPhone = AppInfo.isValidPhoneNumber(phone);
        // Phone is offered only when a valid number exists and the presenter's phone sign-up
        // flag is on.
        boolean phoneEnabled = presenter.isPhoneNumberSignUpEnabled() && hasPhone;
        phoneRadio.setVisibility(phoneEnabled ? View.VISIBLE : View.GONE);
        phoneText.setVisibility(phoneEnabled ? View.VISIBLE : View.GONE);

        boolean emailEnabled = !StringUtils.isNullOrEmpty(email);
        emailRadio.setVisibility(emailEnabled ? View.VISIBLE : View.GONE);
        emailText.setVisibility(emailEnabled ? View.VISIBLE : View.GONE);

        // Both texts are set even when their rows are hidden.
        emailText.setText(email);
        phoneText.setText(PhoneFormatter.getUserPhone(accountInfo));

        // When both are available, the phone-primary flag picks phone, otherwise email; with one
        // available it is chosen; with neither, nothing is checked and Continue sends nothing.
        if (phoneEnabled && emailEnabled) {
            if (presenter.isPhoneSignUpPrimary()) {
                phoneRadio.setChecked(true);
            } else {
                emailRadio.setChecked(true);
            }
        } else if (emailEnabled) {
            emailRadio.setChecked(true);
        } else if (phoneEnabled) {
            phoneRadio.setChecked(true);
        }
    }

    @Override
    public void showVerificationCode(String account, boolean isPhoneNumber) {
        // If the host activity does not implement PasswordView, nothing happens. Otherwise the
        // code request is passed on with isChangePasswordRequest set to false.
        if (getActivity() instanceof PasswordView) {
            ((PasswordView) getActivity()).openChangePassword(account, isPhoneNumber, false);
        }
    }

    @Override
    public void showVerificationError(int errorCode) {
        // These defaults stay in place for any code the switch does not list, for example 500
        // gives the generic message with an OK button.
        int title = R.string.Something_went_wrong;
        int message = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue;
        int button = R.string.OK;

        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(getActivity());
        switch (errorCode) {
            case 429:
                title = R.string.Too_many_attempts;
                message = R.string.Password_retrieval_has_been_temporarily_disbaled_for_security_reasons;
                button = R.string.Dismiss;
                break;
            // Code 3000 changes the text only when the device is offline. While connected it keeps
            // the generic title, message and OK button.
            case 3000:
                if (!AndroidUtils.isNetworkConnected(getActivity())) {
                    title = R.string.No_internet_connection;
                    message = R.string.Please_try_again_once_you_have_a_network_connection;
                }
                break;
            case 413:
                title = R.string.Too_Many_Requests;
                message = R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code;
                button = R.string.Dismiss;
                break;
            default:
                break;
        }

        alertDialogBuilder
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null);
        alertDialogBuilder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new presenter is made each time the fragment is created.
        presenter = new ForgotPasswordPresenterImpl();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is a field inherited from MxFragment.
        rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImePadding.padTopForIme(view.findViewById(R.id.app_bar_layout));

        // Attached before updateViews runs, since that method queries the presenter.
        presenter.attachView(this);

        Toolbar toolbar = view.findViewById(R.id.toolbar_forgot_password);
        toolbar.setNavigationOnClickListener(this::onBackClicked);

        emailRadio = view.findViewById(R.id.radio_btn_forgot_password_email);


        // Set color based on theme
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkTheme(getContext())) {
            emailRadio.setTextColor(Color.WHITE);
        } else {
            emailRadio.setTextColor(Color.BLACK);
        }

        emailText = view.findViewById(R.id.tv_forgot_password_email);
        phoneRadio = view.findViewById(R.id.radio_btn_forgot_password_phone_num);
        // Set color based on theme
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkTheme(getContext())) {
            phoneRadio.setTextColor(Color.WHITE);
        } else {
            phoneRadio.setTextColor(Color.BLACK);
        }
        phoneText = view.findViewById(R.id.tv_forgot_password_phone_num);
        continueButton = view.findViewById(R.id.btn_forgot_password_continue);

        continueButton.setOnClickListener(this::onContinueClicked);
        emailRadio.setOnCheckedChangeListener(this::onEmailChecked);
        phoneRadio.setOnCheckedChangeListener(this::onPhoneChecked);

        // Called last, after the listeners are set, so the preselection also passes through the
        // exclusion listeners.
        updateViews();
    }

    @Override
    public void onDestroyView() {
        // Detached before super so the presenter drops its reference while the view is being torn
        // down.
        presenter.detachView();
        super.onDestroyView();
    }
}
