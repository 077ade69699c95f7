package app.binder;

import app.model.Board;
import app.model.BinderPage;
import app.model.EntityBase;
import app.model.Folder;
import app.model.SignatureFile;
import app.model.Task2;

import java.util.List;

/**
 * Page and folder access for one board; init must come before anything else.
 */
public interface PageViewInteractor {
    void cleanup();

    void init(Board board, BinderFileFolderService.FileListener listener);

    void subscribePages(SignatureFile file, ResultCallback2<List<BinderPage>> callback);

    /**
     * Sends the mode to the server for the current board.
     */
    void setLocalMode(boolean isLocalTalent, ResultCallback2<Void> callback);

    void loadPages(Folder folder, ResultCallback2<List<EntityBase>> callback);

    /**
     * Creates a task with no editor restrictions.
     */
    @Deprecated
    void createTodo(String name, List<String> mentionedUserIds, ResultCallback2<Task2> callback);
}
