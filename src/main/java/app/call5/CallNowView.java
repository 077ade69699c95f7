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
 * Screen contract of the workspace (binder) screen that BinderPresenterImpl drives; it also receives
 * the add-file callbacks through ErrorHandler.
 */
public interface CallNowView extends ErrorHandler {

    void showConnectingProgress();

    void showBusyProgress();

    void showCallFailedDialog();

    void showStartingProgress();

    void onTitleUpdated(String title);

    void onDescriptionUpdated(String description);

    void onChatVisibilityChanged(boolean visible);

    void switchToTab(int tabId);

    void onFinishRequested();

    void onBinderReady();

    void onSharedLink(String link);

    void onInviteSendFailed(int errorCode, String msg);

    void onEntitiesLoaded(ArrayList<EntityVO> entities);

    void onResumeBinder();

    /**
     * The feed with this sequence is not in the workspace (any more).
     */
    void onFeedNotFound(long sequence);

    void onBinderUpToDate();

    void onInviteSent();

    /**
     * Opens an item of the given type ("feed", "file", "page", "todo"...) by its sequence; -1 takes
     * both from the screen's arguments.
     */
    void openItemById(String type, long sequence);

    void openFeed(Feed2 feed);

    void showTodoIfSameBinder(Task2 todo);

    void openItem(File2 file);

    void launchSignatureEditor(SignatureFile signatureFile);

    void openTodo(app.model.TodoEntity item);

    void openFlowDetail(Activity2 flow);

    void openPageRequest(BinderPage page);

    void navigateToAudioCall(BoardUserGroup peer);

    /**
     * The member count after members joined or left (the screen shows no count).
     */
    void onTabPositionChanged(int newPos);

    void onPostNewContent();

    void selectActionsTab();

    void openItemWithPermission(app.model.TodoEntity item, boolean canEdit);

    void onLoadingChanged(boolean isLoading);

    void onWhiteboardToggle(boolean enable);

    void onCallStatusChanged(boolean active);
}
