/*
 * Runs the forgot-password flow as a stack of fragments in one container. It opens on
 * SendResetLinkFragment and moves to VerifyCodeFragment once an account is verified. From there,
 * the verified contact and the team's self-signup setting decide between a set-new-password
 * screen, a sign-up guide or a contact-us screen. Each step is added with a back-stack entry named
 * by its tag, so popFragment can return to an earlier step by name. Back presses are routed by
 * fragment type, and the activity finishes when its back stack empties or when a password reset
 * succeeds, in which case it first enqueues a snackbar action.
 */
package com.belrazo.mepwl.password;

import app.collab.GroupManager;
import app.collab.MepCoreManager;
import app.image.Action;
import app.image.ActionQueue;
import app.image.ImePadding;
import app.image.SnackbarUtils;
import app.model.BizGroupMember;
import app.model.GroupObject;
import app.mvp.MxActivity;
import app.signup.SignUpFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.mepsdk.profile.password.SetNewPasswordFragment;
import com.belrazo.mepsdk.profile.password.VerifyCodeFragment;
import com.belrazo.mepwl.R;

import verification.DomainInfoFragment;
import verification.SendResetLinkFragment;
import verification.VerificationCallbacks;
import verification.VerificationFragment;

public class ForgotPasswordActivity extends MxActivity implements VerificationCallbacks {

    /**
     * Builds the launch intent; the domain travels in the "key_domain" extra, which onCreate reads
     * to seed the first screen.
     */
    public static Intent createIntent(Context context, String domain) {
        Intent intent = new Intent(context, ForgotPasswordActivity.class);
        intent.putExtra("key_domain", domain);
        return intent;
    }

    /**
     * Picks the next screen after the verification code is accepted. An inactive contact goes to
     * set-new-password, with the token passed as its verified time. An active contact goes to the
     * account sign-up guide. With no contact, the self-signup flag chooses between the sign-up
     * guide and the contact-us screen.
     */
    private void onResetCallback(String signUpAccount, String label, boolean isPhone, GroupObject go,
                                 String token, BizGroupMember contact) {
        // Taken from the group supplied by the verifier when there is one, otherwise from the
        // current user's group; it is computed before branching but only the no-contact branch
        // reads it.
        boolean bSignUpTeamEnabled;
        if (go != null) {
            bSignUpTeamEnabled = go.isClientSelfSignupEnabled();
        } else {
            GroupManager userManager = MepCoreManager.getInstance().getUserManager();
            GroupObject currentGroup = userManager.getGroup();
            bSignUpTeamEnabled = currentGroup.isClientSelfSignupEnabled();
        }
        if (contact != null && !contact.isActive()) {
            // contact exists but is not active.
            showSetNewPasswordFragment(signUpAccount, label, token, isPhone);
        } else if (contact != null) {
            showAccountSignUpGuide(signUpAccount, contact, isPhone, token);
        } else {
            // user email doesn't have matched contact or account in current team
            if (bSignUpTeamEnabled) {
                showSignUpGuide(signUpAccount, label, isPhone, token);
            } else { // self-signup is closed in current team.
                showContactUsGuide(signUpAccount);
            }
        }
    }

    /**
     * Receives the result from SetNewPasswordFragment. On success the snackbar action is enqueued
     * and the activity finishes. On failure onAccountVerified runs with autoSend true, which pops
     * back to an existing code screen or adds a new one.
     */
    private void onPasswordResetDone(String account, String label, boolean isPhone, boolean result) {
        //coming from the set new password screen.
        if (result) {
            ActionQueue.getInstance().enqueue(new ActivityResultCallback());
            finish();
        } else {
            // forgot password fail, need to re-input verify code screen
            this.onAccountVerified(account, label, isPhone, true);
        }
    }

    /**
     * Pops every entry above the named one and leaves that entry on top, because the flag is 0
     * rather than POP_BACK_STACK_INCLUSIVE.
     */
    private void popFragment(String stack) {
        getSupportFragmentManager().popBackStack(stack, 0);
    }

