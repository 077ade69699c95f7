/*
 * Shows a password entry screen and hands user actions to a VerifyPasswordListener that the host
 * supplies through setListener. The fragment registers itself as the text watcher and as the click
 * handler for the verify button and the forgot-password link. Each edit clears any error and
 * enables the verify button only while the field is non-empty. showPasswordError puts a tinted
 * icon and a localized message under the field. The click handler calls the listener without a
 * null check, so setListener must be given a non-null listener before the user can click.
 */
package com.belrazo.mepsdk.profile.password;

import app.core2.ApplicationDelegate;

import app.collab.MepCoreManager;

import app.image.ImePadding;

import app.mvp.MxFragment;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.R;

import androidx.core.content.ContextCompat;

import theme.ThemeColors;

public class VerifyPasswordFragment extends MxFragment implements View.OnClickListener, TextWatcher {
    private TextInputLayout passwordLayout;

    private EditText passwordEditText;
    private Button verifyButton;
    private TextView forgotPasswordView;

    private VerifyPasswordListener listener;

    public VerifyPasswordFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.mep_fragment_verify_password, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View barLayout = view.findViewById(R.id.verifyPasswordBarLayout);
        ImePadding.padTopForIme(barLayout);

        MaterialToolbar navBar = view.findViewById(R.id.verifyPasswordToolbar);
        navBar.setNavigationOnClickListener(view1 -> onNavigationClick(view1));

        passwordLayout = view.findViewById(R.id.verifyPasswordTextLayout);

        // Whether the show-password toggle appears comes from the current user's group setting,
        // read through the core manager singleton. A user group must therefore be available when
        // the view is created.
        boolean shouldUseComplexPassword = MepCoreManager.getInstance().getUserManager().getGroup().isPasswordShowButtonEnabled();
        passwordLayout.setPasswordVisibilityToggleEnabled(shouldUseComplexPassword);

        passwordEditText = view.findViewById(R.id.verifyPasswordEditText);
        // The fragment itself is the watcher, so every change to the field runs onTextChanged.
        passwordEditText.addTextChangedListener(this);

        verifyButton = view.findViewById(R.id.verifyPasswordButton);
        verifyButton.setOnClickListener(this);

        forgotPasswordView = view.findViewById(R.id.verifyForgotPassword);
        // Both clickable views share onClick, which tells them apart by view id.
        forgotPasswordView.setOnClickListener(this);
    }

    /**
     * callback for clicking navigation bar.
     * @param view view
     */
    private void onNavigationClick(View view) {
        // A navigation click before a listener is set is ignored.
        if (listener != null) {
            listener.onNavigateBack();
        }
    }

    void setListener(@Nullable VerifyPasswordListener listener) {
        this.listener = listener;
    }

    /**
     * Returns early when called before onViewCreated, because passwordLayout is still null then.
     */
    void showPasswordError() {
        if (passwordLayout == null) return;

        // The first four characters, "icon", are a placeholder that the image span below replaces.
        // The two spaces separate the icon from the message.
        String text = "icon  " + ApplicationDelegate.getString2(R.string.Password_is_incorrect);
        SpannableString spannableString = new SpannableString(text);
        Drawable warningIcon = ContextCompat.getDrawable(requireContext(), R.drawable.verify_password_error_icon);
        // An ImageSpan draws its drawable within the drawable's bounds, so they are set to the
        // intrinsic size here.
        warningIcon.setBounds(0, 0, warningIcon.getIntrinsicWidth(), warningIcon.getIntrinsicHeight());
        // Multiplying by black zeroes every RGB channel, and the added error colour then becomes
        // each pixel's colour. The icon is therefore drawn in the theme's error colour while
        // keeping its alpha.
        warningIcon.setColorFilter(new LightingColorFilter(Color.BLACK, ThemeColors.resolveColor(passwordLayout, R.attr.colorError)));
        // Replaces the "icon" placeholder text with the tinted error icon
        final ImageSpan checkSpan = new ImageSpan(warningIcon, ImageSpan.ALIGN_BASELINE);
        // The span covers indices 0 to 4, exactly the four-character placeholder.
        spannableString.setSpan(checkSpan, 0, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        passwordLayout.setErrorTextAppearance(R.style.TextInputErrorTextAppearance);
        passwordLayout.setError(spannableString);
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        if (passwordLayout != null) {
            // Any edit removes an error set by showPasswordError.
            passwordLayout.setErrorEnabled(false);
        }

        // The isEnabled checks make sure setEnabled is called only when the state actually
        // changes.
        if (TextUtils.isEmpty(passwordEditText.getText())) {
            if(verifyButton.isEnabled()) {
                verifyButton.setEnabled(false);
            }
        } else {
            if (!verifyButton.isEnabled()) {
                verifyButton.setEnabled(true);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.verifyPasswordButton) {
            // Sends the field's current text as a String.
            listener.onVerifyPassword(passwordEditText.getText().toString());
        } else if (viewId == R.id.verifyForgotPassword) {
            // The soft keyboard is hidden before the listener moves to the forgot-password flow.
            AndroidUtils.hideSoftKeyboard2(getContext(), view);
            listener.onForgotPassword();
        }
    }

    interface VerifyPasswordListener {
        void onForgotPassword();

        void onVerifyPassword(@NonNull String password);

        void onNavigateBack();
    }
}
