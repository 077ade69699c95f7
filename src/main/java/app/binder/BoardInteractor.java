/*
 * Declares board fetching: fetchBoardList answers once with a list, while fetchBoards, given a
 * SignatureFile, reports through BoardCallback's separate added, changed and removed lists.
 */
package app.binder;

import app.model.BinderReference;
import app.model.SignatureFile;

import java.util.List;

public interface BoardInteractor {

    interface BoardCallback {
        void onBoardsAdded(List<BinderReference> added);
        void onBoardsChanged(List<BinderReference> changed);
        void onBoardsRemoved(List<BinderReference> removed);
    }

    void release();

    void fetchBoards(SignatureFile signatureFile, BoardCallback callback);
    void fetchBoardList(ResultCallback2<List<BinderReference>> callback);
}
