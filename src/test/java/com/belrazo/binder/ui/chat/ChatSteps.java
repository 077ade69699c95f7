package com.belrazo.binder.ui.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContracts;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepwl.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.robolectric.shadows.ShadowActivity;

import parcel.ParcelUtils;
import standin.Host;

/** The opening steps the chat tests share. */
final class ChatSteps {

    private ChatSteps() {
    }

    /**
     * The signed-in user starts the conversation "Harbor Deal" and attaches a PDF of the device, named as
     * given, from the chat's add panel: she allows the media permissions, and the system's document picker
     * answers with the file. Returns the chat.
     */
    static Activity attachFileInNewConversation(Host host, String fileName) throws IOException {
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
        File picked = new File(chat.getCacheDir(), fileName);
        Files.write(picked.toPath(), "%PDF-1.4 pier budget".getBytes(StandardCharsets.UTF_8));
        Intent asked = new ActivityResultContracts.OpenMultipleDocuments().createIntent(chat, new String[]{"*/*"});
        shadowOf(chat).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        host.settle();
        return chat;
    }

    /** The board id of the workspace a chat shows. */
    static String boardOf(Activity chat) {
        return ((UserBinderVO) ParcelUtils.unwrap(chat.getIntent().getParcelableExtra("UserBinderVO")))
                .toUserBinder().getBoardId();
    }
}
