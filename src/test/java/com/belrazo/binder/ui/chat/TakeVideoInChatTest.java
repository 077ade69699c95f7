/*
 * Plays both the user and the device's camera app. A fake app is registered to answer
 * video-capture intents, and the chat's add panel is driven to Camera > Take video. The test then
 * writes a clip to the output the capture intent names and hands RESULT_OK back to the chat.
 * Finally it reads the board to check that a single file arrived with the expected page type.
 */
package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;

import app.core2.ApplicationDelegate;
import app.files.DevicePicker;
import app.image.CameraIntents;

import com.belrazo.mepwl.R;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * From the chat's add panel (Camera > Take video) the user records a video with the device's camera
 * app: it writes the clip where the app asked, and the clip is stored as a video file of the conversation.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TakeVideoInChatTest {

    @Test
    public void aRecordedVideoIsStored() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c07-take-video-test"));
        Activity chat = ChatSteps.newConversation(host, "Harbor Deal");
        // the device has a camera app that records video
        ComponentName cameraApp = new ComponentName("com.example.camera", "com.example.camera.Record");
        IntentFilter records = new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE);
        // Implicit activity starts resolve only to filters that carry the default category, so
        // without it the chat would find no camera app.
        records.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(chat.getPackageManager()).addActivityIfNotPresent(cameraApp);
        shadowOf(chat.getPackageManager()).addIntentFilterForActivity(cameraApp, records);

        host.tap("iv_addbutton");
        ChatSteps.tapAddEntry(host, chat.getString(R.string.Camera));
        host.tap("Take video");
        // Take video asks for runtime permissions first, and the flow only goes on to start the
        // camera once they are granted.
        DevicePicker.allowAskedPermissions(host, chat);

        // Robolectric's receiveResult matches this intent against the one the chat started to find
        // its pending request code.
        Intent camera = CameraIntents.createVideoIntent(new File(ApplicationDelegate.getLogDirectory(), "taken_video.mp4"));
        try (OutputStream out = chat.getContentResolver().openOutputStream(
                (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // 2048 zero bytes give the clip a nonempty body to upload.
            out.write(new byte[2048]);
        }
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        // The upload and server round trip finish within this wait.
        host.waitFor(2);

        String board = ChatSteps.boardOf(chat);
        String[] files = Core.get().arrayValue(board, "", "files");
        // The failure message lists the file ids, so a duplicate upload shows up.
        assertEquals(Arrays.toString(files), 1, files.length);
        String page = Core.get().stringValue(board, files[0], "first_page");
        assertEquals(30, Core.get().intValue(board, page, "page_type"));
        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
    }
}
