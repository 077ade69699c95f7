package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import app.files.DevicePicker;
import app.model.UserBinder;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepwl.R;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import parcel.ParcelUtils;
import standin.Host;
import standin.core.Core;

/** The opening steps the chat tests share (and other tests that start in a new conversation). */
public final class ChatSteps {

    private ChatSteps() {
    }

    /** The signed-in user starts a group conversation with that topic (+ > New conversation > Group). Returns the chat. */
    public static Activity newConversation(Host host, String topic) {
        host.tap("fab_home");
        host.tap("fab_new_conversation");
        host.tap("chat_type_new_group");
        host.type("et_topic", topic);
        host.tap(host.top().getString(R.string.Create));
        return host.top();
    }

    /** The signed-in user starts a conversation with that topic and goes back to the timeline. Returns its board id. */
    public static String conversationLeft(Host host, String topic) {
        return newConversationOnTimeline(host, topic).getBoardId();
    }

    /** The user starts a group conversation with that topic and goes back from it to the timeline; returns it. */
    public static UserBinder newConversationOnTimeline(Host host, String topic) {
        UserBinder chat = ((UserBinderVO) ParcelUtils.unwrap(newConversation(host, topic).getIntent()
                .getParcelableExtra("UserBinderVO"))).toUserBinder();
        for (int i = 0; i < 3 && !"MainActivity".equals(host.top().getClass().getSimpleName()); i++) {
            host.back();
        }
        return chat;
    }

    /** The signed-in user starts the conversation "Harbor Deal" and sends that message in it. Returns the chat. */
    public static Activity sendInNewConversation(Host host, String message) {
        Activity chat = newConversation(host, "Harbor Deal");
        host.type("et_input", message);
        host.tap("btn_send");
        return chat;
    }

    /**
     * The signed-in user starts the conversation "Harbor Deal" and attaches a PDF of the device, named as
     * given, from the chat's add panel: she allows the media permissions, and the system's document picker
     * answers with the file. Returns the chat.
     */
    static Activity attachFileInNewConversation(Host host, String fileName) throws Exception {
        newConversation(host, "Harbor Deal");
        host.tap("iv_addbutton");
        host.tap(host.top().getString(R.string.Files));
        Activity chat = host.top();
        DevicePicker.pickFromDevice(host, chat, fileName, "%PDF-1.4 pier budget".getBytes(StandardCharsets.UTF_8));
        return chat;
    }

    /**
     * The user starts the conversation "Harbor Deal", taps the given entries of its add panel in turn (the last one
     * asks for a permission) and allows what is asked. Returns the chat.
     */
    static Activity addAllowingInNewConversation(Host host, String... entries) {
        Activity chat = newConversation(host, "Harbor Deal");
        host.tap("iv_addbutton");
        for (String entry : entries) {
            tapAddEntry(host, entry);
        }
        DevicePicker.allowAskedPermissions(host, chat);
        return chat;
    }

    /** In the chat's open add panel (a row wider than the screen), the user swipes to that entry and taps it. */
    static void tapAddEntry(Host host, String label) {
        RecyclerView entries = host.top().findViewById(R.id.add_file_recyclerView);
        for (int i = 0; i < 40 && !host.texts().contains(label) && entries.canScrollHorizontally(1); i++) {
            entries.scrollBy(entries.getWidth() / 2, 0);
            host.settle();
        }
        host.tap(label);
    }

    /** The board id of the workspace a chat shows. */
    public static String boardOf(Activity chat) {
        return ((UserBinderVO) ParcelUtils.unwrap(chat.getIntent().getParcelableExtra("UserBinderVO")))
                .toUserBinder().getBoardId();
    }

    /** The chat's conversation holds one file, and the chat, still open, shows it posted under its name. */
    static void assertOneFilePosted(Host host, Activity chat) {
        String board = boardOf(chat);
        String[] files = Core.get().arrayValue(board, "", "files");
        assertEquals(Arrays.toString(files), 1, files.length);
        String name = Core.get().stringValue(board, files[0], "name");
        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        assertTrue(name + " " + host.texts(), host.texts().stream().anyMatch(t -> t.contains(name)));
    }
}
