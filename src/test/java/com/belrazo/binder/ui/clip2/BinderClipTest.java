package com.belrazo.binder.ui.clip2;

import static org.junit.Assert.assertTrue;

import java.io.File;

import android.app.Activity;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import app.files.DevicePicker;
import com.belrazo.binder.ui.pageview.PageDetailActionPanel;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.mepsdk.R;
import standin.Host;

/** D06: the Files tab's add panel > Clip opens the page viewer ready to record a clip (its clip toolbar). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BinderClipTest {

    @Test
    public void clipOpensThePagesInClipMode() {
        // The device has a front camera (the clip's camera bubble).
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);

        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "d06-clip-test"));
        Activity chat = DevicePicker.newWorkspaceFiles(host);
        host.tap("btn_add_file");
        host.tap(chat.getString(R.string.Clip2));
        DevicePicker.allowAskedPermissions(host, chat);

        Activity pages = host.top();
        assertTrue(String.valueOf(pages), pages instanceof PagerActivity);
        PageDetailActionPanel panel = pages.findViewById(R.id.MX_PageDetail_ActionPanel);
        assertTrue(panel.isClipPanelShown());
    }
}
