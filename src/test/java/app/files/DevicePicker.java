package app.files;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContracts;

import com.belrazo.mepsdk.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.robolectric.shadows.ShadowActivity;

import standin.Host;

/** The files tests' way to add a PDF to a workspace, as its user does. */
final class DevicePicker {

    private DevicePicker() {
    }

    /** Add panel > Files: the user allows media access and picks a file in the system's document picker. */
    static void addFromDevice(Host host, Activity chat, String name) throws Exception {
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
