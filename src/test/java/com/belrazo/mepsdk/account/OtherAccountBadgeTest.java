package com.belrazo.mepsdk.account;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.model.AccountEntity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.login.SecondPortalAccountTest;
import standin.Host;
import standin.core.Core;

/**
 * Leo, a client, also signs in to Sam's portal (Northwind Trading) on his phone. A message comes in for that
 * account while Leo is back in his own: his dashboard's profile badge counts it. In the Northwind account he logs
 * that account out on its Account tab: it leaves the phone, and the app switches to his own account, still signed in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OtherAccountBadgeTest {

    @Test
    public void badgeCountsTheOtherAccountsUnreadAndLoggingItOutSwitchesBack() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "a14-account-badge"),
                "stubs/host/standin/client-login.steps");
        String leo = Core.get().signedInUser();
        String home = SecondPortalAccountTest.homeDomain();
        String launch = SecondPortalAccountTest.addSecondPortal(host);
        // Dana, invited to Sam's workspace, writes there: one unread for the Northwind account.
        Core.get().sendAs(SecondPortalAccountTest.SAM, "{\"type\":\"BOARD_INVITE\",\"request_id\":\"b1\",\"object_id\":\""
                + launch + "\",\"data\":{\"emails\":[\"dana.reyes@example.com\"]}}");
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_COMMENT\",\"request_id\":\"b2\",\"object_id\":\""
                + launch + "\",\"data\":{\"text\":\"Launch moved to Friday\"}}");

        SecondPortalAccountTest.openTimelineLink(host, home);
        assertEquals(leo, Core.get().signedInUser());
        assertEquals("DashboardActivity", host.top().getClass().getSimpleName());
        TextView badge = host.top().findViewById(R.id.tv_account_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        // Back in the Northwind account, he logs it out: his own account takes over, still signed in.
        SecondPortalAccountTest.openTimelineLink(host, SecondPortalAccountTest.SECOND);
        String sam = Core.get().userId(SecondPortalAccountTest.SAM);
        assertEquals(sam, Core.get().signedInUser());
        host.tap(host.top().getString(R.string.Account));
        host.tap(host.top().getString(R.string.Log_Out));
        host.tap(host.top().getString(R.string.Log_Out));  // the confirmation
        host.waitFor(2);
        assertEquals(leo, Core.get().signedInUser());
        assertEquals(host.texts().toString(), "DashboardActivity", host.top().getClass().getSimpleName());
        // The Northwind account has left the phone's accounts; his own is the one left.
        assertEquals(java.util.List.of(leo), AccountManager.getInstance().getAccountList().stream()
                .map(AccountEntity::getUserId).collect(java.util.stream.Collectors.toList()));
    }
}