    /**
     * Chooses the back behaviour from the fragment currently in the container.
     */
    @Override
    protected void handleBackPressed() {
        final FragmentManager fm = this.getSupportFragmentManager();
        Fragment current = fm.findFragmentById(R.id.fragment_container);
        if (current instanceof SetNewPasswordFragment) {
            //user can't back to previous step in forgot password activity, only can cancel it.
            finish();
        } else if (current instanceof BackPressHandler) {
            // A BackPressHandler gets the press first. Only a SignUpFragment that does not consume
            // it falls through to default handling; other handlers' unconsumed presses end here.
            if (!((BackPressHandler) current).handleBackPress() && current instanceof SignUpFragment) {
                super.handleBackPressed();
            }
        } else if ((current instanceof VerificationFragment) || (current instanceof DomainInfoFragment)) {
            // From either guide screen, back returns straight to the first screen and skips the
            // code screen in between.
            popFragment("SendResetLinkFragment");
        } else {
            // only finish activity if it's last one.
            if (fm.getBackStackEntryCount() <= 1) {
                finish();
            } else {
                super.handleBackPressed();
            }
        }
    }

    @Override
    protected void onBackStackChanged() {
        // finish activity once the back stack is empty.
        final FragmentManager fm = this.getSupportFragmentManager();
        // onCreate adds the first screen with its own back-stack entry, so the count only reaches
        // zero once that first entry itself is popped.
        if (fm.getBackStackEntryCount() < 1) {
            finish();
        }
    }

    /**
     * Called when verification finds an existing contact. It reuses a SignUpFragment already held
     * under its tag, otherwise builds one from contact arguments, and adds it with a back-stack
     * entry.
     */
    @Override
    public void onObjectVerified(String argExtensionOrEmail, BizGroupMember user, boolean inputIsPhone, String verifiedTime) {
        final FragmentManager fm = this.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(SignUpFragment.TAG);
        if (null == fragment) {
            fragment = SignUpFragment.newInstance(SignUpFragment.buildContactArguments(argExtensionOrEmail, user, inputIsPhone, verifiedTime));
        }
        fm.beginTransaction()
                .add(R.id.fragment_container, fragment, SignUpFragment.TAG)
                .addToBackStack(SignUpFragment.TAG)
                .commit();
    }

    /**
     * Shows the code-entry step. If a VerifyCodeFragment already exists under its tag, the stack
     * is popped back to it, and the new account, callback and autoSend are not applied. Otherwise
     * a phone or email variant is built, with autoSend passed through.
     */
    @Override
    public void onAccountVerified(final String signUpAccount, final String emailDomain, final boolean isPhone, boolean autoSend) {
        final FragmentManager fm = this.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(VerifyCodeFragment.TAG);
        if (fragment == null) {
            // The lambda captures account, label and phone flag, so the verifier only supplies
            // group, token and contact, which onResetCallback combines to route the next step.
            VerifyCodeFragment.VerifySuccessListener cb = (go, token, contact) -> onResetCallback(signUpAccount, emailDomain, isPhone, go, token, contact);
            if (isPhone) {
                fragment = VerifyCodeFragment.newInstanceForPhone(signUpAccount, emailDomain, null, 100, autoSend, cb);
            } else {
                fragment = VerifyCodeFragment.newInstanceForEmail(signUpAccount, emailDomain, null, 100, autoSend, cb);
            }
            fm.beginTransaction()
                    .add(R.id.fragment_container, fragment, VerifyCodeFragment.TAG)
                    .addToBackStack(VerifyCodeFragment.TAG)
                    .commit();
        } else {
            popFragment(VerifyCodeFragment.TAG);
        }
    }

    /**
     * Like onObjectVerified, but for a verified account without a contact; it builds sign-up
     * arguments from the label, verified time and code.
     */
    @Override
    public void onAccountVerifiedWithCode(String argExtensionOrEmail, String label, boolean inputIsPhone,
                                          String verifiedTime, String verifyCode) {
        final FragmentManager fm = this.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(SignUpFragment.TAG);
        if (null == fragment) {
            fragment = SignUpFragment.newInstance(SignUpFragment.buildSignUpArguments(argExtensionOrEmail,
                    label, inputIsPhone, false, verifiedTime, verifyCode));
        }
        fm.beginTransaction()
                .add(R.id.fragment_container, fragment, SignUpFragment.TAG)
                .addToBackStack(SignUpFragment.TAG)
                .commit();
    }

