package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContracts;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepwl.R;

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

import parcel.ParcelUtils;
import standin.Host;
import standin.core.Core;

/** C07: a file from the device, attached from the chat's add panel, is posted in the chat and stored. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AttachFileInChatTest {

    @Test
    public void aFileAttachedInTheChatShowsThereAndIsStored() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c07-test"));
        host.tap("fab_home");
        host.tap("fab_new_conversation");
        host.tap("chat_type_new_group");
        host.type("et_topic", "Harbor Deal");
        host.tap("Create");
        host.tap("iv_addbutton");
        host.tap(host.top().getString(R.string.Files));
        // The system asks for the media permissions; the user allows them.
        Activity chat = host.top();
        ShadowActivity.PermissionsRequest ask = shadowOf(chat).getLastRequestedPermission();
        shadowOf(chat.getApplication()).grantPermissions(ask.requestedPermissions);
        int[] allowed = new int[ask.requestedPermissions.length];
        Arrays.fill(allowed, PackageManager.PERMISSION_GRANTED);
        chat.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, allowed);
        host.settle();

        // The system's document picker answers with the file the user chose.
        File picked = new File(chat.getCacheDir(), "Pier budget.pdf");
        Files.write(picked.toPath(), "%PDF-1.4 pier budget".getBytes(StandardCharsets.UTF_8));
        Intent asked = new ActivityResultContracts.OpenMultipleDocuments().createIntent(chat, new String[]{"*/*"});
        shadowOf(chat).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        host.settle();

        String board = ((UserBinderVO) ParcelUtils.unwrap(chat.getIntent().getParcelableExtra("UserBinderVO")))
                .toUserBinder().getBoardId();
        String[] files = Core.get().arrayValue(board, "", "files");
        assertEquals(Arrays.toString(files), 1, files.length);
        assertEquals("Pier budget.pdf", Core.get().stringValue(board, files[0], "name"));
        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.contains("Pier budget.pdf")));
    }
}
