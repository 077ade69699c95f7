package com.belrazo.binder.ui.pageview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.contract.ActivityResultContracts;

import com.belrazo.mepsdk.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.robolectric.shadows.ShadowActivity;

import standin.Host;

/** The page tests' way in: a new workspace, its Files tab, and a file the user adds from the device. */
final class PageFiles {

    private PageFiles() {
    }

    /** Makes a workspace, opens its Files tab and adds a 40 x 30 blue picture; returns the workspace screen. */
    static Activity workspaceWithPicture(Host host, String name) throws Exception {
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        return workspaceWithFile(host, name, png.toByteArray());
    }

    /** Makes a workspace, opens its Files tab and adds a file with that content; returns the workspace screen. */
    static Activity workspaceWithFile(Host host, String name, byte[] content) throws Exception {
        host.tap("fab_home");
        host.tap("fab_new_conversation");
        host.tap("chat_type_new_group");
        host.type("et_topic", "Harbor launch plan");
        host.tap("Create");
        host.waitFor(2);
        Activity chat = host.top();
        host.tap(chat.getString(R.string.Files));
        host.waitFor(1);
        // Add panel > Files: the user allows media access and picks the file in the system's document picker.
        host.tap("btn_add_file");
        host.tap(chat.getString(R.string.Files));
        ShadowActivity.PermissionsRequest ask = shadowOf(chat).getLastRequestedPermission();
        shadowOf(chat.getApplication()).grantPermissions(ask.requestedPermissions);
        int[] allowed = new int[ask.requestedPermissions.length];
        Arrays.fill(allowed, PackageManager.PERMISSION_GRANTED);
        chat.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, allowed);
        host.settle();
        File picked = new File(chat.getCacheDir(), name);
        Files.write(picked.toPath(), content);
        Intent asked = new ActivityResultContracts.OpenMultipleDocuments().createIntent(chat, new String[]{"*/*"});
        shadowOf(chat).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        host.settle();
        return chat;
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
