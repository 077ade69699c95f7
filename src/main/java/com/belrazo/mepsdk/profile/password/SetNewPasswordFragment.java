/*
 * Drives a set-new-password screen whose password field, Save action and reset result are all
 * routed through a ResetPasswordPresenter. A static factory puts the domain and either a reset
 * token or an account plus verification code into the arguments; onViewCreated copies them into
 * fields, and onStart then asks the presenter for the password rule and a server check for that
 * domain. Pressing Save validates the password locally and then calls one of two presenter reset
 * methods. The presenter answers through the ResetPasswordView callbacks, and the optional
 * PasswordChangeListener or a snackbar reports the outcome.
 */
package com.belrazo.mepsdk.profile.password;

import app.core2.ApplicationDelegate;

import app.account.InvalidResetLinkFragment;
import app.account.ResetPasswordPresenter;
import app.account.ResetPasswordPresenterImpl;
import app.account.ResetPasswordView;

import app.image.Action;
import app.image.ActionQueue;
import app.image.ImePadding;
import app.image.SnackbarUtils;

import app.model.GroupObject;

import app.mvp.MxFragment;

import api.json.JsonWrapper;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.ActionButtonView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXPasswordView;
import com.belrazo.util.MXKtxKt;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class SetNewPasswordFragment extends MxFragment implements ResetPasswordView, View.OnClickListener {
    private ResetPasswordPresenter presenter;
    private MXPasswordView passwordView;

    private static String KEY_ACCOUNT = "account";
    private static String KEY_IS_PHONE_NUMBER = "is_phone_number";
    private static String KEY_VERIFICATION_CODE = "verification_code";
    private static String KEY_TOKEN = "token";
    private static String KEY_FROM_PROFILE = "from_profile";
    private String domain;
    private String account;
    private String verificationCode;
    private boolean isPhoneNumber;
    /**
     * Set only by the factories and kept only in this field, not in the arguments. When it is
     * null, success falls back to a snackbar and the session-expired dialog button does nothing.
     */
    private PasswordChangeListener listener;
    private String token;
    // 2000: forgot password, 1000: add password
    private int changePasswordActionType = 2000;
    /**
     * Assigned in the toolbar's onCreateMenu; it holds the menu item that carries the Save button
     * view.
     */
    private MenuItem saveMenuItem;

    /**
     * Shown for token-reset errors that match none of the explicit codes in showTokenResetError.
     */
    private void showInvalidLinkDialog() {
        new MaterialAlertDialogBuilder(getContext())
                .setTitle(R.string.Invalid_link)
                .setMessage(R.string.We_could_not_recognize_this_link)
                .setPositiveButton(R.string.Dismiss, null)
                .show();
    }

    /**
     * Opens InvalidResetLinkFragment and then finishes the hosting activity, so back does not
     * return to this form. It does nothing if the fragment is already detached.
     */
    private void openNextScreenAndFinish() {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;
        Navigator.navigateToFullscreenFragment(activity, InvalidResetLinkFragment.class, null);
        activity.finish();
    }

    /**
     * The positive button's only effect is onResendCodeClicked, which reports failure to the
     * listener.
     */
    private void showSessionExpiredDialog() {
        new MaterialAlertDialogBuilder(getContext())
            .setTitle(MXKtxKt.capitalizeSentence(getString(R.string.Session_Expired)))
            .setMessage(R.string.Your_session_expired_due_to_inactivity_You_ll_have_to_verify_your_account_again)
            .setPositiveButton(R.string.Send_New_Verification_Code, this::onResendCodeClicked)
            .show();
    }

    private void onNavigationClicked(View v) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /**
     * Reports false to the listener; the fragment sends no code itself and leaves the next step to
     * the listener.
     */
    private void onResendCodeClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onResult(false);
        }
    }

    /**
     * The rule is handed to the password view, which uses it in isValidPassword before any reset
     * request is made.
     */
    @Override
    public void showPasswordRule(JsonWrapper rule) {
        if (passwordView != null) {
            passwordView.setPasswordRuleVos(rule);
        }
    }

    /**
     * onResult receives true after a successful reset and false when the user picks the resend
     * button on the session-expired dialog.
     */
    public interface PasswordChangeListener {
        void onResult(boolean success);
    }

    /**
     * No account or code is stored here, so submitNewPassword takes the token branch. The action
     * type is also absent, so onCreate falls back to 2000.
     */
    public static SetNewPasswordFragment newInstanceWithToken(@NonNull String domain,
                                                              @NonNull String token,
                                                              @Nullable PasswordChangeListener listener) {
        SetNewPasswordFragment instance = new SetNewPasswordFragment();
        Bundle args = new Bundle();
        args.putString("domain", domain);
        args.putString(KEY_TOKEN, token);
        instance.setArguments(args);
        instance.listener = listener;
        return instance;
    }

    /**
     * Same arguments as newInstance, except the caller chooses the action type; 1000 and 2000 pick
     * the toolbar titles in onViewCreated.
     */
    public static SetNewPasswordFragment newInstanceWithActionType(@Nullable String domain,
                                                              @Nullable String account,
                                                              @Nullable String code,
                                                              boolean isPhoneNumber,
                                                              boolean fromProfile,
                                                              int passwordActionType,
                                                              @Nullable PasswordChangeListener listener) {
        SetNewPasswordFragment instance = new SetNewPasswordFragment();
        Bundle args = new Bundle();
        args.putString("domain", domain);
        args.putString(KEY_ACCOUNT, account);
        args.putBoolean(KEY_IS_PHONE_NUMBER, isPhoneNumber);
        args.putString(KEY_VERIFICATION_CODE, code);
        args.putBoolean(KEY_FROM_PROFILE, fromProfile);
        args.putInt("arg_change_password_action_type", passwordActionType);
        instance.setArguments(args);
        instance.listener = listener;
        return instance;
    }

    /**
     * Fixes the action type at 2000, which gives the "Forgot password" title when fromProfile is
     * true.
     */
    public static SetNewPasswordFragment newInstance(@Nullable String domain,
                                                     @Nullable String account,
                                                     @Nullable String code,
                                                     boolean isPhoneNumber,
                                                     boolean fromProfile,
                                                     @Nullable PasswordChangeListener listener) {
        SetNewPasswordFragment instance = new SetNewPasswordFragment();
        Bundle args = new Bundle();
        args.putString("domain", domain);
        args.putString(KEY_ACCOUNT, account);
        args.putBoolean(KEY_IS_PHONE_NUMBER, isPhoneNumber);
        args.putString(KEY_VERIFICATION_CODE, code);
        args.putBoolean(KEY_FROM_PROFILE, fromProfile);
        args.putInt("arg_change_password_action_type", 2000);
        instance.setArguments(args);
        instance.listener = listener;
        return instance;
    }

    /**
     * The rule check runs first, and a failing password only shows the field error without
     * contacting the presenter. A valid password is then sent by code when both account and code
     * are non-empty, otherwise by token when a token exists. If neither holds, nothing is sent.
     * For example, a fragment built by newInstanceWithToken has a null account, so it always takes
     * the token branch.
     */
    private void submitNewPassword() {
        passwordView.resetError();
        if(!passwordView.isValidPassword(passwordView.getPassword())){
            passwordView.showError(true);
        } else {
            String password = passwordView.getPassword();
            if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(verificationCode)) {
                presenter.resetPasswordByCode(domain, account, isPhoneNumber, verificationCode, password);
            } else if (!TextUtils.isEmpty(token)) {
                presenter.resetPasswordByToken(domain, token, password);
            }
        }
    }

    /**
     * Without a listener, the success message is queued through ActionQueue rather than shown on
     * this fragment's view. The message is then shown on whichever activity the queue passes to
     * run.
     */
    @Override
    public void showResetSuccess() {
        if(listener != null) {
            listener.onResult(true);
        } else {
            ActionQueue.getInstance().enqueue(new Action() {
                @Override
                public void run(@NonNull Activity activity) {
                    final View view = activity.findViewById(android.R.id.content);
                    // The snackbar needs an anchor view; if that activity has no content view, the
                    // message is dropped.
                    if (view == null) return;
                    SnackbarUtils.showFromResource(view, R.string.Your_password_was_successfully_updated, 0);
                }
            });
        }
    }

    /**
     * A null group means the server gave no setting, and the visibility toggle stays enabled.
     * Otherwise the group's isPasswordShowButtonEnabled flag decides.
     */
    @Override
    public void showServerValidation(@Nullable GroupObject group) {
        final boolean passwordEnabled = group == null || group.isPasswordShowButtonEnabled();
        passwordView.setPasswordVisibilityToggleEnabled(passwordEnabled);
    }

    /**
     * Errors from the code-based reset. For 3000 the dialog depends on current connectivity:
     * offline gets the no-connection text and online gets the generic one. 2070 opens the
     * session-expired dialog, and every other code gets the generic dialog.
     */
    @Override
    public void showResetError(int error, String message) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        switch (error) {
            case 3000:
                if (!AndroidUtils.isNetworkConnected(getActivity())) {
                    builder.setTitle(R.string.No_internet_connection)
                        .setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
                        .setPositiveButton(R.string.OK, null);
                } else {
                    builder.setTitle(R.string.Something_went_wrong)
                        .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                        .setPositiveButton(R.string.OK, null);
                }
                builder.show();
                break;

            case 2070:
                // Session expired
                showSessionExpiredDialog();
                break;

            default:
                builder.setTitle(R.string.Something_went_wrong)
                    .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                    .setPositiveButton(R.string.OK, null);
                builder.show();
                break;
        }
    }

    /**
     * Errors from the token-based reset. 3000 is treated as in showResetError. 2000, 401 and 404
     * leave the form for the invalid-link screen and finish the activity. Any other code only
     * shows the invalid-link dialog and keeps the form open.
     */
    @Override
    public void showTokenResetError(int error, String message) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        switch (error) {
            case 3000:
            {
                if (!AndroidUtils.isNetworkConnected(getActivity())) {
                    builder.setTitle(R.string.No_internet_connection)
                        .setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
                        .setPositiveButton(R.string.OK, null);
                } else {
                    builder.setTitle(R.string.Something_went_wrong)
                        .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                        .setPositiveButton(R.string.OK, null);
                }
                builder.show();
                break;
            }

            case 2000:
            case 401:
            case 404: {
                openNextScreenAndFinish();
                break;
            }

            default:
                showInvalidLinkDialog();
                break;
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * getArguments() is dereferenced without a null check, so the fragment must be created through
     * one of the static factories. A missing action type defaults to 2000.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ResetPasswordPresenterImpl();
        changePasswordActionType = getArguments().getInt("arg_change_password_action_type", 2000);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_new_password, container, false);
    }

    /**
     * Detaches the view from the presenter before the view hierarchy goes away, so later presenter
     * callbacks find no view to update.
     */
    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    /**
     * domain is read from the arguments in onViewCreated, which runs before onStart, so these
     * calls see it. Both requests repeat on every start.
     */
    @Override
    public void onStart() {
        super.onStart();
        presenter.getPasswordRule(domain);
        presenter.validateServerAddress(domain);
    }

    /**
     * Attaches this view to the presenter before copying the arguments into fields, so presenter
     * callbacks can arrive while domain, account, code and token are still unset.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.attachView(this);
        ImePadding.padTopForIme(view.findViewById(R.id.app_bar_layout));
        final Bundle args = this.getArguments();
        boolean isFromProfile = false;
        if (args != null) {
            domain = args.getString("domain", null);
            account = args.getString(KEY_ACCOUNT);
            verificationCode = args.getString(KEY_VERIFICATION_CODE);
            isPhoneNumber = args.getBoolean(KEY_IS_PHONE_NUMBER, false);
            token = args.getString(KEY_TOKEN);
            isFromProfile = args.getBoolean(KEY_FROM_PROFILE, false);
        }
        final Toolbar toolbar = view.findViewById(R.id.toolbar_set_new_password);
        // From profile: back icon, with the title chosen by action type (2000 or 1000; any other
        // value keeps the layout's title). Otherwise: close icon and no title.
        if(isFromProfile){
            toolbar.setNavigationIcon(R.drawable.mep_btn_back);
            if(changePasswordActionType == 2000){
                toolbar.setTitle(R.string.Forgot_password);
            }else if(changePasswordActionType == 1000){
                toolbar.setTitle(R.string.Add_Password);
            }
        }else{
            toolbar.setNavigationIcon(R.drawable.ic_close);
            toolbar.setTitle(null);
        }
        // The Save action is a custom ActionButtonView set as the item's action view. Its own
        // click listener calls submitNewPassword, so onMenuItemSelected returns false.
        toolbar.addMenuProvider(new MenuProvider() {
            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                return false;
            }

            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.menu_new_action, menu);
                saveMenuItem = menu.findItem(R.id.menu_item_next);
                final ActionButtonView actionView = new ActionButtonView(requireContext());
                actionView.setText(getString(R.string.Save));
                actionView.setOnClickListener(view -> onSaveClicked(view));
                saveMenuItem.setActionView(actionView);
            }

            private void onSaveClicked(@NonNull View view) {
                submitNewPassword();
            }
        });
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);

        // The field is looked up only here, so passwordView stays null until the view exists.
        // showServerValidation and submitNewPassword use it without a null check.
        passwordView = view.findViewById(R.id.password_view);
        passwordView.setHintText(ApplicationDelegate.getString2(R.string.Hint_New_Password));
        passwordView.focusPassword();
    }
}
