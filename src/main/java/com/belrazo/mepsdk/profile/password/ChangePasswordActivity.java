/*
 * Runs the password-change flow inside one fragment container, with the steps chosen by the action
 * type passed through createIntent. With type 2000 the flow starts at VerifyPasswordFragment, and
 * a verified old password opens ChangePasswordFragment. With any other type it goes to
 * VerifyCodeFragment for the user's email or phone, and then to SetNewPasswordFragment. Every
 * fragment is added with its tag as its back-stack name, so the flow can pop back to a step by
 * tag, and a back-stack listener re-shows the topmost remaining flow fragment or finishes.
 * PasswordPresenterImpl reports results through the PasswordView methods.
 */
package com.belrazo.mepsdk.profile.password;

import api.json.JsonWrapper;

import app.core2.ApplicationDelegate;

import app.mvp.MxActivity;

import app.model.BizGroupMember;
import app.model.GroupObject;
import app.model.User;

import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;

import app.image.Action;
import app.image.ActionQueue;
import app.image.SnackbarUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChangePasswordActivity extends MxActivity implements PasswordView {
    /**
     * Fragment tags, which double as back-stack entry names; both come from class simple names.
     */
    private static final String passwordFragmentTag = ChangePasswordFragment.class.getSimpleName();
    private static final String verifyFragmentTag = VerifyPasswordFragment.class.getSimpleName();
    private PasswordPresenter passwordPresenter;
    private VerifyPasswordFragment verifyFragment;
    /**
     * Starts at 2000 and is replaced in onCreate from the intent. If the intent has extras but not
     * this key, getInt returns 0, which matches neither 2000 nor 1000.
     */
    private int actionType = 2000;

    /**
     * Routes VerifyPasswordFragment events: forgot password opens the forgot-password fragment, a
     * submitted password goes to the presenter, and back finishes the activity.
     */
    private final VerifyPasswordFragment.VerifyPasswordListener verifyListener =
            new VerifyPasswordFragment.VerifyPasswordListener() {

                @Override
                public void onForgotPassword() {
                    showForgotPasswordFragment();
                }

                @Override
                public void onVerifyPassword(String password) {
                    if (passwordPresenter != null) {
                        passwordPresenter.verifyPassword(password);
                    }
                }

                @Override
                public void onNavigateBack() {
                    finish();
                }
            };

    /**
     * Bound to ChangePasswordFragment. onCancel loads the password rules and passes them to the
     * fragment found by tag, if it is still there when the result arrives; onSubmit sends the old
     * and new passwords to the presenter.
     */
    private final ChangePasswordFragment.Listener passwordListener =
            new ChangePasswordFragment.Listener() {
                @Override
                public void onCancel() {
                    if (passwordPresenter != null) {
                        passwordPresenter.loadPasswordRules(new ResultCallback2<JsonWrapper>() {
                            @Override
                            public void onResult(final JsonWrapper passwordRule) {
                                ChangePasswordFragment passwordFragment =
                                    (ChangePasswordFragment) getSupportFragmentManager()
                                            .findFragmentByTag(passwordFragmentTag);
                                if (passwordFragment != null) {
                                    passwordFragment.setPasswordRules(passwordRule);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.e("getPasswordRule", "errorCode={},message={}",
                                    errorCode, errorMessage);
                            }
                        });
                    }
                }

                @Override
                public void onSubmit(String password, String newPassword) {
                    if (passwordPresenter != null) {
                        passwordPresenter.changePassword(password, newPassword);
                    }
                }
            };

    /**
     * Runs handleBackNavigation after every back-stack change. It is added in onCreate and removed
     * in onDestroy.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener2 = () -> handleBackNavigation();

    /**
     * Reuses an existing "FPFragment" if the manager still holds one, otherwise creates it, and
     * pushes it under that tag.
     */
    private void showForgotPasswordFragment() {
        FragmentManager fm = getSupportFragmentManager();
        String tag = "FPFragment";
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new ForgotPasswordFragment();
        }

        fm.beginTransaction()
            .add(R.id.layout_fragment, fragment, tag)
            .addToBackStack(tag)
            .commit();
    }

    /**
     * Builds the launch intent. The action type travels as the "arg_change_password_action_type"
     * extra, which onCreate reads.
     */
    public static Intent createIntent(Context context, int actionType) {
        Intent intent = new Intent(context, ChangePasswordActivity.class);
        intent.putExtra("arg_change_password_action_type", actionType);
        return intent;
    }

    /**
     * Returns false for the four flow-fragment tags (change password, verify password, verify
     * code, set new password) and true for any other tag, including null and "FPFragment".
     * handleBackNavigation drops the fragments for which this returns true.
     */
    private static boolean isPersistentFragmentTag(String tag) {
        if (passwordFragmentTag.equals(tag)) {
            return false;
        }
        if (verifyFragmentTag.equals(tag)) {
            return false;
        }
        if (VerifyCodeFragment.TAG.equals(tag)) {
            return false;
        }
        return !"SetNPFragment".equals(tag);
    }

    /**
     * Keeps only the four flow fragments, in FragmentManager order. If none are left, the activity
     * finishes; otherwise the last one is shown, and with two or more the one before it is hidden.
     * For example, [verify, change] shows change and hides verify.
     */
    private void handleBackNavigation() {
        FragmentManager fm = getSupportFragmentManager();
        // Copied so that entries can be removed while iterating without touching the manager's own
        // list.
        List<Fragment> backStack = new ArrayList<>(fm.getFragments());
        for (Iterator<Fragment> it = backStack.iterator(); it.hasNext(); ) {
            Fragment frg = it.next();
            if (isPersistentFragmentTag(frg.getTag())) {
                it.remove();
            }
        }

        int count = backStack.size();
        if (count == 0) {
            finish();
        } else {
            // Get top item in the single backstack.
            Fragment top = backStack.get(count - 1);
            if (count > 1) {
                // Get next fragment in the backstack.
                Fragment next = backStack.get(count - 2);
                fm.beginTransaction()
                    .show(top)
                    .hide(next)
                    .commit();
            } else {
                fm.beginTransaction()
                    .show(top)
                    .commit();
            }
        }
    }

    /**
     * Called by SetNewPasswordFragment. When finished, it queues the success snackbar and closes;
     * otherwise it returns to the code-verification step with resend set.
     */
    private void onNewPasswordSet(String email, boolean isPhone, boolean finished) {
        if (finished) {
            ActionQueue.getInstance().enqueue(new SuccessSnackbar(this));
            finish();
        } else {
            openChangePassword(email, isPhone, true);
        }
    }

    private void onVerificationPassed(String emailOrPhone,
                                      boolean isPhone,
                                      GroupObject pref,
                                      String password,
                                      BizGroupMember guestUser) {
        // Only the identifier, the phone flag and the password are used. The password is passed as
        // the verifyCode argument, and the preference and guest user are dropped.
        showSetNewPasswordFragment(emailOrPhone, password, isPhone);
    }

    /**
     * Pops every entry above the one named destTag; flag 0 keeps that entry itself.
     */
    private void popBackStackTo(String destTag) {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack(destTag, 0);
    }

    /**
     * Shows a one-button alert using the application context rather than this activity.
     */
    private void showErrorAlert(String title, String message) {
        int negativeId = R.string.OK;
        MXAlertDialog.showAlert(ApplicationDelegate.getContext(), title, message,
                negativeId, null);
    }

    /**
     * On first use, builds a VerifyCodeFragment for phone or email and pushes it. Later calls pop
     * back to the existing fragment and either resend the code or show its sign-up success state.
     */
    @Override
    public void openChangePassword(String emailOrPhone,
                                   boolean isPhoneNumber,
                                   boolean resend) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(VerifyCodeFragment.TAG);
        if (fragment == null) {
            VerifyCodeFragment.VerifySuccessListener listener =
                (signUpPreference, password, guestUser) ->
                    onVerificationPassed(emailOrPhone, isPhoneNumber,
                        signUpPreference, password, guestUser);
            // The code-length argument is 100 for action type 2000 and 800 for any other type.
            int codeLength = 800;
            if (actionType == 2000) {
                codeLength = 100;
            }

            if (isPhoneNumber) {
                fragment = VerifyCodeFragment.newInstanceForPhone(
                        null,
                        emailOrPhone,
                        null,
                        codeLength,
                        resend,
                        listener);
            } else {
                fragment = VerifyCodeFragment.newInstanceForEmail(
                        null,
                        emailOrPhone,
                        null,
                        codeLength,
                        resend,
                        listener);
            }

            fm.beginTransaction()
                .add(R.id.layout_fragment, fragment, VerifyCodeFragment.TAG)
                .addToBackStack(VerifyCodeFragment.TAG)
                .commit();
        } else {
            popBackStackTo(VerifyCodeFragment.TAG);

            if (resend) {
                VerifyCodeFragment verifyCodeFragment = (VerifyCodeFragment) fragment;
                verifyCodeFragment.resendCode();
            } else {
                VerifyCodeFragment verifyCodeFragment = (VerifyCodeFragment) fragment;
                verifyCodeFragment.showSignUpSuccess();
            }
        }
    }

    /**
     * On first use, pushes a SetNewPasswordFragment; later calls only pop back to it. A reused
     * fragment keeps the arguments it was created with, so new emailOrPhone or verifyCode values
     * have no effect then.
     */
    public void showSetNewPasswordFragment(String emailOrPhone,
                                           String verifyCode,
                                           boolean isPhoneNumber) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("SetNPFragment");
        if (fragment == null) {
            SetNewPasswordFragment.PasswordChangeListener listener =
                    finished -> onNewPasswordSet(emailOrPhone, isPhoneNumber, finished);

            fragment = SetNewPasswordFragment.newInstanceWithActionType(
                    null,
                    emailOrPhone,
                    verifyCode,
                    isPhoneNumber,
                    true,
                    actionType,
                    listener);

            fm.beginTransaction()
                .add(R.id.layout_fragment, fragment, "SetNPFragment")
                .addToBackStack("SetNPFragment")
                .commit();
        } else {
            popBackStackTo("SetNPFragment");
        }
    }


    /**
     * Email is preferred over phone. If the user has neither, nothing is added and the container
     * stays empty.
     */
    public void showVerificationFragment() {
        User user = MyProfileInteractorImpl.getInstance().getPermissions();
        String email = user.getEmail();
        String phoneNumber = user.getPhoneNumber();
        if (!TextUtils.isEmpty(email)) {
            openChangePassword(email, false, true);
        } else if (!TextUtils.isEmpty(phoneNumber)) {
            openChangePassword(phoneNumber, true, true);
        }
    }

    @Override
    public void onVerifyPasswordResult(boolean success, String oldPassword) {
        // A result that arrives after the activity began closing is dropped, so no fragment is
        // added to a closing activity.
        if (super.isFinishing() || super.isDestroyed()) {
            return;
        }

        // On success, the old password is handed to the new ChangePasswordFragment as the "pwd"
        // argument. On failure the error is shown only if the verify fragment is held.
        if (success) {
            ChangePasswordFragment fragment =
                new ChangePasswordFragment();
            fragment.setPresenter(passwordListener);

            Bundle args = new Bundle();
            args.putString("pwd", oldPassword);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                .add(R.id.layout_fragment, fragment, passwordFragmentTag)
                .addToBackStack(passwordFragmentTag)
                .commit();
        } else if (verifyFragment != null) {
            this.verifyFragment.showPasswordError();
        }
    }

    /**
     * When SetNewPasswordFragment is showing, type 2000 pops back to the verify-password entry,
     * type 1000 finishes, and any other type pops one entry. Elsewhere, a back stack of one entry
     * or fewer finishes the activity rather than popping its last fragment.
     */
    @Override
    public void handleBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.layout_fragment);
        if (fragment instanceof SetNewPasswordFragment) {
            if (actionType == 2000) {
                popBackStackTo(verifyFragmentTag);
            } else if (actionType == 1000) {
                // Close current page
                finish();
            } else {
                fm.popBackStack();
            }
        } else {
            int backStackCount = fm.getBackStackEntryCount();
            if (backStackCount <= 1) {
                finish();
            } else {
                fm.popBackStack();
            }
        }
    }

    /**
     * Code 400 shows the password-mismatch alert, code 3000 is handled as success, and any other
     * code shows the raw message as a toast.
     */
    @Override
    public void onChangePasswordError(int code, String errorMessage) {
        Log.d(passwordFragmentTag, "showAlert(), errorCode: {}, message: {}", code, errorMessage);
        if (code == 400) {
            showErrorAlert(getString(R.string.Failed),
                getString(R.string.Failed_Password_Not_Match));
        } else if (code == 3000) {
            onSuccess();
        } else {
            showToast(errorMessage);
        }
    }

    /**
     * Restores the action type, creates and attaches the presenter, then builds or rebinds the
     * first fragment. After recreation the fragment manager restores the fragments but not the
     * listeners held in fields, so those are attached again to whichever fragment sits in the
     * container.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mep_activity_change_password);
        if (getIntent().getExtras() != null) {
            actionType = getIntent().getExtras().getInt("arg_change_password_action_type");
        }

        passwordPresenter = new PasswordPresenterImpl();
        passwordPresenter.setData(null);
        passwordPresenter.attachView(this);

        FragmentManager fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(backStackListener2);
        int containerId = R.id.layout_fragment;
        Fragment fragment = fm.findFragmentById(containerId);
        if (fragment == null) {
            if (actionType == 2000) {
                // Add VerifyPasswordFragment as default fragment
                verifyFragment = new VerifyPasswordFragment();
                getSupportFragmentManager().beginTransaction()
                        .add(containerId, verifyFragment, verifyFragmentTag)
                        .addToBackStack(verifyFragmentTag)
                        .commit();
                // Setting the listener after commit works because commit only schedules the
                // transaction.
                verifyFragment.setListener(verifyListener);
            } else {
                // Add VerifyCodeFragment as default fragment
                showVerificationFragment();
            }
        } else if (fragment instanceof VerifyPasswordFragment) {
            // Bind the UI listener
            verifyFragment = (VerifyPasswordFragment) fragment;
            verifyFragment.setListener(verifyListener);
        } else if (fragment instanceof ChangePasswordFragment) {
            ((ChangePasswordFragment) fragment).setPresenter(passwordListener);
        }
    }

    /**
     * Destroys the presenter and removes the back-stack listener added in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (passwordPresenter != null) {
            passwordPresenter.destroy();
        }

        FragmentManager fm = getSupportFragmentManager();
        fm.removeOnBackStackChangedListener(backStackListener2);
    }

    /**
     * Hides the keyboard, queues an Action that shows the success snackbar on whatever activity
     * ActionQueue passes to it, and then finishes.
     */
    @Override
    public void onSuccess() {
        InputMethodManager imm =
            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        View contentView = findViewById(android.R.id.content);
        imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);

        ActionQueue.getInstance().enqueue(new Action() {
            @Override
            public void run(Activity activity) {
                View contentView = activity.findViewById(android.R.id.content);
                // If the activity passed in has no content view, the snackbar is skipped.
                if (contentView == null) {
                    return;
                }

                SnackbarUtils.showFromResource(
                        contentView,
                        R.string.Your_password_was_successfully_updated,
                        0);
            }
        });

        finish();
    }

}
