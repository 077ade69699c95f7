/*
 * Keeps every argument of a createComment call and, as a Callback, replays them when completed.
 * onComplete ignores its own session, data and error arguments and calls createComment on the
 * stored session with the stored values. All fields are stored as given, and the members list is
 * not copied.
 */
package app.binder;

import app.model.Feed;
import app.update.Callback;
import flow.TextMessagePayload;
import app.copy.CopyItem;

import java.util.List;

public final class RequestParams implements Callback {
    public final PageProfileInteractor session;

    public final String boardId;

    public final String title;
    public final List members;
    public final String password;

    public final long timeout;

    public final Feed editorType;
    public final CopyItem owner;

    public final TextMessagePayload meetInfo;
    public final ResultCallback2 callback;

    public RequestParams(PageProfileInteractor session,
                         String boardId, String title, List members,
                         String password, long timeout, Feed editorType,
                         CopyItem owner, TextMessagePayload meetInfo,
                         ResultCallback2 callback) {
        this.session = session;
        this.boardId = boardId;
        this.title = title;
        this.members = members;
        this.password = password;
        this.timeout = timeout;
        this.editorType = editorType;
        this.owner = owner;
        this.meetInfo = meetInfo;
        this.callback = callback;
    }

    /** The data listener is done: the interactor carries on with the same arguments. */
    @Override
    @SuppressWarnings("unchecked")
    public void onComplete(Object session, Object data, Object error) {
        // Runs no matter what the error argument holds, since none of the arguments is checked.
        this.session.createComment(boardId, title, members, password, timeout, editorType, owner, meetInfo, callback);
    }
}
