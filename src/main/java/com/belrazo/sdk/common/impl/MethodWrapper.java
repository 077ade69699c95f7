/*
 * Exposes internal interactors and loaders as SDK-level calls: importing a file into a chat,
 * fetching a user's avatar, and building transaction data for a button click. Import and avatar
 * failures go through ErrorCodeUtils, which turns internal codes into an SDK code and message
 * before the caller's ApiCallback sees them. Import uses ActionListenerManager to find the chat's
 * registered controller, and InteractorFactory for a fresh file import interactor on each call.
 */
package com.belrazo.sdk.common.impl;

import com.belrazo.binder.model.entity.AttachmentEntity;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.ChatClient2;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.AvatarLoader;
import com.belrazo.binder.ui.util.MeetUtils;
import app.util.StringUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.impl.FolderImpl;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

public class MethodWrapper {

    private static final String TAG = "MethodWrapper";

    /**
     * Requires chat to be a ChatImpl and folder, when given, to be a FolderImpl, since both are
     * cast. The callback may be null, in which case results are dropped.
     */
    public void importFileToChat(Chat chat,
                                 Folder folder,
                                 String filePath,
                                 String fileName,
                                 ApiCallback<Void> callback) {
        Log.i(TAG, "importFile() called with filePath = {}, to folder = {}, callback = {}.",
                filePath, folder, callback);

        // Reject files over the upload size limit.
        if (MeetUtils.exceedsUploadSizeLimit(filePath)) {
            if (callback != null) {
                // Reports SDK code 4 with a localized string rather than the ErrorCodeUtils
                // message, and starts no interactor.
                callback.onError(4,
                        AppResources.getString(R.string.Upload_file_size_limitation_alert_info));
            }
            return;
        }

        // Uses a new interactor for each import, so separate imports share no interactor state;
        // either result callback releases it.
        FileImportInteractor fileImportInteractor =
                InteractorFactory.getInstance().makeFileImportInteractor();

        // Binds the interactor to the chat's binder through a new ChatClient2 that carries only
        // the binder id.
        ChatClient2 chatClient = new ChatClient2();
        chatClient.setBinderId(((ChatImpl) chat).getUserBinder().getBinderId());
        fileImportInteractor.init(chatClient);

        // Finds the controller registered under the chat id and TAG_CHAT_CONTROLLER; when none is
        // registered, the interactor runs without a content filtered listener.
        ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(chat.getId(), ActionListenerManager.TAG_CHAT_CONTROLLER);
        if (chatController != null) {
            fileImportInteractor.setChatContentFilteredListener(chatController.getChatContentFilteredListener());
        }


        // A null folder passes a null binder folder through to the interactor.
        fileImportInteractor.importFile(folder != null ? ((FolderImpl) folder).getBinderFolder() : null,
                filePath, fileName, false, null, new ResultCallback<BinderFile>() {
                    @Override
                    public void onCompleted(BinderFile binderFile) {
                        Log.i(TAG, "importFile() onCompleted with file name = {}", binderFile.getName());
                        // Callback may be null, as in the size-limit branch; cleanup follows
                        // the callback.
                        if (callback != null) {
                            callback.onCompleted(null);
                        }

                        // Release resources.
                        if (fileImportInteractor != null) {
                            fileImportInteractor.cleanup();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        Log.e(TAG, "importFile() onError called with: errorCode = {}, message = {}", errorCode, msg);
                        // Uses the integer overload, so errorCode 403 becomes SDK code 3 and "No
                        // permission for the request"; codes without a case become 0 and "Unknown
                        // error".
                        int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode);
                        if (callback != null) {
                            callback.onError(sdkErrorCode, errorMessage);
                        }

                        // Release resources.
                        if (fileImportInteractor != null) {
                            fileImportInteractor.cleanup();
                        }
                    }
                });
    }

    /**
     * Fetch the avatar picture of a user.
     */
    public static void fetchAvatar(String userId, String avatarId, final ApiCallback<String> callback) {
        Log.i(TAG, "fetchAvatar() called");

        // The callback is used without a null check in both outcomes, so callers must pass one.
        // The user id and avatar id are wrapped in a UserObject for the loader.
        AvatarLoader.loadAvatar(new UserObject(userId, avatarId),
                new BaseEntity.AvatarCallback() {
                    @Override
                    public void onComplete(String tag, String path) {
                        Log.i(TAG, "fetchAvatar() onComplete(): path = {}", path);
                        callback.onCompleted(path);
                    }

                    // Progress updates are ignored; only the final path or error reaches the
                    // callback.
                    @Override
                    public void onProgress(String value, long total, long soFar) {
                    }

                    @Override
                    public void onError(String value, int errorCode, String detail) {
                        Log.e(TAG, "fetchAvatar(): onError() called with: errorCode = {}, message = {}", errorCode, detail);
                        // Maps errors the same way as the import path, through the integer
                        // overload.
                        int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode);
                        callback.onError(sdkErrorCode, errorMessage);
                    }
                });
    }

    public static TransactionData getTransactionData(AttachmentEntity binderTransaction, AttachmentEntity.TransactionStep step,
                                                     String clickId, String extraValue) {
        Log.i(TAG, "getTransactionData() called with binderTransaction = {}, step = {}, buttonId = {}, , payload = {}.",
                binderTransaction, step, clickId, extraValue);
        // Returns null when the transaction or step is missing or clickId fails
        // StringUtils.isEmpty; extraValue is not checked and passes through as given.
        if (binderTransaction == null || step == null || StringUtils.isEmpty(clickId)) {
            Log.e(TAG, "getTransactionData() error with unsatisfied data.");
            return null;
        }

        String formId = binderTransaction.getId();
        // The step's numeric id is turned into a string, so step id 2 becomes "2".
        String stepId = String.valueOf(step.getId());
        long requestId = binderTransaction.getRequestId();

        // The transaction's title and content are passed along with the ids.
        return new TransactionData(formId, requestId, stepId, clickId,
                extraValue, binderTransaction.getTitle(), binderTransaction.getContent());
    }
}
