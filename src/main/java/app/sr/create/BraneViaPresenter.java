/*
 * Lists request channels for a screen and creates a service request, then uploads its attachments.
 * setData builds the channel and binder interactors that attachView and onItemChanged rely on.
 * onItemChanged validates the attachments, may read a template board's workflow to fill roles and
 * variables, and asks the notification interactor to create the request. When the new request has
 * attachments, its binder is loaded with this presenter as listener, and onUpToDate points a chat
 * interactor and a file subscriber at that board and uploads each attachment. The upload callbacks
 * share pendingUploads, and the floating view is hidden once it reaches zero.
 */
package app.sr.create;

import android.text.TextUtils;

import app.binder.BinderCallbackLogs;
import app.binder.BinderFileFolderInteractorImpl;
import app.binder.BinderFileFolderService;
import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.ChatMessageInteractor;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.SRChannelListInteractorImpl;
import app.binder.ViewTokenInteractorImpl;
import app.binder.Variables;
import app.collab.MepCoreManager;
import app.core.InteractorFactory;
import app.image.ErrorHandler;
import app.image.FileListUtils;
import app.image.FileUtils2;
import app.livechat.MEPClientDelegate;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.BinderEntity;
import app.model.File2;
import app.model.Folder;
import app.model.UserBinder;
import app.model.UserRelation;
import app.model.Workflow;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;
import flow.Attachment;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import chat.CheckCallback;
import chat.ChatListener;
import app.copy.CopyItem;

