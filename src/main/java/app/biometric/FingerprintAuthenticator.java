/*
 * Runs FingerprintManager authentication behind a FingerprintDialogFragment to encrypt or decrypt
 * a string with a cipher that a fingerprint unlocks; BiometricManager picks it on API 23 to 27.
 * authenticate2 saves its arguments in fields and shows the dialog. It links dismissal and the
 * CancellationSignal both ways, then starts scanning with a crypto object built from the stored
 * IV. One shared FingerprintAuthCallback reads the fields, updates the dialog text and reports to
 * the AuthCallback. Results are stored under the same keys the prompt-based authenticator uses.
 */
package app.biometric;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.Base64;

import com.belrazo.util.Log;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Biometric Authenticator for API level 23+.
 */
public class FingerprintAuthenticator implements BiometricAuthenticator {
    private Activity activity;
    private FingerprintManager fingerprintManager;
    private FingerprintDialogFragment dialog;
    private CancellationSignal cancelSignal;
    private int mode = Cipher.ENCRYPT_MODE;
    private String data;
    private String keyName;
    private BiometricManager.AuthCallback callback;

    public FingerprintAuthenticator(Activity activity) {
        this.activity = activity;
        this.fingerprintManager = getFingerprintManager(activity);
    }

    private FingerprintManager getFingerprintManager(Context context) {
        if (fingerprintManager == null) {
            fingerprintManager = (FingerprintManager) context.getSystemService(FingerprintManager.class);
        }
        return fingerprintManager;
    }

    private String readStoredValue() {
        PrefStore prefStore = new PrefStore(activity, "key_biometric_file_name");
        return prefStore.getValue(keyName, "");
    }

    @Override
    public void authenticate2(String keyName, int mode, String data, CancellationSignal cancel, BiometricManager.AuthCallback callback) {
        this.data = data;
        this.mode = mode;
        this.keyName = keyName;
        this.callback = callback;

        // Encrypt mode uses the enrol message and blocks back-press and outside-touch dismissal;
        // decrypt mode allows them.
        if (mode == Cipher.ENCRYPT_MODE) {
            dialog = FingerprintDialogFragment.newInstance(FingerprintDialogFragment.MESSAGE_ENROLL);
            dialog.setCancelable(false);
        } else {
            dialog = FingerprintDialogFragment.newInstance(FingerprintDialogFragment.MESSAGE_NORMAL);
            dialog.setCancelable(true);
        }
        // Any dismissal cancels the signal, which stops the scan; only the dialog's cancel button
        // sends onCancel to the caller.
        dialog.setListener(new FingerprintDialogFragment.DialogListener() {
            @Override
            public void onDismissed() {
                // The isCanceled check ends the loop where the signal's listener dismisses the
                // dialog and the dismissal comes back here.
                if (cancelSignal != null && !cancelSignal.isCanceled()) {
                    cancelSignal.cancel();
                }
            }

            @Override
            public void onCancel() {
                if (FingerprintAuthenticator.this.callback != null) {
                    FingerprintAuthenticator.this.callback.onCancel();
                }
            }
        });
        dialog.show(activity.getFragmentManager(), "BiometricPromptApi23");

        // Uses the caller's signal, or a new one when it is null, and makes cancelling it close
        // the dialog.
        this.cancelSignal = cancel;
        if (cancelSignal == null) {
            cancelSignal = new CancellationSignal();
        }
        cancelSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        try {
            // The crypto object comes from ActionLabels, using the mode and the value saved under
            // keyName decoded as URL_SAFE Base64.
            ActionLabels labels = new ActionLabels();
            FingerprintManager manager = getFingerprintManager(activity);
            manager.authenticate(labels.createFingerprintCryptoObject(mode, Base64.decode(readStoredValue(), Base64.URL_SAFE)), cancelSignal,
                0, authCallback, null);
        } catch (Exception e) {
            // On any setup failure the dialog is closed and the caller gets onError with code 200
            // and an empty message.
            if (dialog != null) {
                dialog.dismissAllowingStateLoss();
            }
            callback.onError(200, "");
            Log.w("BiometricPromptApi23", "", e);
        }
    }

