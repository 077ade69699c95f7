/*
 * Hosts SetNewPasswordFragment in one of two modes: a reset driven by a token (as launched by
 * start), or a reset driven by a verification code using the account, code and phone-flag extras.
 * On success it queues a notifier action on ActionQueue whose run shows a snackbar, and then it
 * finishes. onCreate builds a fragment only when none is tagged "SetNPFragment", so after
 * recreation the existing fragment is kept.
 */
package com.belrazo.mepsdk.profile.password;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.image.ActionQueue;
import app.mvp.MxActivity;

import com.belrazo.mepsdk.R;

public class SetNewPasswordActivity extends MxActivity {
    private static String ACCOUNT_EXTRA = "account";
    private static String VERIFICATION_CODE_EXTRA = "verification_code";
    private static String IS_PHONE_NUMBER_EXTRA = "is_phone_number";
    private static String TOKEN_EXTRA = "token";

    /**
     * Only domain and token are put in the extras, so onCreate takes the token path whenever the
     * token is non-empty.
     */
    public static void start(Context context, String domain, String token) {
        Intent intent = new Intent(context, SetNewPasswordActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("domain", domain);
        bundle.putString(TOKEN_EXTRA, token);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * On failure nothing is queued and the activity stays open.
     */
    private void onPasswordResetByToken(boolean isSuccess) {
        if (isSuccess) {
            ActionQueue.getInstance().enqueue(new PasswordSetNotifier(this));
            finish();
        }
    }

    /**
     * Same as the token path but queues PasswordChangeNotifier. Both notifiers show the same
     * message.
     */
    private void onPasswordResetByCode(boolean isSuccess) {
        if (isSuccess) {
            ActionQueue.getInstance().enqueue(new PasswordChangeNotifier(this));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_new_password);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the tagged fragment already exists and the intent is not read again.
        Fragment fragment = fm.findFragmentByTag("SetNPFragment");
        if (fragment == null) {
            Intent intent = getIntent();
            String account = intent.getStringExtra(ACCOUNT_EXTRA);
            String code = intent.getStringExtra(VERIFICATION_CODE_EXTRA);
            boolean isPhoneNumber = intent.getBooleanExtra(IS_PHONE_NUMBER_EXTRA, false);
            String token = intent.getStringExtra(TOKEN_EXTRA);
            String domain = intent.getStringExtra("domain");
            // A non-empty token always wins. A null or empty token, for example start(context,
            // domain, ""), takes the code path, and because start puts no account or code extras,
            // both are passed as null.
            if (!TextUtils.isEmpty(token)) {
                fragment = SetNewPasswordFragment.newInstanceWithToken(domain, token, this::onPasswordResetByToken);
            } else {
                // The code path passes null as the first argument and false for the fifth
                // argument.
                fragment = SetNewPasswordFragment.newInstance(null, account, code, isPhoneNumber, false,
                        this::onPasswordResetByCode);
            }

            fm.beginTransaction()
                    .add(R.id.fragment_container, fragment, "SetNPFragment")
                    .commit();
        }
    }
}
