/*
 * Drives a multi-step sign-up screen held in one ViewFlipper, where each STEP_* value is also a
 * child index: welcome, code verification, choice, sign-up form, auth retry and already-member.
 * onCreate reads the launch Bundle into fields and builds a SessionPresenterImpl. onViewCreated
 * binds the views, picks the first step and attaches itself as the presenter's view. The presenter
 * answers through the SessionView methods here, which switch steps, start resend timers or show
 * dialogs, several after a 1.5 second delay on the shared main handler. When the entered account
 * differs from the stored or signed-in one, the launch helpers ask for confirmation and hand off
 * to AccountCallback or ProfileCallback to log out and continue navigation.
 */
package app.signup;

import com.belrazo.mepwl.R;
import app.binder.SessionManager;
import app.biometric.FingerprintHelper;
import app.collab.MepCoreManager;
import app.core2.ApplicationDelegate;
import dialog.AlertDialogBuilder;
import app.image.InputValidator;
import app.image.PhoneFormatter;
import app.image.SharedPrefsUtil;
import app.image.UserNames;
import app.meet.client.MEPClient;
import app.meet.client.MEPClientInternal;
import app.model.AccountEntity;
import app.model.BizGroupMember;
import app.model.OrgConfig;
import app.model.User;
import app.mvp.MxActivity;
import app.mvp.MxFragment;
import api.json.JsonWrapper;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import app.task.DeviceHelper;
import app.branding.BrandingManager;
import theme.ThemeColors;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch;
import com.belrazo.mepsdk.widget.MXCompoundedLeftLogoView;
import com.belrazo.mepsdk.widget.MXPasswordView;
import com.belrazo.mepsdk.widget.MXVerifyCodeView;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;
import com.belrazo.mepwl.contactus.ContactUsActivity;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.util.Log;

import java.net.URL;
import java.util.Objects;

public class SignUpFragment extends MxFragment implements SessionView, MxActivity.BackPressHandler {
    /**
     * Log tag, used when the fragment leaves because of illegal arguments.
     */
    public static final String TAG = "q0";
    private static final String ARG_TYPE = "type";
    /**
     * Launch types read from ARG_TYPE. Both argument builders below write TYPE_NORMAL. A Bundle
     * without ARG_TYPE yields 0, which matches neither type, so isNormalType and isInvitationType
     * both return false and illegalArgs stays true.
     */
    private static final int TYPE_NORMAL = 100;
    private static final int TYPE_INVITATION = 200;

    private static final String ARG_DOMAIN = "domain";
    private static final String ARG_QR_TOKEN = "qr_token";
    private static final String ARG_SIGN_UP_TOKEN = "sign_up_token";
    private static final String ARG_IS_NORMAL_USER = "is_normal_user";
    private static final String ARG_ACCOUNT = "account";
    private static final String ARG_IS_PHONE_NUMBER = "is_phone_number";

    private static final String ARG_CONTACT_OBJECT_ID = "object_id";
    private static final String ARG_CONTACT_ITEM_ID = "item_id";
    private static final String ARG_CODE = "code";

    /**
     * Each step value is passed straight to setDisplayedChild and compared with getDisplayedChild
     * in handleBackPress, so the layout's flipper children must keep this order.
     */
    private static final int STEP_WELCOME = 0;
    private static final int STEP_VERIFY = 1;
    private static final int STEP_CHOICE = 2;
    private static final int STEP_SIGN_UP = 3;
    private static final int STEP_AUTH_RETRY = 4;
    private static final int STEP_ALREADY_MEMBER = 5;
    /**
     * Tag given to the terms dialog; onDialogShow and onDialogDismissed match on it to open the
     * policies URL and then submit sign-up.
     */
    private static final String DIALOG_TERMS_OF_SERVICE = "terms_of_service";

    /**
     * Main-thread handler for the resend timers and the delayed result screens; pending tasks are
     * cleared in showResendButton and onDestroyView.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onCreate. When true, onViewCreated presses back and returns before any view is bound
     * or the presenter is attached, so every view field stays null.
     */
    private boolean illegalArgs;
    /**
     * Package-visible because AccountCallback and ProfileCallback read it when they navigate. It
     * may be null; onSignUpClicked and setupLeftLogo then use the base domain instead.
     */
    String domain;
    private SessionPresenter presenter;
    private String qrToken;
    /**
     * Contact being signed up. It is set from the arguments in onCreate or by showMember, and
     * cleared on the welcome step; when it is non-null the sign-up form is prefilled from it.
     */
    private BizGroupMember member;
    private int type = TYPE_NORMAL;
    private boolean isNormalUser = false;
    /**
     * Account fixed by the launch arguments or the contact. When empty, getEmail and
     * getPhoneNumber read the inputs instead; both fields are cleared on the welcome step.
     */
    private String email;
    private String phoneNumber;
    private ViewFlipper stepFlipper;
    private Toolbar toolbar;
    private View emailContainer;
    private EmailPhoneNumberSwitch accountSwitch;
    private TextView errorText;
    private EditText accountInput;
    private EditPhoneNumberView phoneNumberView;
    private View nextButton;
    /**
     * Verification code, taken from the arguments or from the last full code typed. It is reset to
     * null on partial input or a code error and is passed to the presenter on submit.
     */
    private String code = null;
    private MXVerifyCodeView verifyCodeView;
    private TextView resendButton;
    private TextView verifyHintText;
    private TextView timerText;
    private View loadingView;
    private TextView verifyErrorText;
    private View resendLayout;
    private TextView hintText;
    private View retryButton;
    private TextView titleText;
    private TextInputLayout emailLayout;
    private TextInputLayout firstNameLayout;
    private TextInputLayout lastNameLayout;
    private EditText emailInput;
    private EditText firstNameInput;
    private EditText lastNameInput;
    private MXPasswordView passwordView;
    private View signUpButton;

    /**
     * Timer task currently scheduled on the handler. showResendButton removes it and sets it to
     * null, and CountdownTask stops reposting once it is null.
     */
    private Runnable timerTask = null;

