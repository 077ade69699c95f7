/*
 * Adds one PDF to a new workspace and picks Download from the file row's menu. It then checks two
 * sides. On the server, exactly one view token exists, and its first item is the file's original
 * resource. In the shadowed DownloadManager, exactly one request exists, with a URI built from
 * that token and a title and destination built from the file's name.
 */
package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;

import com.belrazo.binder.ui.chat.ChatSteps;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDownloadManager;

import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/**
 * A file row's Download of an uploaded file (no annotations) asks the server for a link to the file as it was
 * uploaded (a view token naming its original resource) and hands that link to the system's download manager, which
 * saves it to Downloads under the file's name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DownloadFileTest {

    @Test
    public void downloadHandsTheServersLinkToTheDownloadManager() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "download-file-test"));
        Activity chat = DevicePicker.newWorkspaceFiles(host);
        DevicePicker.addFromDevice(host, chat, "Pier budget.pdf");

        host.tap("iv_info");
        host.tap(chat.getString(R.string.Download));
        host.waitFor(1);

        // The board comes from the chat screen, and files[0] is the only file, the one just added.
        String board = ChatSteps.boardOf(chat);
        String file = Core.get().arrayValue(board, "", "files")[0];
        String[] links = Core.get().arrayValue(board, "", "view_tokens");
        // Any count other than one fails here, with the tokens printed.
        assertEquals(Arrays.toString(links), 1, links.length);
        // The token must name the file as uploaded: its items[0] equals the file's
        // original_resource.
        assertEquals(Core.get().stringValue(board, file, "original_resource"),
                Core.get().arrayValue(board, links[0], "items")[0]);

        // Robolectric's shadow records each enqueued request rather than fetching it, so the
        // request can be read back here.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) chat.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        String link = String.valueOf(shadowOf(request).getUri());
        // The expected link joins the token's url, the fixed "/download?type=original&t=" and the
        // token. For example, url U and token T give U/download?type=original&t=T.
        assertEquals(Core.get().stringValue(board, links[0], "url") + "/download?type=original&t="
                + Core.get().stringValue(board, links[0], "token"), link);
        assertEquals("Pier budget.pdf", String.valueOf(shadowOf(request).getTitle()));
        // Only the end of the path is checked, so any root before /Download/ passes.
        assertTrue(String.valueOf(shadowOf(request).getDestination()),
                String.valueOf(shadowOf(request).getDestination()).endsWith("/Download/Pier budget.pdf"));
    }
}