    /**
     * Adds the set-new-password step under "SetNPFragment", or pops back to it if it exists. Its
     * result callback feeds onPasswordResetDone with the same account, label and phone flag. From
     * onResetCallback, verifiedTime receives the verification token.
     */
    public void showSetNewPasswordFragment(String signUpAccount, String label, String verifiedTime, boolean isPhone) {
        final FragmentManager fm = this.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("SetNPFragment");
        if (null == fragment) {
            fragment = SetNewPasswordFragment.newInstance(signUpAccount, label, verifiedTime, isPhone,
                    false,
                    (result) -> onPasswordResetDone(signUpAccount, label, isPhone, result));
            fm.beginTransaction()
                    .add(R.id.fragment_container, fragment, "SetNPFragment")
                    .addToBackStack("SetNPFragment")
                    .commit();
        } else {
            popFragment("SetNPFragment");
        }
    }

    /**
     * Shares the "GuideToSignUpFragment" tag with showAccountSignUpGuide, so a guide created by
     * either method is reused by both and keeps its original arguments.
     */
    public void showSignUpGuide(String argExtensionOrEmail, String label, boolean bPhone, String verifiedTime) {
        final FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("GuideToSignUpFragment");
        if (fragment == null) {
            fragment = VerificationFragment.newInstanceForAccount(argExtensionOrEmail, label, bPhone, verifiedTime);
        }
        fm.beginTransaction()
                .add(R.id.fragment_container, fragment, "GuideToSignUpFragment")
                .addToBackStack("GuideToSignUpFragment")
                .commit();
    }

    /**
     * Builds the guide from a known contact rather than a label; for the shared tag see
     * showSignUpGuide.
     */
    public void showAccountSignUpGuide(String argExtensionOrEmail, BizGroupMember user, boolean bPhone, String verifiedTime) {
        final FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("GuideToSignUpFragment");
        if (fragment == null) {
            fragment = VerificationFragment.newInstanceForObject(argExtensionOrEmail, user, bPhone, verifiedTime);
        }
        fm.beginTransaction()
                .add(R.id.fragment_container, fragment, "GuideToSignUpFragment")
                .addToBackStack("GuideToSignUpFragment")
                .commit();
    }

    /**
     * Called from onResetCallback with the sign-up account, which is handed on to
     * DomainInfoFragment.
     */
    public void showContactUsGuide(String emailDomain) {
        final FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("GuideToContactUsFragment");
        if (fragment == null) {
            fragment = DomainInfoFragment.newInstance(emailDomain);
        }
        fm.beginTransaction()
                .add(R.id.fragment_container, fragment, "GuideToContactUsFragment")
                .addToBackStack("GuideToContactUsFragment")
                .commit();
    }

    /**
     * The first screen is added only when the container is empty, so a recreated activity keeps
     * the fragments the FragmentManager restored instead of stacking a second
     * SendResetLinkFragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.organizer_activity_forgot_password);
        final FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);
        if (null == fragment) {
            // With no intent, an empty domain is used.
            final String emailDomain = getIntent() != null ? getIntent().getStringExtra("key_domain") : "";
            fragment = SendResetLinkFragment.newInstance(emailDomain);
            fm.beginTransaction()
                    .add(R.id.fragment_container, fragment, "SendResetLinkFragment")
                    .addToBackStack("SendResetLinkFragment")
                    .commit();
        }
        //padding button
        View bottomView = findViewById(R.id.layout_nav_bottom);
        ImePadding.padBottomForIme(bottomView);
    }

    /**
     * Deferred action that shows the password-reset snackbar on whichever activity it is run with;
     * it returns without showing anything when that activity has no content view.
     */
    class ActivityResultCallback extends Action {

        @Override
        public void run(Activity activity) {
            View rootView = activity.findViewById(android.R.id.content);
            if (null == rootView) {
                return;
            }
            SnackbarUtils.showFromResource(rootView, R.string.Msg_Password_has_been_reset_check_for_email, 0);
        }
    }
}
