/*
 * Callbacks a presenter uses to change the chat list: fill it, append, replace or remove messages,
 * and redraw the existing rows.
 */
package app.ui.chat;

import app.files.PageListener;
import app.mvp.MxView;

import com.belrazo.meetsdk.ChatMessage;

import java.util.List;

public interface ChatView extends MxView, PageListener {
    void appendItems(List<ChatMessage> items);

    void refreshAdapter(boolean isHost);

    void replaceItems(List<ChatMessage> items);

    void removeItems(List<ChatMessage> items);

    void setListItems(List<ChatMessage> items);
}
