package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer2;
import com.belrazo.mepsdk.R;

import standin.Host;

/**
 * Tapping an image file in the Files tab opens it in the page viewer, which shows its page and its actions;
 * its Record shows its error dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ViewFileTest {

    @Test
    public void aTappedImageFileOpensInThePageViewer() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "view-file-test"));
        Camera.CameraInfo front = new Camera.CameraInfo(); // a front camera: the panel's Record is enabled
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        PageFiles.workspaceWithPicture(host, "Dock photo.png");

        host.tap("Dock photo.png");
        host.waitFor(2);

        Activity viewer = host.top();
        assertTrue(String.valueOf(viewer), viewer instanceof PagerActivity);
        BackgroundLayer2 page = ViewFinder.find(viewer.getWindow().getDecorView(), BackgroundLayer2.class);
        Bitmap shown = ((BitmapDrawable) page.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
        assertEquals(Color.BLUE, shown.getPixel(20, 15));
        assertTrue(page.isShown());
        // the page actions panel over the page (it hides itself after 2 s): annotate is offered
        PageDetailActionPanel actions = viewer.findViewById(R.id.MX_PageDetail_ActionPanel);
        assertTrue(actions.isShown());
        assertNotNull(actions.findViewById(R.id.page_annotation));
        // Record (the panel brought back by a tap on the page): recording is not offered in the viewer, and its
        // error dialog says so
        AnnotatePageTest.tap(viewer, page, page.getWidth() / 2f, page.getHeight() / 2f);
        host.settle();
        host.tap("page_record");
        assertTrue(host.texts().toString(), host.texts().contains(viewer.getString(R.string.feature_unavailable)));
    }
}
