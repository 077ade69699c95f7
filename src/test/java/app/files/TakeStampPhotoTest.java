package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import app.image.CameraIntents;

import java.io.File;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/**
 * Asked to stamp a field, the user adds a stamp from her camera: Take photo opens the camera on the app's
 * picture file, the camera writes her photo there, the crop page takes it; named, the server keeps the stamp and the
 * list shows it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TakeStampPhotoTest {

    @Test
    public void sheAddsAStampFromHerCamera() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "take-stamp-photo-test"));
        SignRequestSetup.openStampList(host, "Pier lease review", "Pier lease.pdf");
        Activity stamps = host.top();

        host.tap(stamps.getString(R.string.Add_New_Stamp));
        host.tap("Take photo");
        DevicePicker.allowAskedPermissions(host, stamps);
        Intent camera = CameraIntents.createCameraIntent();
        // The camera writes her photo (a red seal on white paper) where the app asked it to.
        Bitmap seal = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        seal.eraseColor(Color.WHITE);
        seal.setPixel(100, 100, Color.RED);
        try (OutputStream out = stamps.getContentResolver().openOutputStream(
                (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            seal.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(stamps).receiveResult(camera, Activity.RESULT_OK, null);
        host.settle();
        assertEquals("CropImageActivity", host.top().getClass().getSimpleName());
        host.tap("btn_done");
        host.waitFor(2);

        host.type("et_stamp_name", "Dock seal");
        host.tap(stamps.getString(R.string.Add));
        host.waitFor(1);
        String me = Core.get().signedInUser();
        String[] kept = Core.get().arrayValue(me, "", "signature_stamps");
        assertEquals(1, kept.length);
        assertEquals("Dock seal", Core.get().stringValue(me, kept[0], "name"));
        assertTrue(host.texts().toString(), host.texts().contains("Dock seal"));
    }
}
