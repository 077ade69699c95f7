package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.belrazo.mepwl.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;

/**
 * A photo of the device, attached from the chat's add panel (Gallery > Photo, picked in the system's
 * photo picker), is posted in the chat and stored as a file of the conversation; tapping it opens it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AttachPhotoInChatTest {

    @Test
    public void aPickedPhotoIsPostedAndStored() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c07-photo-test"));
        Activity chat = ChatSteps.addAllowingInNewConversation(host, host.top().getString(R.string.Gallery), "Photo");

        File photo = new File(chat.getFilesDir(), "pier.jpg");  // the device's photo (the app copies it to its cache)
        Bitmap picture = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent asked = new ActivityResultContracts.PickMultipleVisualMedia().createIntent(chat,
                new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
        shadowOf(chat).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        host.waitFor(2);

        ChatSteps.assertOneFilePosted(host, chat);
        // Its row shows the photo (blue) once its fade-in has run.
        ImageView shown = chat.findViewById(R.id.iv_pic_src);
        Bitmap drawn = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
        shown.draw(new Canvas(drawn));
        host.waitFor(1);
        shown.draw(new Canvas(drawn));
        int middle = drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2);
        assertTrue(Integer.toHexString(middle), Color.blue(middle) > 200 && Color.red(middle) < 60 && Color.green(middle) < 60);
        // Tapping the photo opens it in the page viewer.
        host.tap("iv_pic_src");
        host.waitFor(2);
        assertEquals("PagerActivity", host.top().getClass().getSimpleName());
    }
}
