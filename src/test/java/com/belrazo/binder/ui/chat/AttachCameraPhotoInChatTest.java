package com.belrazo.binder.ui.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import app.image.CameraIntents;

import com.belrazo.mepwl.R;

import java.io.File;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;

/**
 * From the chat's add panel (Camera > Take photo) the user takes a photo: the camera writes it where the
 * app asked, and the photo is posted in the chat and stored as a file of the conversation.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AttachCameraPhotoInChatTest {

    @Test
    public void aTakenPhotoIsPostedAndStored() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c07-camera-test"));
        Activity chat = ChatSteps.addAllowingInNewConversation(host, host.top().getString(R.string.Camera), "Take photo");

        Intent camera = CameraIntents.createCameraIntent();
        Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        try (OutputStream out = chat.getContentResolver().openOutputStream(
                (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        host.waitFor(2);

        ChatSteps.assertOneFilePosted(host, chat);
    }
}
