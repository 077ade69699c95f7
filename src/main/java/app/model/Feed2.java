/*
 * Wraps one feed entry and exposes its stored properties as typed values or as lightweight handles
 * (an id plus the owning objectId) to related entities. It reads those properties through the
 * inherited getString, getLong2, getInt, getBoolean and getStringList accessors. Most handle
 * getters cache the handle they built, rebuild it only when the stored id changes, and drop it
 * when the id is empty. An offline flag makes a few getters (actor, delegate, board and flow
 * comment, type, created and updated times) return fields set through setters that only work while
 * offline. Two list getters send a RETRIEVE_LIST request through store and fill their result from
 * the response callback; a long tail of alias members maps other names onto these getters.
 */
package app.model;

import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.Remote.ApiClient;

/**
 * The feed's data comes from the inherited property accessors; this class's own fields hold only
 * cached handles, the values used while offline, and progress state.
 */
public class Feed2 extends EntityBase {
  private static final String TAG = "BinderFeed";

  private long createdTime;
  private long updatedTime;
  /**
   * Cache for getFeedType, where 0 means not read yet. A feed whose stored type is 0 therefore
   * re-reads "type" on every call.
   */
  private int feedType = 0;
  private BoardUserGroup actor;
  private Feed boardComment;
  private BoardUserGroup ownerDelegate;
  private Feed pageComment;
  private SignatureFile feedSignatureFile;
  private SignatureFile feedOriginalSignatureFile;
  private BinderPage firstPage;
  private Feed flowComment;
  private UserBinder userboard;
  private Feed todoComment;
  private Task2 todo;
  private Task2 activityTodo;
  /**
   * When true, the actor, delegate, board comment, flow comment, type and created/updated-time
   * getters return the fields here instead of reading stored properties. The matching setters
   * throw unless this flag is true.
   */
  private boolean offline;
  /**
   * Type returned by getFeedType while offline. It can only be set through setOfflineType, which
   * throws when the feed is online.
   */
  private int offlineType;
  private Folder folder;
  private UserBinder meet;
  private Transaction transaction;
  private Board currentUser;
  /**
   * A single list instance that every getEmailAttachmentFiles call clears and refills in place, so
   * a caller holding an earlier result sees later fills.
   */
  private List<Resource> emailAttachmentFiles;
  /**
   * Fraction that getProgressPercent scales by 100 when progressStage is 10; for example, 0.25
   * gives 25.
   */
  private float progress;
  private SigningTask feedSignatureSignee;
  private Transaction activityTransaction;
  private BinderPositionComment pagePositionComment;
  /**
   * Stage consulted by getProgressPercent: 30 gives 100, 10 scales progress, and any other value
   * gives 0.
   */
  private int progressStage = 0;

  private File2 file;
  private Resource resource;
  private Resource originalResource;

  public Feed2() {
    // Builds an online feed, so its getters read stored properties rather than the offline fields.
    this(false);
  }

  public Feed2(boolean isOffline) {
    // A feed built offline starts with offlineType, createdTime and updatedTime at 0 until their
    // setters are called.
    this.offline = isOffline;
  }

  public static Feed2 create(String objectId, String id) {
    Feed2 feed = new Feed2();
    feed.setId(objectId);
    feed.setObjectId(id);
    return feed;
  }

  public void setProgress(float progress) {
    this.progress = progress;
  }

  public long getTimestamp() {
    return super.getLong2("timestamp");
  }

  public Feed getBoardComment() {
    // Offline, the field set by setBoardComment is returned unchanged. Online, a new Feed is built
    // only when "board_comment" names a different id, so repeated calls return the same instance;
    // an empty id clears the field.
    if (!offline) {
      String boardCommentId = super.getString("board_comment");
      if (!TextUtils.isEmpty(boardCommentId)) {
        if (boardComment == null || !Objects.equals(boardComment.getId(), boardCommentId)) {
          boardComment = new Feed();
          boardComment.setId(boardCommentId);
          // The handle takes this feed's objectId as its owning object, so it is scoped to the
          // same object as the feed.
          boardComment.setObjectId(objectId);
        }
      } else {
        boardComment = null;
      }
    }
    return boardComment;
  }

  public BoardUserGroup getViewTokenActor() {
    // Unlike the cached getters, this builds a new group on every call, so two calls never return
    // the same instance; the result is null when the property is empty.
    String viewTokenActor = super.getString("view_token_actor_file_as");
    BoardUserGroup viewTokenActorGroup = null;
    if (!TextUtils.isEmpty(viewTokenActor)) {
      viewTokenActorGroup = new BoardUserGroup();
      viewTokenActorGroup.setId(viewTokenActor);
      viewTokenActorGroup.setObjectId(objectId);
    }
    return viewTokenActorGroup;
  }

  public Feed getTodoComment() {
    String todoCommentId = super.getString("todo_comment");
    if (!TextUtils.isEmpty(todoCommentId)) {
      if (todoComment == null || !Objects.equals(todoComment.getId(), todoCommentId)) {
        todoComment = new Feed();
        todoComment.setId(todoCommentId);
        todoComment.setObjectId(objectId);
      }
    } else {
      todoComment = null;
    }
    return todoComment;
  }

  public BinderReference getTodoReference() {
    String todoRef = super.getString("todo_reference");
    BinderReference bindingRef = null;
    if (!TextUtils.isEmpty(todoRef)) {
      bindingRef = new BinderReference();
      bindingRef.setId(todoRef);
      bindingRef.setObjectId(objectId);
    }

    return bindingRef;
  }

  public BoardUserGroup getDelegate2() {
    String delegateId = null;
    // Offline, the cached field is returned unchanged; no setter for it exists, so it holds only
    // what an earlier online call stored.
    if (!offline) {
      delegateId = super.getString("owner_delegate");
      if (!TextUtils.isEmpty(delegateId)) {
        if (ownerDelegate == null || !Objects.equals(ownerDelegate.getId(), delegateId)) {
          ownerDelegate = new BoardUserGroup();
          ownerDelegate.setId(delegateId);
          ownerDelegate.setObjectId(objectId);
        }
      } else {
        // Online, an empty id yields a blank group instead of null, so the online result is never
        // null.
        ownerDelegate = new BoardUserGroup();
      }
    }

    // This can only be reached offline when nothing was cached while online. The three warnings
    // record the id (null on that path), the mode and the type.
    if (ownerDelegate == null) {
      Log.w(TAG, "getDelegate(), id={}", delegateId);
      Log.w(TAG, "getDelegate(), mIsOffline={}", offline);
      Log.w(TAG, "getDelegate(), feed type={}", getFeedType());
    }
    return ownerDelegate;
  }

