package app.files;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContracts;

import com.belrazo.binder.ui.chat.ChatSteps;
import com.belrazo.mepsdk.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.robolectric.shadows.ShadowActivity;

import standin.Host;

/** The files tests' way in: a new workspace's Files tab, and a file its user adds from the device. */
public final class DevicePicker {

    private DevicePicker() {
    }

    /** The user makes a group workspace and opens its Files tab; returns the workspace screen. */
    public static Activity newWorkspaceFiles(Host host) {
        ChatSteps.newConversation(host, "Harbor launch plan");
        host.waitFor(2);
        Activity chat = host.top();
        host.tap(chat.getString(R.string.Files));
        host.waitFor(1);
        return chat;
    }

    /** Adds a PDF with that name (see below). */
    static void addFromDevice(Host host, Activity chat, String name) throws Exception {
        addFromDevice(host, chat, name, "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
    }

    /** Add panel > Files: the user allows media access and picks a file in the system's document picker. */
    public static void addFromDevice(Host host, Activity chat, String name, byte[] content) throws Exception {
        host.tap("btn_add_file");
        host.tap(chat.getString(R.string.Files));
        pickFromDevice(host, chat, name, content);
    }

    /** After Files in an add panel: the user allows media access and picks the file in the document picker. */
    public static void pickFromDevice(Host host, Activity chat, String name, byte[] content) throws Exception {
        allowAskedPermissions(host, chat);
        File picked = new File(chat.getCacheDir(), name);
        Files.write(picked.toPath(), content);
        Intent asked = new ActivityResultContracts.OpenMultipleDocuments().createIntent(chat, new String[]{"*/*"});
        shadowOf(chat).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        host.settle();
    }

    /** The system asks for the permissions that screen requested; the user allows them. */
    public static void allowAskedPermissions(Host host, Activity screen) {
        ShadowActivity.PermissionsRequest ask = shadowOf(screen).getLastRequestedPermission();
        shadowOf(screen.getApplication()).grantPermissions(ask.requestedPermissions);
        int[] allowed = new int[ask.requestedPermissions.length];
        Arrays.fill(allowed, PackageManager.PERMISSION_GRANTED);
        screen.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, allowed);
        host.settle();
    }
}
