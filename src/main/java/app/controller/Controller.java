package app.controller;

import app.endpoint.Clearable;
import app.events3.EventCallback;
import app.events3.ValueCallback;
import app.item.ChatItem;
import app.item.Message2;
import app.item.TodoItem;
import app.model.File2;
import app.model.UserBinder;

/**
 * The host hooks a screen controller holds: what to do when the user taps a member, a chat, a
 * to-do, a binder or a file, and the timestamp hook. clear() drops them all.
 */
public interface Controller extends Clearable {

    void setMemberCallback(EventCallback<Message2> callback);

    void setChatCallback(EventCallback<ChatItem> callback);

    void setTimestampCallback(ValueCallback<Long> callback);

    void setTodoCallback(EventCallback<TodoItem> callback);

    void setUserBinderCallback(EventCallback<UserBinder> callback);

    void setCategoryCallback(EventCallback<File2> callback);
}