    /**
     * Sends the toolbar's navigation click through the activity's back dispatcher; nothing happens
     * when the fragment has no activity.
     */
    private static void onBackNavigation(FragmentActivity activity, View v) {
        if (activity != null) {
            activity.getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * Expects a Bundle from buildContactArguments or buildSignUpArguments. onCreate treats a null
     * Bundle as empty, which leaves illegalArgs true and makes the page exit.
     */
    public static SignUpFragment newInstance(Bundle args) {
        SignUpFragment fragment = new SignUpFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Shared by all four retry buttons. The QR token is dropped when the arguments flag a normal
     * user; if the key is absent, the current isNormalUser field is the default. Branding then
     * chooses the scheme login path or the plain login path. Both calls pass null data, so neither
     * takes its Uri branch.
     */
    private void launchWithAccount(String phoneNumber, String email) {
        Bundle args = requireArguments();
        String qrToken = this.qrToken;
        if (!TextUtils.isEmpty(qrToken) && args.getBoolean(ARG_IS_NORMAL_USER, isNormalUser)) {
            qrToken = null;
        }

        // Deal it as a common scheme login uri
        if (BrandingManager.getInstance().isBrandingEnabled()) {
            launchSchemeLogin(phoneNumber, email, qrToken, null);
        } else {
            // Deal it as a normal login uri
            launchLogin(phoneNumber, email, qrToken, null);
        }
    }

    /**
     * Null-safe trimmed text: a null Editable gives "", so callers can use length and isEmpty
     * without checks.
     */
    private static String getTrimmedText(EditText editText) {
        Editable editable = editText.getText();
        if (editable == null) return "";
        return editable.toString().trim();
    }

    /**
     * Runs every check before returning so that all errors appear together. The password is
     * checked against the view's rules, then the trimmed first name is checked against
     * sign_up_name_max_length, then for being empty. A name that is too long opens the modal
     * length dialog rather than a field error. For example, with a limit of 50, a 51-character
     * name fails. The last name is not checked.
     */
    private boolean validateInputs() {
        Activity activity = getActivity();
        UIDeviceHelper.hideKeyboard(activity);

        passwordView.clearError();
        final boolean isPasswordValid = passwordView.isValidPassword(passwordView.getPassword());
        boolean result = true;
        if (!isPasswordValid) {
            passwordView.showError(true);
            result = false;
        }

        firstNameInput.clearFocus();
        if (getTrimmedText(firstNameInput).length() > getResources().getInteger(R.integer.sign_up_name_max_length)) {
            showLengthError();
            result = false;
        } else if (TextUtils.isEmpty(getTrimmedText(firstNameInput))) {
            showIconError(firstNameLayout);
            result = false;
        }

        return result;
    }

    /**
     * The dialog cannot be cancelled, so only OK closes it, and its handler puts focus back on the
     * first-name field.
     */
    private void showLengthError() {
        AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
        builder.setTitle(R.string.invalid_length_dialog_title)
                .setMessage(R.string.invalid_length_dialog_msg)
                .setPositiveButton(R.string.OK, (dialog, which) -> onDismissLengthError(dialog, which))
                .setCancelable(false);
        builder.show();
    }

    /**
     * Sets the password_rule_tips text, with an error icon in front, as the error of the given
     * layout; validateInputs uses it for an empty first name. The two spaces after the four-letter
     * prefix keep a gap between the image and the text.
     */
    private void showIconError(TextInputLayout inputLayout) {
        String prefix = "icon  ";
        String message = prefix + ApplicationDelegate.getString2(R.string.password_rule_tips);
        SpannableString string = new SpannableString(message);
        final ImageSpan imageSpan = new ImageSpan(getContext(), R.drawable.ic_login_error, ImageSpan.ALIGN_BASELINE);
        // Only the "icon" text is replaced by the image
        string.setSpan(imageSpan, 0, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        inputLayout.setErrorEnabled(true);
        inputLayout.setErrorTextAppearance(R.style.ErrorTextAppearance);
        inputLayout.setError(string);
    }


    /**
     * Arguments for signing up a known contact. Only the member's object id and item id are
     * stored; onCreate rebuilds a BizGroupMember from them and takes the email, phone and user
     * kind from it. An empty domain is left out, so onCreate reads it back as null.
     */
    public static Bundle buildContactArguments(@Nullable String domain, @NonNull BizGroupMember member,
                                               boolean isPhoneNumber, @Nullable String code) {
        final Bundle args = new Bundle();
        if (!TextUtils.isEmpty(domain)) {
            args.putString(ARG_DOMAIN, domain);
        }
        args.putInt(ARG_TYPE, TYPE_NORMAL);

        String objectId = member.getObjectId();
        String itemId = member.getId();
        args.putString(ARG_CONTACT_OBJECT_ID, objectId);
        args.putString(ARG_CONTACT_ITEM_ID, itemId);
        args.putBoolean(ARG_IS_PHONE_NUMBER, isPhoneNumber);
        args.putString(ARG_CODE, code);
        return args;
    }

    /**
     * Arguments for a normal sign-up of an account entered elsewhere; isPhoneMode says whether
     * account is a phone number. onCreate stores the account in phoneNumber or email only when a
     * verification code is also present; without a code the account is ignored.
     */
    public static Bundle buildSignUpArguments(@Nullable String domain, @NonNull String account,
                                              boolean isPhoneMode, boolean isNormalUser,
                                              @Nullable String verificationCode, @Nullable String qrToken) {
        final Bundle args = new Bundle();
        if (!TextUtils.isEmpty(domain)) {
            args.putString(ARG_DOMAIN, domain);
        }
        args.putInt(ARG_TYPE, TYPE_NORMAL);
        args.putString(ARG_ACCOUNT, account);
        args.putBoolean(ARG_IS_PHONE_NUMBER, isPhoneMode);
        args.putBoolean(ARG_IS_NORMAL_USER, isNormalUser);
        args.putString(ARG_QR_TOKEN, qrToken);
        args.putString(ARG_CODE, verificationCode);
        return args;
    }

    /**
     * Prefers the email fixed by the arguments or the contact; otherwise it returns the trimmed
     * account input, which may be "".
     */
    @Nullable
    private String getEmail() {
        if (TextUtils.isEmpty(email)) {
            return getTrimmedText(accountInput);
        } else {
            return email;
        }
    }

    /**
     * Prefers the fixed phone number; otherwise it returns the phone view's E.164 form, for
     * example +14155550123.
     */
    @Nullable
    private String getPhoneNumber() {
        if (TextUtils.isEmpty(phoneNumber)) {
            return phoneNumberView.getE164Number();
        } else {
            return phoneNumber;
        }
    }

    /**
     * Returns focus to the first-name field after the length dialog so the user can shorten the
     * name.
     */
    private void onDismissLengthError(DialogInterface dialog, int which) {
        firstNameInput.requestFocusFromTouch();
    }

    /**
     * A null icon removes the navigation button. Every step in showStep currently passes true.
     */
    private void setNavigationIconVisible(boolean visible) {
        if (visible) {
            toolbar.setNavigationIcon(2131232121);
        } else {
            toolbar.setNavigationIcon(null);
        }
    }

    /**
     * Flips to the child and then resets state for that step. Welcome forgets the member and the
     * fixed account, and reads the normal-user flag again from the arguments. Verify writes the
     * destination into the hint and clears the code view. Sign-up rebuilds the form from the
     * member and the launch type.
     */
    private void showStep(int stepFlag) {
        stepFlipper.setDisplayedChild(stepFlag);
        switch (stepFlag) {
            case STEP_WELCOME: {
                setNavigationIconVisible(true);
                member = null;
                email = null;
                phoneNumber = null;
                // Expects getArguments to be non-null, which newInstance ensures. This can undo
                // the normal-user flag that onCreate took from a contact.
                isNormalUser = getArguments().getBoolean(ARG_IS_NORMAL_USER, false);
                break;
            }

            case STEP_VERIFY: {
                setNavigationIconVisible(true);
                String address = !presenter.isEmailMode() ?
                        getEmail() :
                        TextUtils.isEmpty(phoneNumber) ?
                                phoneNumberView.getInternationalNumber() :
                                PhoneFormatter.toInternationalFormat(phoneNumber);
                String message = getResources().getString(R.string.code_sent_to_phone_number, address);
                verifyHintText.setText(message);
                resetVerifyCode();
                break;
            }

            case STEP_CHOICE:
                setNavigationIconVisible(true);
                break;

            case STEP_SIGN_UP:
                setNavigationIconVisible(true);
                // Remove the last shown error
                setEmailError(false, null);
                // Invitations show the fixed account in the email field. When there is no email,
                // the phone hint is used and the field is filled with the member's phone.
                if (isInvitationType()) {
                    titleText.setText(R.string.WELCOME);
                    emailLayout.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(email)) {
                        emailLayout.setHint(getResources().getString(R.string.EMAIL_BUSINESS));
                        emailInput.setText(email);
                    } else if (!TextUtils.isEmpty(phoneNumber)) {
                        emailLayout.setHint(getResources().getString(R.string.ACCOUNT_PHONE_NUMBER));
                        emailInput.setText(PhoneFormatter.getUserPhone(member));
                    }
                } else {
                    titleText.setText(R.string.Sign_Up_msg);
                    emailLayout.setVisibility(View.GONE);
                }

                User member = this.member;
                if (member != null) {
                    // The length filter is at least the configured maximum and grows to fit a
                    // longer display name, so the prefilled text is not cut. For example, a limit
                    // of 50 and a 60-character name gives a filter of 60. validateInputs still
                    // compares against 50 when submitting.
                    int length = Math.max(member.getDisplayName().length(), getResources().getInteger(R.integer.sign_up_name_max_length));
                    firstNameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
                    firstNameInput.setText(this.member.getDisplayName());
                    lastNameInput.setText(this.member.getTitle());
                    if (!this.member.isGuest()) {
                        firstNameLayout.setEnabled(true);
                    } else {
                        // For a guest the name can only be edited when the presenter allows it.
                        firstNameLayout.setEnabled(presenter.isNameEditable());
                    }

                } else {
                    firstNameInput.setText("");
                    lastNameInput.setText("");
                    firstNameLayout.setEnabled(true);
                }
                // The last-name field only shows for normal users, but submitSignUp reads it in
                // every case.
                lastNameLayout.setVisibility(isNormalUser ? View.VISIBLE : View.GONE);
                passwordView.reset();
                break;


            case STEP_AUTH_RETRY:
                setNavigationIconVisible(true);
                break;

            case STEP_ALREADY_MEMBER:
                setNavigationIconVisible(true);
                break;
        }
    }

    /**
     * Branded path. With no stored account for the domain, it navigates at once: in multi-account
     * mode to add-account or to pending data, and otherwise to login or onboarding. It picks the
     * Uri variant whenever data is non-null. If a stored account has the same email and phone, the
     * activity finishes when its domain is current; otherwise the account dialog opens. A
     * different stored account leads to a switch prompt, which logs it out through
     * AccountCallback.
     */
    private void launchSchemeLogin(String phoneNumber, String email, String qrToken, Uri data) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        String domain = this.domain;
        AccountEntity account = AccountManager.getInstance().findAccountByDomainOrAlias(domain);
        OrgConfig config = presenter.getUser().getOrgConfig();
        if (account == null) {
            if (DeviceHelper.isMultiAccountMode()) {
                if (data != null) {
                    MoxoSchemeActivity.navigateToAddAccount(domain, config, phoneNumber, email, false, data);
                } else {
                    MoxoSchemeActivity.navigateWithPendingData(domain, config, phoneNumber, email, qrToken, false);
                }
            } else {
                if (data != null) {
                    MoxoSchemeActivity.navigateToLogin(domain, config, data, phoneNumber, email);
                } else {
                    MoxoSchemeActivity.navigateToOnBoarding(domain, config, phoneNumber, email, qrToken);
                }
            }
        } else {
            // Compares email with email and phone with phone; both must match for the stored
            // account to count as the target.
            if (Objects.equals(account.getEmail(), email) && Objects.equals(account.getPhoneNumber(), phoneNumber)) {
                if (DeviceHelper.isCurrentDomain(domain)) {
                    activity.finish();
                } else {
                    DeviceHelper.showAccountDialog(activity, account, new DeviceHelper.AccountDialogCallback() {
                        @Override
                        public void onPrimary() {
                            // Only the neutral button continues with pending data, and it does not
                            // force a switch; the other buttons do nothing here.
                            DeviceHelper.showAccountChoice(account, (dialog, which) -> {
                                if (which == DialogInterface.BUTTON_NEUTRAL) {
                                    MoxoSchemeActivity.navigateWithPendingData(domain, config, phoneNumber, email, qrToken, false);
                                }
                            });
                        }

                        @Override
                        public void onSecondary() {
                            // A positive answer passes true as the last argument, unlike every
                            // other pending-data call here, which passes false.
                            DeviceHelper.showSwitchConfirmation(account, (dialog, which) -> {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    MoxoSchemeActivity.navigateWithPendingData(domain, config, phoneNumber, email, qrToken, true);
                                }
                            });
                        }

                        @Override
                        public void onCancel() {
                            activity.finish();
                        }

                        @Override
                        public void onDismiss() {
                            // Clears the pending-dismiss state held by DeviceHelper once the
                            // dialog closes.
                            DeviceHelper.setPendingDismiss(null);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            showError();
                        }
                    });
                }
            } else {
                // Ask the user to confirm switch account.
                MoxoSchemeActivity.showConfirmDialog(account.getActiveBadgeNumber(), (dialog, which) -> {
                    // Only a positive answer logs the stored account out; AccountCallback then
                    // continues with the same phone, email and QR token.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        AccountManager.getInstance().logoutAccount2(account, null, new AccountCallback(this, config, phoneNumber, email, qrToken));
                    }
                });
            }
        }
    }

