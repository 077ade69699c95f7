package app.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import androidx.fragment.app.FragmentManager;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.common.InviteLinkHandler;
import app.meet.client.MEPClientInternal;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.login.CodeBoxes;
import standin.Host;
import standin.core.Core;
import standin.core.Integrations;

/**
 * A new user signs up from a member's business-card invitation: email, the code the server
 * mails, name and password, and is signed in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignupTest {

    @Test
    public void aNewUserSignsUpWithTheEmailedCode() throws Exception {
        Host host = Host.launch(new File(System.getProperty("build.dir", "target"), "a09-test"));
        String dana = openSignup(host);
        // The e-mail page, laid over the landing, hides it and takes its taps; its field says what it takes.
        View page = FragmentManager.findFragment(host.top().findViewById(R.id.edit_email_signup)).requireView();
        assertTrue(page.getBackground() != null && page.isClickable());
        assertTrue(host.texts().toString(), host.texts().contains("[] (" + host.top().getString(R.string.Email) + ")"));
        host.type("edit_email_signup", "mia.chen@example.com");
        host.tap("btn_continue");

        String code = Core.get().sentCode("mia.chen@example.com");
        CodeBoxes.enter(host, code);
        host.waitFor(2);
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Please_set_up_profile)));
        host.type("edit_full_name_signup", "Mia Chen");
        host.type("et_password", "Blue-Harbor-77");
        host.tap("btn_create_account");
        host.tap(host.top().getString(R.string.Continue));
        host.waitFor(2);

        assertEquals(host.texts().toString(), "DashboardActivity", host.top().getClass().getSimpleName());
        String mia = Core.get().signedInUser();
        assertEquals("mia.chen@example.com", Core.get().stringValue(mia, null, "email"));
        assertEquals("Mia Chen", Core.get().stringValue(mia, null, "name"));
        String[] relations = Core.get().arrayValue(mia, null, "relations");
        assertEquals(1, relations.length);
        assertEquals(dana, Core.get().stringValue(mia, relations[0], "user_id"));
    }

    /**
     * A new user taps Apple on the sign-up page and signs in with her Apple account on the SSO page; its way back
     * brings the ID token Apple signed, the app verifies it, asks for her name, and she is signed up and signed in.
     */
    @Test
    public void aNewUserSignsUpWithApple() throws Exception {
        Host host = Host.launch(new File(System.getProperty("build.dir", "target"), "a05-apple-signup"));
        Core.get().setOrgCapability("enable_apple_sign_in", true);
        openSignup(host);
        host.tap("btn_apple_signup");

        String domain = Uri.parse(InviteLinkHandler.buildQrInviteUrl("k", false)).getHost();
        String target = MEPClientInternal.getCustomUrlScheme() + "://" + domain + "?action=register&service=apple";
        String back = Integrations.appleSignIn(target, "iris.vale@example.com", "Iris Vale");
        host.top().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(back)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
        host.type("edit_full_name_signup", "Iris Vale");
        host.tap("btn_create_account");
        host.tap(host.top().getString(R.string.Continue));
        host.waitFor(2);

        assertEquals(host.texts().toString(), "DashboardActivity", host.top().getClass().getSimpleName());
        String iris = Core.get().signedInUser();
        assertEquals("iris.vale@example.com", Core.get().stringValue(iris, null, "email"));
        assertEquals("Iris Vale", Core.get().stringValue(iris, null, "name"));
    }

    /**
     * The way to the sign-up page from a fresh start: a member's business-card link (her quick-connect token),
     * Connect. Returns that member's (Dana's) user id.
     */
    public static String openSignup(Host host) throws Exception {
        host.tap("Agree");
        host.tap("Ok");
        String dana = openDanasCard(host);
        host.tap("business_card_connect");
        return dana;
    }

    /** A member's (Dana's) business-card link, her quick-connect token, opened on this device. Returns her user id. */
    public static String openDanasCard(Host host) throws Exception {
        String dana = Core.get().userId("dana.reyes@example.com");
        String answer = Core.get().sendAs("dana.reyes@example.com",
                "{\"type\":\"CREATE_QR_TOKEN\",\"request_id\":\"q1\",\"object_id\":\"" + dana + "\"}");
        String token = new JSONObject(answer.substring(answer.indexOf('{'))).getJSONObject("data").getString("qr_token");
        host.top().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(InviteLinkHandler.buildQrInviteUrl(token, false)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
        return dana;
    }
}
