package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContracts;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import com.belrazo.binder.ui.player.PlayerActivity;
import com.belrazo.mepsdk.R;

import standin.Host;

/** D12: a video added in the Files tab opens in the page viewer, and its play button opens the app's player with it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayMediaTest {

    @Test
    public void aTappedVideoPlaysInThePlayer() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "play-media-test"));
        host.tap("fab_home");
        host.tap("fab_new_conversation");
        host.tap("chat_type_new_group");
        host.type("et_topic", "Harbor launch plan");
        host.tap("Create");
        host.waitFor(2);
        Activity chat = host.top();
        host.tap(chat.getString(R.string.Files));
        host.waitFor(1);
        host.tap("btn_add_file");
        host.tap(chat.getString(R.string.Files));
        ShadowActivity.PermissionsRequest ask = shadowOf(chat).getLastRequestedPermission();
        shadowOf(chat.getApplication()).grantPermissions(ask.requestedPermissions);
        int[] allowed = new int[ask.requestedPermissions.length];
        Arrays.fill(allowed, PackageManager.PERMISSION_GRANTED);
        chat.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, allowed);
        host.settle();
        File picked = new File(chat.getCacheDir(), "Dock tour.mp4");
        Files.write(picked.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        Intent asked = new ActivityResultContracts.OpenMultipleDocuments().createIntent(chat, new String[]{"*/*"});
        shadowOf(chat).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        host.settle();

        host.tap("Dock tour.mp4");
        host.waitFor(2);
        assertTrue(String.valueOf(host.top()), host.top() instanceof PagerActivity);
        host.tap("btn_play");
        host.waitFor(1);

        Activity player = host.top();
        assertTrue(String.valueOf(player), player instanceof PlayerActivity);
        assertEquals("Dock tour.mp4", player.getIntent().getData().getLastPathSegment());
    }
}
