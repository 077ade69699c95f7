package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/**
 * Asked to stamp a field, the user has no stamp yet: from the stamp list she adds one, a picture from her
 * library, cropped and named; the server keeps it and the list shows it; then she deletes it from its row's menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AddStampTest {

    @Test
    public void sheAddsAStampFromHerLibraryAndDeletesIt() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "add-stamp-test"));
        String me = Core.get().signedInUser();
        SignRequestSetup.openStampList(host, "Pier lease review", "Pier lease.pdf");
        Activity stamps = host.top();
        assertEquals("StampActivity", stamps.getClass().getSimpleName());

        host.tap(stamps.getString(R.string.Add_New_Stamp));
        host.tap("Choose from library");
        ShadowActivity.PermissionsRequest ask = shadowOf(stamps).getLastRequestedPermission();
        if (ask != null) {
            shadowOf(stamps.getApplication()).grantPermissions(ask.requestedPermissions);
            int[] allowed = new int[ask.requestedPermissions.length];
            Arrays.fill(allowed, PackageManager.PERMISSION_GRANTED);
            stamps.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, allowed);
            host.settle();
        }
        // The system's photo picker hands back her picture: a red seal on white paper.
        File picked = new File(stamps.getCacheDir(), "seal.png");
        Bitmap seal = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        seal.eraseColor(Color.WHITE);
        seal.setPixel(100, 100, Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            seal.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent asked = new ActivityResultContracts.PickVisualMedia().createIntent(stamps, new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
        shadowOf(stamps).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        host.settle();
        assertEquals("CropImageActivity", host.top().getClass().getSimpleName());
        host.tap("btn_done");
        host.waitFor(2);
        // Add New Stamp, laid over Select Stamp, hides it and takes its taps; its name field says what it takes.
        View page = FragmentManager.findFragment(host.top().findViewById(R.id.et_stamp_name)).requireView();
        assertTrue(page.getBackground() != null && page.isClickable());
        assertNotNull(((TextView) stamps.findViewById(R.id.et_stamp_name)).getHint());

        host.type("et_stamp_name", "Harbor seal");
        host.tap(stamps.getString(R.string.Add));
        host.waitFor(1);
        String[] kept = Core.get().arrayValue(me, "", "signature_stamps");
        assertEquals(1, kept.length);
        assertEquals("Harbor seal", Core.get().stringValue(me, kept[0], "name"));
        assertTrue(host.texts().toString(), host.texts().contains("Harbor seal"));
        // Its row is the picture, name, radio and More side by side, as high as what it shows.
        View row = com.belrazo.binder.ui.pageview.ViewFinder.rowOf(stamps.getWindow().getDecorView(), "Harbor seal");
        View radio = row.findViewById(R.id.rb_selected), more = row.findViewById(R.id.menu_more);
        assertTrue(row.getHeight() + " px", row.getHeight() <= 80 * stamps.getResources().getDisplayMetrics().density
                && radio.getParent() == more.getParent() && radio.getRight() <= more.getLeft()
                && row.findViewById(R.id.tv_stamp_name).getRight() <= radio.getLeft());

        host.tap(stamps.getString(R.string.More));
        host.tap("Delete");
        host.waitFor(1);
        assertEquals(0, Core.get().arrayValue(me, "", "signature_stamps").length);
        assertFalse(host.texts().toString(), host.texts().contains("Harbor seal"));
    }
}