public class BraneViaPresenter implements MemberListContract.ItemActionCallback,
        BinderService.BinderEventListener,
        ChatListener {
    /**
     * Lists request channels for attachView. It is created in setData, so setData must run before
     * attachView.
     */
    private SRChannelListInteractorImpl channelService;
    /**
     * Loads the created request's binder. Its binder callbacks land on this presenter, and
     * onUpToDate starts the uploads.
     */
    private BinderService srRequester;
    private MemberListContract.ItemListView view;
    /**
     * Chat interactor bound to the request's board in onUpToDate. uploadResource skips files while
     * it is null, for example after detachView.
     */
    private ChatMessageInteractor fileUploader;
    /**
     * Counts the attachments of the current batch that have not finished. uploadFiles sets it, and
     * each success, skip or error path in uploadResource decrements it once.
     */
    private int pendingUploads = 0;
    /**
     * Request returned by createRequest. onUpToDate reads its board id, so it is assigned before
     * loadContent can trigger that callback.
     */
    private UserBinder serviceRequest;
    /**
     * Attachments from the latest onItemChanged call, kept so onUpToDate can upload them after the
     * request's binder loads.
     */
    private List<Attachment> attachments;
    /**
     * Subscribed to the request's board in onUpToDate and used by loadSubFiles to list files.
     * While it is null, loadSubFiles returns no target and every file is skipped.
     */
    private BinderFileFolderService fileSubscriber;

    @Override
    public void onItemsAdded(List list) {
        BinderCallbackLogs.onBinderMembersDeleted(this, list);
    }

    @Override
    public void onUpToDate(boolean stub) {
        // Runs after loadContent in createServiceRequest. A new Board carrying only the request's
        // board id points both interactors at the request.
        fileUploader = InteractorFactory.getInstance().getChatInteractor();
        Board board = new Board();
        board.setObjectId(serviceRequest.getBoardId());
        fileUploader.setBoard(board);
        fileUploader.setChatListener(this);
        fileUploader.setTransferListener(null, MEPClientDelegate.getGeotagCustomListener());

        fileSubscriber = new BinderFileFolderInteractorImpl();
        // Subscribing before uploadFiles lets loadSubFiles list this board's files to find each
        // attachment's target folder.
        fileSubscriber.subscribe(board, null, null);

        // The null folder passes through to listFiles and to the upload calls for every
        // attachment.
        uploadFiles(null, attachments);
    }

    @Override
    public void onItemUpdated(BinderService.ItemState itemState) {
        BinderCallbackLogs.onUserEnterBinder(this, itemState);
    }

    @Override
    public void onBinderDeleted() {
        BinderCallbackLogs.onBinderDeleted(this);
    }

    @Override
    public void onError2(int errorCode, String message) {
        BinderCallbackLogs.onBinderLoadError(this, errorCode, message);
    }

    @Override
    public void onBinderLoaded() {
        BinderCallbackLogs.onBinderSessionsUpdated(this);
    }

    @Override
    public void onItemsRemoved(List list) {
        BinderCallbackLogs.onBinderMembersUpdated(this, list);
    }

    @Override
    public void onSyncFinished() {
        BinderCallbackLogs.onBinderRoutingStatusUpdated(this);
    }

    @Override
    public void onLoadFailed(int errorCode, String message) {
        BinderCallbackLogs.onBinderUpToDateFailed(this, errorCode, message);
    }

    @Override
    public void onUpToDateFailed(int errorCode, String message) {
        BinderCallbackLogs.onBinderLoadFailed(this, errorCode, message);
    }

    @Override
    public void onMemberTyping(BoardUserGroup group, long time) {
        BinderCallbackLogs.onBinderMemberTyping(this, group, time);
    }

    @Override
    public void onMembersCreated(List list) {
        BinderCallbackLogs.onBinderMembersCreated(this, list);
    }

    @Override
    public void onBinderUpdated() {
        BinderCallbackLogs.onBinderRSVPUpdated(this);
    }

    @Override
    public void onSyncStarted() {
        BinderCallbackLogs.onBinderUpdated(this);
    }

    /**
     * Releases the interactors. channelService is closed but kept, so setData must run again
     * before attachView can be used after this.
     */
    @Override
    public void detachView() {
        if (channelService != null) {
            channelService.close();
        }
        if (srRequester != null) {
            srRequester.disconnect();
            srRequester = null;
        }
        if (fileUploader != null) {
            fileUploader.reset();
            fileUploader = null;
        }
    }

    @Override
    public void attachView(final MemberListContract.ItemListView view) {
        this.view = view;
        // The filtered result goes to whichever view is attached when the answer arrives, not
        // necessarily the one passed in.
        channelService.retrieveChannels3(MyProfileInteractorImpl.getInstance().getAvatarUrl(), new ResultCallback2<List<BinderEntity>>() {
            @Override
            public void onResult(List<BinderEntity> binderEntities) {
                Log.d("BraneViaPresenter", "retrieveSRChannels: ");
                List<UserRelation> myRelation = MepCoreManager.getInstance().getChatManager().getAllItems();
                // Removed relations are dropped first, so only live ones count in the
                // system-channel test below.
                for (Iterator<UserRelation> it = myRelation.iterator(); it.hasNext(); ) {
                    UserRelation relation = it.next();
                    if (relation.isRemoved()) {
                        it.remove();
                    }
                }

                for (Iterator<BinderEntity> it = binderEntities.iterator(); it.hasNext(); ) {
                    BinderEntity binder = it.next();
                    if (binder.isDeleted()) {
                        it.remove();
                        continue;
                    }
                    // System channels stay only when the user has no live relation. For example,
                    // with one live relation every system channel is removed, and with none they
                    // all remain.
                    if (binder.isSystemChannel()) {
                        if (myRelation.size() > 0) {
                            it.remove();
                        }
                        continue;
                    }
                }
                // destroy may have cleared the view while the request ran, so it is checked again
                // here.
                if (BraneViaPresenter.this.view != null) {
                    BraneViaPresenter.this.view.onItemsLoaded(binderEntities);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // Errors are only logged, and the view gets no callback.
                Log.e("BraneViaPresenter", "retrieveSRChannels: errorCode={}, message={}",
                        errorCode, message);
            }
        });
    }

    @Override
    public void destroy() {
        this.view = null;
    }

    @Override
    public void onItemChanged(final BinderEntity binder, final String title,
                              final String description, final List<Attachment> attachments) {
        // validateFiles returns true on rejection, checking type before size. Of the two checks,
        // only the type check calls the view, with error 2050.
        if (validateFiles(attachments)) {
            return;
        }
        if (view != null) {
            view.ensureFloatView();
        }
        // A channel with a template board id needs that board's workflow, read with the channel's
        // view token. Otherwise the request is created with no reference id, roles or variables.
        if (!TextUtils.isEmpty(binder.getTemplateBoardId())) {
            ViewTokenInteractorImpl viewTokenInteractor = new ViewTokenInteractorImpl();
            viewTokenInteractor.setViewToken(binder.getTemplateBoardViewtoken());
            ResultCallback2<Board> readBoardCallback = new ResultCallback2<Board>() {
                @Override
                public void onResult(Board board) {
                    Log.d("BraneViaPresenter", "readBinder: success");
                    if (board != null) {
                        Workflow workflow = board.getWorkflow();
                        // A board without a workflow creates nothing, so the floating view is
                        // hidden.
                        if (workflow != null) {
                            // Roles are rewritten so the channel's template variable name maps to
                            // the current user id and every other role maps to a ${name}
                            // placeholder.
                            Map<String, String> map = workflow.getRoleStringValueMap();
                            String roleEmail = binder.getTemplateVariableName();
                            Map<String, String> roleEmails = mapRoleEmails(map, roleEmail);
                            // This also writes the user's email into the matching workflow
                            // variable before the AutomationRoleEmail variables are collected.
                            List<Variables> variables = getAutomationRoleEmails(workflow, roleEmail);
                            createServiceRequest(binder, title, description, attachments,
                                    null, binder.getTemplateBoardId(), roleEmails, variables);
                        } else if (view != null) {
                            view.hideFloatingView();
                        }
                    } else if (view != null) {
                        view.hideFloatingView();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("BraneViaPresenter", "readBinder: errorCode={}, message={}",
                            errorCode, message);
                    if (view != null) {
                        view.hideFloatingView();
                    }
                }
            };
            viewTokenInteractor.readBoard(null, readBoardCallback);
        } else {
            createServiceRequest(binder, title, description, attachments, null, null, null, null);
        }
    }

    @Override
    public void setData(Void model) {
        // Builds fresh interactors each time, replacing any closed by detachView. Must run before
        // attachView and onItemChanged.
        channelService = new SRChannelListInteractorImpl();
        srRequester = new BinderInteractor();
    }

    /**
     * Reports false to registry on a size or type rejection and shows a different view state for
     * each. The size check runs first, so an item failing both shows only the size error.
     */
    @Override
    public void checkContent(CopyItem item, final CheckCallback registry) {
        boolean isContentSizeAccepted = AndroidUtils.isContentSizeAccepted(item);
        if (!isContentSizeAccepted) {
            if (registry != null)
                registry.onResult(false);
            if (view != null)
                view.showFileSizeNotAllowed();
            return;
        }

        boolean isContentTypeAccepted = AndroidUtils.isContentTypeAccepted(item);
        if (!isContentTypeAccepted) {
            if (registry != null)
                registry.onResult(false);
            if (view != null)
                view.showFileTypeNotAllowed();
            return;
        }

        if (registry != null)
            registry.onResult(true);
    }

    @Override
    public void onThumbnailUpdated() {
        BinderCallbackLogs.onBinderThumbnailUpdated(this);
    }

    @Override
    public void onSessionsUpdated() {
        BinderCallbackLogs.onBinderSessionsUpdated(this);
    }

    @Override
    public void onPermissionChanged(int status) {
        BinderCallbackLogs.onBaseObjectContentEdited(this, status);
    }

    /**
     * Finds the target folder for one attachment, then uploads it by URI or by path, and settles
     * pendingUploads for it on every outcome.
     */
    private void uploadResource(final Folder folder, final Attachment attach,
                                final ResultCallback2<File2> callback) {
        loadSubFiles(folder, attach.getFolderId(), new ResultCallback2<String>() {
            @Override
            public void onResult(String targetId) {
                // With no target id, no uploader, or neither URI nor path, the file is skipped and
                // pendingUploads is still decremented, so completion for this batch is signalled.
                if (!TextUtils.isEmpty(targetId) && fileUploader != null) {
                    ResultCallback2<File2> uploadFileCallback = new ResultCallback2<File2>() {
                        @Override
                        public void onResult(File2 file) {
                            Log.d("BraneViaPresenter", "uploadResourceFile onCompleted");
                            pendingUploads--;
                            // Completion is checked before the caller's callback runs. uploadFiles
                            // passes a null callback here.
                            checkUploadsDone();
                            if (callback != null) {
                                callback.onResult(file);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e("BraneViaPresenter", "onError(), errorCode={}, message={}",
                                    errorCode, message);
                            pendingUploads--;
                            // When this was the last attachment, onUploadFailed also ends the
                            // batch before showing the error.
                            onUploadFailed(errorCode, message);
                            if (callback != null) {
                                callback.onError(errorCode, message);
                            }
                        }
                    };
                    // The URI takes precedence when both are set. The path is used only if the URI
                    // is null and the path is non-empty.
                    if (attach.getFileUri() != null) {
                        fileUploader.uploadFileByUri(null, folder, attach.getFileUri(), targetId,
                                false, null, uploadFileCallback);
                    } else if (!TextUtils.isEmpty(attach.getFilePath())) {
                        fileUploader.uploadFileByPath(null, folder, attach.getFilePath(), targetId,
                                false, null, uploadFileCallback);
                    } else {
                        pendingUploads--;
                        checkUploadsDone();
                    }
                } else {
                    pendingUploads--;
                    checkUploadsDone();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("BraneViaPresenter", "onError(), errorCode={}, message={}", errorCode, message);
                // A listing failure counts the file as done and is reported like an upload error.
                pendingUploads--;
                onUploadFailed(errorCode, message);
            }
        });
    }

    /**
     * Creates the request under the channel's sequence. iconId is null from both calls in
     * onItemChanged.
     */
    private void createServiceRequest(BinderEntity binder, String title, String description,
                                      List<Attachment> attachments, String iconId, String referenceId,
                                      Map<String, String> roles, List<Variables> variables) {
        Log.d("BraneViaPresenter", "createServiceRequest: ");
        // Stored before the call because the asynchronous result and onUpToDate read the field,
        // not the parameter.
        this.attachments = attachments;
        InteractorFactory.getInstance().getNotificationInteractor().createRequest(title,
                description, binder.getSequence(), false, true,
                iconId, referenceId, roles, variables, new ResultCallback2<UserBinder>() {
                    @Override
                    public void onResult(UserBinder binder) {
                        // The binder is loaded only when there is something to upload. With no
                        // attachments, a null binder or an error, the floating view is hidden and
                        // the flow ends here.
                        if (binder != null && BraneViaPresenter.this.attachments != null
                                && BraneViaPresenter.this.attachments.size() > 0) {
                            serviceRequest = binder;
                            // Registering before loadContent ensures onUpToDate reaches this
                            // presenter.
                            srRequester.setBinderCallbacks(BraneViaPresenter.this);
                            srRequester.loadContent(binder, null);
                        } else if (view != null) {
                            view.hideFloatingView();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (view != null) {
                            view.hideFloatingView();
                        }
                    }
                });
    }

    /**
     * Starts one upload per attachment after setting the counter to the batch size.
     */
    private void uploadFiles(Folder folder, List<Attachment> attachments) {
        if (FileUtils2.isFilesOverLimit(attachments)) {
            if (view != null) {
                view.hideLoading();
            }
        }
        // Set before any upload starts, so early completions cannot reach zero too soon. For
        // example, three attachments set it to 3, and only the third finished file brings it to 0.
        pendingUploads = attachments.size();
        for (Attachment attach : attachments) {
            uploadResource(folder, attach, null);
        }
    }

    /**
     * Returns true when the attachments must be rejected. Null or empty lists pass.
     */
    private boolean validateFiles(List<Attachment> attachments) {
        if (attachments != null && attachments.size() > 0) {
            if (checkFileTypes(attachments)) {
                Log.i("BraneViaPresenter", "has unSupport file type");
                return true;
            }
            if (ErrorHandler.isFilesTooLarge(attachments)) {
                Log.i("BraneViaPresenter", "has large file");
                return true;
            }
        }
        return false;
    }

    /**
     * Runs after each decrement on success and skip paths. It updates the view once the count is
     * zero or below.
     */
    private void checkUploadsDone() {
        if (pendingUploads <= 0) {
            if (view != null) {
                view.showLoading();
                view.hideFloatingView();
            }
        }
    }

    /**
     * Answers through callback with a sub-folder id, or null when there is no subscriber, and
     * reports an error when listing fails. A null id makes uploadResource skip the file.
     */
    private void loadSubFiles(Folder folder, final String parentId, final ResultCallback2<String> callback) {
        if (fileSubscriber == null) {
            callback.onResult(null);
        } else {
            fileSubscriber.listFiles(folder, new ResultCallback2<List<File2>>() {
                @Override
                public void onResult(List<File2> objects) {
                    // FileListUtils picks the sub-folder id for parentId from the listed files. A
                    // null or empty id makes uploadResource skip the upload.
                    String subFolderId = FileListUtils.getSubFiles(parentId, objects);
                    callback.onResult(subFolderId);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("BraneViaPresenter", "subscribeSubFiles(), errorCode={}, message={}", errorCode, message);
                    callback.onError(errorCode, message);
                }
            });
        }
    }

    /**
     * Builds a new map with the same role keys and ignores the input values. For example, roles
     * {Owner, Agent} with targetEmail Agent give {Owner: ${Owner}, Agent: current user id}.
     */
    private Map<String, String> mapRoleEmails(Map<String, String> roles, String targetEmail) {
        Set<String> rolesSet = roles.keySet();
        Map<String, String> au_roles = new HashMap<>();
        for (String key : rolesSet) {
            if (TextUtils.equals(key, targetEmail)) {
                au_roles.put(key, MyProfileInteractorImpl.getInstance().getPermissions().getUserId());
            } else {
                au_roles.put(key, String.format("${%s}", key));
            }
        }
        return au_roles;
    }

    /**
     * Checks all file names in one call and returns true when ErrorHandler rejects them, showing
     * error 2050 on any attached view.
     */
    private boolean checkFileTypes(List<Attachment> attaches) {
        List<String> fileNames = new ArrayList<>();
        for (Attachment attach : attaches) {
            fileNames.add(attach.getFileName());
        }

        boolean isFileTypesSupported = ErrorHandler.isFileTypesSupported(fileNames);
        if (!isFileTypesSupported) {
            if (view != null) {
                // error code for an unsupported file type
                view.showError(2050, null);
            }
            return true;
        }
        return false;
    }

    /**
     * Sets the string value to the user's email on any variable from workflow.getVariables() whose
     * label equals currentRoleName, when an email is known. It returns only variables of type
     * AutomationRoleEmail, so a list with one such entry and two others yields one.
     */
    private List<Variables> getAutomationRoleEmails(Workflow workflow, String currentRoleName) {
        List<Variables> variables = workflow.getVariables();
        List<Variables> automations = new ArrayList<>();

        // An empty list returns early, before the profile is read.
        if (variables.isEmpty()) return automations;

        Iterator<Variables> it = variables.iterator();
        String currentEmail = MyProfileInteractorImpl.getInstance().getPermissions().getEmail();
        while (it.hasNext()) {
            Variables variable = it.next();
            if (variable.getLabel().equals(currentRoleName) && !TextUtils.isEmpty(currentEmail)) {
                variable.setStringValue(currentEmail);
            }
            if (variable.getType().equals("AutomationRoleEmail")) {
                automations.add(variable);
            }
        }
        return automations;
    }

    /**
     * Ends the batch the same way as checkUploadsDone when no uploads remain, then shows the error
     * whatever the count.
     */
    private void onUploadFailed(int errorCode, String message) {
        if (pendingUploads <= 0) {
            if (view != null) {
                view.showLoading();
                view.hideFloatingView();
            }
        }

        if (view != null) {
            view.showError(errorCode, message);
        }
    }
}
