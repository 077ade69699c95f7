package com.belrazo.mepsdk.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.model.UserBinder;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import parcel.ParcelUtils;
import standin.Host;
import standin.core.Core;

/**
 * B03: from the timeline's menu the user opens the archived list, picks a conversation to archive;
 * it then stands in the archived list and no more in the timeline, and the server holds it archived.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ArchiveConversationsTest {

    @Test
    public void archivedConversationLeavesTheTimelineForTheArchivedList() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b03-test"));
        host.tap("fab_home");
        host.tap("fab_new_conversation");
        host.tap("chat_type_new_group");
        host.type("et_topic", "Harbor launch plan");
        host.tap(host.top().getString(R.string.Create));
        UserBinder chat = ((UserBinderVO) ParcelUtils.unwrap(host.top().getIntent().getParcelableExtra("UserBinderVO")))
                .toUserBinder();
        for (int i = 0; i < 3 && !"MainActivity".equals(host.top().getClass().getSimpleName()); i++) {
            host.back();
        }
        assertTrue(host.texts().toString(), host.texts().contains("Harbor launch plan"));

        host.tap("tv_name");
        host.tap(host.top().getString(R.string.Archive));
        Activity archived = host.top();
        assertEquals("ArchivedConversationsActivity", archived.getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains(archived.getString(R.string.No_Archived_Conversations)));
        host.tap("menu_archive");
        host.tap("Harbor launch plan");
        host.tap("btn_menu");
        host.tap(archived.getString(R.string.Archive));

        assertEquals(archived, host.top());
        assertTrue(host.texts().toString(), host.texts().contains("Harbor launch plan"));
        assertFalse(host.texts().toString(), host.texts().contains(archived.getString(R.string.No_Archived_Conversations)));
        assertTrue(Core.get().boolValue(chat.getObjectId(), chat.getId(), "is_archive"));
        host.back();
        assertEquals("MainActivity", host.top().getClass().getSimpleName());
        assertFalse(host.texts().toString(), host.texts().contains("Harbor launch plan"));
    }
}
