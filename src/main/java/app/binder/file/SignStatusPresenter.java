/*
 * Presenter contract for the sign status screen: it holds the binder whose workflow status the
 * fragment reads and carries reassign requests from one user and group to another.
 */
package app.binder.file;

import app.mvp.Presenter;

import app.binder.ResultCallback2;

import app.model.Board;
import app.model.SigningTask;

import com.belrazo.binder.ui.vo.BinderFileVO;

public interface SignStatusPresenter extends Presenter<BinderFileView, BinderFileVO> {
    Board getBinder();

    void setBinder(Board connect);

    void reassignSignee(String binderId, String stepItemId, SigningTask signingTask, String fromAppUserId, String toAppUserId, String fromGroupId, String newGroupId, ResultCallback2<Void> callback);
}
