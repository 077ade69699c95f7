/*
 * Runs the first screen of login onboarding. It inflates the layout and colours the buttons and
 * logo from the content_background string resource. It then shows one of three view groups, picked
 * by a login mode integer that comes from the SSO option held in a SettingsViewModel scoped to the
 * activity. onStart requests the SSO option and the default group when the session is connected;
 * otherwise it registers a connection listener that makes those requests once connected. The
 * LiveData observers then refresh the mode, the biometric view and the sign-up, QR-scan and help
 * entries. Clicks go through onClick to the onboarding flow, to an SSO page built from the
 * resolved option, or to a fingerprint login.
 */
package com.belrazo.mepwl.onboarding.invitation;

import app.meet.client.MEPClientInternal;

import app.common.AppInfo;
import app.common.ImageViewTintUtils;
import app.common.InviteLinkHandler;
import app.common.MeetLinkHandler;
import app.common.SettingsViewModel;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.browser.BrowserActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.contactus.ContactUsActivity;
import com.belrazo.mepwl.login.BaseLoginFragment;
import com.belrazo.mepwl.login.LoginData;
import com.belrazo.mepwl.login.LoginHost;
import com.belrazo.mepwl.login.LoginKt;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.twofa.TwoFAActivity;
import com.belrazo.util.Log;

import app.biometric.FingerprintHelper;

import app.actionitem.AppEntry;

import app.task.DeviceHelper;
import app.task.PendingTask;

import app.model.GroupObject;
import app.model.SsoOption;

import app.binder.ResultCallback2;

import app.image.SharedPrefsUtil;
import app.image.SnackbarUtils;
import app.image.ViewModelFactory;
import app.image.WindowSizeClassHelper;

import permission.PermissionHelper;

import app.chatdata.Resource;

import app.signup.SignupData;

import app.privacy.PrivacyPolicyDialog;

import app.collab.MepCoreManager;

import app.onboarding.OnBoardingHelper;

import app.helper.LogReporter;

import app.common.SiteNameHelper;

import app.branding.BrandingManager;

import app.config.FeatureFlags;

import dialog.AlertDialogBuilder;

import modules.ModuleManager;
import app.feature.QrCodeFeature;

import androidx.window.core.layout.WindowSizeClass;

/**
 * One OnClickListener serves the start-now, SSO, password, password-SSO, fingerprint retry and
 * help buttons, and onClick tells them apart by view id.
 */
public class UnlockingFragment extends BaseLoginFragment implements View.OnClickListener {

    private static final String TAG = "UnlockingFragment";

    private SettingsViewModel viewModel;

    /**
     * Starts at 0, which showGroupForMode treats as the default group. onSsoOptionChanged replaces
     * it with OnBoardingHelper.getSiteNameState whenever a non-null option arrives. Modes 3 and 4
     * allow the biometric view, and modes 1 and 2 let the password buttons skip the SSO lookup.
     */
    private int loginMode = 0;

    /**
     * Set in onCreate to the MepCoreManager singleton. It answers isConnected and holds
     * networkStateListener between onStart and either the first connection or onDestroy.
     */
    private MepCoreManager sessionManager;
    /**
     * Fragment-scoped helper. onRequestPermissionsResult forwards results to it so the camera
     * callback registered in startQrScan can fire.
     */
    private PermissionHelper permissionHelper;

    private TextView titleText;
    private TextView subtitleText;
    private MaterialButton ssoButton;
    private ImageButton fingerprintButton;
    private MaterialButton loginButton;
    private MaterialButton passwordSsoButton;
    private TextView logoText;
    private ImageView logoImage;

    private View qrScanView;
    private View helpView;
    private View biometricView;
    private Button primaryButton;

    private ConstraintLayout warningLayout;
    private CheckBox agreeCheckBox;
    private AppCompatTextView disclaimerText;

    /**
     * showGroupForMode makes exactly one of defaultGroup, thirdModeGroup and firstModeGroup
     * visible and sets the other two to GONE.
     */
    private Group defaultGroup;

    private Group thirdModeGroup;

    private Group firstModeGroup;

    private MaterialButton contactUsButton;
    private MaterialButton createAccountButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_unlocking, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleText = view.findViewById(R.id.tv_enter_new_text);
        subtitleText = view.findViewById(R.id.tv_access_mxhub_text);

        // Hide this view if site name is branding
        if (AndroidUtils.isSiteNameEnabled(getContext())) {
            // When AndroidUtils.isSiteNameEnabled is true the subtitle is removed entirely, so it
            // takes no layout space.
            subtitleText.setVisibility(View.GONE);
        } else {
            subtitleText.setVisibility(View.VISIBLE);
            subtitleText.setText(R.string.access_mxhub_from_mobile);
        }

        // Must run after titleText and subtitleText are assigned. When a background image exists,
        // it sets both to INVISIBLE and overrides the subtitle visibility set just above; called
        // earlier, its null checks would skip them and they would stay visible.
        setupBackgroundImage(view);
        createAccountButton = view.findViewById(R.id.btn_signup);
        applyOutlinedButtonTheme(createAccountButton);
        primaryButton = view.findViewById(R.id.btn_start_now);
        primaryButton.setOnClickListener(this);

        // DeviceHelper.isTablet() false gives start_now and true gives set_rm_server. The same
        // flag picks the branch taken in continueToOnBoarding when this button is clicked.
        primaryButton.setText(!DeviceHelper.isTablet() ? R.string.start_now : R.string.set_rm_server);

        warningLayout = view.findViewById(R.id.privacy_layout);
        // Uses the same PrivacyPolicyDialog.hasPolicyLinks test as needsAgreement, so the checkbox
        // is shown exactly when the agreement gate can apply.
        warningLayout.setVisibility(PrivacyPolicyDialog.hasPolicyLinks(requireContext()) ? View.VISIBLE : View.GONE);

