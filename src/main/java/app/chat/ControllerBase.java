/*
 * Base for controllers that keep six host callbacks, for members, chats, timestamps, to-dos, user
 * binders and files. The setters implement the Controller interface. clear() nulls all six through
 * those setters, so a subclass that overrides a setter also sees it called with null on clear.
 */
package app.chat;

import app.events3.EventCallback;
import app.events3.ValueCallback;
import app.model.File2;
import app.model.UserBinder;

import app.controller.Controller;

import app.item.ChatItem;
import app.item.Message2;
import app.item.TodoItem;

/**
 * A subclass that overrides clear() should call super.clear(), as GlobalSearchController does, or
 * these callbacks stay referenced.
 */
public abstract class ControllerBase implements Controller
{
    private EventCallback<Message2> memberCallback;
    private EventCallback<ChatItem> chatCallback;
    private ValueCallback<Long> timestampCallback;
    private EventCallback<TodoItem> todoCallback;
    private EventCallback<UserBinder> userBinderCallback;
    private EventCallback<File2> categoryCallback;

    @Override public void clear()
    {
        setMemberCallback(null);
        setChatCallback(null);
        setTimestampCallback(null);
        setTodoCallback(null);
        setUserBinderCallback(null);
        setCategoryCallback(null);
    }

    @Override public void setMemberCallback(final EventCallback<Message2> callback)
    {
        this.memberCallback = callback;
    }

    @Override public void setChatCallback(final EventCallback<ChatItem> callback)
    {
        this.chatCallback = callback;
    }

    @Override public void setTimestampCallback(final ValueCallback<Long> callback)
    {
        this.timestampCallback = callback;
    }

    @Override public void setTodoCallback(final EventCallback<TodoItem> callback)
    {
        this.todoCallback = callback;
    }

    @Override public void setUserBinderCallback(final EventCallback<UserBinder> callback)
    {
        this.userBinderCallback = callback;
    }

    @Override public void setCategoryCallback(final EventCallback<File2> callback)
    {
        this.categoryCallback = callback;
    }

    public EventCallback<File2> getCategoryCallback()
    {
        return categoryCallback;
    }

    public EventCallback<ChatItem> getChatCallback()
    {
        return chatCallback;
    }

    public EventCallback<Message2> getMemberCallback()
    {
        return memberCallback;
    }

    public EventCallback<UserBinder> getUserBinderCallback()
    {
        return userBinderCallback;
    }

    public EventCallback<TodoItem> getTodoCallback()
    {
        return todoCallback;
    }
}
