package app.biometric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import androidx.fragment.app.FragmentActivity;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;

import app.signup.SignUpFragment;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.login.CodeBoxes;

import standin.Host;
import standin.core.Core;

/**
 * On a phone with a fingerprint enrolled, a new user signs up (from the forgotten-password page of an org that
 * lets clients sign themselves up) and turns fingerprint login on there; the org's idle timeout ends her session,
 * and on the login page her fingerprint signs her in again with the password the key store's key kept.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BiometricUnlockTest {

    @Test
    public void fingerprintSignsInAgainAfterTheIdleTimeout() throws Exception {
        Core.get().setOrgSetting("enable_client_self_signup", true);
        Core.get().setOrgTag("Session_Timeout_Interval", 20);
        Host host = loginPageWithFingerprint("a13-test");
        host.tap("text_forget_password");
        host.type("email_input_edit", "leo.park@example.com");
        host.tap("btn_next");
        String code = Core.get().sentCode("leo.park@example.com");
        CodeBoxes.enter(host, code);
        host.waitFor(2);
        host.tap("btn_next_verification");
        // The sign-up page shows its own step only: neither the code step's boxes nor the first step's Next;
        // its name field says what it takes.
        View signUp = ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag(SignUpFragment.TAG).requireView();
        assertFalse(signUp.findViewById(R.id.mx_verify_code).isShown() || signUp.findViewById(R.id.next_button).isShown());
        assertEquals(host.top().getString(R.string.Full_name),
                String.valueOf(((TextInputLayout) signUp.findViewById(R.id.til_first_name)).getHint()));
        host.type("et_first_name", "Leo Park");
        host.type("et_password", "Cedar,Lantern-39");  // a comma, as the kept login is split at commas
        host.tap("next_button_sign_up");
        host.back();  // the policies page the terms open
        host.tap(host.top().getString(R.string.Done));
        host.waitFor(2);
        // Use the fingerprint next time? OK, and the finger on the sensor.
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.biometric_enable_sensor_message)));
        host.tap(host.top().getString(R.string.button_ok));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        host.settle();
        String kept = host.top().getSharedPreferences("key_biometric_file_name", Context.MODE_PRIVATE).getAll().toString();
        assertTrue(kept, kept.contains("key_biometric_domain") && !kept.contains("Cedar,Lantern-39"));
        assertEquals(host.texts().toString(), "DashboardActivity", host.top().getClass().getSimpleName());

        // The app looks every 30 s: the idle session ends 20 to 50 s after its last use.
        host.waitFor(50);
        host.tap(host.top().getString(R.string.Yes));
        host.tap("btn_fingerprint_login");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        host.waitFor(2);

        assertEquals(host.texts().toString(), "DashboardActivity", host.top().getClass().getSimpleName());
        assertEquals(Core.get().userId("leo.park@example.com"), Core.get().signedInUser());
    }

    /** Fingerprint login was never turned on for this portal: the button says to log in with the password. */
    @Test
    public void fingerprintNotTurnedOnPointsToThePassword() throws Exception {
        Host host = loginPageWithFingerprint("a13-not-on");
        host.tap("btn_fingerprint_login");

        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.biometric_sensor_setting_message)));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    /** A phone with a fingerprint sensor, a finger enrolled and a screen lock; the app launched to its login page. */
    private static Host loginPageWithFingerprint(String out) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        Host host = Host.launch(new File(System.getProperty("build.dir", "target"), out));
        // login.steps up to the account's email
        for (String line : Files.readAllLines(Paths.get("stubs/host/standin/login.steps"), StandardCharsets.UTF_8)) {
            if (line.startsWith("type login_email")) {
                break;
            }
            host.step(line);
        }
        return host;
    }
}