    /**
     * Reads the original arguments, not the code field, so a code typed in the verify step does
     * not count. Only normal launches qualify.
     */
    private boolean hasVerificationCode() {
        return isNormalType() && !TextUtils.isEmpty(getArguments().getString(ARG_CODE));
    }

    private boolean isNormalType() {
        return type == TYPE_NORMAL;
    }


    private boolean isInvitationType() {
        return type == TYPE_INVITATION;
    }

    /**
     * Unbranded path. When the client is not linked, it goes to login (when data is given) or to
     * onboarding. When linked, a current user who matches both email and phone just finishes the
     * activity. Otherwise the user confirms leaving, which unlinks the client and continues
     * through ProfileCallback.
     */
    public void launchLogin(String phoneNumber, String email, String newToken, Uri data) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        String domain = this.domain;
        OrgConfig config = presenter.getUser().getOrgConfig();
        if (!MEPClient.isLinked()) {
            if (data != null) {
                MoxoSchemeActivity.navigateToLogin(domain, config, data, phoneNumber, email);
            } else {
                MoxoSchemeActivity.navigateToOnBoarding(domain, config, phoneNumber, email, newToken);
            }
        } else {
            User member = SessionManager.getInstance().getPermissions();
            // Same email/phone comparison as in launchSchemeLogin.
            if (Objects.equals(member.getEmail(), email) && Objects.equals(member.getPhoneNumber(), phoneNumber)) {
                // The same account, just finish the activity
                activity.finish();
            } else {
                MoxoSchemeActivity.showConfirmDialog(member.getOrgBrandName(), (dialog, which) -> onConfirmLeaveAccount(config, phoneNumber, email, newToken, dialog, which));
            }
        }
    }

    /**
     * Other buttons close the dialog without unlinking, so the user stays on this screen.
     */
    private void onConfirmLeaveAccount(OrgConfig config, String phoneNumber, String email, String qrToken, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            MEPClient.unlink(new ProfileCallback(this, config, phoneNumber, email, qrToken));
        }
    }

    /**
     * Returns the verify step to a fresh state: empty, editable, with no error and no spinner. It
     * is called when the step shows and when the code view gets focus back after an error.
     */
    @Override
    public void resetVerifyCode() {
        verifyCodeView.clearCode();
        verifyCodeView.setEnabled(true);
        verifyCodeView.setErrorEnabled(false);
        verifyErrorText.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Returns early when the layout's error flag already matches the request, so a message is only
     * set when the field moves into the error state. Leaving the error state also removes the
     * trailing warning icon.
     */
    private void setEmailError(boolean error, String message) {
        if (emailLayout.isErrorEnabled() == error) {
            return;
        }

        if (error) {
            emailLayout.setErrorEnabled(true);
            emailLayout.setError(message);

            // mutate gives this icon its own state, so the color filter does not tint other users
            // of the same drawable.
            Drawable icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_warning_18dp, null).mutate();
            int w = icon.getIntrinsicWidth();
            int h = icon.getIntrinsicHeight();
            icon.setBounds(0, 0, w, h);
            int color = getResources().getColor(R.color.ui_error);
            // LightingColorFilter multiplies by black and then adds the error color, so every
            // pixel becomes that color while the alpha keeps the icon's shape.
            final LightingColorFilter filter = new LightingColorFilter(Color.BLACK, color);
            icon.setColorFilter(filter);
            emailInput.setCompoundDrawables(null, null, icon, null);
        } else {
            emailLayout.setErrorEnabled(false);
            emailInput.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * After a resend the "sent" note stays for 2 seconds, then ResendTimeoutTask calls showResendButton
     * to show the resend button again.
     */
    @Override
    public void showRequestSent() {
        timerTask = new ResendTimeoutTask();
        handler.postDelayed(timerTask, 2000);

        timerText.setVisibility(View.GONE);
        resendLayout.setVisibility(View.VISIBLE);
        resendButton.setVisibility(View.GONE);
    }

    /**
     * Its OK button runs onConfirmResend, which starts a sign-in and opens the verify step. It is
     * skipped when the fragment is detached.
     */
    @Override
    public void showPendingApproval() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setTitle(R.string.Account_Created_title)
                .setMessage(R.string.Account_Created_message)
                .setPositiveButton(R.string.OK, (dialog, which) -> onConfirmResend(dialog, which))
                .show();
    }

    /**
     * Generic alert, shared with AccountCallback, ProfileCallback and the account dialog; it is
     * skipped when the fragment has no activity.
     */
    @Override
    public void showError() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        AndroidUtils.showSomethingWentWrongAlert(activity, null);
    }

    /**
     * Ends the whole activity, not just this fragment.
     */
    @Override
    public void showCancelled() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.finish();
    }

    @Override
    public void showCountdown() {
        // The countdown ticks once straight away, then once a second from 60 until it reaches 0
        // and calls showResendButton.
        timerTask = new CountdownTask();
        handler.post(timerTask);

        timerText.setVisibility(View.VISIBLE);
        resendLayout.setVisibility(View.GONE);
        resendButton.setVisibility(View.GONE);
    }

    /**
     * Has only a cancel button, so the user stays on the current step.
     */
    @Override
    public void showRateLimit() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        new AlertDialogBuilder(activity)
                .setTitle(R.string.too_many_request)
                .setMessage(R.string.tried_too_many_times)
                .setNegativeButton(R.string.CANCEL, null)
                .show();
    }

    /**
     * Called when the account needs another route. Invitations with a fixed email or phone flag
     * the email field instead of changing step. In every other case the flow ends on the retry
     * step, whose button relaunches with the given phone and email. It gets there at once, or
     * after a 1.5 second spinner when a normal launch without a code is not logged in.
     */
    @Override
    public void showAlternative(String phoneNumber, String email) {
        if (isInvitationType()) {
            if (!TextUtils.isEmpty(this.email)) {
                setEmailError(true, getString(R.string.in_valid_replace_current_email));
            } else if (!TextUtils.isEmpty(this.phoneNumber)) {
                setEmailError(true, getString(R.string.can_not_change_phone));
            } else {
                // Verify the phone number or email to continue sign up.
                retryButton.setOnClickListener(v -> onRetryLogin(phoneNumber, email, v));
                showStep(STEP_AUTH_RETRY);
            }
        } else {
            if (hasVerificationCode()) {
                retryButton.setOnClickListener(v -> onRetryScheme(phoneNumber, email, v));
                showStep(STEP_AUTH_RETRY);
            } else {
                if (presenter.isLoggedIn()) {
                    retryButton.setOnClickListener(v -> onRetryAccount(phoneNumber, email, v));
                    showStep(STEP_AUTH_RETRY);
                } else {
                    loadingView.setVisibility(View.VISIBLE);
                    // Code entry and resend stay disabled during the 1.5 second wait;
                    // showRetryPrompt then enables the resend button again.
                    handler.postDelayed(() -> showRetryPrompt(phoneNumber, email), 1500);

                    verifyCodeView.setEnabled(false);
                    resendButton.setEnabled(false);
                }
            }
        }
    }

    /**
     * Reasons 100 and 200 get their own messages; any other value only marks the code view as
     * failed. The code is cleared so that a later submit does not send it, and code entry and
     * resend are enabled again.
     */
    @Override
    public void showCodeError(int reason) {
        code = null;
        if (reason == 100) {
            verifyErrorText.setText(R.string.invalid_token_message);
            verifyErrorText.setVisibility(View.VISIBLE);
        } else if (reason == 200) {
            verifyErrorText.setText(R.string.Bad_Request);
            verifyErrorText.setVisibility(View.VISIBLE);
        }
        verifyCodeView.setErrorEnabled(true);
        verifyCodeView.setEnabled(true);
        resendButton.setEnabled(true);
    }

    /**
     * After 1.5 seconds, onDelayedResult sends a normal launch back to the welcome step with Next
     * disabled and the empty_organization or existing_organization hint shown.
     */
    @Override
    public void showLocked(final boolean emptyOrg) {
        loadingView.setVisibility(View.VISIBLE);
        handler.postDelayed(() -> onDelayedResult(emptyOrg), 1500);

        verifyCodeView.setEnabled(false);
        resendButton.setEnabled(false);
    }

    @Override
    public void showMember(BizGroupMember member) {
        // The member is kept only when its unknown-type flag equals isNormalUser. onMemberResult
        // receives it either way and uses the same test to choose between the choice step and
        // already-member.
        if (member != null && member.isUnknownType() == isNormalUser) {
            this.member = member;
        }
        loadingView.setVisibility(View.VISIBLE);
        handler.postDelayed(() -> onMemberResult(member), 1500);

        verifyCodeView.setEnabled(false);
        resendButton.setEnabled(false);
    }

    /**
     * Common end point of both timers and the delayed results. It cancels the pending timer, hides
     * the countdown and the sent note, and shows an enabled resend button.
     */
    @Override
    public void showResendButton() {
        if (timerTask != null) {
            handler.removeCallbacks(timerTask);
            timerTask = null;
        }

        timerText.setVisibility(View.GONE);
        resendLayout.setVisibility(View.GONE);
        resendButton.setVisibility(View.VISIBLE);
        resendButton.setEnabled(true);
    }

    /**
     * Runs for either value of joined. It stores the domain, then asks the fingerprint helper to
     * enable login for the phone or email account with the typed password, passing 300 for phone
     * and 100 for email. Phone mode applies to a normal launch with the phone switch selected, or
     * whenever a phone number is fixed.
     */
    @Override
    public void setJoined(boolean joined) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        FingerprintHelper helper = new FingerprintHelper(activity);
        String password = passwordView.getPassword();
        FingerprintHelper.FingerprintCallback callback = new FingerprintHelper.FingerprintCallback() {
            @Override
            public void onSuccess(String email, String phone, String password, int code) {

            }

            @Override
            public void onFailure() {
                // On failure, navigation resumes from the original arguments and the main screen
                // opens.
                com.belrazo.mepwl.login.LoginKt.resumePendingNavigation(getArguments());
                DeviceHelper.openMainScreen("signup");
            }
        };
        boolean usePhoneMode = (isNormalType() && accountSwitch.isPhoneSelected()) || !TextUtils.isEmpty(phoneNumber);
        // The domain is stored first, and both enable calls read it back from the same preference
        // key.
        SharedPrefsUtil.put(getContext(), "key_pref_app_base_domain", domain);
        if (usePhoneMode) {
            helper.enableFingerprint((String) SharedPrefsUtil.get(getContext(), "key_pref_app_base_domain", ""), getPhoneNumber(), password, 300, callback);
        } else {
            helper.enableFingerprint((String) SharedPrefsUtil.get(getContext(), "key_pref_app_base_domain", ""), getEmail(), password, 100, callback);
        }
    }

    /**
     * No delay is added here: Try again posts the retry runnable to a new Handler on the calling
     * thread's looper, and Cancel does nothing.
     */
    @Override
    public void retryAfterDelay(Runnable retry) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final String title = getResources().getString(R.string.authentication_service_not_available);
        final String message = getResources().getString(R.string.please_choose_alt_login_options);
        MXAlertDialog.showAlertDialog(activity, title, message, R.string.try_again, R.string.CANCEL, new MXAlertDialog.ActionCallback() {
            @Override
            public void onPositive() {
                new Handler().post(retry);
            }

            @Override
            public void onNegative() {

            }
        });
    }

    @Override
    public void showAlreadyMember() {
        showStep(STEP_ALREADY_MEMBER);
    }

    @Override
    public void showVerifyStep() {
        showStep(STEP_VERIFY);
    }

    private void onRetryStepClicked(View v) {
        showStep(STEP_SIGN_UP);
    }

    /**
     * Sign-up only goes ahead when validation passes. Group info is then fetched for the domain,
     * or for the base domain when none was given, and SignUpCallback decides whether the terms
     * dialog comes before submitSignUp.
     */
    private void onSignUpClicked(View v) {
        // Validate password and name input first.
        if (!validateInputs()) {
            return;
        }

        // Remove the last shown error
        setEmailError(false, null);

        // Load GroupInfo to check whether we should show the Terms of Service dialog first.
        MepCoreManager manager = MepCoreManager.getInstance();
        String currentDomain = domain;
        if (TextUtils.isEmpty(currentDomain)) {
            currentDomain = MEPClientInternal.getBaseDomain();
        }
        manager.getUserManager().fetchGroupInfo(currentDomain, new SignUpCallback(this));
    }

    /**
     * This fragment listens to both buttons. onDialogShow opens the policies URL when the dialog
     * appears, and onDialogDismissed calls submitSignUp when it closes.
     */
    final void showTermsDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        UIDeviceHelper.hideKeyboard(activity);

        CommonDialog dialog = new CommonDialog.AlertDialogBuilder(activity)
                .setTitle(R.string.TERMS_OF_SERVICE)
                .setMessage(R.string.terms_text_content_signup_fragment)
                .setPositiveButton(R.string.Done, this)
                .setNegativeButton(getString(R.string.CANCEL).toUpperCase(), this)
                .build();
        showDialog2(dialog, DIALOG_TERMS_OF_SERVICE);
    }

    /**
     * Splits the trimmed first-name field into a given name and the rest with UserNames. It also
     * sends a default last-name string alongside the last-name field. Invitations submit by email
     * request, normal users with the code, and all others by phone with the code. The argument
     * order differs between the three presenter calls.
     */
    final void submitSignUp() {
        String password = passwordView.getPassword();
        String firstName = getTrimmedText(firstNameInput);
        String firstNamePart = UserNames.getGivenName(firstName);
        String otherNamePart = UserNames.getRestOfName(firstName);
        String lastName = getString(R.string.given_name_default_last_name);
        String name = getTrimmedText(lastNameInput);

        if (isInvitationType()) {
            presenter.submitEmailRequest(password, firstName, firstNamePart, otherNamePart, name, lastName);
        } else if (isNormalUser) {
            presenter.submitWithCode(code, firstName, firstNamePart, otherNamePart, name, password, lastName);
        } else {
            presenter.submitPhone(code, firstName, firstNamePart, otherNamePart, password, lastName);
        }
    }

    /**
     * Binds the retry button to this phone and email before showing the retry step.
     */
    private void showRetryPrompt(String phoneNumber, String email) {
        showResendButton();
        retryButton.setOnClickListener(v -> onRetryVerify(phoneNumber, email, v));
        showStep(STEP_AUTH_RETRY);
    }

    /**
     * Invitation launches only get the resend button reset and stay on the current step.
     */
    private void onDelayedResult(boolean emptyOrg) {
        showResendButton();
        if (isNormalType()) {
            nextButton.setEnabled(false);
            hintText.setText(emptyOrg ? R.string.empty_organization : R.string.existing_organization);
            hintText.setVisibility(View.VISIBLE);
            showStep(STEP_WELCOME);
        }
    }

    /**
     * A null member means a new account and goes to the sign-up form. A member whose kind matches
     * isNormalUser gets the choice step; any other member shows already-member.
     */
    private void onMemberResult(BizGroupMember member) {
        showResendButton();
        if (member == null) {
            showStep(STEP_SIGN_UP);
        } else if (member.isUnknownType() == isNormalUser) {
            showStep(STEP_CHOICE);
        } else {
            showAlreadyMember();
        }
    }

    /**
     * Next on the field with id 2131364931, which onViewCreated binds as emailInput, moves focus
     * to the password; the other id moves it to the first name. Returning true consumes the
     * action, so the default focus move is skipped.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            int id = v.getId();
            if (id == 2131364931) {
                passwordView.requestFocus();
                return true;
            } else if (id == 2131362977) {
                firstNameInput.requestFocus();
                return true;
            }
        }
        return false;
    }

    private void onRetryVerify(String phoneNumber, String email, View v) {
        launchWithAccount(phoneNumber, email);
    }

    private void onRetryAccount(String phoneNumber, String email, View v) {
        launchWithAccount(phoneNumber, email);
    }

    private void onRetryScheme(String phoneNumber, String email, View v) {
        launchWithAccount(phoneNumber, email);
    }

    private void onRetryLogin(String phoneNumber, String email, View v) {
        launchWithAccount(phoneNumber, email);
    }

    /**
     * The button stays disabled until a timer or an error path enables it again, so repeated taps
     * do not reach the presenter twice.
     */
    private void onResendClicked(View v) {
        resendButton.setEnabled(false);
        presenter.resendInvitation();
    }

    /**
     * Compares the input length with getmEtNumber. For example, if that returns 6, only the sixth
     * digit stores the code and calls verifyCode. The code view and resend then lock until a
     * presenter result enables them again.
     */
    private void onVerifyCodeChanged(String old, String n) {
        verifyErrorText.setVisibility(View.GONE);
        if (n.length() != verifyCodeView.getmEtNumber()) {
            // Input further
            code = null;
            verifyCodeView.setErrorEnabled(false);
        } else {
            // The user entered a code, verify it
            code = n;
            verifyCodeView.setEnabled(false);
            resendButton.setEnabled(false);
            presenter.verifyCode(n);
        }
    }

    /**
     * Focusing the code view after a failed code clears it for a fresh attempt.
     */
    private void onVerifyCodeFocusChanged(boolean focused) {
        if (focused && verifyCodeView.isErrorEnabled()) {
            resetVerifyCode();
        }
    }

    /**
     * Next is checked again for the input that is now shown, so a valid email cannot leave Next
     * enabled for an empty phone field.
     */
    private void onAccountSwitched(boolean isPhone) {
        if (isPhone) {
            // Phone Number
            emailContainer.setVisibility(View.GONE);
            phoneNumberView.setVisibility(View.VISIBLE);
            nextButton.setEnabled(phoneNumberView.isValidNumber());
        } else {
            // Email
            emailContainer.setVisibility(View.VISIBLE);
            phoneNumberView.setVisibility(View.GONE);
            nextButton.setEnabled(InputValidator.isValidEmail(getTrimmedText(accountInput)));
        }
    }

    /**
     * Phone mode always starts phone sign-in. Email mode skips verification and goes to the form
     * when the presenter is logged in, and otherwise starts email sign-in.
     */
    private void onNextClicked(View v) {
        if (accountSwitch.isPhoneSelected()) {
            presenter.startPhoneSignIn(phoneNumberView.getE164Number());
        } else {
            if (presenter.isLoggedIn()) {
                presenter.setEmail(getTrimmedText(accountInput));
                showStep(STEP_SIGN_UP);
            } else {
                presenter.startEmailSignIn(getTrimmedText(accountInput));
            }
        }
    }

    /**
     * Starts sign-in on the channel opposite to the presenter's email mode, using the fixed
     * account or the inputs, then shows the verify step.
     */
    private void onConfirmResend(DialogInterface dialog, int which) {
        if (presenter.isEmailMode()) {
            presenter.startPhoneSignIn(getPhoneNumber());
        } else {
            presenter.startEmailSignIn(getEmail());
        }
        showVerifyStep();
    }

    /**
     * Uses the activity captured in onViewCreated as the intent's context.
     */
    private void openContactUs(FragmentActivity activity, View v) {
        startActivity(ContactUsActivity.createIntent(activity, null));
    }

    /**
     * Works like the email watcher: it hides the error and enables Next only for a valid number.
     */
    private void onPhoneNumberChanged(PhoneNumber change) {
        errorText.setVisibility(View.GONE);
        nextButton.setEnabled(phoneNumberView.isValidNumber());
    }

    private class ResendTimeoutTask implements Runnable {
        @Override
        public void run() {
            showResendButton();
        }
    }

    /**
     * Reposts itself every second while timerTask is set and the fragment has a context, so it
     * stops once showResendButton clears timerTask or the fragment detaches.
     */
    private class CountdownTask implements Runnable {
        /**
         * Counts down from 60; because remainingSeconds-- shows the value before decrementing, the
         * display goes 60 to 1 and then showResendButton runs.
         */
        private int remainingSeconds = 60;

        @Override
        public void run() {
            // Reaching zero goes through showResendButton, which also removes and clears
            // timerTask.
            if (remainingSeconds <= 0) {
                showResendButton();
            } else if (timerTask != null && getContext() != null) {
                timerText.setText(getResources().getString(R.string.resend_countdown, remainingSeconds--));
                handler.postDelayed(this, 1000);
            }
        }
    }

    /**
     * Empty before and after methods, so the email watcher only implements onTextChanged.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // illegalArgs starts true and each valid case below clears it. Normal launches are valid
        // without a code, with a contact, or with a code plus an account. Invitations need both a
        // sign-up token and a contact.
        illegalArgs = true;
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }

        type = args.getInt(ARG_TYPE);
        qrToken = args.getString(ARG_QR_TOKEN);
        String signUpToken = args.getString(ARG_SIGN_UP_TOKEN);
        domain = args.getString(ARG_DOMAIN);
        code = args.getString(ARG_CODE);
        isNormalUser = args.getBoolean(ARG_IS_NORMAL_USER, false);
        final String account = args.getString(ARG_ACCOUNT);
        boolean streamed = args.getBoolean(ARG_IS_PHONE_NUMBER, false);
        final String objectId = args.getString(ARG_CONTACT_OBJECT_ID);
        final String itemId = args.getString(ARG_CONTACT_ITEM_ID);
        // Both ids are needed to rebuild the contact; its email, phone and user kind then replace
        // what the arguments say.
        if (!TextUtils.isEmpty(objectId) && !TextUtils.isEmpty(itemId)) {
            member = new BizGroupMember(objectId, itemId);
            email = member.getEmail();
            phoneNumber = member.getPhoneNumber();
            isNormalUser = member.isUnknownType();
        }

        if (type == TYPE_NORMAL) {
            // Without a code the account argument is ignored, and onViewCreated starts at the
            // welcome step.
            if (TextUtils.isEmpty(code)) {
                illegalArgs = false;
            } else if (member != null) {
                illegalArgs = false;
            } else if (TextUtils.isEmpty(account)) {
                // Illegal arguments
                illegalArgs = true;
            } else if (streamed) {
                // Phone number
                phoneNumber = account;
                illegalArgs = false;
            } else {
                email = account;
                illegalArgs = false;
            }
        } else if (type == TYPE_INVITATION) {
            if (member != null) {
                isNormalUser = member.isUnknownType();
            }
            illegalArgs = TextUtils.isEmpty(signUpToken) || member == null;
        }

        if (isNormalType()) {
            // For normal users the QR token goes in the token slot, and for others in the first
            // slot. For example, isNormalUser true gives (domain, null, qrToken, account,
            // streamed).
            String idOrEmail = isNormalUser ? null : qrToken;
            String token = isNormalUser ? qrToken : null;
            String phoneOrEmail = streamed ? phoneNumber : email;
            presenter = new SessionPresenterImpl(domain, idOrEmail, token, phoneOrEmail, streamed);
        } else {
            presenter = new SessionPresenterImpl(domain, signUpToken, member, qrToken);
        }
        presenter.setData(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sign_up, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every pending task, including the 1.5 second result lambdas, so none of them
        // touches the destroyed views.
        handler.removeCallbacksAndMessages(null);
        if (timerTask != null) {
            handler.removeCallbacks(timerTask);
            timerTask = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getActivity();
        // Returning here skips presenter.attachView too, so the presenter has no view to call
        // back.
        if (illegalArgs) {
            Log.w(TAG, "Illegal arguments, exit this page!");
            if (activity != null) {
                activity.getOnBackPressedDispatcher().onBackPressed();
            }
            return;
        }

        final boolean brandEnabled = BrandingManager.getInstance().isBrandingEnabled();
        if (brandEnabled) {
            int primaryColor = ThemeColors.getThemeColor(view, R.attr.primaryColor);
            view.setBackgroundColor(primaryColor);
        }

        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener((v) -> onBackNavigation(activity, v));

        ImageView belrazoLogo = view.findViewById(R.id.belrazo_logo);
        if (Build.VERSION.SDK_INT >= 29 && AndroidUtils.isDarkTheme(getActivity())) {
            belrazoLogo.setImageResource(R.drawable.belrazo_logo_white);
        }
        belrazoLogo.setVisibility(brandEnabled ? View.VISIBLE : View.GONE);

        stepFlipper = view.findViewById(R.id.stepFlipper);

        setupBackground(view.findViewById(R.id.background_layout));
        setupLeftLogo((MXCompoundedLeftLogoView) view.findViewById(R.id.left_logo_view));

        errorText = view.findViewById(R.id.errorHint);
        emailContainer = view.findViewById(R.id.email_container);
        accountInput = view.findViewById(R.id.et_email);
        accountInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Hide error hints
                errorText.setVisibility(View.GONE);

                // Update the Next button's state
                nextButton.setEnabled(InputValidator.isValidEmail(s.toString().trim()));
            }
        });

        phoneNumberView = view.findViewById(R.id.edit_phone_number);
        phoneNumberView.setFragmentManager(getParentFragmentManager());
        phoneNumberView.setPhoneNumberWatcher(this::onPhoneNumberChanged);

        accountSwitch = view.findViewById(R.id.account_switch);

        nextButton = view.findViewById(R.id.next_button);
        // Next starts disabled until the email watcher, the phone watcher or the switch reports
        // valid input.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener((v) -> onNextClicked(v));
        accountSwitch.setOnSelectedListener((isPhone) -> onAccountSwitched(isPhone));

        // The presenter decides whether the start page begins in phone or email mode; the switch
        // only shows when phone sign-up is enabled.
        boolean phoneFirst = presenter.isPhoneSignUpPrimary();
        emailContainer.setVisibility(phoneFirst ? View.GONE : View.VISIBLE);
        phoneNumberView.setVisibility(phoneFirst ? View.VISIBLE : View.GONE);

        boolean phoneSignUpEnabled = presenter.isPhoneSignUpEnabled();
        accountSwitch.setVisibility(phoneSignUpEnabled ? View.VISIBLE : View.GONE);
        accountSwitch.setPhoneSelected(phoneFirst);

        setupBackground(view.findViewById(R.id.background_layout_verify));
        setupLeftLogo((MXCompoundedLeftLogoView) view.findViewById(R.id.left_logo_view_verify));

        timerText = view.findViewById(R.id.timer_text);
        verifyHintText = view.findViewById(R.id.verify_hint_content);

        verifyCodeView = view.findViewById(R.id.mx_verify_code);
        verifyCodeView.setFocusable(true);
        verifyCodeView.setOnChildFocusChangeListener((hasFocus) -> onVerifyCodeFocusChanged(hasFocus));
        verifyCodeView.setOnCodeChangeListener((old, n) -> onVerifyCodeChanged(old, n));

        loadingView = view.findViewById(R.id.loading_layout);
        verifyErrorText = view.findViewById(R.id.verify_error_text);
        resendButton = view.findViewById(R.id.btn_resend);
        resendButton.setOnClickListener((v) -> onResendClicked(v));
        resendLayout = view.findViewById(R.id.ll_resend);

        setupBackground(view.findViewById(R.id.background_layout_auth_retry));
        setupLeftLogo((MXCompoundedLeftLogoView) view.findViewById(R.id.left_logo_view_auth_retry));
        view.findViewById(R.id.at_retry_submit).setOnClickListener((v) -> onRetryStepClicked(v));

        setupBackground(view.findViewById(R.id.background_layout_sign_up));
        setupLeftLogo((MXCompoundedLeftLogoView) view.findViewById(R.id.left_logo_view_sign_up));

        // One listener is shared by the password and first-name fields; onEditorAction tells them
        // apart by view id.
        TextView.OnEditorActionListener onEditorActionListener = (v, actionId, event) -> onEditorAction(v, actionId, event);

        titleText = view.findViewById(R.id.sign_up_title);
        emailLayout = view.findViewById(R.id.til_email);
        // Looked up by its numeric id, the same number onEditorAction compares against.
        emailInput = view.findViewById(2131364931);

        passwordView = view.findViewById(R.id.password_view);
        passwordView.setHintText(ApplicationDelegate.getString2(R.string.help_create_a_password));
        passwordView.setPasswordVisibilityToggleEnabled(presenter.isPasswordShowButtonEnabled());
        passwordView.setOnEditorActionListener(onEditorActionListener);

        firstNameLayout = view.findViewById(R.id.til_first_name);
        firstNameInput = view.findViewById(R.id.et_first_name);
        firstNameInput.setOnEditorActionListener(onEditorActionListener);
        // Typing in the first-name field, like focusing it below, clears the error set by
        // validateInputs.
        firstNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                firstNameLayout.setErrorEnabled(false);
                firstNameLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        firstNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    firstNameLayout.setErrorEnabled(false);
                    firstNameLayout.setError(null);
                }
            }
        });

        lastNameLayout = view.findViewById(R.id.til_last_name);
        lastNameInput = view.findViewById(R.id.et_last_name);

        signUpButton = view.findViewById(R.id.next_button_sign_up);
        signUpButton.setOnClickListener((v) -> onSignUpClicked(v));

        setupBackground(view.findViewById(R.id.background_layout_already_member));
        setupLeftLogo((MXCompoundedLeftLogoView) view.findViewById(R.id.left_logo_view_already_member));
        hintText = view.findViewById(R.id.hint_title);
        retryButton = view.findViewById(R.id.at_retry);
        // The already-member hint names the presenter's display name when there is one.
        String displayName = presenter.getDisplayName();
        if (TextUtils.isEmpty(displayName)) {
            hintText.setText(R.string.you_belong_to_other_orgs);
        } else {
            hintText.setText(getString(R.string.colleague_belong_to_other_orgs, displayName));
        }

        // Contact us
        setupBackground(view.findViewById(R.id.background_layout_contact_us));
        setupLeftLogo((MXCompoundedLeftLogoView) view.findViewById(R.id.left_logo_view_contact_us));
        view.findViewById(R.id.contact_us_submit).setOnClickListener((v) -> openContactUs(activity, v));

        // Invitations and launches with a code start at the form; all other launches start at
        // welcome.
        if (isInvitationType()) {
            showStep(STEP_SIGN_UP);
        } else if (hasVerificationCode()) {
            showStep(STEP_SIGN_UP);
        } else {
            showStep(STEP_WELCOME);
        }
        // Attached only after all views are bound, so callbacks that come through the attachment
        // find them set.
        presenter.attachView(this);
        presenter.loadPasswordRules(domain);
    }

    /**
     * Without branding, the layout's own background is kept.
     */
    private void setupBackground(View mainContainer) {
        if (!BrandingManager.getInstance().isBrandingEnabled()) {
            return;
        }

        // Set the picture as the background.
        mainContainer.setBackgroundResource(2131232241);
    }

    /**
     * Uses the base domain when none was passed, as onSignUpClicked does.
     */
    private void setupLeftLogo(MXCompoundedLeftLogoView leftLogoView) {
        if (!BrandingManager.getInstance().isBrandingEnabled()) {
            leftLogoView.setVisibility(View.GONE);
        } else {
            leftLogoView.loadLogo(false, true,
                    TextUtils.isEmpty(domain) ? MEPClientInternal.getBaseDomain() : domain);
        }
    }

    @Override
    public void showPasswordRules(JsonWrapper data) {
        // passwordView is null until onViewCreated binds it.
        if (passwordView != null) {
            passwordView.setPasswordRuleVos(data);
        }
    }

    /**
     * Opens the policies URL alongside the terms dialog when one is configured; other dialogs only
     * get the base behavior.
     */
    @Override
    public void onDialogShow(CommonDialog dialog) {
        super.onDialogShow(dialog);

        if (DIALOG_TERMS_OF_SERVICE.equals(dialog.getTag())) {
            final URL policiesUrl = ApplicationDelegate.getInstance().getPoliciesUrl();
            if (policiesUrl != null) {
                UIDeviceHelper.openWebUrl(getActivity(), policiesUrl);
            }
        }
    }

    @Override
    public void onDialogDismissed(CommonDialog dialog) {
        super.onDialogDismissed(dialog);

        // Any close of the terms dialog leads to submitSignUp here.
        if (DIALOG_TERMS_OF_SERVICE.equals(dialog.getTag())) {
            submitSignUp();
        }
    }

    @Override
    public boolean handleBackPress() {
        // Returning false lets the default back handling run. That happens for launches that are
        // not normal, for launches with a code, and on the welcome step.
        if (!isNormalType() || hasVerificationCode()) {
            return false;
        }

        int step = stepFlipper.getDisplayedChild();
        if (step == STEP_WELCOME) {
            // Finish this fragment if we are welcome page
            return false;
        } else if (step == STEP_VERIFY) {
            // From verify, the resend controls are reset before falling through to welcome.
            showResendButton();
        } else if (step == STEP_SIGN_UP) {
            // Check to see whether we should back to the choice step.
            if (member != null) {
                showStep(STEP_CHOICE);
                return true;
            }
        }
        showStep(STEP_WELCOME);
        return true;
    }
}