        agreeCheckBox = view.findViewById(R.id.agree_checkbox);
        disclaimerText = view.findViewById(R.id.disclaimer_text);
        setupDisclaimerLinks();

        defaultGroup = view.findViewById(R.id.plan_default_group);
        thirdModeGroup = view.findViewById(R.id.third_login_mode_group);
        firstModeGroup = view.findViewById(R.id.login_mode_group);

        // A long press on the logo sends logs through LogReporter. Returning false leaves the long
        // click unconsumed.
        view.findViewById(R.id.logo_view).setOnLongClickListener((v) -> {
            LogReporter.sendLogs(getHostActivity());
            return false;
        });

        ssoButton = view.findViewById(R.id.btn_login_with_sso);
        applyButtonTheme(ssoButton);
        ssoButton.setOnClickListener(this);

        loginButton = view.findViewById(R.id.btn_login_with_password);
        applyButtonTheme(loginButton);
        loginButton.setOnClickListener(this);

        passwordSsoButton = view.findViewById(R.id.btn_login_with_password_sso);
        applyOutlinedButtonTheme(passwordSsoButton);
        passwordSsoButton.setOnClickListener(this);

        qrScanView = view.findViewById(R.id.btn_scan_qr);
        biometricView = view.findViewById(R.id.fingerprint_layout);
        fingerprintButton = view.findViewById(R.id.btn_try_again);
        fingerprintButton.setOnClickListener(this);
        contactUsButton = view.findViewById(R.id.btn_login_with_help);
        contactUsButton.setOnClickListener(this);
        applyOutlinedButtonTheme(contactUsButton);
        helpView = view.findViewById(R.id.help_layout);
        logoText = view.findViewById(R.id.logo_text);
        logoImage = view.findViewById(R.id.logo_image);
        // These refreshes need every view above to be assigned. applyLogoTheme uses logoText and
        // logoImage, updateBiometricView uses biometricView and fingerprintButton, and
        // updateSignUpViews uses qrScanView, helpView and createAccountButton.
        applyLogoTheme();
        updateBiometricView();
        // loginMode keeps its value if the view is recreated for the same fragment instance, so a
        // rebuilt view shows the last known mode rather than the default group.
        showGroupForMode(loginMode);
        // viewModel is assigned in onCreate, which the fragment lifecycle runs before
        // onViewCreated.
        updateSignUpViews(false);

        View buttonContainer = view.findViewById(R.id.layout_buttons_container);
        // apply for padding for edge-to-edge
        ViewCompat.setOnApplyWindowInsetsListener(buttonContainer, (v, insets) -> {
            // Only the status bar and navigation bar insets are read: top padding equals the
            // status bar height and bottom padding the navigation bar height, while left and right
            // padding are kept.
            final Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
            Log.v(TAG, "onApplyWindowInsets(), top={}, bottom={}", systemBars.top, systemBars.bottom);

            buttonContainer.setPadding(
                    buttonContainer.getPaddingLeft(),
                    systemBars.top,
                    buttonContainer.getPaddingRight(),
                    systemBars.bottom
            );
            // Returning the insets unchanged leaves them available to child views rather than
            // consuming them here.
            return insets;
        });

        // Posted to the main looper, so the disclaimer check runs after onViewCreated returns, not
        // during view setup.
        scheduleDisclaimer();

