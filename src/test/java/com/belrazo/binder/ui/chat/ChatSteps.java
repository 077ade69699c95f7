package com.belrazo.binder.ui.chat;

import android.app.Activity;

import app.files.DevicePicker;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepwl.R;

import java.nio.charset.StandardCharsets;

import parcel.ParcelUtils;
import standin.Host;

/** The opening steps the chat tests share. */
final class ChatSteps {

    private ChatSteps() {
    }

    /**
     * The signed-in user starts the conversation "Harbor Deal" and attaches a PDF of the device, named as
     * given, from the chat's add panel: she allows the media permissions, and the system's document picker
     * answers with the file. Returns the chat.
     */
    static Activity attachFileInNewConversation(Host host, String fileName) throws Exception {
        host.tap("fab_home");
        host.tap("fab_new_conversation");
        host.tap("chat_type_new_group");
        host.type("et_topic", "Harbor Deal");
        host.tap("Create");
        host.tap("iv_addbutton");
        host.tap(host.top().getString(R.string.Files));
        Activity chat = host.top();
        DevicePicker.pickFromDevice(host, chat, fileName, "%PDF-1.4 pier budget".getBytes(StandardCharsets.UTF_8));
        return chat;
    }

    /** The board id of the workspace a chat shows. */
    static String boardOf(Activity chat) {
        return ((UserBinderVO) ParcelUtils.unwrap(chat.getIntent().getParcelableExtra("UserBinderVO")))
                .toUserBinder().getBoardId();
    }
}
