package app.binder;

import app.model.Feed;
import flow.TextMessagePayload;
import app.tasks.Task;
import app.copy.CopyItem;

import java.util.List;

/**
 * Immutable holder for the arguments of a board request. Fields are stored as given, with no null
 * checks, and the list is not copied.
 */
public final class FetchParams implements Task {
    public final PageProfileInteractor session;

    public final CopyItem board;

    public final String boardId;

    public final String title;
    /**
     * Raw List; the element type is not checked here.
     */
    public final List members;
    public final String password;

    /**
     * Units are not fixed by this class; the value is stored as passed.
     */
    public final long timeout;

    public final Feed editorType;

    public final TextMessagePayload meetInfo;
    public final ResultCallback2 callback;

    public FetchParams(PageProfileInteractor session, CopyItem board,
               String boardId, String title,
               List members, String password, long timeout, Feed editorType,
               TextMessagePayload meetInfo, ResultCallback2 callback) {
        this.session = session;
        this.board = board;
        this.boardId = boardId;
        this.title = title;
        this.members = members;
        this.password = password;
        this.timeout = timeout;
        this.editorType = editorType;
        this.meetInfo = meetInfo;
        this.callback = callback;
    }
}
