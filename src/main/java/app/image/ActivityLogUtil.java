/*
 * Builds user-activity events and sends them to the server through ActivityLogInteractor. Each log
 * method turns a model object into a small entity and serializes it with Gson into the detail
 * string. It then hands that string, with a fixed module and action name, to logActivity, which
 * forwards to postActivityLog. The file events first look up the board asynchronously to add its
 * display name, and they post from both the success and error callbacks, so the event is still
 * sent when the lookup fails. postActivityLog adds the device id and uses a fresh interactor for
 * each call, releasing it when the post finishes.
 */
package app.image;

import android.text.TextUtils;

import app.binder.ActivityLogInteractor;
import app.binder.ActivityLogInteractorImpl;
import app.binder.ResultCallback2;
import app.core2.ApplicationDelegate;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import app.model.BinderPage;
import app.model.Board;
import app.model.File2;
import app.model.SignatureFile;
import app.model.SigningTask;
import app.model.Task2;
import app.model.Transaction;
import app.model.UserBinder;

import board.entities.ConversationRecord;
import board.entities.FileAttachment;
import board.entities.FileReference;
import board.entities.PageEntry;
import board.entities.SignatureDocument;
import board.entities.TaskCard;
import board.entities.TransactionEntity;

import com.google.gson.Gson;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ActivityLogUtil {
    /**
     * Log the User activity
     * @param module  - The module in which the activity happened
     * @param action - The action performed
     * @param boardId - The id of the Board where the Action was performed
     * @param detail - The details of the item
     */
    public static void logActivity(String module, String action,  String boardId, String detail) {
        // The user id slot is null here. The session methods below call postActivityLog directly
        // so they can put a session id in that slot.
        postActivityLog(null, module, action, boardId, detail);
    }

    public static void postActivityLog(String userId, String module, String action,  String boardId, String detail) {

        Log.i("PostActivityUtil", "detail=" + detail);
        String deviceId = UIDeviceHelper.getDeviceId(ApplicationDelegate.getContext());
        // A new interactor is created for each post, and both callbacks release it. Each call
        // therefore owns and disposes of its own instance, and no state is shared between posts.
        ActivityLogInteractor interactor = new ActivityLogInteractorImpl();
        interactor.postUserActivity(userId, module, action, deviceId, boardId, detail, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void aVoid) {
                interactor.release();
            }

            @Override
            public void onError(int i, String s) {
                // A failure is only logged. The event is not retried, and the interactor is still
                // released.
                Log.e("PostActivityUtil", "postActivityLog errorCode = {}, message = {}", i, s);
                interactor.release();
            }
        });
    }

    /**
     * Logs a CLIP_RECORDED event
     * @param file File that was recorded
     * @param type File type
     */
    public static void logClipRecorded(File2 file, String type) {
        // Nothing is logged when there is no resource, so the getResource null checks below always
        // take the non-null branch.
        if (file == null || file.getResource() == null) {
            return;
        }

        FileAttachment fileAttachment = new FileAttachment();
        fileAttachment.setFileName(file.getName());
        fileAttachment.setUrl(file.getResource() == null ? "" : file.getResource().getUrl());
        fileAttachment.setBoardId(file.getBoardId());
        fileAttachment.setResourceSequence(file.getResource() == null ? 0 : file.getResource().getSequence());
        fileAttachment.setType(type);

        // The entity is filled in before the lookup, and the callback only adds the conversation
        // name. That name stays unset when the binder is null or the lookup fails.
        BinderUtil.fetchMeetById(file.getBoardId(), new ResultCallback2<UserBinder>() {
            @Override
            public void onResult(UserBinder userBinder) {
                if (userBinder != null) {
                    fileAttachment.setConversationName(BinderUtil.getMeetDisplayName(userBinder));
                }

                String detail = new Gson().toJson(fileAttachment, FileAttachment.class);
                logActivity("FILE_ACTIONS", "CLIP_RECORDED", file.getBoardId(), detail);
            }

            @Override
            public void onError(int errorCode, String message) {
                // Posts the same event without a conversation name, so a failed board lookup does
                // not drop it.
                String detail = new Gson().toJson(fileAttachment, FileAttachment.class);
                logActivity("FILE_ACTIONS", "CLIP_RECORDED", file.getBoardId(), detail);
            }
        });
    }

    /**
     * Runs synchronously with no null checks, so source, target and task2 must all be non-null.
     * The event is filed under the target's board, and the source supplies only the original
     * conversation name.
     */
    public static void logToDoCopied(UserBinder source, UserBinder target, Task2 task2) {
        ConversationRecord conversationRecord = new ConversationRecord();
        conversationRecord.setOriginalConversationName(BinderUtil.getMeetDisplayName(source));
        conversationRecord.setConversationName(BinderUtil.getMeetDisplayName(target));
        conversationRecord.setTitle(task2.getName());
        String detail = new Gson().toJson(conversationRecord);
        logActivity("TO_DOS", "TO_DO_COPIED", target.getBoardId(), detail);
    }

    /**
     * Builds the same payload as logToDoCopied but with the TO_DO_FORWARDED action, again under
     * the target's board.
     */
    public static void logToDoForwarded(UserBinder source, UserBinder target, Task2 task2) {
        ConversationRecord conversationRecord = new ConversationRecord();
        conversationRecord.setOriginalConversationName(BinderUtil.getMeetDisplayName(source));
        conversationRecord.setConversationName(BinderUtil.getMeetDisplayName(target));
        conversationRecord.setTitle(task2.getName());
        String detail = new Gson().toJson(conversationRecord);
        logActivity("TO_DOS", "TO_DO_FORWARDED", target.getBoardId(), detail);
    }

    /**
     * Follows the same flow as logClipRecorded, but with a FileReference payload and the
     * FILE_SCANNED action.
     */
    public static void logFileScanned(File2 file, String type) {
        if (file == null || file.getResource() == null) {
            return;
        }

        FileReference fileReference = new FileReference();
        fileReference.setFileName(file.getName());
        fileReference.setUrl(file.getResource() == null ? "" : file.getResource().getUrl());
        fileReference.setBoardId(file.getBoardId());
        fileReference.setResourceSequence(file.getResource() == null ? 0 : file.getResource().getSequence());
        fileReference.setType(type);

        BinderUtil.fetchMeetById(file.getBoardId(), new ResultCallback2<UserBinder>() {
            @Override
            public void onResult(UserBinder userBinder) {
                if (userBinder != null) {
                    fileReference.setConversationName(BinderUtil.getMeetDisplayName(userBinder));
                }

                String detail = new Gson().toJson(fileReference, FileReference.class);
                logActivity("FILE_ACTIONS", "FILE_SCANNED", file.getBoardId(), detail);
            }

            @Override
            public void onError(int errorCode, String message) {
                String detail = new Gson().toJson(fileReference, FileReference.class);
                logActivity("FILE_ACTIONS", "FILE_SCANNED", file.getBoardId(), detail);
            }
        });
    }

    public static void logFileDownloaded(File2 file){
        if (file == null) {
            return;
        }
        // Unlike the other file events, a missing resource does not stop this log. The content
        // type falls back to an empty string.
        String contentType = file.getResource() != null ? file.getResource().getContentType() : "";
        String boardId = file.getBoardId();

        PageEntry pageEntry = new PageEntry();

        List<BinderPage> pageList = file.getPages();
        if (pageList != null && !pageList.isEmpty() && pageList.size() > 0) {
            BinderPage binderPage = pageList.get(0);
            pageEntry.setPageType(binderPage.getPageTypeString());
            // The first page supplies the page type and, when the file has no board id, the board
            // id too. For example, a file with board id "" whose first page is on board B is
            // logged under B.
            boardId = TextUtils.isEmpty(boardId) ? binderPage.getBoardId() : boardId;
        }

        pageEntry.setFileName(file.getName());
        // Stored as text: a resource sequence of 7 becomes "7", and a file with no resource gives
        // "".
        pageEntry.setResourceSequence(String.valueOf(file.getResource() != null ? file.getResource().getSequence() : ""));
        pageEntry.setBoardId(boardId);
        pageEntry.setFileSequence(file.getSequence());
        pageEntry.setType(contentType);
        // True for SignatureFile instances and their subclasses.
        pageEntry.setSignature(file instanceof SignatureFile);
        BinderUtil.fetchMeetById(boardId, new ResultCallback2<UserBinder>() {
            @Override
            public void onResult(UserBinder userBinder) {
                if (userBinder != null) {
                    pageEntry.setConversationName(BinderUtil.getMeetDisplayName(userBinder));
                }

                String detail = new Gson().toJson(pageEntry, PageEntry.class);
                // Uses the entity's board id, so the first-page fallback above also applies to the
                // board of the logged event.
                logActivity("FILE_ACTIONS", "FILE_DOWNLOADED", pageEntry.getBoardId(), detail);
            }

            @Override
            public void onError(int i, String s) {
                String detail = new Gson().toJson(pageEntry, PageEntry.class);
                logActivity("FILE_ACTIONS", "FILE_DOWNLOADED", pageEntry.getBoardId(), detail);
            }
        });
    }

    public static void logFenvaRiaBooked(Transaction transaction) {
        if (transaction == null) {
            return;
        }

        List<String> stepEmails = new ArrayList<>();
        // Collects the display names of the visible steps' assignees and joins them with ", ". Two
        // steps assigned to Ann and Bo give "Ann, Bo", and no steps give an empty string.
        List<Transaction.Step> steps = transaction.getVisibleSteps();
        if (steps != null && !steps.isEmpty()) {
            for (Transaction.Step step : steps) {
                stepEmails.add(step.getAssignee().getDisplayName());
            }
        }
        String assignees = String.join(", ", stepEmails);
        TransactionEntity transactionEntity = new TransactionEntity();
        transactionEntity.setTransactionTitle(transaction.getTitle());
        transactionEntity.setTransactionSubtitle(transaction.getSubTitle());
        // The transaction's folder name fills both the entity's board id and the board id of the
        // logged event.
        transactionEntity.setBoardId(transaction.getFolderName());
        transactionEntity.setTransactionSequence(transaction.getSequence());
        transactionEntity.setAssignee(assignees);
        String detail = new Gson().toJson(transactionEntity);
        logActivity("TRANSACTIONS", "MEET_REQUEST_BOOKED", transaction.getFolderName(), detail);
    }

    public static void logToDoCreated(Board board, Task2 task2) {
        Log.d("PostActivityUtil", "postCreateTodoActivityLog: ");
        // The detail here is the bare task name, not a JSON entity as in the other events, and the
        // board id comes from getId2.
        String detail = task2.getName();
        logActivity("TO_DOS", "TO_DO_CREATED", board.getId2(), detail);
    }

    public static void logESignRequestCreated(SignatureFile signatureFile, String boardId) {
        if (signatureFile == null) {
            return;
        }
        SignatureDocument signatureEntity = new SignatureDocument();
        signatureEntity.setDocumentName(signatureFile.getName());
        signatureEntity.setSignatureSequence(signatureFile.getSequence());
        signatureEntity.setBoardId(boardId);
        // Signee display names are joined with a bare comma, so three signees give "A,B,C", unlike
        // the ", " used for transactions. A null list leaves assignees unset, and an empty list
        // sets "".
        List<SigningTask> tasks = signatureFile.getSignees();
        if (tasks != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < tasks.size(); i++) {
                sb.append(tasks.get(i).getActor().getDisplayName());
                if (i != tasks.size() - 1){
                    sb.append(",");
                }
            }
            signatureEntity.setAssignees(sb.toString());
        }
        String detail = new Gson().toJson(signatureEntity);
        logActivity("E_SIGNATURE", "ESIGN_REQUEST_CREATED", boardId, detail);
    }

    /**
     * The assignee string is built as in logFenvaRiaBooked, but the payload is a TaskCard with
     * no board id or sequence fields.
     */
    public static void logActedOnTransaction(Transaction transaction) {
        if (transaction == null) {
            return;
        }

        List<String> stepEmails = new ArrayList<>();
        List<Transaction.Step> steps = transaction.getVisibleSteps();
        if (steps != null && !steps.isEmpty()) {
            for (Transaction.Step step : steps) {
                stepEmails.add(step.getAssignee().getDisplayName());
            }
        }
        String assignees = String.join(", ", stepEmails);
        TaskCard taskCard = new TaskCard();
        taskCard.setTitle(transaction.getTitle());
        taskCard.setSubtitle(transaction.getSubTitle());
        taskCard.setAssignee(assignees);
        String detail = new Gson().toJson(taskCard);
        // The folder name is passed as the board id of the logged event.
        logActivity("TRANSACTIONS", "ACTED_ON_TRANSACTION", transaction.getFolderName(), detail);
    }

    public static void logUserLoggedIn(String sessionId) {
        // The session id goes in postActivityLog's user id slot, and the board id and detail are
        // both empty strings.
        postActivityLog(sessionId, "USER_SESSIONS", "USER_LOGGED_IN", "", "");
    }

    public static void logSessionExpired() {
        // Has no session id, so the user id slot is null, as in every logActivity call.
        logActivity("USER_SESSIONS", "USER_SESSION_EXPIRED", "", "");
    }

    public static void logSessionExpired(String sessionId) {
        postActivityLog(sessionId, "USER_SESSIONS", "USER_SESSION_EXPIRED", "", "");
    }

    public static void logDownload(File2 file) {
        // Delegates to logFileDownloaded, so the null handling and payload are the same.
        logFileDownloaded(file);
    }
}
