package app.call5;

import com.belrazo.binder.ui.vo.EntityVO;

import app.model.Activity2;
import app.model.BinderPage;
import app.model.BoardUserGroup;
import app.model.Feed2;
import app.model.File2;
import app.model.SignatureFile;
import app.model.Task2;

import app.addfile.ErrorHandler;

import java.util.ArrayList;

/**
 * Screen contract for the call-now view; it also receives error callbacks through ErrorHandler.
 */
public interface CallNowView extends ErrorHandler {

    void showConnecting();

    void showProgress();

    void hideProgress();

    void showStarting();

    void showTitle(String title);

    void setSubtitle(String subtitle);

    void setVisible(boolean visible);

    void setIconRes(int resId);

    void dismiss();

    void finishView();

    void showMessage(String text);

    void showError(int errorCode, String message);

    void showEntities(ArrayList<EntityVO> entityVOList);

    void showEmptyView();

    /**
     * The timeout is a long; this interface does not fix its unit.
     */
    void showDelay(long timeout);

    void showCancelled();

    void clearContent();

    /**
     * Shows a label together with a timestamp; the text and the time are passed separately.
     */
    void showTimestamp(String text, long timestamp);

    void showFeed(Feed2 feed);

    void showTask(Task2 task);

    void showFile(File2 file);

    void showSignatureFile(SignatureFile file);

    void showTodo(app.model.TodoEntity todo);

    void showActivity(Activity2 activity);

    void showPage(BinderPage page);

    void showBoardGroup(BoardUserGroup boardUserGroup);

    /**
     * Shows a single member count; the value is passed as an int.
     */
    void showCount(int count);

    void showRetry();

    void hideView();

    void hideStatus();

    void setShowCallTopic(boolean show);

    void setInviteEnabled(boolean enabled);

    void setVideoEnabled(boolean enabled);
}