  public Feed getPageComment() {
    String pageCommentId = super.getString("page_comment");
    if (!TextUtils.isEmpty(pageCommentId)) {
      if (pageComment == null || !Objects.equals(pageComment.getId(), pageCommentId)) {
        pageComment = new Feed();
        pageComment.setId(pageCommentId);
        pageComment.setObjectId(objectId);
      }
    } else {
      pageComment = null;
    }
    return pageComment;
  }

  public Resource getResource() {
    String resourceId = super.getString("resource");
    // Uses the same id-keyed caching as getBoardComment but without an offline branch. Because an
    // empty id drops the cached handle, a handle left over from an earlier id is never returned.
    if (!TextUtils.isEmpty(resourceId)) {
      if (resource == null || !Objects.equals(resource.getId(), resourceId)) {
        resource = new Resource();
        resource.setId(resourceId);
        resource.setObjectId(objectId);
      }
    } else {
      resource = null;
    }
    return resource;
  }

  public Resource getOriginalResource() {
    String resourceId = super.getString("original_resource");
    if (!TextUtils.isEmpty(resourceId)) {
      if (originalResource == null || !Objects.equals(originalResource.getId(), resourceId)) {
        originalResource = new Resource();
        originalResource.setId(resourceId);
        originalResource.setObjectId(objectId);
      }
    } else {
      originalResource = null;
    }
    return originalResource;
  }

  public File2 getFile() {
    String fileId = super.getString("file");
    if (!TextUtils.isEmpty(fileId)) {
      if (file == null || !Objects.equals(file.getId(), fileId)) {
        file = new File2();
        file.setId(fileId);
        file.setObjectId(objectId);
      }
    } else {
      file = null;
    }
    return file;
  }

  public Task2 getTodo() {
    String todoId = super.getString("todo");
    if (!TextUtils.isEmpty(todoId)) {
      if (todo == null || !Objects.equals(todo.getId(), todoId)) {
        todo = new Task2();
        todo.setId(todoId);
        todo.setObjectId(objectId);
      }
    } else {
      todo = null;
    }
    return todo;
  }

  public SignatureFile getFeedSignatureFile() {
    String signatureFileId = super.getString("feed_signature_file");
    if (!TextUtils.isEmpty(signatureFileId)) {
      if (feedSignatureFile == null || !Objects.equals(feedSignatureFile.getId(),
          signatureFileId)) {
        feedSignatureFile = new SignatureFile();
        feedSignatureFile.setId(signatureFileId);
        feedSignatureFile.setObjectId(objectId);
      }
    } else {
      feedSignatureFile = null;
    }

    return feedSignatureFile;
  }

  public SignatureFile getFeedOriginalSignatureFile() {
    String signatureFileId = super.getString("feed_original_signature_file");
    if (!TextUtils.isEmpty(signatureFileId)) {
      if (feedOriginalSignatureFile == null || !Objects
          .equals(feedOriginalSignatureFile.getId(), signatureFileId)) {
        feedOriginalSignatureFile = new SignatureFile();
        feedOriginalSignatureFile.setId(signatureFileId);
        feedOriginalSignatureFile.setObjectId(objectId);
      }
    } else {
      feedOriginalSignatureFile = null;
    }
    return feedOriginalSignatureFile;
  }

  public BoardUserGroup getFirstEffectedUser() {
    // Takes the first entry of getEffectedUsers; for example, ids ["u1","u2"] give a group for u1,
    // and no ids give null.
    List<BoardUserGroup> users = getEffectedUsers();
    if (users == null || users.isEmpty()) {
      return null;
    }

    return users.get(0);
  }

  public Transaction getActivityTransaction() {
    String transactionId = super.getString("activity_transaction");
    if (!TextUtils.isEmpty(transactionId)) {
      if (activityTransaction == null || !Objects.equals(activityTransaction.getId(),
          transactionId)) {
        // Transaction.create receives the objectId first and the transaction id second. The cache
        // is keyed on the handle's getId, as with the other handles.
        activityTransaction = Transaction.create(objectId, transactionId);
      }
    } else {
      activityTransaction = null;
    }
    return activityTransaction;
  }

  public String getSignatureName() {
    return super.getString("signature_name");
  }

  public String getFileName() {
    return super.getString("file_name");
  }

  public String getSenderEmail() {
    return super.getString("sender_email");
  }

  /** The display name of an e-mail feed's sender (type 9); getSenderEmail is the fallback. */
  public String getEmailSenderName() {
    return super.getString("sender_name");
  }

  /** A feed the system posts: no member is its actor. */
  public boolean isSystemFeed() {
    // An actor whose id is empty counts as system. Online, an empty "actor" property yields
    // exactly such a blank group from getActor2.
    BoardUserGroup actor = getActor2();
    return actor == null || TextUtils.isEmpty(actor.getId());
  }

  /** The voice message's file of a voice feed (type 19, "voice_file"), else the feed's file. */
  public File2 getVoiceFile() {
    // This is not cached: a "voice_file" id builds a new File2 on each call, and without one the
    // cached getFile handle (or null) is returned.
    String fileId = super.getString("voice_file");
    if (TextUtils.isEmpty(fileId)) {
      return getFile();
    }
    File2 voice = new File2();
    voice.setId(fileId);
    voice.setObjectId(objectId);
    return voice;
  }

  public long getFeedSequence() {
    return super.getLong2("feed_sequence");
  }

  public String getEmailSubject() {
    return super.getString("email_subject");
  }

  public int getFilesCount() {
    // Narrows the stored long to int, so values beyond the int range wrap.
    return (int) super.getLong2("files_count");
  }

