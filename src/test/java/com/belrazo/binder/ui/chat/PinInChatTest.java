package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.activity.result.contract.ActivityResultContracts;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepwl.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import parcel.ParcelUtils;
import standin.Host;
import standin.core.Core;

/**
 * C08: a file posted in the chat is bookmarked (pinned) from its long-press menu; the server holds the pin and the
 * conversation's bookmarks list shows it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PinInChatTest {

    @Test
    public void aPinnedChatItemIsInTheBookmarksList() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c08-test"));
        host.tap("fab_home");
        host.tap("fab_new_conversation");
        host.tap("chat_type_new_group");
        host.type("et_topic", "Harbor Deal");
        host.tap("Create");
        host.tap("iv_addbutton");
        host.tap(host.top().getString(R.string.Files));
        Activity chat = host.top();
        ShadowActivity.PermissionsRequest ask = shadowOf(chat).getLastRequestedPermission();
        shadowOf(chat.getApplication()).grantPermissions(ask.requestedPermissions);
        int[] allowed = new int[ask.requestedPermissions.length];
        Arrays.fill(allowed, PackageManager.PERMISSION_GRANTED);
        chat.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, allowed);
        host.settle();
        File picked = new File(chat.getCacheDir(), "Pier budget.pdf");
        Files.write(picked.toPath(), "%PDF-1.4 pier budget".getBytes(StandardCharsets.UTF_8));
        Intent asked = new ActivityResultContracts.OpenMultipleDocuments().createIntent(chat, new String[]{"*/*"});
        shadowOf(chat).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        host.settle();
        String board = ((UserBinderVO) ParcelUtils.unwrap(chat.getIntent().getParcelableExtra("UserBinderVO")))
                .toUserBinder().getBoardId();
        String file = Core.get().arrayValue(board, "", "files")[0];

        host.hold("iv_pic_src");
        // The menu's last Bookmark entry pins the item (the one above it marks the feed a favourite);
        // the user scrolls the long menu down to it.
        scrollMenuToEnd(host);
        host.tap(chat.getString(R.string.Bookmark));

        String[] pins = Core.get().arrayValue(board, "", "pins");
        assertEquals(Arrays.toString(pins), 1, pins.length);
        assertEquals(file, Core.get().stringValue(board, pins[0], "base_object"));
        assertEquals("file", Core.get().stringValue(board, pins[0], "base_object_type"));
        host.hold("iv_pic_src");
        scrollMenuToEnd(host);
        assertTrue(host.texts().toString(), host.texts().contains(chat.getString(R.string.Remove_bookmark)));
        host.back();

        // The conversation's settings open its bookmarks list, which shows the pinned file.
        for (int i = 0; i < 3 && !"MainActivity".equals(host.top().getClass().getSimpleName()); i++) {
            host.back();
        }
        host.hold("Harbor Deal");
        host.tap(host.top().getString(R.string.Settings));
        host.tap("conversation_settings_bookmark_group");
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.contains("Pier budget.pdf")));
    }

    private static void scrollMenuToEnd(Host host) {
        Object global = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(Host.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        List<View> roots = ReflectionHelpers.getField(global, "mViews");
        ListView menu = find(roots.get(roots.size() - 1));
        menu.setSelection(menu.getCount() - 1);
        host.settle();
    }

    private static ListView find(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
