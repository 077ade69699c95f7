/*
 * Declares what a presenter for a board's signee list offers: setting the signees and documents,
 * refreshing, switching the editable, locked and signed states, and showing fields or an empty
 * state.
 */
package app.assignee;

import app.binder.ResultCallback2;
import app.model.Board;
import app.model.SignatureFile;
import app.model.SigningTask;
import app.model.User;
import app.mvp.Presenter;

import java.util.List;

public interface SigneeListContract extends Presenter<BinderView, Board> {
    void setSignees(List<SigningTask> signees);

    void setSourceDocument(SignatureFile document);

    void setDocument(SignatureFile document);

    void refresh();

    void setEditable(boolean isEditable);

    void onSaved();

    void setSigneesLocked(boolean unlock, ResultCallback2<Void> callback);

    void setSignedState(boolean unlock);

    void showFields(List<User> fields);

    void showEmpty();
}
