/*
 * Drives the chat's Gallery > Video path end to end: a signed-in Host opens a new conversation and
 * taps the add panel entries, then the test hands the chat a picker result pointing at a local
 * file, waits, and reads the stored conversation back through Core. The checks cover the server
 * side (one file, its name, its first page's type) and that the chat is still the top activity
 * afterwards.
 */
package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.belrazo.mepwl.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * A video of the device, attached from the chat's add panel (Gallery > Video, picked in the system's
 * photo picker), is stored as a file of the conversation under its name, as a video page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AttachVideoInChatTest {

    @Test
    public void aPickedVideoIsPostedAndStored() throws Exception {
        // Each test writes under its own folder in the build directory (the build.dir property, or
        // "target" when unset), apart from the other tests' folders.
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c07-video-test"));
        Activity chat = ChatSteps.addAllowingInNewConversation(host, host.top().getString(R.string.Gallery), "Video");

        File video = new File(chat.getCacheDir(), "pier walk.mp4");
        // The content is 2048 zero bytes, not a playable video; the checks read only the stored
        // name, which must keep its space.
        Files.write(video.toPath(), new byte[2048]);
        // The intent is built with the single-item PickVisualMedia contract and a VideoOnly
        // request, so it matches the request the chat launched and receiveResult can route the
        // answer to it.
        Intent asked = new ActivityResultContracts.PickVisualMedia().createIntent(chat,
                new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE).build());
        shadowOf(chat).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        host.waitFor(2);

        String board = ChatSteps.boardOf(chat);
        String[] files = Core.get().arrayValue(board, "", "files");
        assertEquals(Arrays.toString(files), 1, files.length);
        assertEquals("pier walk.mp4", Core.get().stringValue(board, files[0], "name"));
        String page = Core.get().stringValue(board, files[0], "first_page");
        assertEquals(30, Core.get().intValue(board, page, "page_type"));
        // Storing the video leaves the user in the chat; no viewer opens, unlike a tapped photo.
        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
    }
}
