/*
 * Chooses a biometric authenticator by API level and wraps it with availability checks and
 * bookkeeping in a private preferences file. Callers check isAvailable or the individual checks,
 * then call authenticate. Enrolled domains are kept as a comma-joined string and user ids as
 * domain-prefixed entries, with one encrypted password per domain-suffixed key. FingerprintHelper
 * reads and rewrites these values around each enrolment and login.
 */
package app.biometric;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.CancellationSignal;

import app.util.StringUtils;

/**
 * Manage biometric functionalities.
 */
public class BiometricManager {
    private Activity activity;
    /**
     * Stays null below API 23; every query below checks the version first, so it is cast only when
     * it was set.
     */
    private BiometricAuthenticator authenticator;
    private PrefStore prefs;

    public interface AuthCallback {
        void onSuccess(String data);
        void onFailure();
        void onCancel();
        void onError(int errCode, String errMsg);
    }

    public BiometricManager(Activity activity) {
        this.activity = activity;
        prefs = new PrefStore(activity, "key_biometric_file_name");
        // These version branches must match those in hasEnrolledFingerprints and
        // isHardwareDetected, which cast the authenticator to the type chosen here.
        if (isPieOrLater()) {
            authenticator = new BiometricPromptAuthenticator(activity);
        } else if (isMarshmallowOrLater()) {
            authenticator = new FingerprintAuthenticator(activity);
        }
    }

    private static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private static boolean isPieOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * A fresh signal is passed on each call; the prompt-based authenticator makes its own instead,
     * so cancelling goes through cancel().
     */
    public void authenticate(String keyName, int mode,
            String data, AuthCallback callback) {
        authenticator.authenticate2(keyName, mode, data, new CancellationSignal(), callback);
    }

    public void cancel() {
        if (authenticator != null) {
            authenticator.cancel();
        }
    }

    /**
     * Exact match against the comma-separated list; an empty stored list gives false, and empty
     * entries from a leading comma never match a non-empty domain.
     */
    public boolean isDomainEnabled(String domain) {
        String domains = prefs.getValue("key_biometric_domain", "");
        if (StringUtils.isNullOrEmpty(domains)) {
            return false;
        }

        String[] ds = domains.split(",");
        for (int i = 0; i < ds.length; ++i) {
            if (ds[i].equals(domain)) return true;
        }
        return false;
    }

    /**
     * Returns the Base64 ciphertext saved by savePassword, or an empty string if none was saved
     * for the domain.
     */
    public String getStoredPassword(String domain) {
        return prefs.getValue("key_biometric_password" + domain, "");
    }

    public boolean hasEnrolledFingerprints() {
        if (isPieOrLater()) {
            return ((BiometricPromptAuthenticator) authenticator).isEnrolled();
        } else if (isMarshmallowOrLater()) {
            return ((FingerprintAuthenticator) authenticator).isEnrolled();
        }
        return false;
    }

    public boolean isAvailable() {
        // The version check comes first, so the casts in the later checks are not reached below
        // API 23; hardware, enrolment and a secure lock screen must all pass.
        return isMarshmallowOrLater() && isHardwareDetected() && hasEnrolledFingerprints() && isKeyguardSecure2();
    }

    /**
     * Check whether the hardware exists.
     * @return true if the hardware is available and false otherwise.
     */
    public boolean isHardwareDetected() {
        if (isPieOrLater()) {
            return ((BiometricPromptAuthenticator) authenticator).isFingerprintSupported();
        } else if (isMarshmallowOrLater()) {
            return ((FingerprintAuthenticator) authenticator).isHardwareAvailable();
        }
        return false;
    }

    public boolean isKeyguardSecure2() {
        // Asks the keyguard service whether a secure device lock is set.
        KeyguardManager km = (KeyguardManager)activity.getSystemService(Context.KEYGUARD_SERVICE);
        if (km.isKeyguardSecure()) {
            return true;
        }
        return false;
    }

    public void saveUserId(String domain, String email) {
        // Any entry starting with the domain, and not with a longer enrolled domain, is replaced,
        // so one user per domain. Example: ",aX"
        // with domain a and email Y becomes ",aY".
        String user_ids = prefs.getValue("key_biometric_user_id", "");
        // The first save stores the bare pair, for example domain a and email X give aX;
        // otherwise, for example, stored aX with domain b and email Z gives ,aX,bZ.
        if (StringUtils.isNullOrEmpty(user_ids)) {
            user_ids = domain + email;
        } else {
            String[] us = user_ids.split(",");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < us.length; ++i) {
                if (!us[i].startsWith(domain) || startsWithLongerDomain(us[i], domain)) {
                    sb.append("," + us[i]);
                }
            }
            sb.append("," + domain + email);
            user_ids = sb.toString();
        }
        prefs.setValue("key_biometric_user_id", user_ids);
    }

    /**
     * Example: with enrolled domains a,ab, entry abQ and domain a give true, because ab is longer,
     * starts with a and prefixes the entry, so that user id survives a save for a.
     */
    private boolean startsWithLongerDomain(String entry, String domain) {
        String[] ds = prefs.getValue("key_biometric_domain", "").split(",");
        for (int i = 0; i < ds.length; ++i) {
            if (ds[i].length() > domain.length() && ds[i].startsWith(domain)
                    && entry.startsWith(ds[i])) {
                return true;
            }
        }
        return false;
    }

    public void addDomain(String domain) {
        // Duplicates are skipped, so each domain appears once; otherwise it is appended after a
        // comma, or stored alone when the list is empty.
        if (isDomainEnabled(domain)) {
            return;
        }

        String domains = prefs.getValue("key_biometric_domain", "");
        if (!StringUtils.isNullOrEmpty(domains)) {
            domains += "," + domain;
        } else {
            domains = domain;
        }
        prefs.setValue("key_biometric_domain", domains);
    }

    /**
     * Written under the domain-suffixed key that getStoredPassword reads; an existing value is
     * overwritten.
     */
    public void savePassword(String domain, String password) {
        prefs.setValue("key_biometric_password" + domain, password);
    }
}
