/*
 * Runs the system BiometricPrompt on API 28 and later to encrypt or decrypt a string with a cipher
 * that authentication unlocks. authenticate2 saves its arguments in fields, builds the prompt, and
 * links a CancellationSignal to the caller's onCancel. It then starts authentication with a crypto
 * object built from the value stored under keyName. PromptAuthCallback reads those fields when the
 * result arrives. In encrypt mode it saves the ciphertext and IV to the preferences file and
 * returns the ciphertext; in decrypt mode it returns the plaintext.
 */
package app.biometric;

import com.belrazo.mepsdk.R;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.Base64;

import app.core2.ApplicationDelegate;

import com.belrazo.util.Log;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Biometric Authenticator for API level 28+.
 */
public class BiometricPromptAuthenticator implements BiometricAuthenticator {
    private Activity activity;
    private FingerprintManager fingerprintManager;
    private BiometricPrompt prompt;
    /**
     * Recreated on each authenticate2 call; cancel() acts only on the latest one.
     */
    private CancellationSignal cancelSignal;
    /**
     * mode, data, keyName and callback hold the latest authenticate2 arguments and are read when
     * the result arrives, so only one authentication should run at a time.
     */
    private int mode = Cipher.ENCRYPT_MODE;
    private String data;
    private String keyName;
    private BiometricManager.AuthCallback callback;

    public BiometricPromptAuthenticator(Activity activity) {
        this.activity = activity;
        fingerprintManager = getFingerprintManager(activity);
    }

    /**
     * Caches the system service in the field; it may be null where the service is absent, which
     * isEnrolled treats as not enrolled.
     */
    private FingerprintManager getFingerprintManager(Context context) {
        if (fingerprintManager == null) {
            fingerprintManager = (FingerprintManager) context.getSystemService(FingerprintManager.class);
        }
        return fingerprintManager;
    }

    /**
     * Reads the value saved under keyName, which the encrypt path writes as the Base64 IV; returns
     * an empty string when nothing is saved.
     */
    private String readStoredValue() {
        PrefStore prefStore = new PrefStore(activity, "key_biometric_file_name");
        return prefStore.getValue(keyName, "");
    }