    @Override
    public void cancel() {
        // Only a visible dialog is dismissed; the dismissal then fires onDismissed, which cancels
        // the signal and stops the scan.
        if (dialog != null && dialog.isVisible()) {
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * False when the fingerprint service is unavailable.
     */
    public boolean isEnrolled() {
        if (fingerprintManager != null) {
            return fingerprintManager.hasEnrolledFingerprints();
        }
        return false;
    }

    public boolean isHardwareAvailable() {
        if (fingerprintManager != null) {
            return fingerprintManager.isHardwareDetected();
        }
        return false;
    }

    public boolean saveValue(String key, String value) {
        PrefStore prefStore = new PrefStore(activity, "key_biometric_file_name");
        return prefStore.setValue(key, value);
    }

    /**
     * One instance serves every call and reads the current fields, so a newer authenticate2 sends
     * results to its own callback.
     */
    private FingerprintManager.AuthenticationCallback authCallback = new FingerprintAuthCallback();

    private class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {
        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);
            Log.d("BiometricPromptApi23", "onAuthenticationError() called with: errorCode = [" + errMsgId + "], errString = [" + errString + "]");
            // Any error closes the dialog first; cancel and lockout become onCancel, and other
            // codes go to onError with the system message.
            if (dialog != null && dialog.isVisible()) {
                dialog.dismissAllowingStateLoss();
            }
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
            Log.d("BiometricPromptApi23", "onAuthenticationFailed() called");
            // The dialog shows the not-recognized text and stays open, since a mismatch does not
            // end the scan.
            if (dialog != null) {
                dialog.setState(FingerprintDialogFragment.STATE_FAILED);
            }
            callback.onFailure();
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            super.onAuthenticationHelp(helpMsgId, helpString);
            // Help code 1021 is ignored; any other hint is shown and reported like a failed
            // attempt.
            if (helpMsgId != 1021) {
                if (dialog != null) {
                    dialog.setState(FingerprintDialogFragment.STATE_FAILED);
                }
                callback.onFailure();
            }
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            // The success text appears before the cipher runs; the dialog is dismissed only after
            // the decryption, or both saves, succeed, and stays open otherwise.
            if (dialog != null) {
                dialog.setState(FingerprintDialogFragment.STATE_SUCCESS);
            }
            if (callback == null) {
                return;
            }

            if (result.getCryptoObject() == null) {
                callback.onFailure();
                return;
            }

            Cipher cipher = result.getCryptoObject().getCipher();
            // Decrypt path: data is the Base64 URL_SAFE ciphertext from an earlier encrypt; an
            // empty value is a failure.
            if (mode == Cipher.DECRYPT_MODE) {
                if (TextUtils.isEmpty(data)) {
                    callback.onFailure();
                    return;
                }

                try {
                    byte[] decryptedData = cipher.doFinal(Base64.decode(data, Base64.URL_SAFE));
                    if (dialog != null) {
                        dialog.dismissAllowingStateLoss();
                    }
                    callback.onSuccess(new String(decryptedData));
                } catch (BadPaddingException | IllegalBlockSizeException e) {
                    Log.w("BiometricPromptApi23", "", e);
                    callback.onFailure();
                }
            } else {
                // Encrypt path: the ciphertext goes under se_key_name and the IV under keyName for
                // the next decrypt; on success the caller receives the ciphertext.
                try {
                    byte[] encryptedData = cipher.doFinal(data.getBytes());
                    byte[] ivData = cipher.getIV();
                    String encrypted = Base64.encodeToString(encryptedData, Base64.URL_SAFE);
                    String ivString = Base64.encodeToString(ivData, Base64.URL_SAFE);

                    if (saveValue("se_key_name", encrypted) && saveValue(keyName, ivString)) {
                        if (dialog != null) {
                            dialog.dismissAllowingStateLoss();
                        }
                        callback.onSuccess(encrypted);
                    } else {
                        callback.onFailure();
                    }
                } catch (BadPaddingException | IllegalBlockSizeException e) {
                    Log.w("BiometricPromptApi23", "", e);
                    callback.onFailure();
                }
            }
        }
    }
}
