package com.belrazo.binder.ui.search.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.binder.ui.pageview.ViewFinder;
import com.belrazo.mepsdk.R;

import app.chat.TestAccount;
import standin.Host;
import standin.core.Core;

/**
 * A client searches everything from the dashboard's search button; the search (GLOBAL_SEARCH, one per
 * result tab) finds their workspace by name, and his message and to-do that name it; each hit's row shows what it found,
 * as high as what it shows. Its filter narrows the search to a workspace and to what a person sent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ClientSearchTest {

    @Test
    public void dashboardSearchFindsTheClientsWorkspace() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "q01-client-test"),
                "stubs/host/standin/client-login.steps");
        TestAccount.newWorkspace("Tax Return 2026");
        String kickoff = TestAccount.newWorkspace("Kick-off").getBoardId();
        Core.get().sendAs("leo.marsh@example.com", "{\"type\":\"CREATE_COMMENT\",\"request_id\":\"q1\",\"object_id\":\""
                + kickoff + "\",\"data\":{\"text\":\"The tax forms are signed\"}}");
        Core.get().sendAs("leo.marsh@example.com", "{\"type\":\"CREATE_TODO\",\"request_id\":\"q2\",\"object_id\":\""
                + kickoff + "\",\"data\":{\"name\":\"Tax checklist\"}}");

        host.tap("btn_search_app");
        assertEquals("GlobalSearchActivity", host.top().getClass().getSimpleName());
        host.type("global_search_input", "tax");
        ((EditText) host.top().findViewById(R.id.global_search_input)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.settle();
        String workspaces = host.top().getString(R.string.Workspaces) + "(1)";
        host.tap(workspaces);
        host.waitFor(1);
        host.snapshot();
        assertTrue(host.texts().toString(), host.texts().contains(workspaces));
        // The list's head: the count of results beside the list's Filter.
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Filter_)));
        // The hit's row shows the workspace's name.
        assertTrue(host.texts().toString(), host.texts().contains("Tax Return 2026"));
        // The message's row: the workspace, then the sender's cover beside his name, time and text (a stack of
        // every view the adapter may bind was 546 px).
        host.tap(host.top().getString(R.string.Messages) + "(1)");
        float dp = host.top().getResources().getDisplayMetrics().density;
        View message = ViewFinder.rowOf(host.top().getWindow().getDecorView(), "The tax forms are signed");
        assertTrue(String.valueOf(message), message != null && message.getHeight() <= 96 * dp);
        host.tap(host.top().getString(R.string.Actions) + "(1)");
        View todo = ViewFinder.rowOf(host.top().getWindow().getDecorView(), "Tax checklist");
        assertTrue(String.valueOf(todo), todo != null && todo.getHeight() <= 96 * dp);

        // The filter's Shared in row opens the workspace picker, its bar at the top with its title; the workspace
        // picked there is the row's, and Apply searches again.
        // The result tabs' titles sit on one line.
        com.google.android.material.tabs.TabLayout tabs = host.top().findViewById(R.id.tab_layout);
        assertEquals(1, ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.tv_text)).getLineCount());
        host.tap("global_search_filter");
        // The filter's rows say what they pick.
        assertTrue(host.texts().toString(), host.texts().containsAll(java.util.Arrays.asList(
                host.top().getString(R.string.Search_Sent_By_Title), host.top().getString(R.string.Shared_in))));
        host.tap(host.top().getString(R.string.Any_Conversation));
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Workspaces)));
        int[] bar = new int[2];
        int[] list = new int[2];
        host.top().findViewById(R.id.toolbar).getLocationOnScreen(bar);
        host.top().findViewById(R.id.recyclerView).getLocationOnScreen(list);
        assertTrue("the picker's bar at " + bar[1] + ", its list at " + list[1], bar[1] < list[1]);
        View picked = ViewFinder.rowOf(host.top().getWindow().getDecorView(), "Tax Return 2026");
        assertTrue(String.valueOf(picked), picked != null && picked.getHeight() <= 72 * dp); // cover beside name and box
        host.tap("Tax Return 2026");
        // The selected strip shows the picked workspace's name on one line beside its remove control.
        TextView chip = host.top().findViewById(R.id.tv_name);
        assertTrue(chip.getLineCount() == 1 && ((android.widget.ImageView) host.top().findViewById(R.id.btn_remove)).getDrawable() != null);
        host.tap(host.top().getString(R.string.Done));
        assertTrue(host.texts().toString(), host.texts().contains("Tax Return 2026"));
        host.tap("btn_apply");
        host.waitFor(1);
        assertEquals("GlobalSearchActivity", host.top().getClass().getSimpleName());
        // Searched again within Tax Return 2026: Kick-off's to-do is left out.
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Actions) + "(0)"));
        // The search took the filter page's result (the picker's did not take its place): opened again, it
        // shows the workspace the search is now limited to.
        host.tap("global_search_filter");
        assertTrue(host.texts().toString(), host.texts().contains("Tax Return 2026"));
        assertFalse(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Any_Conversation)));
        // Cleared, its Sent by row opens the people picker, titled for it; Dana picked there is the row's, and Apply
        // searches again for what she sent (creator): Leo's message and to-do are left out.
        host.tap(host.top().getString(R.string.Clear_All));
        host.tap(host.top().getString(R.string.Any_User));
        assertEquals("InviteActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Search_Sent_By_Title)));
        host.tap("Dana Reyes");
        host.tap(host.top().getString(R.string.Done));
        assertTrue(host.texts().toString(), host.texts().contains("Dana Reyes"));
        host.tap("btn_apply");
        host.waitFor(1);
        assertEquals("GlobalSearchActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Messages) + "(0)"));
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Actions) + "(0)"));
    }
}