  public Transaction getTransaction() {
    String transactionId = super.getString("transaction");
    if (!TextUtils.isEmpty(transactionId)) {
      if (transaction == null || !Objects.equals(transaction.getId(), transactionId)) {
        transaction = Transaction.create(objectId, transactionId);
      }
    } else {
      transaction = null;
    }
    return transaction;
  }

  /** The signing of the signee this feed is about (isSigned(): that signee has signed). */
  public SigningTask getSignatureStatus() {
    return getFeedSignatureSignee();
  }

  public SigningTask getFeedSignatureSignee() {
    String signatureSigneeId = super.getString("feed_signature_signee");
    if (!TextUtils.isEmpty(signatureSigneeId)) {
      if (feedSignatureSignee == null ||
          !Objects.equals(feedSignatureSignee.getId(), signatureSigneeId)) {
        feedSignatureSignee = new SigningTask();
        feedSignatureSignee.setId(signatureSigneeId);
        feedSignatureSignee.setObjectId(objectId);
      }
    } else {
      feedSignatureSignee = null;
    }

    return feedSignatureSignee;
  }


  /**
   * Searches the attachment list linearly by id, skipping null entries, and returns null when the
   * list is empty or nothing matches. The response callback uses it to avoid adding an id twice.
   */
  private Resource findAttachment(String id) {
    if (emailAttachmentFiles == null || emailAttachmentFiles.isEmpty()) {
      return null;
    }

    for (Resource res : emailAttachmentFiles) {
      if (res == null) {
        continue;
      }

      if (Objects.equals(res.getId(), id)) {
        return res;
      }
    }

    return null;
  }

