package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContracts;

import com.belrazo.binder.ui.vo.UserBinderVO;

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

import com.belrazo.mepsdk.R;

import parcel.ParcelUtils;
import standin.Host;
import standin.core.Core;

/** D09: a file moved from its row's menu into a new folder made in the folder picker leaves the top level. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MoveFileTest {

    @Test
    public void aMovedFileIsHeldInItsNewFolder() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "move-file-test"));
        host.tap("fab_home");
        host.tap("fab_new_conversation");
        host.tap("chat_type_new_group");
        host.type("et_topic", "Harbor launch plan");
        host.tap("Create");
        host.waitFor(2);
        Activity chat = host.top();
        host.tap(chat.getString(R.string.Files));
        host.waitFor(1);
        addFromDevice(host, chat, "Pier budget.pdf");

        host.tap("iv_info");
        host.tap(chat.getString(R.string.Move_to));
        host.tap("btn_create_new_folder");
        host.type(chat.getString(R.string.Enter_Folder_Name), "Contracts");
        host.tap(chat.getString(R.string.Done));
        host.waitFor(1);
        host.tap("Contracts");
        host.tap(chat.getString(R.string.Move_here));
        host.waitFor(1);

        assertTrue(host.texts().toString(), host.texts().contains("Contracts"));
        assertFalse(host.texts().toString(), host.texts().contains("Pier budget.pdf"));
        String board = ((UserBinderVO) ParcelUtils.unwrap(chat.getIntent().getParcelableExtra("UserBinderVO")))
                .toUserBinder().getBoardId();
        String[] folders = Core.get().arrayValue(board, "", "folders");
        assertEquals(Arrays.toString(folders), 1, folders.length);
        String[] inside = Core.get().arrayValue(board, folders[0], "files");
        assertEquals(Arrays.toString(inside), 1, inside.length);
        assertEquals("Pier budget.pdf", Core.get().stringValue(board, inside[0], "name"));
    }

    /** Add panel > Files: the user allows media access and picks a file in the system's document picker. */
    private static void addFromDevice(Host host, Activity chat, String name) throws Exception {
        host.tap("btn_add_file");
        host.tap(chat.getString(R.string.Files));
        ShadowActivity.PermissionsRequest ask = shadowOf(chat).getLastRequestedPermission();
        shadowOf(chat.getApplication()).grantPermissions(ask.requestedPermissions);
        int[] allowed = new int[ask.requestedPermissions.length];
        Arrays.fill(allowed, PackageManager.PERMISSION_GRANTED);
        chat.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, allowed);
        host.settle();
        File picked = new File(chat.getCacheDir(), name);
        Files.write(picked.toPath(), "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
        Intent asked = new ActivityResultContracts.OpenMultipleDocuments().createIntent(chat, new String[]{"*/*"});
        shadowOf(chat).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        host.settle();
    }
}
