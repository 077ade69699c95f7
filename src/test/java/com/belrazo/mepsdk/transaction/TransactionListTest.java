package com.belrazo.mepsdk.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belrazo.mepwl.R;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * T07: the org's server gives the client, Leo, a transaction to approve (a transaction board: invoice
 * 1042 of Acme Supplies). His dashboard shows it among his action items; the row opens the
 * transactions list, which shows it as its card; a search for the vendor finds it; he opens it: it is
 * his to approve.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TransactionListTest {

    @Test
    public void findsAndOpensAPendingTransactionFromTheDashboard() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t07-test"),
                "stubs/host/standin/client-login.steps");
        Core.get().addTransactionBoard("leo.marsh@example.com", "Invoice 1042",
                "[{\"id\":\"BB1\",\"title\":\"Invoice 1042\",\"line1\":\"Acme Supplies\"},"
                        + "{\"id\":\"BE1\",\"label\":\"Amount\",\"amount\":\"1,200.00\",\"currency\":\"USD\"}]");
        host.waitFor(1);
        Activity dashboard = host.top();
        assertTrue(host.texts().toString(), host.texts().contains(dashboard.getString(R.string.Transaction)));

        host.tap("layout_action_items");
        assertEquals("TransactionListActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("Acme Supplies"));
        assertTrue(host.texts().contains("1,200.00"));

        // He searches the list for the vendor: the search page (over the list) finds it.
        host.tap("More options");
        host.tap("Transaction search");
        host.type("search_src_text", "acme");
        host.waitFor(1);
        assertEquals(host.texts().toString(), 2, Collections.frequency(host.texts(), "Acme Supplies"));
        host.tap("Invoice 1042");
        host.waitFor(1);
        // Its details: the step is Leo's to approve.
        assertEquals("MXStackActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("Invoice 1042"));
        assertTrue(host.texts().contains("Leo Marsh"));
        assertTrue(host.texts().contains(dashboard.getString(R.string.Approve)));
    }
}