        // Calls updateWideLayout with the view each time the observed window size class is
        // reported.
        WindowSizeClassHelper.INSTANCE.observeWindowSizeClass(requireContext(), view, this::updateWideLayout);
    }

    private void updateWideLayout(View view, WindowSizeClass windowSizeClass) {
        // At 840dp or wider, the body guidelines move to 25% and 75%, so the content fills the
        // middle half of the screen. Below that they go back to 0% and 100%, the full width.
        // animateGuideline moves each guide to its new fraction.
        if (windowSizeClass.isWidthAtLeastBreakpoint(840)) {
            // at least 840dp wide: expand layout
            WindowSizeClassHelper.INSTANCE.animateGuideline(view, R.id.body_left_guide, 0.25f);
            WindowSizeClassHelper.INSTANCE.animateGuideline(view, R.id.body_right_guide, 0.75f);
        } else {
            // reset to default
            WindowSizeClassHelper.INSTANCE.animateGuideline(view, R.id.body_left_guide, 0.0f);
            WindowSizeClassHelper.INSTANCE.animateGuideline(view, R.id.body_right_guide, 1.0f);
        }
    }



    /**
     * Runs only when the fragment container holds an UnlockingFragment and canHandleFingerprint
     * passes. After starting the prompt it sets key_handle_fingerprint to false in the arguments,
     * so later onStart calls fail canHandleFingerprint and do not prompt again.
     */
    private void popupBiometricPrompt() {
        Log.d(TAG, "popupBiometricPrompt: ");
        if (isCurrentFragment() && canHandleFingerprint()) {
            if (biometricPromptHelper != null) {
                biometricPromptHelper.performFingerprintLogin(getHostActivity(), getDomain(), new LoginResultCallback(true, false, null));
                if (getArguments() != null) {
                    getArguments().putBoolean("key_handle_fingerprint", false);
                }
            }
        }
    }

    /**
     * The prompt is posted twice, once here and again in postPopupBiometric. It therefore runs
     * only after the messages queued ahead of both posts, so isCurrentFragment sees any fragment
     * change handled in between.
     */
    private void postBiometricPrompt() {
        final Handler handler = new Handler();
        handler.post(() -> postPopupBiometric(handler));
    }

    private void postPopupBiometric(Handler handler) {
        handler.post(this::popupBiometricPrompt);
    }

    /**
     * Returns early when the background_fullscreen drawable is invalid. Otherwise, on tablets it
     * locks the activity to portrait and shows the image with the scale type from
     * getBackgroundScaleType.
     */
    private void setupBackgroundImage(View view) {
        if (!hasBackgroundImage()) {
            Log.w(TAG, "invalid background image");
            return;
        }

        if (AndroidUtils.isTablet(getContext())) {
            if (getHostActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                getHostActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        Log.i(TAG, "use customer image for background");
        ImageView imageView = view.findViewById(R.id.background_view);
        imageView.setScaleType(getBackgroundScaleType());
        imageView.setImageResource(R.drawable.background_fullscreen);
        imageView.setVisibility(View.VISIBLE);

        View logoView = view.findViewById(R.id.logo_view);

        // Alpha 0 hides the logo but keeps its layout space and its long-press log listener. The
        // title and subtitle are likewise made INVISIBLE, not GONE, so the layout does not shift
        // over the image.
        logoView.setAlpha(0.0f);

        if (titleText != null) {
            titleText.setVisibility(View.INVISIBLE);
        }

        if (subtitleText != null) {
            subtitleText.setVisibility(View.INVISIBLE);
        }

        // With the white theme, the status bar icons are switched off the light appearance so they
        // stay readable over the background image.
        if (isWhiteTheme()) {

            Window window = requireActivity().getWindow();
            WindowInsetsControllerCompat windowInsetsControllerCompat =
                    WindowCompat.getInsetsController(window, window.getDecorView());

            Log.d(TAG, "background is black, setAppearanceLightStatusBars to false, current isAppearanceLightStatusBars={}", windowInsetsControllerCompat.isAppearanceLightStatusBars());
            windowInsetsControllerCompat.setAppearanceLightStatusBars(false);
        }
    }

    /**
     * Reads the content_background string resource. "default" tints the button with branding
     * colour 2, "white" tints it white with branding-coloured text, and "black" tints it black
     * with white text. An empty string, a null button or any other value leaves the button
     * untouched.
     */
    private void applyButtonTheme(Button button) {
        String theme = getString(R.string.content_background);
        if (TextUtils.isEmpty(theme) || button == null) {
            return;
        }

        if (TextUtils.equals("default", theme)) {
            int btnColor = BrandingManager.getInstance().getBrandingColor2();
            ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(btnColor));
        } else if (TextUtils.equals("white", theme)) {
            ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(Color.WHITE));

            // Set text color
            int btnColor = BrandingManager.getInstance().getBrandingColor2();
            button.setTextColor(btnColor);
        } else if (TextUtils.equals("black", theme)) {
            ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(Color.BLACK));

            // set text color
            button.setTextColor(Color.WHITE);
        }
    }

    /**
     * Applies the same three theme values to the fingerprint retry button's image tint: branding
     * colour 2, white or black. Other values leave it as inflated.
     */
    private void applyImageButtonTheme() {
        String theme = getString(R.string.content_background);
        if (TextUtils.isEmpty(theme) || fingerprintButton == null) {
            return;
        }

        if (TextUtils.equals("default", theme)) {
            // Set image tint color
            int btnColor = BrandingManager.getInstance().getBrandingColor2();
            ImageViewTintUtils.setTintList(fingerprintButton, ColorStateList.valueOf(btnColor));
        } else if (TextUtils.equals("white", theme)) {
            // Set image tint color
            ImageViewTintUtils.setTintList(fingerprintButton, ColorStateList.valueOf(Color.WHITE));
        } else if (TextUtils.equals("black", theme)) {
            // Set image tint color
            ImageViewTintUtils.setTintList(fingerprintButton, ColorStateList.valueOf(Color.BLACK));
        }
    }

    /**
     * Outlined variant: for all three theme values the background tint is transparent and the text
     * and stroke share one colour, which is branding colour 2, white or black.
     */
    private void applyOutlinedButtonTheme(MaterialButton button) {
        String theme = getString(R.string.content_background);
        if (TextUtils.isEmpty(theme) || button == null) {
            return;
        }

        if (TextUtils.equals("default", theme)) {
            // Set background color
            ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(Color.TRANSPARENT));

            // Set text color
            int btnColor = BrandingManager.getInstance().getBrandingColor2();
            button.setTextColor(btnColor);
            button.setStrokeColor(ColorStateList.valueOf(btnColor));
        } else if (TextUtils.equals("white", theme)) {
            // Set background color
            ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(Color.TRANSPARENT));

            // Set text color
            button.setTextColor(Color.WHITE);
            button.setStrokeColor(ColorStateList.valueOf(Color.WHITE));
        } else if (TextUtils.equals("black", theme)) {
            // Set background color
            ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(Color.TRANSPARENT));

            // set text color
            button.setTextColor(Color.BLACK);
            button.setStrokeColor(ColorStateList.valueOf(Color.BLACK));
        }
    }

    private void setupDisclaimerLinks() {

        if (disclaimerText == null) {
            return;
        }

        // Clears the underline paint flag for the whole TextView, so only spans could underline
        // text.
        disclaimerText.setPaintFlags(disclaimerText.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        final String termsTitle = getString(R.string.terms_use);
        final String privacyTitle = getString(R.string.policy_privacy);
        // The disclaimer_notice resource is a format string that receives the terms title and the
        // privacy title in that order, and is then parsed as HTML so its links become URLSpans.
        final String disclaimerString = String.format(getString(R.string.disclaimer_notice), termsTitle, privacyTitle);
        final Spannable disclaimerSpannable = (Spannable) Html.fromHtml(disclaimerString);
        final URLSpan[] urls = disclaimerSpannable.getSpans(0, disclaimerSpannable.length(), URLSpan.class);
        // Each URLSpan gets an UnderlineSpan over the same range whose draw state turns
        // underlining off. The link text therefore draws without an underline while the URLSpan
        // still handles the click.
        for (URLSpan urlSpan : urls) {
            final int start = disclaimerSpannable.getSpanStart(urlSpan);
            final int end = disclaimerSpannable.getSpanEnd(urlSpan);

            disclaimerSpannable.setSpan(new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        disclaimerText.setText(disclaimerSpannable);
        // Without LinkMovementMethod, taps on the URLSpans would not open the links.
        disclaimerText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * True when the background_fullscreen drawable is usable; setupBackgroundImage does nothing
     * when this is false.
     */
    public boolean hasBackgroundImage() {
        return !AndroidUtils.isResourceImageInvalid(getContext(), R.drawable.background_fullscreen);
    }

    public boolean isWhiteTheme() {
        return "white".equals(getString(R.string.content_background));
    }

    /**
     * Tints the logo image and colours the logo text from the same theme values as the buttons. It
     * returns early only when the theme is empty or logoImage is null, so logoText must also be
     * assigned before it is called.
     */
    private void applyLogoTheme() {
        String theme = getString(R.string.content_background);
        if (TextUtils.isEmpty(theme) || logoImage == null) {
            return;
        }

        if (TextUtils.equals("default", theme)) {
            // Set image tint color
            int btnColor = BrandingManager.getInstance().getBrandingColor2();
            ImageViewTintUtils.setTintList(logoImage, ColorStateList.valueOf(btnColor));
            logoText.setTextColor(btnColor);
        } else if (TextUtils.equals("white", theme)) {
            // Set image tint color
            ImageViewTintUtils.setTintList(logoImage, ColorStateList.valueOf(Color.WHITE));
            logoText.setTextColor(Color.WHITE);
        } else if (TextUtils.equals("black", theme)) {
            // Set image tint color
            ImageViewTintUtils.setTintList(logoImage, ColorStateList.valueOf(Color.BLACK));
            logoText.setTextColor(Color.BLACK);
        }
    }

    private void continueToOnBoarding() {
        Activity activity = getHostActivity();
        // A build for one server opens the onboarding activity and forwards any pending task. The
        // universal build (site name on, "Set Server") asks in place, through LoginHost, for the
        // portal to log in to.
        if (!DeviceHelper.isTablet()) {
            if (activity != null) {
                // pending_task from this fragment's arguments is copied onto the onboarding
                // intent. With no arguments or no task, the intent carries none.
                Intent intent = OnBoardingActivity.createLoginIntent(activity, null, null, null, null, true);

                // Pass Bundle .
                if (getArguments() != null) {
                    final PendingTask pendingTask = getArguments().getParcelable("pending_task");
                    if (pendingTask != null) {
                        intent.putExtra("pending_task", pendingTask);
                    }
                }
                activity.startActivity(intent);
            }
        } else {
            final Bundle args = getArguments();
            // A host activity that does not implement LoginHost gets no navigation from this
            // branch.
            if (activity instanceof LoginHost) {
                // Biometric login is used instead of the normal login only when password-free is
                // enabled and the current group allows Google or Apple sign-in.
                if (AndroidUtils.isPasswordFreeEnabled()
                        && (MepCoreManager.getInstance().getUserManager().getCurrentGroup().isGoogleSignInEnabled()
                            || MepCoreManager.getInstance().getUserManager().getCurrentGroup().isAppleSignInEnabled())) {
                    ((LoginHost) activity).showSingleOrgLogin(args, null);
                } else {
                    ((LoginHost) activity).showInputPortalUrl(args, null);
                }
            }
        }
    }

    /**
     * Caches the scan flag first, so the isScanRmEnabled call inside updateSignUpViews reads the
     * value just stored.
     */
    private void refreshSignUp(String groupId) {
        OnBoardingHelper.cacheScanRmEnabled(getContext());
        updateSignUpViews(true);
    }

    /**
     * Maps loginMode to a view group. For example, modes 1, 2 and 4 show firstModeGroup, mode 3
     * shows thirdModeGroup, and 0 or any other value shows defaultGroup.
     */
    private void showGroupForMode(int mode) {

        switch (mode) {
            case 1:
            case 2:
                firstModeGroup.setVisibility(View.VISIBLE);
                defaultGroup.setVisibility(View.GONE);
                thirdModeGroup.setVisibility(View.GONE);
                break;
            case 3:
                thirdModeGroup.setVisibility(View.VISIBLE);
                defaultGroup.setVisibility(View.GONE);
                firstModeGroup.setVisibility(View.GONE);
                break;
            case 4:
                firstModeGroup.setVisibility(View.VISIBLE);
                defaultGroup.setVisibility(View.GONE);
                thirdModeGroup.setVisibility(View.GONE);
                break;
            default:
                defaultGroup.setVisibility(View.VISIBLE);
                thirdModeGroup.setVisibility(View.GONE);
                firstModeGroup.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The dialog is not cancelable, so the user must choose. OK only dismisses it, so it can show
     * again on a later launch from the splash screen.
     */
    private void showNonGovDisclaimer() {
        new AlertDialogBuilder(requireContext())
                .setMessage(R.string.non_gov_disclaimer)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, this::disableNonGovDisclaimer)
                .setCancelable(false)
                .show();
    }

    /**
     * Storing false makes maybeShowDisclaimer skip the dialog from now on.
     */
    private void disableNonGovDisclaimer(DialogInterface dialog, int which) {
        SharedPrefsUtil.put(requireContext(), "show_non_gov_disclaimer", Boolean.FALSE);
    }

    private void showSsoError() {
        AlertDialogBuilder builder = new AlertDialogBuilder(getHostActivity());
        builder.setTitle(R.string.sso_unavailable_title)
                .setMessage(R.string.sso_unavailable_desc);
        builder.setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Meet Scan QR.
     */

    private void startQrScan() {
        // Does nothing when the host activity is gone.
        final FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }

        final QrCodeFeature qrScanner = ModuleManager.getModule(QrCodeFeature.class);
        // When an install manager exists but the QR module is not loaded, it installs the module
        // and retries through onQrModuleState. Otherwise it asks for the camera permission under
        // request code 1001 and starts the scanner from the permission callback.
        if (ModuleManager.getInstallManager() != null && qrScanner == null) {
            ModuleManager.getInstallManager().installModule(
                    "QRScanner",
                    this::onQrModuleState
            );
        } else {
            permissionHelper.requestIfNeeded(activity, new String[]{ Manifest.permission.CAMERA },
                    1001, requestCode -> {
                        startScanner(qrScanner, requestCode);
                    });
        }
    }

    /**
     * INSTALLED calls startQrScan again, which now finds the module and moves on to the camera
     * permission. Every other reported status opens the store page through AppInfo.openStore.
     */
    private void onQrModuleState(ModuleManager.InstallStatus state) {
        Log.i(TAG, "onInstallStateUpdated: module={}, state={}", "QRScanner", state);
        if (state == ModuleManager.InstallStatus.INSTALLED) {
            startQrScan();
        } else {
            final Activity activity = getHostActivity();
            AppInfo.openStore(activity);
        }
    }

    private void startScanner(QrCodeFeature qrScanner, int requestCode) {

        // Reached with null when no install manager exists and the module is absent; the scan is
        // skipped with a warning.
        if (qrScanner == null) {
            Log.w(TAG, "QR scanner module unavailable");
            return;
        }
        // Request code 1001 is the one onActivityResult uses to read the "result" extra as a link.
        qrScanner.startScan(this, 1001);
    }

    private void onAgreeAndScan(View v) {

        // Ticking the checkbox records the agreement on screen, so needsAgreement returns false
        // for later actions.
        agreeCheckBox.setChecked(true);
        startQrScan();
    }

    private void onQrScanClick(View v) {

        if (needsAgreement()) {
            PrivacyPolicyDialog.showPolicyDialog(requireContext(), this::onAgreeAndScan);
        } else {
            startQrScan();
        }
    }

    /**
     * Meet Signup.
     */

    private void startOnBoardingSignUp() {
        // Builds SignupData with the your_name string as the full name and terms not accepted. It
        // passes this with the current group's login options to the onboarding sign-up intent.
        if (getHostActivity() != null) {
            final GroupObject group = MepCoreManager.getInstance().getUserManager().getCurrentGroup();
            final SignupData signupData = new SignupData(100);
            signupData.setFullName(getString(R.string.your_name));
            signupData.setTermsAccepted(false);
            startActivity(
                    OnBoardingActivity.createSignupIntent(getContext(), group.getLoginOptions(), signupData, null, null)
            );
        }
    }

    private void onAgreeAndOnBoarding(View v) {

        agreeCheckBox.setChecked(true);
        startOnBoardingSignUp();
    }

    private void onSignUpClick(View v) {
        if (needsAgreement()) {
            PrivacyPolicyDialog.showPolicyDialog(requireContext(), this::onAgreeAndOnBoarding);
        } else {
            startOnBoardingSignUp();
        }
    }

    /**
     * Privacy Policy Dialog.
     */

    private boolean needsAgreement() {

        // True only when policy links exist, the checkbox exists and it is unchecked. For example,
        // with no policy links it returns false and every gated action runs at once.
        return PrivacyPolicyDialog.hasPolicyLinks(requireContext())
                && agreeCheckBox != null && !agreeCheckBox.isChecked();
    }

    private void maybeShowDisclaimer() {
        // Three conditions must hold: the arguments have from_tag "splash", the
        // show_non_gov_disclaimer feature flag is on, and the stored preference is not false. A
        // missing preference defaults to TRUE, so the first launch shows the dialog.
        if (getArguments() != null
                && TextUtils.equals(getArguments().getString("from_tag", ""), "splash")
                && FeatureFlags.getInstance().isEnabled(R.bool.show_non_gov_disclaimer)) {

            final Object showDisclaimer = SharedPrefsUtil.get(requireContext(),
                    "show_non_gov_disclaimer", Boolean.TRUE);
            if (showDisclaimer == null || (Boolean) showDisclaimer) {
                showNonGovDisclaimer();
            }
        }
    }

    private void scheduleDisclaimer() {

        new Handler(Looper.getMainLooper()).post(this::maybeShowDisclaimer);
    }



    private boolean canHandleFingerprint() {
        // from_tag defaults to an empty string and key_handle_fingerprint defaults to false, so
        // missing arguments make both flags false.
        boolean fromSplash = getArguments() != null && TextUtils.equals(getArguments().getString("from_tag", ""), "splash");
        boolean handleFingerprint = getArguments() != null && getArguments().getBoolean("key_handle_fingerprint", false);
        // Biometric onboarding applies in biometric mode, or when the password-SSO feature flag is
        // off and the screen was not opened from the splash. For example, mode 0 reached from the
        // splash with the flag off gives false, so no prompt is shown.
        boolean isBiometricOnBoarding = isBiometricMode() || (!FeatureFlags.getInstance().isEnabled(R.bool.enable_login_with_password_sso) && !fromSplash);
        // Besides that, the arguments must ask for fingerprint handling and the helper must report
        // the stored base domain as enabled.
        return isBiometricOnBoarding && handleFingerprint
                && biometricPromptHelper != null && biometricPromptHelper.isDomainEnabled((String) SharedPrefsUtil.get(getContext(), "key_pref_app_base_domain", ""));
    }

    private boolean isCurrentFragment() {
        // Matches any UnlockingFragment in fragment_container, not only this instance.
        FragmentActivity appCompatActivity = (AppCompatActivity) getHostActivity();
        if (appCompatActivity != null) {
            Fragment fragment = appCompatActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return fragment instanceof UnlockingFragment;
        } else {
            Log.e(TAG, "appCompatActivity is null");
            return false;
        }
    }

    private boolean isBiometricMode() {
        // Only modes 3 and 4 can count as biometric, and even then only when the helper exists and
        // a fingerprint is available.
        if(loginMode == 3 || loginMode == 4) {
            return biometricPromptHelper != null && biometricPromptHelper.isFingerprintAvailable();
        }
        return false;
    }

    private void updateBiometricView() {
        // Every call also re-applies the fingerprint button tint, so a mode change refreshes both
        // visibility and colour.
        int visibility = isBiometricMode() ? View.VISIBLE : View.GONE;
        biometricView.setVisibility(visibility);
        applyImageButtonTheme();
    }

    private void checkBackgroundTheme() {
        String theme = getString(R.string.content_background);
        if (theme.equals("white")) {
        } else if (theme.equals("black")) {
        }
    }

    private void updateSignUpViews(boolean fromSignUp) {
        // Reads the current LiveData value, which may be null before any option is retrieved. A
        // null option never hides the sign-up or scan entries.
        SsoOption ssoOption = viewModel.getSsoOptionLiveData().getValue();
        Log.d(TAG, "updateSignUpViews: ssoOption -> {}", ssoOption);

        boolean showSignUp = OnBoardingHelper.isSelfSignUpEnabled(getContext());
        // An SSO option with a non-empty clientIdpId hides the sign-up button even when self
        // sign-up is enabled.
        if (showSignUp && (ssoOption != null && !TextUtils.isEmpty(ssoOption.clientIdpId))) {
            showSignUp = false;
        }

        if (showSignUp) {
            createAccountButton.setVisibility(View.VISIBLE);
            createAccountButton.setOnClickListener(this::onSignUpClick);
        } else {
            createAccountButton.setVisibility(View.GONE);
        }

        applyButtonTheme(primaryButton);

        boolean showScan = OnBoardingHelper.isScanRmEnabled(getContext());
        // The QR scan entry follows the same rule: a non-empty clientIdpId hides it regardless of
        // the scan flag.
        if (showScan && (ssoOption != null && !TextUtils.isEmpty(ssoOption.clientIdpId))) {
            showScan = false;
        }

        if (showScan) {
            qrScanView.setVisibility(View.VISIBLE);
            qrScanView.setOnClickListener(this::onQrScanClick);
        } else {
            qrScanView.setVisibility(View.GONE);
        }

        // Help shows only when sign-up ended up hidden and a help URL exists, so sign-up and help
        // are never visible together.
        helpView.setVisibility(!showSignUp && !TextUtils.isEmpty(SiteNameHelper.getHelpUrl(getHostActivity())) ? View.VISIBLE : View.GONE);
        if (fromSignUp) {
            checkBackgroundTheme();
        }
    }


    /**
     * Utils methods
     */

    private ImageView.ScaleType getBackgroundScaleType() {
        // The scale_type_background string is upper-cased and matched to a ScaleType enum name.
        // For example, "fit_xy" becomes FIT_XY, while an empty or unknown value keeps CENTER_CROP.
        String scaleTypeString = getResources().getString(R.string.scale_type_background);
        ImageView.ScaleType type = ImageView.ScaleType.CENTER_CROP;
        if (!TextUtils.isEmpty(scaleTypeString)) {
            try {
                type = ImageView.ScaleType.valueOf(scaleTypeString.toUpperCase());
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "", e);
            }
        }
        Log.d(TAG, "getBackgroundScaleType(), return {}", type.name());
        return type;
    }

    private void openContactUs() {
        // An empty help URL does nothing.
        final String helpUrl = SiteNameHelper.getHelpUrl(getHostActivity());
        if (TextUtils.isEmpty(helpUrl)) {
            return;
        }

        // The literal value "true" opens ContactUsActivity with request code 100; a RESULT_OK
        // under that code shows the submitted snackbar. Any other value is opened as a URL in
        // BrowserActivity through an AppEntry of type 1.
        if ("true".equals(helpUrl)) {
            startActivityForResult(ContactUsActivity.getStartIntent(getHostActivity(), null), 100);
        } else {
            final AppEntry entry = new AppEntry();
            entry.setIdentity("default");
            entry.setType(1);
            entry.setUrl(helpUrl);
            Intent intent = BrowserActivity.getStartIntent(getHostActivity(), entry);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Start-now is gated by the privacy agreement. Accepting the policy dialog ticks the
        // checkbox and continues through onAgreeAndContinue.
        if (R.id.btn_start_now == id) {
            if (needsAgreement()) {
                PrivacyPolicyDialog.showPolicyDialog(requireContext(), this::onAgreeAndContinue);
            } else {
                continueToOnBoarding();
            }
        } else if (R.id.btn_login_with_sso == id) {
            // Each SSO path resolves the option first through checkSsoOptions. A failure from any
            // of its branches ends in the unavailable dialog.
            checkSsoOptions(new ResultCallback2<SsoOption>() {
                @Override
                public void onResult(SsoOption option) {
                    openSsoUri(option.clientIdpId, null);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    showSsoError();
                }
            });
        } else if (R.id.btn_login_with_password == id) {
            // In mode 1 the password button goes straight to onboarding; in any other mode it
            // opens the SSO page with the option's clientIdpId.
            if (loginMode == 1) {
                continueToOnBoarding();
            } else {
                checkSsoOptions(new ResultCallback2<SsoOption>() {
                    @Override
                    public void onResult(SsoOption option) {
                        openSsoUri(option.clientIdpId, null);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        showSsoError();
                    }
                });
            }
        } else if (R.id.btn_login_with_password_sso == id) {
            // In mode 2 the password-SSO button goes straight to onboarding; otherwise it opens
            // the SSO page with internalIdpId instead of clientIdpId.
            if (loginMode == 2) {
                continueToOnBoarding();
            } else {
                checkSsoOptions(new ResultCallback2<SsoOption>() {
                    @Override
                    public void onResult(SsoOption option) {
                        openSsoUri(option.internalIdpId, null);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        showSsoError();
                    }
                });
            }

        } else if (R.id.btn_try_again == id) {
            if (biometricPromptHelper != null) {
                biometricPromptHelper.performFingerprintLogin(getHostActivity(), getDomain(), new LoginResultCallback(true, false, null));
            }
        } else if (R.id.btn_login_with_help == id) {
            openContactUs();
        }
    }

    private void openSsoUri(String idpId, String session) {

        // The URI combines the base domain, the login view model's current group id and the chosen
        // identity-provider id.
        Uri uri = buildSsoLoginUri(getDomain(), getLoginViewModel().getCurrentGroupObject().getGroupId(), idpId, null);
        Log.d(TAG, "sso uri = " + uri);
        LoginKt.showSamlSsoPage(getContext(), uri);
    }

    private static boolean isSsoEnabled() {
        // Requires both DeviceHelper.isTablet() and the enable_sso_mobile flag; onStart and the
        // connection listener only request SSO options when this is true.
        return DeviceHelper.isTablet() && FeatureFlags.getInstance().isEnabled(R.bool.enable_sso_mobile);
    }

    private void requestOrgOptions(ResultCallback2<GroupObject> callback) {
        MepCoreManager.getInstance().getUserManager().retrieveDefaultGroup(callback);
    }

    private void checkSsoOptions(ResultCallback2<SsoOption> callback) {
        // There are four outcomes. If the option was retrieved and a group exists, the callback
        // runs at once with the current value. If it was retrieved but there is no group, the
        // default group is fetched behind a loading dialog and the current value follows. If not
        // yet retrieved but connected, the code waits for the view model. Otherwise it fails at
        // once.
        boolean validOrgId = MepCoreManager.getInstance().getUserManager().hasGroup();
        boolean hasRetrieved = viewModel.hasRetrievedSsoOption();
        Log.d(TAG, "checkSsoOptions() hasValidOrgId={}, hasRetrievedSsoOption={}", validOrgId, hasRetrieved);

        if (hasRetrieved && validOrgId) {
            callback.onResult(viewModel.getSsoOptionLiveData().getValue());
        } else if (hasRetrieved) {
            showLoadingDialog();
            requestOrgOptions(new ResultCallback2<GroupObject>() {
                @Override
                public void onResult(GroupObject result) {
                    dismissLoading();
                    callback.onResult(viewModel.getSsoOptionLiveData().getValue());
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    dismissLoading();
                    callback.onError(errorCode, errorMsg);
                }
            });
        } else if (sessionManager.isConnected()) {
            showLoadingDialog();
            Log.d(TAG, "waitSSOOptionCallback");
            viewModel.waitForSsoOption(new ResultCallback2<SsoOption>() {
                @Override
                public void onResult(SsoOption result) {
                    Log.d(TAG, "waitSSOOptionCallback onCompleted");
                    dismissLoading();
                    callback.onResult(result);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    dismissLoading();
                    // Any error from the wait is reported as code 3000 with an empty message, the
                    // same code the offline branch below uses.
                    callback.onError(3000, "");
                }
            });
        } else {
            callback.onError(3000, "");
        }
    }

    @Override
    protected void onLoginError(int errorCode) {

        final AlertDialogBuilder builder = new AlertDialogBuilder(getHostActivity());
        int touConsentTitleRes;
        int touConsentMsgRes;
        int touConsentYesRes = R.string.forget_password_cancel;

        switch (errorCode) {
            case 413:
                touConsentTitleRes = R.string.request_too_large_title;
                touConsentMsgRes = R.string.request_too_large_msg;
                break;
            case 429:
                touConsentTitleRes = R.string.too_many_requests_title;
                touConsentMsgRes = R.string.too_many_requests_msg;
                break;
            default:
                touConsentYesRes = R.string.ok;
                touConsentMsgRes = R.string.failed_login_retry;
                touConsentTitleRes = R.string.failed_login;
                if (errorCode == 3000 && !AndroidUtils.isNetworkConnected(getHostActivity())) {
                    touConsentTitleRes = R.string.failed_retrive_sso_options;
                    touConsentMsgRes = R.string.failed_retrive_sso_options_msg;
                }
                break;
        }
        builder.setTitle(touConsentTitleRes)
                .setMessage(touConsentMsgRes)
                .setPositiveButton(touConsentYesRes, null);
        builder.show();
    }

    @Override
    public void showLoginError2(int rm2ErrorCode, int onBoardErrorCode) {

        Log.e(TAG, "showLoginError(), errorCode={}", onBoardErrorCode);

        final AlertDialogBuilder builder = new AlertDialogBuilder(requireContext()).setCancelable(false);

        // The current request is captured before clearCurrentRequest runs below, so the Try again
        // buttons can still re-run it after it is cleared.
        final Runnable runnable = getCurrentRequest();

        switch (onBoardErrorCode) {
            case 401:
                // A 401 offers only OK, with no retry.
                builder.setTitle(R.string.email_pin_not_match_title).setMessage(R.string.email_pin_not_match_desc).setPositiveButton(R.string.ok, null);
                break;
            case 3000:
                builder.setTitle(R.string.failed_retrive_sso_options)
                        .setMessage(R.string.failed_retrive_sso_options_msg)
                        .setPositiveButton(R.string.try_again, (dialog, which) -> runOnConfirm(runnable, dialog, which))
                        .setNegativeButton(R.string.forget_password_cancel, null);
                break;
            default:
                builder.setTitle(R.string.failed_login)
                        .setMessage(R.string.failed_login_retry)
                        .setPositiveButton(R.string.try_again, (dialog, which) -> runOnRetry(runnable, dialog, which))
                        .setNegativeButton(R.string.forget_password_cancel, null);

                break;
        }

        builder.show();

        clearCurrentRequest();
    }

    /**
     * Runs the captured request if one existed; the dialog and button arguments are not used.
     */
    private static void runOnConfirm(Runnable runnable, DialogInterface dialog, int which) {

        Log.d(TAG, "runnable={}", runnable);
        if (runnable != null) {
            runnable.run();
        }
    }

    private static void runOnRetry(Runnable runnable, DialogInterface dialog, int which) {

        if (runnable != null) {
            runnable.run();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are only logged, for both request codes.
        if (resultCode != Activity.RESULT_OK) {
            Log.d(TAG, "Activity request[{}] receive failure result[{}]", requestCode, resultCode);
            return;
        }

        final FragmentActivity activity = getHostActivity();

        if (activity != null) {
            if (requestCode == 100) {
                SnackbarUtils.showFromResource(getView(), R.string.contact_us_submitted, Snackbar.LENGTH_SHORT);
            } else if (requestCode == 1001) {
                // The scanner's "result" extra is parsed as a URI and handed to InviteLinkHandler
                // with the host activity.
                String result = data.getStringExtra("result");
                Log.d(TAG, "scan result: {}", result);
                InviteLinkHandler.openLink(activity, Uri.parse(result));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = MepCoreManager.getInstance();
        permissionHelper = PermissionHelper.newFragmentHelper(this);
        // Scoped to the activity, so other fragments of the same activity that request
        // SettingsViewModel this way share its SSO option state.
        viewModel = new ViewModelProvider(requireActivity(), ViewModelFactory.getDefaultInstance()).get(SettingsViewModel.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the listener here covers the case where the session never connected while this
        // fragment existed.
        sessionManager.removeConnectionListener(networkStateListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Request sso option so we can show or hide "Sign in with SSO" button properly.
        if (sessionManager.isConnected()) {
            if (isSsoEnabled()) {
                Log.d(TAG, "onStart, network connected, retrieve sso options...");
                viewModel.retrieveSsoOption();
            }
            getLoginViewModel().fetchGroupObject(getDomain());
        } else {
            if (isSsoEnabled()) {
                viewModel.cancelSsoRetrieval();
            }
            sessionManager.addConnectionListener(networkStateListener);
        }
        // Runs on every start, so returning to this screen refreshes the biometric view and may
        // prompt again if key_handle_fingerprint is still true.
        updateBiometricView();
        postBiometricPrompt();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (biometricPromptHelper != null) {
            // Cancels any open biometric prompt while the fragment is not visible.
            biometricPromptHelper.cancel();
        }
    }

    private void onSsoOptionChanged(SsoOption ssoOption) {
        if (ssoOption != null) {
            int oldMode = loginMode;
            // loginMode is updated even when the fragment is detached, so the view built later in
            // showGroupForMode uses the newest mode.
            loginMode = OnBoardingHelper.getSiteNameState(ssoOption);
            Log.d(TAG, "updated {}", ssoOption);

            if (!isAdded()) {
                Log.w(TAG, "fragment not attachment to activity");
                return;
            }

            updateBiometricView();

            // The groups are re-laid out only when the mode actually changed; the biometric view
            // and sign-up entries refresh on every option.
            if (loginMode != oldMode) {
                showGroupForMode(loginMode);
            }

            updateSignUpViews(false);
        }
    }

    private void onAgreeAndContinue(View view) {
        agreeCheckBox.setChecked(true);
        continueToOnBoarding();
    }

    private void onUserLoaded(Resource resource) {
        if (resource.getStatus() == Resource.ResourceStatus.COMPLETED) {
            // Only COMPLETED resources refresh sign-up, and their data is treated as a
            // GroupObject.
            refreshSignUp(((GroupObject) resource.getData()).getGroupId());
        }
    }

    @Override
    protected void bindObservers() {
        super.bindObservers();
        // Both observers are tied to the view lifecycle, so they stop when the view is destroyed
        // and are bound again with a new view.
        getLoginViewModel().getGroupObjectData().observe(getViewLifecycleOwner(), this::onUserLoaded);
        viewModel.getSsoOptionLiveData().observe(getViewLifecycleOwner(), this::onSsoOptionChanged);
    }

    /**
     * Reacts only to connected being true. After the first connect it fetches the same data as
     * onStart, then removes itself, so it fetches once per registration.
     */
    private final MepCoreManager.ConnectionListener networkStateListener = new MepCoreManager.ConnectionListener() {
        @Override
        public void onConnectedChanged(boolean connected) {
            Log.d(TAG, "onNetworkStateChanged connected={}", connected);
            if (connected) {
                if (isSsoEnabled()) {
                    viewModel.retrieveSsoOption();
                }
                getLoginViewModel().fetchGroupObject(getDomain());
                sessionManager.removeConnectionListener(this);
            }
        }
    };

    @Override
    protected String getDomain() {
        return MEPClientInternal.getBaseDomain();
    }

    @Override
    public void onSsoLoginResult(Uri uri) {
        super.onSsoLoginResult(uri);
        updateBiometricView();
    }

    @Override
    public void onTwoFactorPrompt(LoginData loginData, String onboardingUserId, String onBoardKey, String twoFAParam) {
        PendingTask pendingTask = null;
        if (getArguments() != null && getArguments().containsKey("pending_task")) {
            pendingTask = getArguments().getParcelable("pending_task");
            // A pending task from the arguments is passed on disabled. Without one, a pending join
            // link is wrapped in a new task with type 200, marked enabled and completed. When
            // neither exists, the intent carries no task.
            pendingTask.setEnabled(false);
        } else if(MeetLinkHandler.getInstance().isPendingJoin()) {
            Uri uri = MeetLinkHandler.getInstance().getPendingUri();
            pendingTask = new PendingTask(200, uri);
            pendingTask.setEnabled(true);
            pendingTask.setCompleted(true);
        }

        Intent intent = TwoFAActivity.Companion.createIntent(getContext(), loginData, onboardingUserId, onBoardKey, twoFAParam, pendingTask);
        // Tells the two-factor screen whether this login came from the biometric prompt.
        intent.putExtra("login_by_biometric", isLoginByBiometric());
        startActivity(intent);
    }
}
