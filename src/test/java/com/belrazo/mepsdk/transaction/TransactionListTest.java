package com.belrazo.mepsdk.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import com.belrazo.mepwl.R;
import com.github.mikephil.charting.charts.BarChart;
import com.belrazo.binder.ui.pageview.ViewFinder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.files.DevicePicker;
import standin.Host;
import standin.core.Core;

/**
 * The org's server gives the client, Leo, a transaction to approve (a transaction board: invoice
 * 1042 of Acme Supplies). His dashboard shows it among his action items; the row opens the
 * transactions list, which shows it as its card; a search for the vendor finds it; he opens it: it is
 * his to approve. He approves one with an integration behind it (the app posts his answer to its
 * callback_url), or declines it; on its page he attaches a file of his device from the + and sends a comment;
 * one the org's server cancels shows among the closed ones; he filters the list.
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
        // The card holds its two counts side by side, each badge as wide as its number.
        int[] first = new int[2];
        int[] second = new int[2];
        dashboard.findViewById(R.id.tv_count_1).getLocationOnScreen(first);
        dashboard.findViewById(R.id.tv_count_2).getLocationOnScreen(second);
        assertEquals(first[1], second[1]);
        View badge = dashboard.findViewById(R.id.tv_unread_count_1);
        assertTrue(badge.getWidth() + " px", badge.getWidth() <= 48 * dashboard.getResources().getDisplayMetrics().density);

        host.tap("layout_action_items");
        assertEquals("TransactionListActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("Acme Supplies"));
        assertTrue(host.texts().contains("1,200.00"));
        // The page starts with its bar, and the transaction's row shows whole, down to its amount.
        Activity list = host.top();
        int[] bar = new int[2];
        list.findViewById(R.id.toolbar).getLocationOnScreen(bar);
        assertEquals(0, bar[1]);
        View row = ViewFinder.rowOf(list.getWindow().getDecorView(), "1,200.00");
        Rect shown = new Rect();
        assertTrue(String.valueOf(row), row != null && row.getGlobalVisibleRect(shown) && shown.height() == row.getHeight());

        // He searches the list for the vendor: the search page (over the list) finds it.
        host.tap("More options");
        host.tap("Search");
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

    /** A transaction whose card carries a graph: its row in the list draws the graph as a bar chart of its two lines. */
    @Test
    public void aCardsGraphShowsAsAChart() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t07-graph"),
                "stubs/host/standin/client-login.steps");
        Core.get().addTransactionBoard("leo.marsh@example.com", "Invoice 1044", "[{\"id\":\"BB1\",\"title\":\"Invoice 1044\"},"
                + "{\"id\":\"MC1\",\"type\":\"graph\",\"model\":\"bar|columns\",\"graph\":{\"title\":\"Lines\","
                + "\"data\":[{\"label\":\"Parts\",\"value\":\"800\"},{\"label\":\"Labour\",\"value\":\"400\"}]}}]");
        host.waitFor(1);
        host.tap("layout_action_items");
        BarChart chart = ViewFinder.find(host.top().getWindow().getDecorView(), BarChart.class);
        assertTrue(String.valueOf(chart), chart != null && chart.isShown() && chart.getWidth() > 0);
        assertEquals(2, chart.getData().getEntryCount());
    }

    /** Leo approves it: the app tells the integration's server (the action's callback_url), and the step is done. */
    @Test
    public void approvingTellsTheIntegrationAndCompletesTheTransaction() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t07-approve"),
                "stubs/host/standin/client-login.steps");
        String board = openInvoiceWithIntegration(host);
        Activity details = host.top();
        host.tap(details.getString(R.string.Approve));
        host.waitFor(2);
        assertTrue(host.texts().toString(), host.texts().contains(details.getString(R.string.Approved)));
        assertTrue(host.texts().contains(details.getString(R.string.Completed)));
        String transaction = Core.get().arrayValue(board, "", "transactions")[0];
        assertEquals(30, Core.get().intValue(board, transaction, "status"));
        String[] callbacks = Core.get().arrayValue(board, transaction, "callbacks");
        assertEquals(1, callbacks.length);
        assertEquals("Button1", Core.get().stringValue(board, callbacks[0], "button_id"));
        assertEquals(Core.get().userId("leo.marsh@example.com"), Core.get().stringValue(board, callbacks[0], "user_id"));
    }

    /** He declines it: the integration hears Decline, and the step is recorded declined, not approved. */
    @Test
    public void decliningTellsTheIntegrationAndRecordsTheDecline() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t07-decline"),
                "stubs/host/standin/client-login.steps");
        String board = openInvoiceWithIntegration(host);
        Activity details = host.top();
        host.tap(details.getString(R.string.Decline));
        host.waitFor(2);
        assertTrue(host.texts().toString(), host.texts().contains(details.getString(R.string.Declined)));
        assertFalse(host.texts().toString(), host.texts().contains(details.getString(R.string.Approved)));
        String transaction = Core.get().arrayValue(board, "", "transactions")[0];
        String step = Core.get().arrayValue(board, transaction, "steps")[0];
        assertEquals("Button2", Core.get().stringValue(board, step, "click_btn_id"));
        String[] callbacks = Core.get().arrayValue(board, transaction, "callbacks");
        assertEquals(1, callbacks.length);
        assertEquals("Button2", Core.get().stringValue(board, callbacks[0], "button_id"));
    }

    /** On the transaction opened from his action items, he attaches a file of his device from the + and sends a comment. */
    @Test
    public void attachesAFileAndCommentsOnAnOpenedTransaction() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t07-comment"),
                "stubs/host/standin/client-login.steps");
        String board = Core.get().addTransactionBoard("leo.marsh@example.com", "Invoice 1042", ACME);
        host.waitFor(1);
        host.tap("layout_action_items");
        host.tap("Invoice 1042");
        host.waitFor(1);
        Activity details = host.top();
        host.tap("iv_addbutton");
        host.tap(details.getString(R.string.Files));
        DevicePicker.pickFromDevice(host, details, "Acme receipt.pdf", "%PDF-1.4 receipt".getBytes(StandardCharsets.UTF_8));
        host.waitFor(1);
        assertTrue("Acme receipt.pdf in " + host.texts(), host.texts().contains("Acme receipt.pdf"));
        assertEquals(1, Core.get().arrayValue(board, "", "files").length);

        host.type("et_input", "Paid by wire on Friday");
        host.tap("btn_send");
        host.waitFor(1);
        String[] comments = Core.get().arrayValue(board, "", "comments");
        assertEquals(Arrays.toString(comments), 1, comments.length);
        assertEquals("Paid by wire on Friday", Core.get().stringValue(board, comments[0], "text"));
        assertTrue(host.texts().toString(), host.texts().contains("Paid by wire on Friday"));
    }

    /** The org's server gives Leo invoice 1042 with an integration behind it (its callback_url); he opens its details. */
    private static String openInvoiceWithIntegration(Host host) {
        String board = Core.get().addTransactionBoard("leo.marsh@example.com", "Invoice 1042", ACME,
                Core.get().webUrl("/integrations/acme/callback"));
        host.waitFor(1);
        host.tap("layout_action_items");
        host.tap("Invoice 1042");
        host.waitFor(1);
        return board;
    }

    /** The org's server cancels one of his two transactions: it leaves the list and shows among the closed ones. */
    @Test
    public void aCanceledTransactionShowsInTheClosedList() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t07-closed"),
                "stubs/host/standin/client-login.steps");
        Core.get().addTransactionBoard("leo.marsh@example.com", "Invoice 1042", ACME);
        String birch = Core.get().addTransactionBoard("leo.marsh@example.com", "Invoice 1043", BIRCH);
        host.waitFor(1);
        host.tap("layout_action_items");
        Core.get().setTransactionStatus(birch, 50);
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains("Acme Supplies"));
        assertFalse(host.texts().toString(), host.texts().contains("Birch Logistics"));

        host.tap("btn_closed_transactions");
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains("Birch Logistics"));
        assertEquals(1, Collections.frequency(host.texts(), "Acme Supplies"));
        // Its row stands under the bar, not below an empty filter list.
        int[] at = new int[2];
        ViewFinder.rowOf(host.top().getWindow().getDecorView(), "Birch Logistics").getLocationOnScreen(at);
        assertTrue(at[1] + " px down", at[1] < host.top().getResources().getDisplayMetrics().heightPixels / 4);
    }

    /** He filters the list by currency: only the dollar invoice stays. */
    @Test
    public void filtersTheListByCurrency() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t07-filter"),
                "stubs/host/standin/client-login.steps");
        Core.get().addTransactionBoard("leo.marsh@example.com", "Invoice 1042", ACME);
        Core.get().addTransactionBoard("leo.marsh@example.com", "Invoice 1043", BIRCH);
        host.waitFor(1);
        host.tap("layout_action_items");
        host.tap("More options");
        host.tap("Filter");
        host.tap("layout_currency");
        host.tap("USD");
        host.tap("Navigate up"); // back to the filter page, which takes the choice
        // He starts an amount range, ".5" to 5000, and shows the results while the min is still "."
        host.tap("layout_amount");
        host.type("edit_amount_max", "5000");
        host.type("edit_amount_min", ".");
        host.tap("btn_show_result");
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains("Acme Supplies"));
        assertFalse(host.texts().toString(), host.texts().contains("Birch Logistics"));
        // The filter shows above the list, beside its count: USD there and in the card.
        assertEquals(host.texts().toString(), 2, Collections.frequency(host.texts(), "USD"));
    }

    private static final String ACME = "[{\"id\":\"BB1\",\"title\":\"Invoice 1042\",\"line1\":\"Acme Supplies\"},"
            + "{\"id\":\"BE1\",\"label\":\"Amount\",\"amount\":\"1,200.00\",\"currency\":\"USD\"}]";
    private static final String BIRCH = "[{\"id\":\"BB1\",\"title\":\"Invoice 1043\",\"line1\":\"Birch Logistics\"},"
            + "{\"id\":\"BE1\",\"label\":\"Amount\",\"amount\":\"310.00\",\"currency\":\"EUR\"}]";
}
