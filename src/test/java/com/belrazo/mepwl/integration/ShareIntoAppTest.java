/*
 * Checks the share flow from start to finish under Robolectric. A signed-in host gets a new
 * workspace. A PDF is written into the app's cache and started as an ACTION_SEND stream. The
 * workspace is picked by name, and its board is checked for exactly one file of that name.
 * allowAskedPermissions runs after each screen change, because the share screen and then the chat
 * may each request permissions before going on.
 */
package com.belrazo.mepwl.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.belrazo.mepsdk.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import app.chat.TestAccount;
import app.model.UserBinder;
import standin.Host;
import standin.core.Core;

/** A file shared from another app ("Share to" this app) goes, after picking a workspace, into that workspace. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareIntoAppTest {

    @Test
    public void aSharedFileUploadsIntoTheChosenWorkspace() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "d11-test"));
        UserBinder workspace = TestAccount.newWorkspace("Pier Works");
        host.settle();

        // Another app shares one of its files.
        Context app = host.top().getApplicationContext();
        File shared = new File(app.getCacheDir(), "Berth plan.pdf");
        Files.write(shared.toPath(), "%PDF-1.4 berth plan".getBytes(StandardCharsets.UTF_8));
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, not from an activity.
        app.startActivity(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
        allowAskedPermissions(host);
        // The workspace picker: the user picks where the file goes; its chat opens and asks for storage.
        host.tap("Pier Works");
        allowAskedPermissions(host);

        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        String board = workspace.getBoardId();
        // Reading the board's file list straight from the core shows that the upload reached the
        // server, not only the screen.
        String[] files = Core.get().arrayValue(board, "", "files");
        // Exactly one entry proves that the two permission grants did not upload the file twice;
        // the message lists the ids on failure.
        assertEquals(Arrays.toString(files), 1, files.length);
        assertEquals("Berth plan.pdf", Core.get().stringValue(board, files[0], "name"));
        assertTrue(host.texts().toString(), host.texts().contains("Berth plan.pdf"));
    }

    /** The system asks for the permissions the top screen requested; the user allows them. */
    private static void allowAskedPermissions(Host host) {
        Activity top = host.top();
        // This is null when the top screen asked for nothing, so the helper does nothing then.
        ShadowActivity.PermissionsRequest ask = shadowOf(top).getLastRequestedPermission();
        if (ask != null) {
            // The grant is made on the application's shadow first, so later permission checks by
            // the app pass.
            shadowOf(top.getApplication()).grantPermissions(ask.requestedPermissions);
            int[] allowed = new int[ask.requestedPermissions.length];
            Arrays.fill(allowed, PackageManager.PERMISSION_GRANTED);
            // Replays the system dialog's answer with every asked permission granted, under the
            // screen's own request code.
            top.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, allowed);
            // Lets the work the callback started finish before the test reads the screen.
            host.settle();
        }
    }
}
