/*
 * Lets a user request a verification code for an organization's portal by email or phone number,
 * then hands the result to the hosting activity. The fragment creates a SendResetLinkPresenter in
 * onCreate, attaches it when the view is built and destroys it with the view. It forwards the
 * entered account to the presenter, which answers through ResetLinkView. An email/phone switch
 * moves between the two inputs, and each text or number change checks the input again to enable
 * the next button. Windows 840dp wide or more narrow the form and let the button wrap.
 */
package verification;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.core.view.ViewKt;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;

import app.core2.ApplicationDelegate;
import app.image.ImePadding;
import app.image.InputValidator;
import app.image.WindowSizeClassHelper;
import app.mvp.MxFragment;

import dialog.AlertDialogBuilder;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import androidx.window.core.layout.WindowSizeClass;

public class SendResetLinkFragment extends MxFragment implements ResetLinkView, View.OnClickListener, TextWatcher,
        EditPhoneNumberView.PhoneNumberWatcher {
    private Button nextButton;
    private TextView titleView;
    private TextInputEditText inputEdit;
    private EditPhoneNumberView phoneInput;
    private TextInputLayout emailLayout;
    private EmailPhoneNumberSwitch switchView;
    private TextView switchHint;
    private Group optionGroup;

    private ResetLinkPresenter presenter;

    /**
     * Set from the arguments in onCreate, defaulting to an empty string when the key is absent.
     */
    private String domain;

    public static SendResetLinkFragment newInstance(String domain) {
        SendResetLinkFragment fragment = new SendResetLinkFragment();

        Bundle args = new Bundle();
        args.putString("key_domain", domain);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new SendResetLinkPresenter();

        Bundle args = getArguments();
        if (args != null) {
            domain = args.getString("key_domain", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_send_reset, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter is destroyed along with the view, which also cleans up its connection
        // helper.
        presenter.destroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImePadding.padTopForIme(view.findViewById(R.id.root));
        // Attached before the calls below, because isPhoneAllowed and isPhonePrimary run right away
        // and the presenter sets its server API only on attach.
        presenter.attachView(this);

        emailLayout = view.findViewById(R.id.email_input_layout);
        inputEdit = view.findViewById(R.id.email_input_edit);
        // Focusing the email field opens the soft keyboard explicitly.
        inputEdit.setOnFocusChangeListener((v, hasFocus) -> onInputFocusChanged(v, hasFocus));
        nextButton = view.findViewById(R.id.btn_next);
        switchHint = view.findViewById(R.id.tv_switch_hint);
        titleView = view.findViewById(R.id.tv_title);
        optionGroup = view.findViewById(R.id.group3);
        phoneInput = view.findViewById(R.id.phone_input);
        switchView = view.findViewById(R.id.email_phone_switch);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_brisk_close);
        toolbar.setTitle(null);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });

        nextButton.setOnClickListener(this);
        // Stays disabled until updateButton finds a valid email or phone number.
        nextButton.setEnabled(false);
        inputEdit.addTextChangedListener(this);
        switchView.setOnClickListener(this);
        switchView.setOnSelectedListener(new EmailPhoneNumberSwitch.OnSelectedListener() {
            @Override
            public void onSelected(boolean showPhone) {
                // Only one input is visible at a time, and the button state is recomputed for the
                // input just shown, since validity differs between the two modes.
                if (showPhone) {
                    emailLayout.setVisibility(View.GONE);
                    phoneInput.setVisibility(View.VISIBLE);
                } else {
                    phoneInput.setVisibility(View.GONE);
                    emailLayout.setVisibility(View.VISIBLE);
                }

                updateButton(showPhone);
                hideOptionGroup(true);
            }
        });
        // These first values come from the current group; updateSwitch later replaces them with
        // the settings fetched for this domain.
        switchView.setVisibility(presenter.isPhoneAllowed() ? View.VISIBLE : View.GONE);
        if (presenter.isPhonePrimary()) {
            // This selects phone mode when phone sign-up is the primary
            // method and phone is not forced.
            switchView.setPhoneSelected(true);
        }

        phoneInput.setFragmentManager(getParentFragmentManager());
        phoneInput.setPhoneNumberWatcher(this);

        // adjustForWidth runs with each window size class the helper reports for this view.
        WindowSizeClassHelper.INSTANCE.observeWindowSizeClass(requireContext(), view, this::adjustForWidth);

        // Domain settings are requested last, after every listener is set, so updateSwitch acts on
        // a fully built view.
        ResetLinkPresenter presenter = this.presenter;
        if (presenter != null) {
            presenter.fetchDomainInfo(domain);
        }
    }

    @Override
    public void onPhoneNumberChanged(PhoneNumber number) {
        // Phone edits are validated in phone mode whatever the switch state is.
        updateButton(true);
        hideOptionGroup(true);
    }

    private void onInputFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            AndroidUtils.showKeyboard(getActivity(), inputEdit);
        }
    }

    @Override
    public void onVerificationCodeSent(String domain, String account, boolean isPhoneNumber) {
        // The hosting activity receives the domain, the account exactly as it was sent (email or
        // E.164 number), and false for existing. Nothing happens if the activity does not
        // implement VerificationCallbacks.
        optionGroup.setVisibility(View.GONE);
        AndroidUtils.hideSoftKeyboard2(getActivity(), inputEdit);
        if (getActivity() instanceof VerificationCallbacks) {
            ((VerificationCallbacks) getActivity()).onAccountVerified(domain, account, isPhoneNumber, false);
        }
    }

    @Override
    public void showError(int errorCode, String error) {
        int title = R.string.Unable_to_find_your_organization;
        int message = R.string.An_error_occurred_with_the_server_please_contact_us;
        int button = R.string.OK;
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        switch (errorCode) {
            case 429: {
                title = R.string.Too_many_request;
                message = R.string.Maximum_2_code_requests;
                button = R.string.Close;
                break;
            }
            case 413: {
                title = R.string.Unable_to_find_your_phone_number;
                message = R.string.We_are_unable_to_find_your_phone_number;
                button = R.string.Close;
                break;
            }
            // For 3000 the text switches to the no-network message only when the device is
            // offline; otherwise the defaults set above stay.
            case 3000: {
                if (!AndroidUtils.isNetworkConnected(getActivity())) {
                    title = R.string.No_network_connection_detected;
                    message = R.string.Please_make_sure_you_are_connected_to_a_network_and_try_again;
                }
                break;
            }
        }

        builder.withTitle(title).withMessage(message).setPositiveButton(button, null);
        builder.showDialog();
    }

    @Override
    public void updateSwitch(boolean isPhoneNumbersSupport, boolean isPhonePrimary) {
        // The hint names the method the user is steered toward: email when the domain lacks phone
        // sign-up, phone otherwise.
        if (!isPhoneNumbersSupport) {
            switchHint.setText(ApplicationDelegate.getString2(R.string.Use_your_account_email_to_reset_the_link_to_your_organization_portal));
        } else {
            switchHint.setText(ApplicationDelegate.getString2(R.string.Use_your_phone_number_to_reset_the_link_to_your_organization_portal));
        }
        switchView.setVisibility(isPhoneNumbersSupport ? View.VISIBLE : View.GONE);
        // Without phone support, email mode is forced. With phone support and phone as primary,
        // phone is selected. With phone support but not primary, the user's current mode is kept.
        if (!isPhoneNumbersSupport) {
            switchView.setPhoneSelected(false);
        } else if (isPhonePrimary) {
            switchView.setPhoneSelected(true);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.email_phone_switch) {
            // Toggles the mode: if the email field is currently shown, phone is selected,
            // otherwise email. isShown also needs every ancestor to be visible.
            switchView.setPhoneSelected(emailLayout.isShown());
        } else if (id == R.id.btn_next) {
            submit();
        }
    }

    private void onRetry() {
        // Passed to the network check as its retry action and repeats the whole submit.
        submit();
    }

    // Expanded widths narrow the form between the guidelines and let the button wrap its content
    private void adjustForWidth(View view, WindowSizeClass sizeClass) {
        if (sizeClass.isWidthAtLeastBreakpoint(840)) {
            // The Kotlin block expects a Unit result, so the Java lambda returns null.
            ViewKt.updateLayoutParams(nextButton, p -> {
                p.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Gravity is set only when the button sits in a Toolbar; other parents keep their
                // own placement.
                if (p instanceof Toolbar.LayoutParams) {
                    ((Toolbar.LayoutParams) p).gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                }
                return null;
            });

            WindowSizeClassHelper.INSTANCE.animateGuideline(view, R.id.helper_left, 0.25f);
            WindowSizeClassHelper.INSTANCE.animateGuideline(view, R.id.helper_right, 0.75f);
        } else {
            // Narrower windows stretch the button across the form and move both guidelines back to
            // the edges, so the form takes the full width.
            ViewKt.updateLayoutParams(nextButton, p -> {
                p.width = ViewGroup.LayoutParams.MATCH_PARENT;
                if (p instanceof Toolbar.LayoutParams) {
                    ((Toolbar.LayoutParams) p).gravity = Gravity.CENTER;
                }
                return null;
            });

            WindowSizeClassHelper.INSTANCE.animateGuideline(view, R.id.helper_left, 0.0f);
            WindowSizeClassHelper.INSTANCE.animateGuideline(view, R.id.helper_right, 1.0f);
        }
    }

    private void submit() {
        // A false result stops the submit; onRetry is handed over so the same submit can run again
        // later.
        if (!AndroidUtils.checkNetworkWithRetry(getContext(), this::onRetry)) {
            return;
        }

        // The switch decides the channel, not which field has text. Phone mode sends only the
        // E.164 number and email mode only the trimmed email, with the other argument null.
        if (switchView.isPhoneSelected()) {
            String e164 = phoneInput.getE164Number();
            presenter.fetchVerificationCode(domain, null, e164);
        } else {
            String account = inputEdit.getText().toString().trim();
            presenter.fetchVerificationCode(domain, account, null);
        }

        // The keyboard is hidden after the request has been handed to the presenter.
        AndroidUtils.hideSoftKeyboard2(getActivity(), inputEdit);
    }

    private void updateButton(boolean isPhoneNumber) {
        if (isPhoneNumber) {
            // Phone mode relies on the phone view's own validity check. Email mode trims before
            // validating, so surrounding spaces never disable the button.
            nextButton.setEnabled(phoneInput.isValidNumber());
        } else {
            String account = inputEdit.getText().toString().trim();
            nextButton.setEnabled(InputValidator.isValidEmail(account));
        }
    }

    private void hideOptionGroup(boolean forceHide) {
        // This only ever hides the group. Every caller in this class passes true, and a group that
        // is already hidden is left alone.
        if (forceHide && optionGroup.isShown()) {
            optionGroup.setVisibility(View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // ignored
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Fires on email edits; the current switch mode decides which input is validated.
        boolean isPhone = switchView.isPhoneSelected();
        updateButton(isPhone);
        hideOptionGroup(true);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // ignored
    }
}
