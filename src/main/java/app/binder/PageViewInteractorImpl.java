/*
 * Serves a board's folder and signature pages and sends board-level requests. init must run first,
 * since every request and every new model reads the stored board and listener. loadPages and
 * subscribePages tear down the current model and create a FolderPageModel, FolderModel or
 * SignFolderModel in its place. setLocalMode and createTodo build JSON requests against the
 * board's object id.
 */
package app.binder;

import app.util.StringUtils;
import android.text.TextUtils;

import com.belrazo.util.Log;

import app.collab.FolderModel;
import app.collab.FolderPageModel;
import app.collab.SignFolderModel;
import app.model.Board;
import app.model.BinderPage;
import app.model.EntityBase;
import app.model.Folder;
import app.model.SignFolder;
import app.model.SignatureFile;
import app.model.Task2;
import app.model.TxnFolder;
import app.update.TracerManager;
import app.update.ResponseCallbacksKt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import api.Remote.ApiClient;
import api.json.JsonRequest;

/**
 * Holds one active folder model at a time; each load resets the previous one before replacing
 * it.
 */
public class PageViewInteractorImpl implements PageViewInteractor {
    private ApiClient client;
    private FolderModel folder;
    private Board board;

    private BinderFileFolderService.FileListener listener;

    /**
     * Released by cleanup through flushPendingKey, which nulls it after unsubscribing, so a
     * repeated cleanup sends nothing.
     */
    private String pendingKey;
    private Map<String, BinderPage> pageCache = new HashMap<>();

    public PageViewInteractorImpl() {
        this.client = TracerManager.getTracer();
    }

    private void flushPendingKey() {
        if (!StringUtils.isEmpty(pendingKey)) {
            client.unsubscribe(pendingKey);
            pendingKey = null;
        }
    }

    @Override
    public void cleanup() {
        // The model is reset but its reference is kept, and board and listener stay set, so the
        // interactor can load again after cleanup.
        if (folder != null) {
            folder.reset();
        }
        
        flushPendingKey();
    }

    @Override
    public void init(Board board, BinderFileFolderService.FileListener listener) {
        this.board = board;
        this.listener = listener;
    }

    @Override
    public void setLocalMode(boolean localMode, final ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("SET_LOCAL_MODE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(board.getObjectId());
        req.putData("is_local_mode", localMode);

        Log.i("PageViewInteractor", "setLocalMode(), req={}", req);
        client.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    @Override
    public void loadPages(Folder f, ResultCallback2<List<EntityBase>> callback) {
        // Resetting first stops the old model before its reference is overwritten.
        if (folder != null) {
            folder.reset();
        }

        // Transaction folders (TxnFolder) get a FolderPageModel; every other folder, null
        // included, gets a plain FolderModel.
        if (f instanceof TxnFolder) {
            folder = new FolderPageModel(board, listener);
        } else {
            folder = new FolderModel(board, listener);
        }

        folder.subscribeFiles(f, callback);
    }

    @Override
    public void subscribePages(SignatureFile file, ResultCallback2<List<BinderPage>> callback) {
        // A null file is only logged; the callback is not called and the current model is kept.
        if (file == null) {
            Log.w("PageViewInteractor", "subscribePages: no signature file");
            return;
        }

        if (folder != null) {
            folder.reset();
        }

        // Unlike the folder models, this one is built without the file listener.
        folder = new SignFolderModel(board);
        ((SignFolderModel)folder).subscribePages(new SignFolder(file), callback);
    }

    @Override
    public void createTodo(String name, List<String> mentionedUserIds, ResultCallback2<Task2> callback) {
        // Passing -1 for both editor types means neither editor field is sent.
        createTodoWithEditors(name, mentionedUserIds, -1, -1, callback);
    }

    public void createTodoWithEditors(String name, List<String> mentionedUserIds, int editorType,
                           int completableEditorType, final ResultCallback2<Task2> callback){
        // Unlike the other requests, an empty name throws instead of being logged.
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }

        JsonRequest req = new JsonRequest("CREATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(board.getObjectId());
        req.putData("name", name);

        // Mentions are sent only when the list holds at least one id.
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            req.putData("mentioned_user_ids", mentionedUserIds);
        }

        if (editorType != -1) {
            req.putData("editable_editor_type", editorType);
        }

        // The two editor fields are independent: either can be sent without the other.
        if (completableEditorType != -1) {
            req.putData("completable_editor_type", completableEditorType);
        }

        Log.i("PageViewInteractor", "createTodo(), req={}", req);
        client.sendRequest(req, ResponseCallbacksKt.binderHandler(board, callback));
    }
}
