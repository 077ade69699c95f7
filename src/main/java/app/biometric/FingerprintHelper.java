/*
 * Drives fingerprint enrolment and login on top of BiometricManager. Enrolment runs
 * enableFingerprint, a confirmation dialog, hardware and enrolment checks, then an encrypt of
 * email, password and fallback type; the ciphertext, domain and user id are then stored. Login
 * runs performFingerprintLogin: for an enabled domain it decrypts the stored ciphertext and splits
 * it back into three parts for the FingerprintCallback. StateHolder states are set around the
 * login prompt. removeDomainData prunes stored ids and domains without needing an instance.
 */
package app.biometric;

import com.belrazo.mepsdk.R;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import app.common.StateHolder;
import app.config.FeatureFlags;
import app.core2.ApplicationDelegate;
import dialog.AlertDialogBuilder;
import app.task.DeviceHelper;

import com.belrazo.util.Log;

import javax.crypto.Cipher;

public class FingerprintHelper {
    private BiometricManager manager;
    private Activity activity;

    public interface FingerprintCallback {
        void onSuccess(String domain, String email, String password, int fallbackType);
        void onFailure();
    }

    public FingerprintHelper(Activity landingActivity) {
        this.activity = landingActivity;
        manager = new BiometricManager(activity);
    }

    private void authenticateForLanding(final String domain, final FingerprintCallback callback) {
        Log.d("BiometricPromptHelper", "checkFingerprintLanding: authenticate");
        // Uses the domain as the key name and its stored ciphertext as data; a domain with no
        // saved password gives an empty value, which the authenticator reports as a failure.
        manager.authenticate(domain, Cipher.DECRYPT_MODE, manager.getStoredPassword(domain),
                new BiometricManager.AuthCallback() {
            @Override
            public void onSuccess(String data) {
                Log.i("BiometricPromptHelper", "onSucceeded: ");
                // The email ends at the first comma and the fallback type follows the last one,
                // so the password may itself contain commas.
                int first = data.indexOf(',');
                int last = data.lastIndexOf(',');
                String[] datas = {data.substring(0, first), data.substring(first + 1, last), data.substring(last + 1)};
                StateHolder.getInstance().setState(2);
                if (callback != null) {
                    callback.onSuccess(domain, datas[0], datas[1], Integer.parseInt(datas[2]));
                }
            }

            @Override
            public void onFailure() {
                Log.w("BiometricPromptHelper", "onFailed: ");
            }

            @Override
            public void onCancel() {
                Log.i("BiometricPromptHelper", "onCancel: ");
                StateHolder.getInstance().setState(5);
            }

            @Override
            public void onError(int errorCode, String errMsg) {
                Log.w("BiometricPromptHelper", "onError: code={}, reason={}", errorCode, errMsg);
            }
        });
        // Set after the request is issued; a setup error is reported synchronously before this
        // line runs.
        StateHolder.getInstance().setState(1);
    }

