/*
 * Collects a name, an email and a message and sends them with the optional "domain" extra through
 * the server API's contactUs call. One text watcher, shared by all three fields, re-checks them on
 * every edit, so the send button is enabled only while the name and message are non-blank after
 * trimming and InputValidator accepts the trimmed email. Tapping send disables the button and
 * starts the request. Success shows a toast, sets RESULT_OK and finishes. Failure logs the error,
 * re-checks the fields and shows an alert.
 */
package com.belrazo.mepwl.contactus;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.belrazo.mepwl.R;
import com.belrazo.util.Log;

import app.binder.ResultCallback2;
import app.core.InteractorFactory;
import app.image.InputValidator;
import app.mvp.BaseActivity;
import dialog.AlertDialogBuilder;

/**
 * The contact form for users who cannot log in: their name, email and message go to the org's
 * support (CONTACT_US). The org is the domain given, or the current one when none is.
 */
public class ContactUsActivity extends BaseActivity {
    private static final String TAG = "ContactUsActivity";

    private EditText nameEdit;
    private EditText emailEdit;
    private EditText messageEdit;
    private Button sendButton;

    /**
     * When the context is an Application there is no current task for the activity to join, so
     * NEW_TASK is added. A null or empty domain leaves the extra out, and send() then reads null.
     */
    public static Intent createIntent(Context context, String domain) {
        Intent intent = new Intent(context, ContactUsActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (!TextUtils.isEmpty(domain)) {
            intent.putExtra("domain", domain);
        }
        return intent;
    }

    /**
     * Builds the same intent as createIntent and adds nothing else, as does getStartIntent below.
     */
    public static Intent newIntent(Context context, String domain) {
        return createIntent(context, domain);
    }

    public static Intent getStartIntent(Context context, String domain) {
        return createIntent(context, domain);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.mep_activity_contact_us);
        Toolbar toolbar = findViewById(R.id.contact_us_toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        nameEdit = findViewById(R.id.contact_us_name);
        emailEdit = findViewById(R.id.contact_us_email);
        messageEdit = findViewById(R.id.contact_us_message);
        sendButton = findViewById(R.id.contact_us_send);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSendEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        nameEdit.addTextChangedListener(watcher);
        emailEdit.addTextChangedListener(watcher);
        messageEdit.addTextChangedListener(watcher);
        sendButton.setOnClickListener(v -> send());
    }

    /**
     * Each field is trimmed before it is checked. For example, a name of "  " becomes "", which
     * keeps the button disabled even though the field has text.
     */
    private void updateSendEnabled() {
        sendButton.setEnabled(!TextUtils.isEmpty(nameEdit.getText().toString().trim())
                && InputValidator.isValidEmail(emailEdit.getText().toString().trim())
                && !TextUtils.isEmpty(messageEdit.getText().toString().trim()));
    }

    private void send() {
        // Disabling the button first stops a second tap from sending a duplicate request while
        // this one is pending. On error, updateSendEnabled turns it back on only if the fields are
        // still valid.
        sendButton.setEnabled(false);
        // This is null when the intent was built without a domain.
        String domain = getIntent().getStringExtra("domain");
        InteractorFactory.getInstance().getServerApi().contactUs(domain,
                emailEdit.getText().toString().trim(), nameEdit.getText().toString().trim(),
                messageEdit.getText().toString().trim(), new ResultCallback2<Void>() {
                    @Override
                    public void onResult(Void result) {
                        // The activity finishes here, so a successful request never re-enables the
                        // button.
                        Toast.makeText(ContactUsActivity.this, R.string.contact_us_sent, Toast.LENGTH_LONG).show();
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.w(TAG, "contactUs: errorCode={}, message={}", errorCode, message);
                        // The fields are re-checked rather than simply re-enabling the button,
                        // because the user may have edited them while the request was running.
                        updateSendEnabled();
                        new AlertDialogBuilder(ContactUsActivity.this)
                                .setMessage(R.string.contact_us_failed)
                                .setPositiveButton(R.string.OK, null)
                                .show();
                    }
                });
    }
}
