/*
 * Collects a single email address or phone number for an invite and returns it to the caller as an
 * activity result. The mode comes from the "extra_type" extra: createIntent leaves it unset
 * (email) and createPhoneIntent sets 2 (phone). onCreate shows only the matching input and focuses
 * it after a delay. Every edit re-runs validation, which enables or disables the Save button
 * installed in the toolbar menu. Save returns the trimmed value under "email" or "phone" with
 * RESULT_OK and finishes.
 */
package com.belrazo.mepsdk.chat;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import app.image.ImePadding;
import app.image.InputValidator;
import app.mvp.MxActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.ActionButtonView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;

public class InviteViaEmailActivity extends MxActivity {
    private MenuItem nextMenuItem;
    private EditText emailEditText;
    // 1 = invite by email, 2 = invite by phone number
    private int inviteType = 1;
    private EditPhoneNumberView phoneNumberView;

    /**
     * Save performs no validation of its own; it relies on the button being disabled while the
     * input is invalid.
     */
    private void onSaveClicked(View view) {
        saveResult();
    }

    private void saveResult() {
        Intent intent = new Intent();
        if (inviteType == 1) {
            intent.putExtra("email", emailEditText.getText().toString().trim());
        } else {
            // Phone mode returns the number in E.164 form from the phone view rather than the raw
            // typed text.
            intent.putExtra("phone", phoneNumberView.getE164Number().trim());
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Any inviteType other than 1 is validated as a phone number. The menu may not exist yet when
     * the first change arrives, hence the null check on nextMenuItem.
     */
    private void updateNextButtonState() {
        boolean validInfo = false;
        if (inviteType == 1) {
            if (InputValidator.isValidEmail(emailEditText.getText().toString().trim())) {
                validInfo = true;
            }
        } else {
            if (phoneNumberView.isValidNumber()) {
                validInfo = true;
            }
        }
        if (nextMenuItem != null) {
            nextMenuItem.getActionView().setEnabled(validInfo);
        }
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, InviteViaEmailActivity.class);
    }

    public static Intent createPhoneIntent(Context context) {
        Intent intent = new Intent(context, InviteViaEmailActivity.class);
        intent.putExtra("extra_type", 2);
        return intent;
    }

    private void onBackClicked(View view) {
        // Routes the toolbar navigation tap through the back dispatcher so it behaves like the
        // system back action.
        getOnBackPressedDispatcher().onBackPressed();
    }

    private void focusEmailInput() {
        emailEditText.requestFocus();
        AndroidUtils.showKeyboard(this, emailEditText);
    }

    private void onPhoneNumberChanged(PhoneNumber phoneNumber) {
        updateNextButtonState();
    }

    private void focusPhoneInput() {
        AndroidUtils.showKeyboard(this, phoneNumberView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_via_email);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(view1 -> onBackClicked(view1));

        ImePadding.padTopForIme(findViewById(R.id.app_bar_layout));

        emailEditText = findViewById(R.id.edit_email);
        emailEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {

            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                updateNextButtonState();
            }
        });

        TextInputLayout emailInputLayout = findViewById(R.id.input_layout_email);

        // Missing extras or a missing key leave the default email mode; any other value selects
        // phone mode below.
        if (getIntent().getExtras() != null) {
            inviteType = getIntent().getExtras().getInt("extra_type", 1);
        }
        phoneNumberView = findViewById(R.id.edit_phone_num);

        if (inviteType == 1) {
            if (actionBar != null) {
                actionBar.setTitle(R.string.Invite_via_Email_Address);
            }
            emailInputLayout.setVisibility(View.VISIBLE);
            phoneNumberView.setVisibility(View.GONE);
            // The hidden phone view is also disabled in email mode.
            phoneNumberView.setEnabled(false);
            // Focus and the keyboard are requested 500 ms after onCreate rather than while the
            // activity is still being created.
            new Handler().postDelayed(() -> focusEmailInput(), 500);
        } else {
            if (actionBar != null) {
                actionBar.setTitle(R.string.Invite_via_Phone_Number);
            }
            emailInputLayout.setVisibility(View.GONE);
            phoneNumberView.setVisibility(View.VISIBLE);
            phoneNumberView.setEnabled(true);
            // The phone view gets the fragment manager and a watcher only in phone mode; the
            // watcher just revalidates on each number change.
            phoneNumberView.setFragmentManager(getSupportFragmentManager());
            phoneNumberView.setPhoneNumberWatcher(error -> onPhoneNumberChanged(error));
            new Handler().postDelayed(() -> focusPhoneInput(), 500);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_new_action, menu);
        nextMenuItem = menu.findItem(R.id.menu_item_next);
        ActionButtonView actionButtonView = new ActionButtonView(this);
        actionButtonView.setText(getString(R.string.Save));
        actionButtonView.setOnClickListener(view -> onSaveClicked(view));
        nextMenuItem.setActionView(actionButtonView);
        // Sets the initial enabled state, because no change event has fired yet when the button is
        // created.
        updateNextButtonState();
        return super.onCreateOptionsMenu(menu);
    }
}
