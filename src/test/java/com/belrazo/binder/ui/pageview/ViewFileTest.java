package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.contract.ActivityResultContracts;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer2;
import com.belrazo.mepsdk.R;

import standin.Host;

/** D07: tapping an image file in the Files tab opens it in the page viewer, which shows its page and its actions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ViewFileTest {

    @Test
    public void aTappedImageFileOpensInThePageViewer() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "view-file-test"));
        host.tap("fab_home");
        host.tap("fab_new_conversation");
        host.tap("chat_type_new_group");
        host.type("et_topic", "Harbor launch plan");
        host.tap("Create");
        host.waitFor(2);
        Activity chat = host.top();
        host.tap(chat.getString(R.string.Files));
        host.waitFor(1);
        addFromDevice(host, chat, "Dock photo.png");

        host.tap("Dock photo.png");
        host.waitFor(2);

        Activity viewer = host.top();
        assertTrue(String.valueOf(viewer), viewer instanceof PagerActivity);
        BackgroundLayer2 page = find(viewer.getWindow().getDecorView(), BackgroundLayer2.class);
        Bitmap shown = ((BitmapDrawable) page.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
        assertEquals(Color.BLUE, shown.getPixel(20, 15));
        assertTrue(page.isShown());
        // the page actions panel over the page (it hides itself after 2 s): annotate is offered
        PageDetailActionPanel actions = viewer.findViewById(R.id.MX_PageDetail_ActionPanel);
        assertTrue(actions.isShown());
        assertNotNull(actions.findViewById(R.id.page_annotation));
    }

    private static <T extends View> T find(View v, Class<T> type) {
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

    /** Add panel > Files: the user allows media access and picks a picture in the system's document picker. */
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
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent asked = new ActivityResultContracts.OpenMultipleDocuments().createIntent(chat, new String[]{"*/*"});
        shadowOf(chat).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        host.settle();
    }
}