  public List<Resource> getEmailAttachmentFiles() {
    if (emailAttachmentFiles == null) {
      emailAttachmentFiles = new ArrayList<Resource>();
    }

    // Clearing first means each call starts from an empty list; the response then refills this
    // same instance.
    emailAttachmentFiles.clear();
    // A fresh random id tags each request, and the callback receives it back as reqId.
    String reqId = UUID.randomUUID().toString();
    JsonRequest request = new JsonRequest("RETRIEVE_LIST");
    request.setRequestId(reqId);
    request.setItemId(id);
    request.setObjectId(objectId);
    request.putData("property", "email_attachment_files");
    // The list is returned right after sendRequest without waiting. If the callback runs later,
    // entries appear in the list already handed out; a non-SUCCESS response leaves it empty.
    store.sendRequest(request, new ApiClient.ResponseCallback() {
      @Override
      public void onResponse(JsonResponse resp, String reqId) {
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
          JsonWrapper data = resp.getData();
          List<JsonWrapper> objList = data.getObjectList("email_attachment_files");
          if (objList != null) {
            for (JsonWrapper w : objList) {
              String id = w.getString("id");
              // Skips ids that are already present, so an id repeated in the response yields one
              // entry.
              Resource res = findAttachment(id);
              if (res == null) {
                res = new Resource();
                res.setObjectId(objectId);
                res.setId(id);
                emailAttachmentFiles.add(res);
              }
            }
          }
        }
      }
    });
    return emailAttachmentFiles;
  }

  public Folder getFolder() {
    String folderId = super.getString("folder");
    if (!TextUtils.isEmpty(folderId)) {
      if (folder == null || !Objects.equals(folder.getId(), folderId)) {
        folder = new Folder();
        folder.setId(folderId);
        folder.setObjectId(objectId);
      }
    } else {
      folder = null;
    }

    return folder;
  }

  public UserBinder getUserboard() {
    String userboardId = super.getString("userboard");
    if (!TextUtils.isEmpty(userboardId)) {
      // Unlike the other getters, an empty id keeps the previous handle instead of clearing it. A
      // userboard that was never set becomes an entry with an empty id, so this method never
      // returns null.
      if (userboard == null || !Objects.equals(userboardId, userboard.getId())) {
        // Userboard handles are owned by the current user's id from store, not by the feed's
        // objectId.
        userboard = new UserBinder(store.getUserId(), userboardId);
      }
    }

    if (userboard == null) {
      userboard = new UserBinder(store.getUserId(), "");
    }
    return userboard;
  }

  public UserBinder getMeet() {
    String meetId = super.getString("meet");
    if (!TextUtils.isEmpty(meetId)) {
      if (meet == null || !Objects.equals(meet.getId(), meetId)) {
        meet = new UserBinder();
        meet.setId(meetId);
        // Meet handles, like userboard handles, take store's user id as their object id instead of
        // the feed's objectId.
        meet.setObjectId(store.getUserId());
      }
    } else {
      meet = null;
    }

    return meet;
  }

  public String getBoardId() {
    return super.getString("board_id");
  }

  public long getMeetEndedTime() {
    return super.getLong2("meet_ended_time");
  }

  public long getMeetScheduleEndTime() {
    return super.getLong2("meet_schedule_end_time");
  }

  public long getMeetScheduleStartTime() {
    return super.getLong2("meet_schedule_start_time");
  }

  public Activity2 getFlow() {
    String flowId = super.getString("flow");
    // A new Activity2 is built on each call; the result is null when "flow" is empty, and
    // getBaseObject and getActivity pass that null on.
    Activity2 ret = null;
    if (!TextUtils.isEmpty(flowId)) {
      ret = new Activity2();
      ret.setId(flowId);
      ret.setObjectId(objectId);
    }

    return ret;
  }

  public JSONObject getDisplayStatus() {
    // Never returns null: an empty or unparsable "display_status" yields an empty JSONObject, and
    // the unparsable case also logs a warning. isTransactionUpdateWithEmptyStatus tests length 0
    // for both cases.
    String displayStatus = super.getString("display_status");
    try {
      if (!TextUtils.isEmpty(displayStatus)) {
        return new JSONObject(displayStatus);
      }
    } catch (JSONException e) {
      Log.w(TAG, "", e);
    }

    return new JSONObject();
  }

  public boolean isPositionComment() {
    return super.getBoolean("is_position_comment");
  }

  public boolean isPositionCommentReply() {
    return super.getBoolean("is_position_comment_reply");
  }

  public BinderPositionComment getPagePositionComment() {
    String positionCommentId = super.getString("page_position_comment");
    if (!TextUtils.isEmpty(positionCommentId)) {
      if (pagePositionComment == null || !Objects.equals(pagePositionComment.getId(),
          positionCommentId)) {
        pagePositionComment = new BinderPositionComment();
        pagePositionComment.setId(positionCommentId);
        pagePositionComment.setObjectId(objectId);
      }
    } else {
      pagePositionComment = null;
    }
    return pagePositionComment;
  }

  public boolean isFlowReply() {
    return super.getBoolean("is_flow_reply");
  }

  public Feed getFlowComment() {
    // Offline, the field is returned as is; no setter exists for it, so it holds only what an
    // earlier online call cached.
    if (offline) {
      return flowComment;
    }
    String flowCommentId = super.getString("flow_comment");
    if (!TextUtils.isEmpty(flowCommentId)) {
      if (flowComment == null || !Objects.equals(flowComment.getId(), flowCommentId)) {
        flowComment = new Feed();
        flowComment.setId(flowCommentId);
        flowComment.setObjectId(objectId);
      }
    } else {
      flowComment = null;
    }
    return flowComment;
  }

  public int getFeedType() {
    if (offline) {
      return offlineType;
    }

    // Caches the first non-zero read. The cache survives a switch to offline and back, because the
    // offline branch returns offlineType without touching it.
    if (feedType == 0) {
      feedType = getInt("type");
    }

    return feedType;
  }

  public boolean isOffline() {
    return offline;
  }

  public void setActor(BoardUserGroup actor) {
    // Throws UnsupportedOperationException online, so setOffline(true) must come first; the same
    // rule holds for setOfflineType, setBoardComment, setCreatedTime and setUpdatedTime.
    if (offline) {
      this.actor = actor;
    } else {
      throw new UnsupportedOperationException("The operation is only supported in offline mode.");
    }
  }

  public BoardUserGroup getActor2() {
    // This type check runs before the offline branch and reads the signature file without any
    // offline check, so the substitution applies in both modes.
    if (getFeedType() == 1200) {
      SignatureFile sf = getFeedSignatureFile();
      if (sf != null && sf.getStatus2() == 30) {
        // in this state the signature file's creator is reported as the actor
        return sf.getCreator();
      }
    }

    String actorId = null;
    if (!offline) {
      actorId = super.getString("actor");
      if (!TextUtils.isEmpty(actorId)) {
        if (actor == null || !Objects.equals(actor.getId(), actorId)) {
          actor = new BoardUserGroup();
          actor.setId(actorId);
          actor.setObjectId(objectId);
        }
      } else {
        // Online, a missing actor yields a blank group rather than null; isSystemFeed treats its
        // empty id as a system post.
        actor = new BoardUserGroup();
      }
    }

    // Reached only offline when setActor was never called; the warnings log the id (null here),
    // the mode and the type.
    if (actor == null) {
      Log.w(TAG, "getActor(), id={}", actorId);
      Log.w(TAG, "getActor(), mIsOffline={}", offline);
      Log.w(TAG, "getActor(), feed type={}", getFeedType());
    }
    return actor;
  }

  public String getActorId() {
    return this.getActor2().getId();
  }

  public boolean isActorEnabled() {
    // True only when an actor exists and isMyself2 reports it as the current user, which is the
    // same test isFromMe makes.
    BoardUserGroup g = this.getActor2();
    if (g == null) {
      return false;
    }
    return g.isMyself2();
  }

  public boolean hasActor() {
    return super.getBoolean("has_actor");
  }

  public String getMeetTopic() {
    return super.getString("meet_topic");
  }

  public boolean isMeetFeed() {
    return super.getBoolean("is_meet_feed");
  }

  public boolean isMeetDeleted() {
    return super.getBoolean("is_meet_deleted");
  }

  public long getMeetStartedTime() {
    return super.getLong2("meet_started_time");
  }

  public int getMeetLastStatus() {
    return super.getInt("meet_last_status");
  }

  public BinderReference getTransactionReference() {
    String transactionRef = super.getString("transaction_reference");
    // A new reference is built on each call; getReferencedObjects uses it for type 1231.
    BinderReference bindingRef = null;
    if (!TextUtils.isEmpty(transactionRef)) {
      bindingRef = new BinderReference();
      bindingRef.setId(transactionRef);
      bindingRef.setObjectId(objectId);
    }

    return bindingRef;
  }

  // objects of the reference that belongs to the feed type
  public List<EntityBase> getReferencedObjects() {
    int type = getFeedType();
    // Each of the three types reads its own reference property. For example, type 1206 with a
    // "signature_reference" id returns that reference's files; an absent reference or any other
    // type gives null.
    if (type == 606) {
      BinderReference ref = getTodoReference();
      if (ref != null) {
        return ref.getReferenceFiles();
      }
    } else if (type == 1206) {
      BinderReference ref = getSignatureReference();
      if (ref != null) {
        return ref.getReferenceFiles();
      }
    } else if (type == 1231) {
      BinderReference ref = getTransactionReference();
      if (ref != null) {
        return ref.getReferenceFiles();
      }
    }
    return null;
  }

  public boolean isFavorite() {
    return super.getBoolean("is_favorite");
  }

  public String getBoardName() {
    return super.getString("board_name");
  }

  public String getFolderName() {
    // The folder handle's name is used whenever "folder" holds an id; the stored "folder_name" is
    // read only when that id is empty.
    Folder folder = getFolder();
    if(null != folder){
      return folder.getName();
    }else{
      return super.getString("folder_name");
    }
  }

  public boolean isTodoFeed() {
    return super.getBoolean("is_todo_feed");
  }

  public boolean isSignatureAttachmentDeleted() {
    return super.getBoolean("signature_attachment_is_deleted");
  }

  public boolean isFlowAttachmentDeleted() {
    return super.getBoolean("flow_attachment_is_deleted");
  }

  public boolean isTodoAttachmentDeleted() {
    return super.getBoolean("todo_attachment_is_deleted");
  }

  public boolean isSelfSign() {
    return super.getBoolean("feed_is_self_sign");
  }

  public String getResourceTitle() {
    Resource res = getResource();
    if (res != null) {
      return res.getTitle();
    }

    return null;
  }

  public final BoardUserGroup getRequestingUser() {
    String userId = getString("requesting_user");
    // Returns null when there is no id; otherwise a new group, scoped to the feed's objectId, is
    // built on each call.
    if (TextUtils.isEmpty(userId)) return null;
    BoardUserGroup user = new BoardUserGroup(objectId, userId);
    return user;
  }

  public final int getRequestingUserStatus() {
    int status = getInt("requesting_user_status");
    return status;
  }

  public long getPreviousBoardDueDate() {
    return super.getLong2("previous_board_due_date");
  }

  public long getBoardDueDate() {
    return super.getLong2("board_due_date");
  }

  public long getTodoDueDate() {
    return super.getLong2("todo_due_date");
  }

  public final long getTransactionExpirationDate() {
    return getLong2("transaction_expiration_date");
  }

  // get all the logs of one transaction step
  public List<Transaction.ActionLog> getTransactionStepLogs() {
    ArrayList<String> logs = super.getStringList("transaction_step_logs");
    List<Transaction.ActionLog> actionLogList = null;
    // Returns null rather than an empty list when the property is absent or lists no ids, because
    // the list is created only on the first id.
    if (logs != null) {
      for (String id : logs) {
        Transaction.ActionLog step = new Transaction.ActionLog(objectId, id);
        if (actionLogList == null) {
          actionLogList = new ArrayList<>();
        }

        actionLogList.add(step);
      }
    }

    return actionLogList;
  }

  public List<Transaction.Step> getActivitySteps() {
    Transaction txn = getActivityTransaction();
    // Returns an immutable empty list when there is no activity transaction; otherwise the
    // transaction's visible steps.
    if (txn == null) {
      return Collections.emptyList();
    }

    return txn.getVisibleSteps();
  }

  public List<Transaction.Step> getTransactionSteps() {
    ArrayList<String> logs = super.getStringList("transaction_steps");
    List<Transaction.Step> actionLogList = null;
    // Like getTransactionStepLogs, returns null for an absent or empty "transaction_steps".
    // stepsOf, used by getSteps, returns an empty list instead.
    if (logs != null) {
      for (String id : logs) {
        Transaction.Step step = new Transaction.Step(objectId, id);
        if (actionLogList == null) {
          actionLogList = new ArrayList<>();
        }

        actionLogList.add(step);
      }
    }

    return actionLogList;
  }

  public long getSessionRecordingSequence() {
    return super.getLong2("session_recording_sequence");
  }

  public String getSessionRecordingUrl() {
    return super.getString("session_recording_url");
  }

  public List<File2> getFiles() {
    // Always returns a new mutable list, empty when "files" is absent; each id becomes a new File2
    // scoped to objectId.
    List<File2> ret = new ArrayList<File2>();
    ArrayList<String> files = super.getStringList("files");
    if (files != null) {
      for (String id : files) {
        File2 f = new File2();
        f.setId(id);
        f.setObjectId(objectId);
        ret.add(f);
      }
    }

    return ret;
  }

  public BinderReference getSignatureReference() {
    String sigRef = super.getString("signature_reference");
    BinderReference bindingRef = null;
    if (!TextUtils.isEmpty(sigRef)) {
      bindingRef = new BinderReference();
      bindingRef.setId(sigRef);
      bindingRef.setObjectId(objectId);
    }

    return bindingRef;
  }

  public List<BoardUserGroup> getEffectedUsers() {
    ArrayList<String> objList = this.getStringList("effected_users");
    // An absent property gives an immutable empty list, which callers must not add to. Otherwise a
    // new list is sized to the ids; for example, ["a","b"] gives two groups in that order.
    if (objList == null) {
      return Collections.emptyList();
    }

    List<BoardUserGroup> users = new ArrayList<>(objList.size());
    for (String objId : objList) {
      users.add(new BoardUserGroup(objectId, objId));
    }

    return users;
  }

  public int getTransactionStatus() {
    return super.getInt("transaction_status");
  }

  public int getTransactionType() {
    return getInt("transaction_type");
  }

  public Board getCurrentUser() {
    String userId = getObjectId();
    // Keyed on the feed's objectId: a new Board is made only when that id changes, and an empty id
    // builds a fresh blank Board on every call.
    if (!TextUtils.isEmpty(userId)) {
      if (currentUser == null || !Objects.equals(userId, currentUser.getObjectId())) {
        currentUser = new Board();
        currentUser.setObjectId(userId);
      }
    } else {
      currentUser = new Board();
    }
    return currentUser;
  }

  public int getStatus() {
    return super.getInt("status");
  }

  public float getProgressPercent() {
    float percent = 0;
    // Worked values: stage 10 with progress 0.4 gives 40, stage 30 gives 100 whatever progress
    // holds, and stage 0 or 20 gives 0.
    switch (progressStage) {
      case 30:
        percent = 100;
        break;
      case 10:
        percent = 100 * progress;
        break;
    }

    return percent;
  }

  public String getTitle() {
    return super.getString("title");
  }

  public String getFileDisplayName() {
    String name;
    // getFile returns the same cached handle on both calls, so the check and the read agree. The
    // stored "file_name" is used only when there is no file id.
    if (getFile() != null) {
      name = getFile().getName();
    } else {
      name = super.getString("file_name");
    }
    return name;
  }

  public int getPagesCount() {
    return super.getInt("pages_count");
  }

  public int getPinnedContentType() {
    return super.getInt("pinned_content_type");
  }

  public BinderPage getFirstPage() {
    String pageId = super.getString("first_page");
    if (!TextUtils.isEmpty(pageId)) {
      if (firstPage == null || !Objects.equals(firstPage.getId(), pageId)) {
        firstPage = new BinderPage();
        firstPage.setId(pageId);
        firstPage.setObjectId(objectId);
      }
    } else {
      firstPage = null;
    }
    return firstPage;
  }

  public String getPlaceholder() {
    return null;
  }

  public List<BinderPage> getPages() {
    // The list is final so the anonymous callback can add to it. Unlike getEmailAttachmentFiles,
    // each call gets a new list and entries are not de-duplicated.
    final List<BinderPage> ret = new ArrayList<BinderPage>();
    String reqId = UUID.randomUUID().toString();
    JsonRequest request = new JsonRequest("RETRIEVE_LIST");
    request.setRequestId(reqId);
    request.setItemId(id);
    request.setObjectId(objectId);
    request.putData("property", "pages");
    store.sendRequest(request, new ApiClient.ResponseCallback() {
      @Override
      public void onResponse(JsonResponse resp, String reqId) {
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
          JsonWrapper data = resp.getData();
          List<JsonWrapper> objList = data.getObjectList("pages");
          if (objList != null) {
            for (JsonWrapper w : objList) {
              String id = w.getString("id");
              BinderPage f = new BinderPage();
              f.setId(id);
              f.setObjectId(objectId);
              ret.add(f);
            }
          }
        }
      }
    });

    return ret;
  }

  public Board getUserboardAccess() {
    // Depends on getUserboard never returning null.
    return getUserboard().getBoardBinder();
  }

  public void setOffline(boolean flag) {
    // Only flips the flag and keeps the cached values. After going online, getters rebuild handles
    // from properties on their next call, and the created and updated times are overwritten.
    if (offline != flag) {
      offline = flag;
    }
  }

  public void setOfflineType(int type) {
    // The type set here is returned by getFeedType only while the feed stays offline.
    if (offline) {
      offlineType = type;
    } else {
      throw new UnsupportedOperationException(
          "The operation is only supported in offline mode.");
    }
  }

  public void setBoardComment(Feed boardComment) {
    if (offline) {
      this.boardComment = boardComment;
    } else {
      throw new UnsupportedOperationException("The operation is only supported in offline mode.");
    }
  }

  public int getProgressStage() {
    return progressStage;
  }

  public long getCreatedTime() {
    if (!offline) {
      // Online, every call copies the property into the field, so a time set while offline is lost
      // once the feed is online and this is called.
      createdTime = super.getLong2("created_time");
    }
    return createdTime;
  }

  public void setCreatedTime(long createdTime) {
    if (offline) {
      this.createdTime = createdTime;
    } else {
      throw new UnsupportedOperationException("The operation is only supported in offline mode.");
    }
  }

  public long getUpdatedTime() {
    if (!offline) {
      updatedTime = super.getLong2("updated_time");
    }
    return updatedTime;
  }

  public void setUpdatedTime(long updatedTime) {
    if (offline) {
      this.updatedTime = updatedTime;
    } else {
      throw new UnsupportedOperationException("The operation is only supported in offline mode.");
    }
  }

  public Task2 getActivityTodo() {
    String todoId = super.getString("activity_todo");
    if (!TextUtils.isEmpty(todoId)) {
      if (activityTodo == null || !Objects.equals(activityTodo.getId(), todoId)) {
        activityTodo = new Task2();
        activityTodo.setId(todoId);
        activityTodo.setObjectId(objectId);
      }
    } else {
      activityTodo = null;
    }

    return activityTodo;
  }

  public void setProgressStage(int stage) {
    progressStage = stage;
  }

  public final String getCustomResult() {
    return getString("custom_result");
  }

  public final String getWorkflowUpdateAction() {
    return getString("workflow_update_action");
  }

  public final List<Reaction> getAllReactions() {
    List<Reaction> reactions = new ArrayList<>();
    String json = getString("all_reactions");
    // An empty "all_reactions" gives an empty list. Malformed JSON is rethrown unchecked, unlike
    // getDisplayStatus, which logs it and returns an empty object.
    if (!json.isEmpty()) {
      try {
        JSONArray array = new JSONArray(json);
        int length = array.length();
        for (int i = 0; i < length; i++) {
          // Reactions are added in array order, with each element taken through optJSONObject.
          reactions.add(Reaction.fromJson(array.optJSONObject(i)));
        }
      } catch (JSONException e) {
        throw new RuntimeException(e);
      }
    }
    return reactions;
  }

  public boolean isTransactionUpdateWithEmptyStatus() {
    // True for type 1222 whose display status is missing, empty or unparsable, since
    // getDisplayStatus returns an empty object for all three.
    return getFeedType() == 1222 && getDisplayStatus().length() == 0;
  }

  public boolean isTransactionActive() {
    // Type 1222 with status 0 counts as active and with status 10 as pending, so the two tests
    // never both hold.
    return getFeedType() == 1222
        && getTransactionStatus() == 0;
  }

  public int getDeletedWorkflowStepsCount() {
    return getInt("deleted_workflow_steps_count");
  }

  public boolean isTransactionPending() {
    return getFeedType() == 1222
        && getTransactionStatus() == 10;
  }

  public String getCurrentUserId() {
    return super.getString("current_user_id");
  }

  public String getCurrentUserToken() {
    return super.getString("current_user_token");
  }

  public String getViewTokensToken() {
    return super.getString("view_tokens_token");
  }

  public boolean isServerFeed() {
    return super.getBoolean("is_server_feed");
  }

  public boolean isTransactionAttachmentDeleted() {
    return super.getBoolean("transaction_attachment_is_deleted");
  }

  public WorkflowStep getWorkflowStep() {
    String id = super.getString("workflow_step");
    // A new step is built on each call; the result is null when "workflow_step" is empty.
    if (!TextUtils.isEmpty(id)) {
      return new WorkflowStep(objectId, id);
    }
    return null;
  }

  public String getReassignStepType() {
    String type = super.getString("reassign_object_type");
    // For "workflow_step", the step's type picks the name; for example, type 50 gives "signature".
    // Type 73 gives "integration" only for one particular subtype string (case ignored) and
    // "transaction" otherwise. Unlisted step types also give "transaction", and a missing step
    // gives an empty string.
    if (TextUtils.equals(type, "workflow_step")) {
      WorkflowStep step = getWorkflowStep();
      if (step == null) {
        return "";
      }
      switch (step.getType()) {
        case 75:
          return "decision";
        case 20:
          return "form";
        case 50:
          return "signature";
        case 60:
          return "todo";
        case 77:
          return "pdf_form";
        case 30:
          return "file_request";
        case 31:
          return "meet_request";
        case 40:
          return "approval";
        case 41:
          return "acknowledge";
        case 72:
          return "launch_web_app";
        case 73:
          String t = step.getTransactionSubType();
          if ("Jumio".equalsIgnoreCase(t)) {
            return "integration";
          }
          return "transaction";
        case 74:
          return "transaction_todo";
      }
      return "transaction";
    } else if (TextUtils.equals(type, "transaction")) {
      Transaction txn = getTransaction();
      if (txn == null) {
        return "";
      }
      switch (txn.getType()) {
        case 10:
          return "approval";
        case 20:
          return "acknowledge";
        case 30:
          return "file_request";
        case 40:
          return "meet_request";
        case 50:
          return "form";
        case 70:
          return "pdf_form";
        case 77:
          return "launch_web_app";
        case 78:
          return "integration";
        case 79:
          return "transaction_todo";
        case 80:
          return "decision";
      }
    }

    return type;
  }

  /**
   * One entry parsed from the "all_reactions" array. Only text is mutable; the actor id and
   * timestamp are fixed at construction.
   */
  public static class Reaction {
    public String text;
    public final String actorUserId;
    public final long timestamp;

    public Reaction(String text, String actorUserId, long timestamp) {
      this.text = text;
      this.actorUserId = actorUserId;
      this.timestamp = timestamp;
    }

    static Reaction fromJson(JSONObject object) {
      // The opt accessors turn missing keys into "" for the strings and 0 for timestamp, so a
      // partial object still yields a Reaction.
      return new Reaction(object.optString("text"), object.optString("actor_user_id"),
          object.optLong("timestamp"));
    }

    public String toJson() {
      // Writes the same three keys that fromJson reads, so the output parses back. With org.json,
      // a null text or actor id leaves that key out.
      JSONObject object = new JSONObject();
      try {
        object.put("text", text);
        object.put("actor_user_id", actorUserId);
        object.put("timestamp", timestamp);
      } catch (JSONException e) {
        throw new RuntimeException(e);
      }
      return object.toString();
    }

    @Override
    public String toString() {
      // Returns the JSON form, so logging or concatenating a Reaction shows its three fields.
      return toJson();
    }
  }

  /*
   * Members under the names the screens use. Most hand on to the member above that reads the same
   * field; the others read the feed's own fields, like the members above.
   */

  private BinderReference referenceOf(String property) {
    // Shared builder for the reference getters below: returns null for an empty id and otherwise a
    // new reference scoped to objectId, rebuilt on every call.
    String referenceId = super.getString(property);
    if (TextUtils.isEmpty(referenceId)) {
      return null;
    }
    BinderReference reference = new BinderReference();
    reference.setId(referenceId);
    reference.setObjectId(objectId);
    return reference;
  }

  private List<Transaction.Step> stepsOf(String property) {
    // Unlike getTransactionSteps, always returns a mutable list, which is empty when the property
    // is absent.
    List<Transaction.Step> steps = new ArrayList<>();
    List<String> ids = super.getStringList(property);
    if (ids != null) {
      for (String stepId : ids) {
        steps.add(new Transaction.Step(objectId, stepId));
      }
    }
    return steps;
  }

  /**
   * The board the feed was posted in (its object).
   */
  public Board getBoard() {
    return getObjectRef();
  }

  public Board getBinderObject() {
    return getObjectRef();
  }

  /**
   * The current user's entry for the board the feed was posted in.
   */
  public UserBinder getBinder() {
    return getObjectRef().getUserBoard();
  }

  public UserBinder getUserBoard() {
    return getUserboard();
  }

  public String getBinderName() {
    return getBoardName();
  }

  public BoardUserGroup getActor() {
    return getActor2();
  }

  public BoardUserGroup getActorId2() {
    // Returns the actor group itself, the same object as getActor2, not its id.
    return getActor2();
  }

  public BoardUserGroup getCreator() {
    return getActor2();
  }

  public boolean isFromMe() {
    // An absent actor counts as not being from the current user; the send, create and your-feed
    // aliases below all use this test.
    BoardUserGroup actor = getActor2();
    return actor != null && actor.isMyself2();
  }

  public boolean isSentByMe() {
    return isFromMe();
  }

  public boolean isCreatedByMe() {
    return isFromMe();
  }

  public boolean isYourFeed() {
    return isFromMe();
  }

  public int getFeedCode() {
    return getFeedType();
  }

  public int getEventType() {
    return getFeedType();
  }

  public long getSequence() {
    return getFeedSequence();
  }

  public Activity2 getActivity() {
    return getFlow();
  }

  public Activity2 getFeedActivity() {
    return getFlow();
  }

  /**
   * The object the feed's flow is about, or null when the feed has no flow.
   */
  public EntityBase getBaseObject() {
    Activity2 flow = getFlow();
    return flow == null ? null : flow.getBaseObject();
  }

  public Feed getBaseFeed() {
    return getBoardComment();
  }

  public Feed getCommentFeed() {
    return getBoardComment();
  }

  public Feed getSignComment() {
    return getBoardComment();
  }

  public File2 getBinderFile() {
    return getFile();
  }

  public BinderPage getPage() {
    return getFirstPage();
  }

  public int getFileCount() {
    return getFilesCount();
  }

  public int getPageCount() {
    return getPagesCount();
  }

  /** The ids of the shared file's pages the user has viewed ("viewed_pages"). */
  public List<String> getViewedPages() {
    List<String> viewed = super.getStringList("viewed_pages");
    // Never returns null: an absent property gives a new empty list.
    return viewed != null ? viewed : new ArrayList<String>();
  }

  public Task2 getTask() {
    return getTodo();
  }

  public SignatureFile getSignatureFile() {
    return getFeedSignatureFile();
  }

  public SignatureFile getSignature() {
    return getFeedSignatureFile();
  }

  public SignatureFile getOriginalSignatureFile() {
    return getFeedOriginalSignatureFile();
  }

  public SigningTask getSignee() {
    return getFeedSignatureSignee();
  }

  public Transaction getCurrentTransaction() {
    return getTransaction();
  }

  public UserBinder getMeetBinder() {
    return getMeet();
  }

  public String getMeetName() {
    return getMeetTopic();
  }

  public WorkflowStep getFlowStep() {
    return getWorkflowStep();
  }

  public WorkflowStep getSkippedStep() {
    return getWorkflowStep();
  }

  public String getUpdateAction() {
    return getWorkflowUpdateAction();
  }

  public long getDueDate() {
    // Returns the board due date; the to-do and step due dates are read by getTodoDueDate and
    // getStepDueDate.
    return getBoardDueDate();
  }

  public long getPreviousDueDate() {
    return getPreviousBoardDueDate();
  }

  public long getStepDueDate() {
    return super.getLong2("step_due_date");
  }

  public BoardUserGroup getRequester() {
    return getRequestingUser();
  }

  public int getRequestStatus() {
    return getRequestingUserStatus();
  }

  public int getApprovalStatus() {
    return getTransactionStatus();
  }

  public BoardUserGroup getApprover() {
    // Approver, subject user and new assignee all resolve to the first effected user, or null when
    // there is none.
    return getFirstEffectedUser();
  }

  public BoardUserGroup getSubjectUser() {
    return getFirstEffectedUser();
  }

  public BoardUserGroup getNewAssignee() {
    return getFirstEffectedUser();
  }

  public List<BoardUserGroup> getTargetMembers() {
    return getEffectedUsers();
  }

  public List<EntityBase> getAttachments() {
    return getReferencedObjects();
  }

  public List<EntityBase> getEntities() {
    return getReferencedObjects();
  }

  public List<Resource> getResources() {
    // Clears the shared attachment list and sends a new request on every call.
    return getEmailAttachmentFiles();
  }

  public BinderReference getActionAttachments() {
    return getTransactionReference();
  }

  public BinderReference getSignAttachments() {
    return getSignatureReference();
  }

  public BinderReference getTodoAttachments() {
    return getTodoReference();
  }

  /** The to-do attachment this feed is about (606: attachment deleted). */
  public BinderReference getTodoFile() {
    return getTodoReference();
  }

  /** The e-sign attachment this feed is about (1206: attachment deleted). */
  public BinderReference getSignatureAttachment() {
    return getSignatureReference();
  }

  /** The action attachment this feed is about (1231: attachment deleted). */
  public BinderReference getTransactionFile() {
    return getTransactionReference();
  }

  public BinderReference getAttachmentReference() {
    return referenceOf("attachment_reference");
  }

  public BinderReference getFileReference() {
    return referenceOf("file_reference");
  }

  public BinderReference getMediaReference() {
    return referenceOf("media_reference");
  }

  public BinderReference getPinReference() {
    return referenceOf("pin_reference");
  }

  public BinderReference getWorkflowFileReference() {
    return referenceOf("workflow_file_reference");
  }

  public List<Transaction.Step> getSteps() {
    return stepsOf("steps");
  }

  public List<Transaction.Step> getCurrentSteps() {
    return stepsOf("current_steps");
  }

  /** The step action logs this feed reports (its "action_logs" ids, as a step's are read). */
  public List<Transaction.ActionLog> getActionLogs() {
    // Always returns a mutable list, empty when "action_logs" is absent, with ids kept in stored
    // order.
    List<Transaction.ActionLog> logs = new ArrayList<>();
    List<String> ids = super.getStringList("action_logs");
    if (ids != null) {
      for (String logId : ids) {
        logs.add(new Transaction.ActionLog(objectId, logId));
      }
    }
    return logs;
  }

  public int getStepCount() {
    return super.getInt("step_count");
  }

  public String getStepAction() {
    return getWorkflowUpdateAction();
  }

  public String getActionType() {
    return super.getString("action_type");
  }

  public String getMessage() {
    return super.getString("message");
  }

  public String getDestinationName() {
    return super.getString("destination_name");
  }

  public String getNewFileName() {
    return super.getString("new_file_name");
  }

  public int getDeletedTransactionType() {
    return super.getInt("deleted_transaction_type");
  }

  public boolean isEdited() {
    return super.getBoolean("is_edited");
  }

  public boolean isExpired() {
    return super.getBoolean("is_expired");
  }

  public boolean isFlagged() {
    return super.getBoolean("is_flagged");
  }

  public boolean isRemoved() {
    return super.getBoolean("is_removed");
  }

  public boolean isInvited() {
    return super.getBoolean("is_invited");
  }

  public boolean isUpdate() {
    return super.getBoolean("is_update");
  }

  public boolean isCompact() {
    return super.getBoolean("is_compact");
  }

  public boolean isSummaryOnly() {
    return super.getBoolean("is_summary_only");
  }

  public boolean isActionRequired() {
    return super.getBoolean("is_action_required");
  }

  public boolean isSignAction() {
    return super.getBoolean("is_sign_action");
  }

  public boolean isSignedByActor() {
    return super.getBoolean("is_signed_by_actor");
  }

  public boolean isExternalMeet() {
    return super.getBoolean("is_external_meet");
  }

  public boolean isAiTagHidden() {
    return super.getBoolean("is_ai_tag_hidden");
  }

  public boolean isFileAvailable() {
    // False when there is no file id or when the file handle reports itself deleted.
    File2 file = getFile();
    return file != null && !file.isDeleted();
  }

  public boolean isAttachmentRemoved() {
    return isTransactionAttachmentDeleted();
  }

  public boolean isPinRemoved() {
    return super.getBoolean("pin_is_deleted");
  }

  public boolean isReferenceDeleted() {
    return super.getBoolean("reference_is_deleted");
  }

  public boolean isWorkflowFileRemoved() {
    return isFlowAttachmentDeleted();
  }

  public boolean hasReferenceTarget() {
    // True when getReferencedObjects returns a non-empty list; any type other than 606, 1206 and
    // 1231 always gives false.
    List<EntityBase> objects = getReferencedObjects();
    return objects != null && !objects.isEmpty();
  }


  public boolean isSentFromMyself() {
    return isFromMe();
  }


  /**
   * The object the feed's flow is about (= getBaseObject()), the target of a flag/bookmark.
   */
  public EntityBase getTarget() {
    return getBaseObject();
  }


  /**
   * A 1222 "transaction updated" feed while the action is active and the feed names current steps
   * (a step in progress).
   */
  public boolean isTransactionStepActive() {
    // Requires type 1222, status 0 and at least one id in "current_steps"; stepsOf returns an
    // empty list, not null, when there is none.
    List<Transaction.Step> steps = getCurrentSteps();
    return isTransactionActive() && steps != null && !steps.isEmpty();
  }
}