    @Override
    public void authenticate2(String keyName, int mode,
            String data, CancellationSignal cancel, BiometricManager.AuthCallback callback) {
        this.data = data;
        this.mode = mode;
        this.keyName = keyName;
        // The cancel argument is not used; this prompt gets a new signal.
        cancelSignal = new CancellationSignal();
        String message = activity.getString(R.string.bimoji_authentication_description_placeholder, ApplicationDelegate.getAppName());
        this.callback = callback;
        NoOpHelper.run();

        // The prompt is rebuilt on every call, with a title, the formatted description and a
        // negative button whose clicks run on the main executor.
        prompt = PromptBuilderFactory.createBuilder(activity).setTitle(activity.getResources().getString(R.string.biometric_dialog_title))
                .setDescription(message)
                .setNegativeButton(activity.getResources().getString(R.string.cancel),
                        activity.getMainExecutor(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling the signal also fires the listener below, which
                                // notifies the callback.
                                if (cancelSignal != null) cancelSignal.cancel();
                                else if (BiometricPromptAuthenticator.this.callback != null) {
                                    BiometricPromptAuthenticator.this.callback.onCancel();
                                }
                            }
                        }).build();
        // Registered before prompt.authenticate, so any later cancel, from the negative button or
        // from cancel(), reaches the callback as onCancel.
        cancelSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                BiometricPromptAuthenticator.this.callback.onCancel();
            }
        });

        // Setup failures are logged and reported to the callback.
        try {
            // The decode flag must match the URL_SAFE encoding used when the IV is saved;
            // ActionLabels turns these bytes and the mode into the crypto object that
            // authentication unlocks.
            ActionLabels labels = new ActionLabels();
            BiometricPrompt.CryptoObject cryptoObject = labels.createPromptCryptoObject(Base64.decode(readStoredValue(), Base64.URL_SAFE), mode);
            prompt.authenticate(cryptoObject, cancelSignal, activity.getMainExecutor(), new PromptAuthCallback());
        } catch (Exception e) {
            Log.w("BiometricPromptApi28", "", e);
            if (this.callback != null) {
                this.callback.onError(200, "");
            }
        }
    }

    @Override
    public void cancel() {
        // Only the first cancel takes effect; the signal's listener then sends onCancel.
        if (cancelSignal != null && !cancelSignal.isCanceled()) {
            cancelSignal.cancel();
        }
    }

    public boolean isEnrolled() {
        if (fingerprintManager != null) {
            return fingerprintManager.hasEnrolledFingerprints();
        }
        return false;
    }

    public boolean isFingerprintSupported() {
        // Checks the declared fingerprint system feature, not whether a sensor currently works.
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }

    /**
     * commit writes synchronously, so the result tells whether the value was stored; the file is
     * the one BiometricManager uses.
     */
    public boolean saveValue(String key, String value) {
        PrefStore prefStore = new PrefStore(activity, "key_biometric_file_name");
        return prefStore.setValue(key, value);
    }

    /**
     * Reads mode, data, keyName and callback from the enclosing instance when each event arrives,
     * not when it is created.
     */
    private class PromptAuthCallback extends BiometricPrompt.AuthenticationCallback {
        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);
            // Cancellation and lockout both become onCancel; every other code and its message go
            // to onError.
            if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED
                    || errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                callback.onCancel();
            } else {
                callback.onError(errMsgId, errString.toString());
            }
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            callback.onFailure();
        }

        /**
         * Every help hint is reported as onFailure, the same as a non-matching attempt.
         */
        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            super.onAuthenticationHelp(helpMsgId, helpString);
            callback.onFailure();
        }

        @Override
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            if (callback == null) {
                return;
            }

            // Without a crypto object there is no cipher to run, so the attempt counts as a
            // failure.
            if (result.getCryptoObject() == null) {
                callback.onFailure();
                return;
            }

            Cipher cipher = result.getCryptoObject().getCipher();
            // Decrypt path: data must be the Base64 URL_SAFE ciphertext returned by an earlier
            // encrypt, and the bytes become a String with the platform default charset, which
            // matches getBytes on encrypt.
            if (mode == Cipher.DECRYPT_MODE) {
                if (TextUtils.isEmpty(data)) {
                    callback.onFailure();
                    return;
                }

                try {
                    byte[] encrypted = Base64.decode(data, Base64.URL_SAFE);
                    byte[] decryptedData = cipher.doFinal(encrypted);
                    callback.onSuccess(new String(decryptedData));
                } catch (BadPaddingException | IllegalBlockSizeException e) {
                    Log.w("BiometricPromptApi28", "", e);
                    callback.onFailure();
                }
            } else {
            // Encrypt path: the ciphertext is saved under se_key_name and the IV under keyName,
            // where readStoredValue finds it next time. The second save is skipped if the first
            // fails, and either failure gives onFailure.
            try {
                byte[] encryptedData = cipher.doFinal(data.getBytes());
                byte[] ivData = cipher.getIV();
                String encrypted = Base64.encodeToString(encryptedData, Base64.URL_SAFE);
                    String ivString = Base64.encodeToString(ivData, Base64.URL_SAFE);
                    if (saveValue("se_key_name", encrypted) && saveValue(keyName, ivString)) {
                        // The caller gets the ciphertext and must pass it back as data for a later
                        // decrypt.
                        callback.onSuccess(encrypted);
                    } else {
                        callback.onFailure();
                    }
            } catch (BadPaddingException | IllegalBlockSizeException e) {
                Log.w("BiometricPromptApi28", "", e);
                    callback.onFailure();
            }
            }
        }
    }
}