    /**
     * Passes userId as the email and token as the password to enrollFingerprint; missing hardware
     * or enrolled fingerprints give onFailure.
     */
    private void checkAndRun(String domain, String userId, String token, int fallback, FingerprintCallback callback) {
        Log.i("BiometricPromptHelper", "checkP: biometric setting enabled");
        boolean hasHardware = manager.isHardwareDetected();
        if (hasHardware) {
            Log.d("BiometricPromptHelper", "checkP: hardware enabled");
            if (manager.hasEnrolledFingerprints()) {
                Log.d("BiometricPromptHelper", "checkP: fingerprint enrolled");
                enrollFingerprint(domain, userId, token, fallback, callback);
            } else {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        } else {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * In single-account mode the domain argument is replaced by the string resource
     * profile_title_server_address. Entries equal to the domain plus pure_sso_login_user_id or
     * hybrid_sso_login_user_id are dropped, and the domain is removed from the enrolled list;
     * other non-empty entries are kept. Example: ids ,aX,apure_sso_login_user_id with domain a
     * become ,aX, and domains a,b become ,b.
     */
    public static void removeDomainData(Context context, String domain) {
        String m_domain = domain;
        if (!DeviceHelper.isMultiAccountMode()) {
            m_domain = ApplicationDelegate.getString2(R.string.profile_title_server_address);
        }
        if (TextUtils.isEmpty(m_domain)) {
            return;
        }

        PrefStore prefStore = new PrefStore(context, "key_biometric_file_name");
        String userIds = prefStore.getValue("key_biometric_user_id", "");
        if (!TextUtils.isEmpty(userIds)) {
            String[] uIds = userIds.split(",");
            StringBuilder sb = new StringBuilder();
            for (String id : uIds) {
                if (id.equals(m_domain + "pure_sso_login_user_id") || id.equals(m_domain + "hybrid_sso_login_user_id")) {
                    String domains = prefStore.getValue("key_biometric_domain", "");
                    if (!TextUtils.isEmpty(domains)) {
                        String[] oldDomains = domains.split(",");
                        StringBuilder sb3 = new StringBuilder();
                        for (String oldDomain : oldDomains) {
                            if (!TextUtils.isEmpty(oldDomain) && !oldDomain.equals(m_domain)) {
                                sb3.append("," + oldDomain);
                            }
                        }
                        prefStore.setValue("key_biometric_domain", sb3.toString());
                    }
                } else {
                    if (!TextUtils.isEmpty(id)) {
                        sb.append("," + id);
                    }
                }
            }
            prefStore.setValue("key_biometric_user_id", sb.toString());
        }
    }

    private void enrollFingerprint(final String domain, final String email, String password, int fallbackType, final FingerprintCallback callback) {
        // An empty password, or an unavailable manager, returns without calling the callback.
        if (TextUtils.isEmpty(password)) {
            return;
        }
        if (manager.isAvailable()) {
            Log.d("BiometricPromptHelper", "setP: authenticate");
            // The field order must match the split in authenticateForLanding: email first,
            // fallback type last, password between them.
            String plain = email + "," + password + "," + fallbackType;
            manager.authenticate(domain, Cipher.ENCRYPT_MODE, plain, new BiometricManager.AuthCallback() {
                @Override
                public void onSuccess(String data) {
                    Log.i("BiometricPromptHelper", "onSucceeded: ");
                    // The ciphertext is saved first, then the domain is enabled and the user
                    // recorded, so the domain is listed only after its password is stored.
                    manager.savePassword(domain, data);
                    manager.addDomain(domain);
                    manager.saveUserId(domain, email);
                    if (callback != null) {
                        callback.onFailure();
                    }
                }

                @Override
                public void onFailure() {
                    // A non-matching attempt only logs, as the prompt stays open.
                    Log.w("BiometricPromptHelper", "onFailed: ");
                }

                @Override
                public void onCancel() {
                    Log.i("BiometricPromptHelper", "onCancel: listener={}", callback);
                    if (callback != null) {
                        callback.onFailure();
                    }
                }

                @Override
                public void onError(int errorCode, String errMsg) {
                    Log.w("BiometricPromptHelper", "onError: code={}, reason={}", errorCode, errMsg);
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            });
        }
    }

    private void showEnrollDialog(final String domain, final String email, final String token,
            final int fallbackType, final FingerprintCallback callback) {
        // Not cancelable, so the user must choose OK, which runs the checks and enrolment, or
        // Cancel, which reports onFailure.
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.withTitle(R.string.app_name)
            .withMessage(R.string.biometric_enable_sensor_message)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkAndRun(domain, email, token, fallbackType, callback);
                }
            }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        }).setCancelable(false);
        builder.display();
    }

    public boolean isFingerprintAvailable() {
        // Needs both the feature flag and full availability; the null check keeps isAvailable from
        // running on a missing manager.
        return FeatureFlags.getInstance().getBoolean(R.bool.feature_flag_enable_fingerprint)
                && manager != null && manager.isAvailable();
    }

    public void cancel() {
        if (manager != null) {
            manager.cancel();
        }
    }

    public void enableFingerprint(String domain, String email, String token, int fallbackType, FingerprintCallback callback) {
        // Same flag and availability test as isFingerprintAvailable; when it fails, the caller
        // gets onFailure and no dialog is shown.
        if (FeatureFlags.getInstance().getBoolean(R.bool.feature_flag_enable_fingerprint)
                && manager.isAvailable()) {
            showEnrollDialog(domain, email, token, fallbackType, callback);
        } else {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    public boolean isDomainEnabled(String domain) {
        // A domain counts only when fingerprint login is also available on the device.
        return isFingerprintAvailable() && manager.isDomainEnabled(domain);
    }

    public void performFingerprintLogin(Context context, String domain, FingerprintCallback callback) {
        Log.d("BiometricPromptHelper", "performFingerprint(), domain={}", domain);
        // An enabled domain with no hardware or enrolled fingerprints does nothing; a domain that
        // is not enabled shows the hint dialog.
        if (manager != null && isDomainEnabled(domain)) {
            if (manager.isHardwareDetected() && manager.hasEnrolledFingerprints()) {
                authenticateForLanding(domain, callback);
            }
        } else {
            showEnableHint(context);
        }
    }

    public void showEnableHint(Context context) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.withTitle(R.string.hybrid_sso_login_by_password)
            .withMessage(R.string.biometric_sensor_setting_message)
            .setPositiveButton(R.string.button_close, null);
        builder.display();
    }
}
