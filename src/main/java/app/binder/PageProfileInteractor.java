/*
 * Turns page operations (elements, signature elements, comments, signees and page properties) into
 * JsonRequest objects and sends them through the ApiClient taken from TracerManager when the
 * interactor is built. Each reply is turned into a model object and passed to a ResultCallback2.
 * Most methods read the page stored by prepare, so prepare must run first or they fail on a null
 * page. List fetches and the page subscription are long requests: a SubscriptionListener is
 * registered under an id kept in a field, its first reply fills the callback, and later pushes
 * update elementMap or positionCommentMap and notify the PageListener. Comment creation and
 * editing may first hand off to the CopyManager or the uploader and send nothing on that pass; the
 * request goes out on a call that already carries the copy item or payload.
 */
package app.binder;

import android.text.TextUtils;

import com.belrazo.util.Log;

import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;
import app.config.AppConfig;
import app.model.BinderElement;
import app.model.BinderPage;
import app.model.BinderPositionComment;
import app.model.Feed;
import app.model.Feed2;
import app.model.SignElement;
import app.model.SigningTask;
import app.model.User;
import app.update.DataListener;
import app.update.ResponseCallbacksKt;
import app.update.TracerManager;
import app.util.StringUtils;
import app.util2.CoreFileUtils;
import app.copy.CopyManager;
import app.copy.CopyItem;
import app.copy.CopyRequest;
import flow.TextMessagePayload;
import api.Remote.ApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class PageProfileInteractor implements BinderPageService {
    private static final String TAG = "PageProfileInteractor";
    /**
     * Captured once when the interactor is built, and every request in this class goes through
     * this client. Some resource copies ask TracerManager for its cache path again at call time
     * instead of using this field.
     */
    private ApiClient requestManager = TracerManager.getTracer();
    /**
     * Set by prepare. Most request builders read its id and object id without checking, so it must
     * be set before they run; a few methods check it for null and return early instead.
     */
    private BinderPage page;

    /**
     * Cache of elements by id, filled from the element list fetch and its pushes, so the same
     * BinderElement instance is reported for an id across replies. fetchElements2 clears it before
     * each new fetch.
     */
    private Map<String, BinderElement> elementMap = new HashMap<>();
    private Map<String, Feed> commentMap = new HashMap<>();
    /**
     * Cache of position comments by id, filled by fetchComments replies and pushes. Unlike
     * elementMap it is not cleared when a new fetch starts.
     */
    private Map<String, BinderPositionComment> positionCommentMap = new HashMap<>();
    private Map<String, Feed2> resourceMap = new HashMap<>();
    /**
     * Ids of the long requests currently registered with the client for the element list, the
     * position comment list, the page subscription and the pending request. A null or empty value
     * means none is live, and the cancel helpers unregister the request and null the id.
     */
    private String vectorRequestId;
    private String commentsRequestId;
    private String subscribeRequestId;
    private String pendingRequestId;
    /**
     * Receives page events and list changes from the push handlers. It may be null, and every
     * handler checks it before calling it.
     */
    private PageListener listener;
    /**
     * When set, comment creation and editing detour through its copy call instead of sending;
     * cancelRequests nulls it.
     */
    private CopyManager messageSender;
    /**
     * When non-null, text comments and comment edits are first offered to it as a
     * TextMessagePayload. The request is built only on the re-entry that its callback triggers.
     */
    private DataListener<TextMessagePayload> uploader;

    // BinderPageService: the names the page screens call, each on the request above it does.

    @Override
    public void updatePageElement(BinderElement element, String svgTag, List<String> resourceNames, List<String> resourcePaths, ResultCallback2<BinderElement> callback) {
        // Passes the lists straight through; buildElementRequest copies the resource paths into
        // the cache directory before the update is sent.
        updateElement(element, svgTag, resourceNames, resourcePaths, callback);
    }

    @Override
    public void createPageElement(String svgTag, int type, List<String> resourceNames, List<String> resourcePaths, ResultCallback2<BinderElement> callback, boolean silent) {
        createElement(svgTag, type, resourceNames, resourcePaths, callback, silent);
    }

    @Override
    public void createPageElement(String svgTag, int type, ResultCallback2<BinderElement> callback, boolean silent) {
        createElement(svgTag, type, callback, silent);
    }

    @Override
    public void createPageSignatureElement(String svgTag, int type, ResultCallback2<BinderElement> callback) {
        // Sends CREATE_PAGE_SIGNATURE_ELEMENT; the callback receives a SignElement built from the
        // reply's element id.
        createSignatureElement(svgTag, type, callback);
    }

    @Override
    public void updatePageSignatureElement(BinderElement element, String svgTag, List<String> resourceNames, List<String> resourcePaths, ResultCallback2<Void> callback) {
        updateSignatureElement(element, svgTag, resourceNames, resourcePaths, callback);
    }

    @Override
    public void addElementFromFile(String text, String richText, List<String> mentionedUserIds, String mediaPath, long length, ResultCallback2<Feed> callback) {
        // Creates a plain comment with no original comment, copy item or payload, so it may pass
        // through the copy or upload step first.
        createComment(text, richText, mentionedUserIds, mediaPath, length, callback);
    }

    @Override
    public void createElement3(String text, String richText, List<String> mentionedUserIds, String mediaPath, long length, Feed comment,
                               CopyItem item, TextMessagePayload payload, ResultCallback2<Feed> callback) {
        // Passing a non-null item or payload skips the matching step in createComment.
        createComment(text, richText, mentionedUserIds, mediaPath, length, comment, item, payload, callback);
    }

    @Override
    public void moveElement(Feed comment, int x, int y, String message, String richText, List<String> mentionUsers, CopyItem copyItem,
                            TextMessagePayload payload, ResultCallback2<Void> callback) {
        // Edits the given comment, storing x and y only when they are not negative.
        updateComment2(comment, x, y, message, richText, mentionUsers, copyItem, payload, callback);
    }

    @Override
    public void addPageElement(int x, int y, String message, String richText, String audioPath, long length, List<String> mentionUsers,
                               CopyItem copyItem, TextMessagePayload payload, ResultCallback2<BinderPositionComment> callback) {
        // Creates a comment pinned to the x and y coordinates; createPositionComment always builds
        // it as CREATE_PAGE_COMMENT, even when an audio path is given.
        createPositionComment(x, y, message, richText, audioPath, length, mentionUsers, copyItem, payload, callback);
    }

    @Override
    public void updatePageVector(String filePath, boolean generatePreview, ResultCallback2<Void> callback) {
        // Copies the file into the client's cache directory and sends it as the new page vector.
        updateVector(filePath, generatePreview, callback);
    }

    @Override
    public void watchPage(BinderPage page, PageListener listener) {
        // Only stores the page and listener; nothing is subscribed or fetched until subscribePage,
        // listPages or listPageElements is called.
        prepare(page, listener);
    }

    /** Subscribes to the watched page. */
    @Override
    public void subscribePage() {
        subscribe();
    }

    /** Drops every subscription and listener of this page. */
    @Override
    public void clear() {
        // Unregisters the list and subscription long requests, sends the unsubscribe request and
        // forgets the message sender; the page and listener stay set.
        cancelRequests();
    }

    @Override
    public void listPageElements(ResultCallback2<List<BinderPositionComment>> callback) {
        // Starts the subscribed position-comment list. The callback gets the initial list, and
        // later changes go to the listener.
        fetchComments(callback);
    }

    @Override
    public void listPages(ResultCallback2<List<BinderElement>> callback) {
        // Starts the subscribed element list, clearing the element cache first.
        fetchElements2(callback);
    }

    @Override
    public void notifyEvent(DataListener<TextMessagePayload> uploader) {
        registerDataUploader(uploader);
    }

    @Override
    public void setPageLocked(BinderPage page, boolean value, ResultCallback2<Void> callback) {
        // Stores the flag as the page tag auto_save_note with the value "1" or "0".
        updatePageTag(page, value, callback);
    }

    @Override
    public void removeEditor(ResultCallback2<Void> callback) {
        // Sends REMOVE_PAGE_EDITOR_LOCK for the watched page.
        releaseEditor(callback);
    }

    @Override
    public void deletePageSignatureElements(List<BinderElement> elements, ResultCallback2<Void> callback) {
        deleteSignatureElements(elements, callback);
    }

    @Override
    public void deletePageElement(BinderElement element, ResultCallback2<Void> callback) {
        // Deletes a single element through the list-based delete.
        deleteElement(element, callback);
    }

    @Override
    public void unassignElement(BinderElement element, ResultCallback2<Void> callback) {
        unassignSignatureElement(element, callback);
    }

    @Override
    public void rotatePageBy(long rotate, ResultCallback2<Void> callback) {
        rotate(rotate, callback);
    }

    @Override
    public void reportError(CopyManager messageSender) {
        // Only stores the CopyManager; it takes effect on the next comment create or edit.
        setCustomMessageSender(messageSender);
    }

    @Override
    public void loadPageVector(User member, ResultCallback2<SigningTask> callback) {
        // Looks up the signee for the member and creates one only when no signee with an id is
        // found.
        createSignee(member, callback);
    }

    @Override
    public void updateVector3(SigningTask signee, String resourcePath, String resourceName, String initialsText, int signatureStyle, ResultCallback2<Void> callback) {
        uploadSigneeSignature(signee, resourcePath, resourceName, initialsText, signatureStyle, callback);
    }

    @Override
    public void setPageVector(BinderElement element, SigningTask signee, ResultCallback2<Void> callback) {
        assignSignatureElementTo(element, signee, callback);
    }

    @Override
    public void updateMarkup(SignElement element, String svgTag, String resourceName, String resourcePath, boolean isOffline, ResultCallback2<Void> callback) {
        uploadSignatureElementResource(element, svgTag, resourceName, resourcePath, isOffline, callback);
    }

    @Override
    public void updateElement3(SignElement signEle, String draftValue, String svgTag, ResultCallback2<Void> callback) {
        // Skips the request and reports success when the draft value is unchanged.
        updateDraftValue(signEle, draftValue, svgTag, callback);
    }

    @Override
    public void updateElementData(SignElement element, String svgTag, String resourceName, String resourcePath, ResultCallback2<Void> callback) {
        // Chooses between a local element update and a resource upload, depending on whether both
        // a resource name and a path are present.
        signElementOffline(element, svgTag, resourceName, resourcePath, callback);
    }

    @Override
    public void deleteElement(Feed comment, ResultCallback2<Void> callback) {
        deleteComment(comment, callback);
    }

    @Override
    public void submitSigneeViewTime(SigningTask signee, ResultCallback2<Void> callback) {
        sendSigneeViewTime(signee, callback);
    }

    public void createElement(String svgTag, int type, ResultCallback2<BinderElement> callback,
                              boolean silent) {
        // The casts select the single-resource overload. There both nulls stay null lists, so no
        // resource_names key is sent and resource_paths is an empty list.
        createElement(svgTag, type, (String) null, (String) null, callback, silent);
    }

    public void createElement(String svgTag, int type, String resourceName, String resourcePath, ResultCallback2<BinderElement> callback,
                              boolean silent) {

        // A single name or path is wrapped in a one-element list; a null stays null rather than
        // becoming an empty list.
        createElement(svgTag, type, resourceName != null ? Arrays.asList(resourceName) : null,
                resourcePath != null ? Arrays.asList(resourcePath) : null, callback, silent);
    }

    public void createElement(String svgTag, int type, List<String> resourceNames, List<String> resourcePaths, ResultCallback2<BinderElement> callback,
                              boolean silent) {
        // An empty or null tag ends the call after a warning, and the callback is never invoked.
        if (StringUtils.isNullOrEmpty(svgTag)) {
            Log.w(TAG, "createElement(), <svgTag> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("CREATE_PAGE_ELEMENT");
        // Each one-shot request gets a fresh random id; only the long requests keep their id in a
        // field.
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        // When the page's board is in silent mode the request is flagged silent; this check is
        // separate from the supress_feed option below.
        if (requestManager.isSilentMode(page.getBoardId()))
            req.setSilent(true);
        req.putData("svg_tag", svgTag);
        req.putData("type", type);
        // Names are sent only when given, while paths are sent below even when the list is empty.
        if (resourceNames != null) {
            req.putData("resource_names", resourceNames);
        }

        List<String> resources = new ArrayList<>();
        if (resourcePaths != null) {
            for (String path : resourcePaths) {
                if (StringUtils.isNullOrEmpty(path)) {
                    continue;
                }
                // Each non-empty path is passed to copyFileToDirectory with the cache path, and
                // the absolute path it returns is sent instead of the original. Example: paths
                // ["/a.png", "", null] yield one entry, the returned path for /a.png.
                resources.add(CoreFileUtils.copyFileToDirectory(path, TracerManager.getTracer().getCachePath()).getAbsolutePath());
            }
        }
        req.putData("resource_paths", resources);
        // The silent argument travels as the supress_feed option, independent of the board's
        // silent mode.
        req.putOption("supress_feed", silent);
        Log.i(TAG, "createElement(), req={}", req);
        // The reply goes to handleElementResponse, which returns the cached element for the id
        // when the list fetch already holds it.
        requestManager.send(req, (resp, reqId) -> handleElementResponse(callback, resp, reqId));
    }

    /**
     * Unregisters the element list and pending long requests, then the position comment list, then
     * unsubscribes from the page. The page and listener are kept, so the same page can be fetched
     * or subscribed again afterwards.
     */
    public void cancelRequests() {
        cancelVectorRequest();
        cancelPendingRequest();
        cancelCommentRequest();
        unsubscribe3();
        // Without a sender, later comment calls skip the copy step and go straight to the uploader
        // check or the request.
        messageSender = null;
    }

    public void registerDataUploader(DataListener<TextMessagePayload> uploader) {
    }

    public void fetchElements2(ResultCallback2<List<BinderElement>> callback) {
        // Cleared first so the new reply rebuilds the cache; elements from the previous fetch are
        // no longer reused.
        elementMap.clear();
        // Only one element list request is live at a time: the old one is unregistered before its
        // id is replaced.
        cancelVectorRequest();
        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        vectorRequestId = UUID.randomUUID().toString();
        // The listener is registered under the new id before the request is sent, so both the
        // first reply and later pushes for that id are routed to it.
        requestManager.registerSubscribeListener(vectorRequestId, new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse resp, String reqId) {
                // The first reply fills the cache and returns the full list through the callback.
                handleElementsResponse2(resp, callback);
            }

            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                // Later pushes carry ADD, UPDATE and DELETE operations, which are applied to the
                // cache and reported to the listener.
                handleElementsUpdate2(resp);
            }
        });

        req.setRequestId(vectorRequestId);
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        // The property selects which list is requested; fetchComments asks for
        // page_position_comments instead.
        req.putData("property", "elements");
        // Marks the request as a subscription, matching the listener's onResponse path for later
        // pushes.
        req.setSubscribe(true);
        requestManager.sendLongRequest(req);
    }

    /**
     * Must run before almost every other method, because the request builders read page without
     * checking it. Calling it again swaps page and listener but leaves registered long requests
     * and cached elements as they are.
     */
    public void prepare(BinderPage page, PageListener listener) {
        this.page = page;
        this.listener = listener;
    }

    public void addComment2(Feed origComment, String text, String rich_text, List<String> mentionedUserIds, ResultCallback2<Void> callback) {
        // Coordinates of -1 mean no position change, so only the text, rich text and mentions are
        // updated.
        updateComment2(origComment, -1, -1, text, rich_text, mentionedUserIds, null, null, callback);
    }

    public void releaseEditor(ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("REMOVE_PAGE_EDITOR_LOCK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        requestManager.send(req, ResponseCallbacksKt.nullHandler(callback));
    }

    public void rotate(long rotate, ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        // The rotation value is sent as given under UPDATE_PAGE, the request type rename also
        // uses, with only the rotate field set.
        req.putData("rotate", rotate);
        Log.i(TAG, "rotate(), req={}", req);
        requestManager.send(req, ResponseCallbacksKt.nullHandler(callback));
    }

    public void updateDraftValue(SignElement signEle, String draftValue, String svgTag, ResultCallback2<Void> callback) {
        // draftValue must be non-null because equals is called on it. An unchanged value returns
        // success with a null result and does not contact the server.
        if (draftValue.equals(signEle.getDraftValue())) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        JsonRequest req = new JsonRequest("SUBMIT_SIGNATURE_ELEMENT_DRAFT");
        req.setRequestId(UUID.randomUUID().toString());
        // Unlike the page requests, both the object id and the item id come from the signature
        // element itself.
        req.setObjectId(signEle.getObjectId());
        req.setItemId(signEle.getId());
        req.putData("draft_value", draftValue);
        // svg_tag is optional here and is sent only when non-empty.
        if (!StringUtils.isNullOrEmpty(svgTag)) {
            req.putData("svg_tag", svgTag);
        }
        Log.d(TAG, "updateDraftValue(), req={}", req);
        requestManager.send(req, ResponseCallbacksKt.nullHandler(callback));
    }

    public void updatePageTag(BinderPage page, boolean value, ResultCallback2<Void> callback) {
        // Example: a value of true sends key auto_save_note with value "1"; false sends "0".
        updatePageTag2(page, "auto_save_note", value ? "1" : "0", callback);
    }

    public void deleteSignatureElements(List<BinderElement> elements, ResultCallback2<Void> callback) {
        // elements must be non-null. An empty list logs and returns without calling the callback.
        if (elements.isEmpty()) {
            Log.w(TAG, "deleteSignatureElements(), <elements> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("DELETE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        List<String> elementIds = new ArrayList<>();
        // Only the ids are sent, in list order, with duplicates sent as they are.
        for (BinderElement ele : elements) {
            elementIds.add(ele.getId());
        }
        req.putData("elements", elementIds);
        Log.i(TAG, "deleteSignatureElements(), req={}", req);
        requestManager.send(req, ResponseCallbacksKt.nullHandler(callback));
    }

    public void setCustomMessageSender(CopyManager messageSender) {
        this.messageSender = messageSender;
    }

    public void deleteComment(Feed comment, ResultCallback2<Void> callback) {
        // A null comment throws IllegalArgumentException instead of returning quietly as most
        // guards here do.
        if (comment == null) {
            throw new IllegalArgumentException("updateComment(), <comment> cannot be null!");
        }

        JsonRequest req = new JsonRequest("DELETE_PAGE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        // The page addresses the request, and the comment id selects what to delete.
        req.putData("comment_id", comment.getId());
        requestManager.send(req, ResponseCallbacksKt.nullHandler(callback));
    }

    public void deleteElement(BinderElement element, ResultCallback2<Void> callback) {
        // Arrays.asList wraps the single element. A null element still passes the empty check in
        // deleteElements2 and fails when its id is read.
        deleteElements2(Arrays.asList(element), callback);
    }

    /**
     * Reuses the stored subscription id. The listener is registered only on the first call after
     * construction or unsubscribe, and repeated calls resend SUBSCRIBE_BOARD_PAGE under the same
     * id.
     */
    public void subscribe() {
        JsonRequest req = new JsonRequest("SUBSCRIBE_BOARD_PAGE");
        if (StringUtils.isNullOrEmpty(subscribeRequestId)) {
            subscribeRequestId = UUID.randomUUID().toString();
            requestManager.registerSubscribeListener(subscribeRequestId, new ApiClient.SubscriptionListener() {
                // The initial reply is ignored; only pushes matter for page events.
                @Override
                public void onRequestSent(JsonResponse resp, String reqId) {
                }

                @Override
                public void onResponse(JsonResponse resp, String reqId) {
                    // Each push is parsed for page-level events and turned into listener calls.
                    handlePageUpdated2(resp);
                }
            });
        }

        req.setRequestId(subscribeRequestId);
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        Log.i(TAG, "subscribe(), req={}", req);
        requestManager.sendLongRequest(req);
    }

    public void uploadSigneeSignature(SigningTask signee, String resourcePath, String
            resourceName, String initialsText, int signatureStyle, ResultCallback2<Void> callback) {
        // A null signee returns without calling the callback, while a missing page reports error
        // 404 with an empty message; the callback must be non-null on that path.
        if (signee == null) {
            return;
        }
        if (page == null) {
            Log.w(TAG, "updateSigneeSignature: <mPage> cannot be null!");
            callback.onError(404, "");
            return;
        }
        JsonRequest req = new JsonRequest("BOARD_REQUEST_UPLOAD_SIGNEE_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        // The signee id is the item, and the page supplies only the object id.
        req.setItemId(signee.getId());
        req.setObjectId(page.getObjectId());
        req.putData("resource_path", resourcePath);
        req.putData("resource_name", resourceName);
        req.putData("initials_text", initialsText);
        req.putData("signature_style", signatureStyle);
        Log.i(TAG, "updateSigneeSignature: req={}", req);
        requestManager.send(req, ResponseCallbacksKt.nullHandler(callback));
    }

    public void deleteElements2(List<BinderElement> elements, ResultCallback2<Void> callback) {
        // Null or empty input logs and returns without calling the callback.
        if (elements == null || elements.isEmpty()) {
            Log.w(TAG, "deleteElements(), <elements> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("DELETE_PAGE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        List<String> elementIds = new ArrayList<>();
        for (BinderElement ele : elements) {
            elementIds.add(ele.getId());
        }
        req.putData("elements", elementIds);
        Log.i(TAG, "deleteElements(), req={}", req);
        requestManager.send(req, ResponseCallbacksKt.nullHandler(callback));
    }

    public void unassignSignatureElement(BinderElement element, ResultCallback2<Void> callback) {
        // Returns without calling the callback if no page is watched. The element must be non-null
        // because its id is read.
        if (page == null) {
            Log.w(TAG, "unassignSignatureElement: <mPage> cannot be null!");
            return;
        }
        JsonRequest req = new JsonRequest("UNASSIGN_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(element.getId());
        req.setObjectId(page.getObjectId());
        requestManager.send(req, ResponseCallbacksKt.nullHandler(callback));
    }

    public void updateElement(BinderElement element, String svgTag, List<String> resourceNames, List<String> resourcePaths, ResultCallback2<BinderElement> callback) {
        // A null element or tag logs and returns; unlike createElement, an empty tag string is
        // allowed through.
        if (element == null || svgTag == null) {
            Log.w(TAG, "updateElement(), <element> or <svgTag> cannot be null!");
            return;
        }

        // Shares request building with updateSignatureElement, differing only in the request type
        // and in how the reply is handled.
        JsonRequest req = buildElementRequest("UPDATE_PAGE_ELEMENT", element, svgTag, resourceNames, resourcePaths);
        Log.i(TAG, "updateElement(), req={}", req);
        // The reply resolves the element through the cache when possible.
        requestManager.send(req, (resp, reqId) -> handleElementUpdateResponse(callback, resp, reqId));
    }

    /**
     * Builds an element request addressed by the element id with the page's object id, so the page
     * must be set. resource_names is put even when null, while resource_paths always holds a list,
     * which may be empty.
     */
    private JsonRequest buildElementRequest(String reqType, BinderElement element, String svgTag, List<String> resourceNames, List<String> resourcePaths) {
        JsonRequest req = new JsonRequest(reqType);
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(element.getId());
        req.setObjectId(page.getObjectId());
        req.putData("svg_tag", svgTag);
        req.putData("resource_names", resourceNames);
        // copy resources into the cache directory
        List<String> resources = new ArrayList<>();
        if (resourcePaths != null) {
            for (String path : resourcePaths) {
                // Null and empty paths are skipped, so the sent path list can be shorter than
                // resource_names. Example: names [a, b] with paths ["/x/a.png", ""] send two names
                // and one path.
                if (StringUtils.isNullOrEmpty(path)) {
                    continue;
                }
                resources.add(CoreFileUtils.copyFileToDirectory(path, TracerManager.getTracer().getCachePath()).getAbsolutePath());
            }
        }
        req.putData("resource_paths", resources);
        return req;
    }

    public void updateEditorType(int type, ResultCallback2<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_PAGE_EDITOR_TYPE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        // The editor type number is sent as given for the watched page.
        req.putData("editor_type", type);
        Log.i(TAG, "updateEditorType: req={}", req);
        requestManager.send(req, ResponseCallbacksKt.nullHandler(callback));
    }

    public void updateVector(String filePath, boolean generatePreview, ResultCallback2<Void> callback) {
        // An empty path logs and returns without calling the callback.
        if (StringUtils.isNullOrEmpty(filePath)) {
            Log.w(TAG, "updateVector(), <filePath> cannot be empty!");
            return;
        }

        // The file goes through copyFileToDirectory with the client's cache path first, and the
        // path it returns is what the request carries.
        File file = CoreFileUtils.copyFileToDirectory(filePath, requestManager.getCachePath());
        JsonRequest req = new JsonRequest("UPDATE_PAGE_VECTOR");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        req.putData("file_path", file.getAbsolutePath());
        // generatePreview travels under the key generate_feed.
        req.putData("generate_feed", generatePreview);
        requestManager.send(req, ResponseCallbacksKt.nullHandler(callback));
    }

    public void rename(String newName, ResultCallback2<Void> callback) {
        // An empty name logs and returns without calling the callback.
        if (StringUtils.isNullOrEmpty(newName)) {
            Log.w(TAG, "<name> cannot be empty!");
            return;
        }

        // Shares UPDATE_PAGE with rotate, but only new_name is set here.
        JsonRequest req = new JsonRequest("UPDATE_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        req.putData("new_name", newName);
        Log.i(TAG, "rename(), req={}", req);
        requestManager.send(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Runs in up to three passes. With a message sender set and no item, it hands everything to
     * the copy step and sends nothing. For text with an uploader set and no payload, it hands the
     * text to the uploader and re-enters from the uploader's callback with the new payload.
     * Otherwise it builds and sends the comment request.
     */
    public void createComment(String text, String richText, List<String> mentionedUserIds, String mediaPath, long length, Feed comment,
                              CopyItem item, TextMessagePayload payload, ResultCallback2<Feed> callback) {
        // An empty or null media path means a text comment; any path makes it a voice comment sent
        // as UPLOAD_PAGE_COMMENT.
        boolean isTextMsg = TextUtils.isEmpty(mediaPath);

        if (messageSender != null && item == null) {
            CopyRequest copyInfo = new CopyRequest();
            // The copy type follows the comment kind: TextMessage for text, VoiceMessage when a
            // media path is present.
            copyInfo.setType(isTextMsg ? CopyItem.CopyItemType.TextMessage : CopyItem.CopyItemType.VoiceMessage);
            try {
                CopyRequest copyData = copyInfo.build();
                // All arguments travel in FetchParams together with this interactor and the built
                // request; nothing is sent on this pass.
                messageSender.copy(page.getObjectRef(), copyInfo, new FetchParams(PageProfileInteractor.this, copyData, text, richText, mentionedUserIds, mediaPath, length, comment, payload, callback));
            } catch (Exception e) {
                // A failure while building or starting the copy is only logged, and the callback
                // is not told.
                Log.w(TAG, "", e);
            }
            return;
        }
        // Voice comments skip the uploader. Text comments go through it once, because the re-entry
        // passes a non-null payload.
        if (isTextMsg && uploader != null && payload == null) {
            TextMessagePayload textMessagePayload = new TextMessagePayload(text);
            // The re-entry ignores the callback's arguments, so it runs whether or not the
            // uploader reported an error.
            uploader.onDataReceived(textMessagePayload,
                    (ses, data, error) -> createComment(text, richText, mentionedUserIds, mediaPath, length, comment, item, textMessagePayload, callback));
            return;
        }
        // createCommentRequest copies the media file and throws IllegalArgumentException when both
        // the text and the media path are empty.
        JsonRequest req = createCommentRequest(text, richText, mentionedUserIds, mediaPath, length, isTextMsg);
        //Handle attaching comment
        if (comment != null) {
            // Attaching to an existing comment adds that comment's id as original_comment.
            req.putData("original_comment", comment.getId());
        }
        // Board silent mode marks the comment request silent.
        if (requestManager.isSilentMode(page.getBoardId()))
            req.setSilent(true);
        // custom_info is sent only when the item has non-empty custom info.
        if (item != null && item.hasCustomInfo() && !TextUtils.isEmpty(item.getCustomInfo()))
            req.putData("custom_info", item.getCustomInfo());
        Log.i(TAG, "createComment(), req={}", req);
        // The reply becomes a Feed carrying the returned item id.
        requestManager.sendRequest(req, (resp, reqId) -> handleCreateCommentResponse(callback, resp, reqId));
    }

    public void fetchComments(ResultCallback2<List<BinderPositionComment>> callback) {
        // Replaces any running position comment list request. positionCommentMap is not cleared,
        // so instances from an earlier fetch are reused for matching ids.
        cancelCommentRequest();
        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        commentsRequestId = UUID.randomUUID().toString();
        // Registered before sending so that replies under the new id reach this listener: the
        // first fills the callback, and pushes update the cache.
        requestManager.registerSubscribeListener(commentsRequestId, new ApiClient.SubscriptionListener() {
            @Override
            public void onRequestSent(JsonResponse resp, String reqId) {
                handlePositionCommentsResponse2(resp, callback);
            }

            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                handlePositionCommentsUpdate2(resp);
            }
        });

        req.setRequestId(commentsRequestId);
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        req.putData("property", "page_position_comments");
        req.setSubscribe(true);
        requestManager.sendLongRequest(req);
    }

    public void createSignatureElement(String svgTag, int type, ResultCallback2<BinderElement> callback) {
        // Only null is rejected; an empty tag is still sent.
        if (svgTag == null) {
            Log.w(TAG, "createSignatureElement: no svg tag!");
            return;
        }
        JsonRequest req = new JsonRequest("CREATE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        // Silent mode on the page's board marks the request silent.
        if (requestManager.isSilentMode(page.getBoardId()))
            req.setSilent(true);
        req.putData("svg_tag", svgTag);
        req.putData("type", type);
        Log.i(TAG, "createSignatureElement(), req={}", req);
        // The reply yields a new SignElement from element_id; it is neither taken from nor added
        // to elementMap.
        requestManager.send(req, (resp, reqId) -> handleSignatureElementResponse(callback, resp, reqId));
    }

    public void requestEditor(ResultCallback2<Void> callback) {
        // Counterpart of releaseEditor: asks for the editor lock on the watched page.
        JsonRequest req = new JsonRequest("REQUEST_PAGE_EDITOR_LOCK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        Log.i(TAG, "requestPageEditor(), req={}", req);
        requestManager.send(req, ResponseCallbacksKt.nullHandler(callback));
    }

    @Override
    public void addElements(Feed comment, String text, String richText, List<String> mentionedUserIds,
                            ResultCallback2<Void> callback) {
        // Same path as addComment2: the position stays unchanged because both coordinates are -1.
        updateComment2(comment, -1, -1, text, richText, mentionedUserIds, null, null, callback);
    }

    /**
     * Follows the same passes as createComment: a copy step when a sender is set and no copy item
     * is given, an uploader step when an uploader is set and no payload is given, and then
     * UPDATE_PAGE_COMMENT. Unlike createComment, the uploader step is not limited to text. A null
     * comment throws.
     */
    public void updateComment2(Feed comment, int x, int y, String message
            , String rich_text, List<String> mentionUsers, CopyItem copyItem, TextMessagePayload payload, ResultCallback2<Void> callback) {
        if (comment == null) {
            throw new IllegalArgumentException("updateComment(), <comment> cannot be null!");
        }
        if (messageSender != null && copyItem == null) {
            CopyRequest copyInfo = new CopyRequest();
            copyInfo.setType(CopyItem.CopyItemType.TextMessage);
            // The copy carries the comment's existing custom info and is marked to overwrite.
            copyInfo.setCustomInfo(comment.getCustomInfo());
            copyInfo.setOverwrite(true);
            try {
                CopyRequest copyData = copyInfo.build();
                // All edit arguments travel in FetchTaskArgs; nothing is sent on this pass.
                messageSender.copy(page.getObjectRef(), copyInfo, new FetchTaskArgs(PageProfileInteractor.this, copyData, comment, x, y, message, rich_text, mentionUsers, payload, callback));
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }
            return;
        }
        // The re-entry passes the new payload, so the uploader is consulted once per edit.
        if (uploader != null && payload == null) {
            TextMessagePayload textMessagePayload = new TextMessagePayload(message);
            uploader.onDataReceived(textMessagePayload,
                    (ses, data, error) -> updateComment2(comment, x, y, message, rich_text, mentionUsers, copyItem, textMessagePayload, callback));
            return;
        }
        JsonRequest req = new JsonRequest("UPDATE_PAGE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        // This second call replaces the page id set above, so the item id sent is the comment's
        // id.
        req.setItemId(comment.getId());
        // Text and rich text are trimmed and sent only when non-empty.
        if (!StringUtils.isNullOrEmpty(message))
            req.putData("text", message.trim());
        if (!StringUtils.isNullOrEmpty(rich_text))
            req.putData("rich_text", rich_text.trim());
        if (mentionUsers != null && !mentionUsers.isEmpty())
            req.putData("mentioned_user_ids", mentionUsers);
        // Negative coordinates, including the -1 used by addComment2, leave the position out.
        // Example: x = 0 sends index_x 0, while x = -1 sends nothing.
        if (x != -1 && x >= 0)
            req.putData("index_x", x);
        if (y != -1 && y >= 0)
            req.putData("index_y", y);
        // is_modified is true whenever a message string is passed, even an empty one that sends no
        // text.
        req.putData("is_modified", message != null);
        if (copyItem != null && copyItem.hasCustomInfo() && !TextUtils.isEmpty(copyItem.getCustomInfo()))
            req.putData("custom_info", copyItem.getCustomInfo());
        Log.i(TAG, "updateComment(), req={}", req);
        requestManager.sendRequest(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Uses the same copy and uploader passes as updateComment2, then sends a comment request with
     * index_x and index_y always set from x and y.
     */
    public void createPositionComment(int x, int y, String message, String rich_text, String audioPath, long length, List<String> mentionUsers,
                                      CopyItem copyItem, TextMessagePayload payload, ResultCallback2<BinderPositionComment> callback) {
        Log.i(TAG, "createPositionComment() called with: x = {}, y = {}, text = {}, mediaPath = {}, mediaLength = {}, callback = {}", x, y, message, audioPath, length, callback);
        if (messageSender != null && copyItem == null) {
            CopyRequest copyInfo = new CopyRequest();
            // The copy type is TextMessage even when an audio path is given.
            copyInfo.setType(CopyItem.CopyItemType.TextMessage);
            try {
                CopyRequest copyData = copyInfo.build();
                messageSender.copy(page.getObjectRef(), copyInfo, new PositionCommentParams(PageProfileInteractor.this, copyData, x, y, message, rich_text, audioPath, length, mentionUsers, payload, callback));
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }
            return;
        }
        if (uploader != null && payload == null) {
            TextMessagePayload textMessagePayload = new TextMessagePayload(message);
            uploader.onDataReceived(textMessagePayload,
                    (ses, data, error) -> createPositionComment(x, y, message, rich_text, audioPath, length, mentionUsers, copyItem, textMessagePayload, callback));
            return;
        }
        // isText is fixed to true, so the request type is CREATE_PAGE_COMMENT, yet an audio path
        // is still copied and sent as path and duration. Example: an empty message with an empty
        // audioPath throws IllegalArgumentException.
        JsonRequest req = createCommentRequest(message, rich_text, mentionUsers, audioPath, length, true);
        // Coordinates are sent as given, negative values included.
        req.putData("index_x", x);
        req.putData("index_y", y);
        if (requestManager.isSilentMode(page.getBoardId()))
            req.setSilent(true);
        if (copyItem != null && copyItem.hasCustomInfo() && !TextUtils.isEmpty(copyItem.getCustomInfo()))
            req.putData("custom_info", copyItem.getCustomInfo());
        Log.i(TAG, "createPositionComment(), req={}", req);
        // The reply becomes a BinderPositionComment built fresh from comment_id rather than taken
        // from positionCommentMap.
        requestManager.sendRequest(req, (resp, reqId) -> handleCommentResponse(callback, resp, reqId));
    }

    public void updateSignatureElement(BinderElement element, String svgTag, List<String> resourceNames,
                                       List<String> resourcePaths, ResultCallback2<Void> callback) {
        // There are no null checks here: element and page must be set, and a null svgTag is passed
        // to putData as given.
        JsonRequest req = buildElementRequest("UPDATE_PAGE_SIGNATURE_ELEMENT", element, svgTag, resourceNames, resourcePaths);
        Log.i(TAG, "updateSignatureElement(), req={}", req);
        requestManager.send(req, ResponseCallbacksKt.nullHandler(callback));
    }

    public void assignSignatureElementTo(BinderElement element, SigningTask signee, ResultCallback2<Void> callback) {
        // A missing signee or page logs and returns without calling the callback.
        if (signee == null) {
            Log.w(TAG, "assignSignatureElementTo: no signee!");
            return;
        }
        if (page == null) {
            Log.w(TAG, "assignSignatureElementTo: <mPage> cannot be null!");
            return;
        }
        JsonRequest req = new JsonRequest("ASSIGN_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        // The element id is the item, and the signee id goes in the body.
        req.setItemId(element.getId());
        req.setObjectId(page.getObjectId());
        req.putData("signee_id", signee.getId());
        requestManager.send(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * Runs after an online resource upload succeeds and sends the tag together with the element's
     * signed flag.
     */
    private void sendUpdateSignatureElement(BinderElement element, String svgTag, boolean isSigned, ResultCallback2<Void> callback) {
        Log.i(TAG, "updateSignatureElement() called with: element = {}, svgTag = {}, isLocalSigned = {}, callback = {}", element, svgTag, isSigned, callback);
        JsonRequest req = new JsonRequest("UPDATE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(element.getId());
        req.setObjectId(page.getObjectId());
        req.putData("svg_tag", svgTag);
        req.putData("is_signed", isSigned);
        Log.i(TAG, "updateSignatureElement(), req={}", req);
        requestManager.send(req, ResponseCallbacksKt.nullHandler(callback));
    }

    public void sendSigneeViewTime(SigningTask signee, ResultCallback2<Void> callback) {
        // A null signee returns without calling the callback; the page must be set.
        if (signee == null) {
            return;
        }
        JsonRequest req = new JsonRequest("SUBMIT_SIGNEE_VIEW_TIME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(signee.getId());
        req.setObjectId(page.getObjectId());
        Log.i(TAG, "submitSigneeViewTime: req={}", req);
        requestManager.send(req, ResponseCallbacksKt.nullHandler(callback));
    }

    public void createComment(String text, String richText, List<String> mentionedUserIds, String mediaPath, long length,
                              ResultCallback2<Feed> callback) {
        createComment(text, richText, mentionedUserIds, mediaPath, length, null, null, null, callback);
    }

    /**
     * Without both a resource name and a path, only the local element update runs. Otherwise the
     * resource is uploaded with isOffline true, and the local update follows from the upload
     * reply. Example: with a null name, svgTag "<svg/>" and a signed element, is_signed is sent as
     * true; with a null svgTag it is sent as false unless the element is read-only.
     */
    public void signElementOffline(SignElement element, String svgTag, String resourceName, String
            resourcePath, ResultCallback2<Void> callback) {
        Log.i(TAG, "signElementOffline() called with: element = {}, svgTag = {}, resourceName = {}, resourcePath = {}, callback = {}", element, svgTag, resourceName, resourcePath, callback);
        if (StringUtils.isNullOrEmpty(resourceName) || StringUtils.isNullOrEmpty(resourcePath)) {
            boolean signed = element.isSigned();
            updateSignatureElementOffline2(element, svgTag, svgTag != null ? signed : false, callback);
        } else
            uploadSignatureElementResource(element, svgTag, resourceName, resourcePath, true, callback);
    }

    /**
     * Uploads the resource against the page, not the element, then lets
     * handleUploadResourceResponse decide which element update follows. A missing page returns
     * without calling the callback.
     */
    public void uploadSignatureElementResource(SignElement element, String svgTag, String
            resourceName, String resourcePath, boolean isOffline, ResultCallback2<Void> callback) {
        Log.i(TAG, "uploadSignatureElementResource() called with: element = {}, svgTag = {}, resourceName = {}, resourcePath = {}, isOffline = {}, callback = {}", element, svgTag, resourceName, resourcePath, isOffline, callback);
        if (page == null) {
            Log.w(TAG, "uploadSignatureElementResource: <mPage> cannot be null!");
            return;
        }
        JsonRequest req = new JsonRequest("UPLOAD_PAGE_SIGNATURE_ELEMENT_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        // The name and the path are each optional and sent only when non-empty.
        if (!StringUtils.isNullOrEmpty(resourceName))
            req.putData("resource_name", resourceName);
        if (!StringUtils.isNullOrEmpty(resourcePath))
            req.putData("resource_path", resourcePath);
        Log.i(TAG, "uploadSignatureElementResource(), req={}", req);
        requestManager.send(req, (resp, reqId) -> handleUploadResourceResponse(isOffline, element, svgTag, callback, resp, reqId));
    }

    /**
     * Asks for an existing signee of the page's file by user id, or by email when the member has
     * no user id. The reference starts as an empty SigningTask and the reply handler replaces it
     * only on success with data. The value returned is whatever the reference holds when send
     * returns, so an empty task without an id means no signee was found by then. A null page, file
     * or member returns null.
     */
    private SigningTask getSignee(User member) {
        if (page == null || page.getFile() == null) {
            Log.w(TAG, "getSigneeByUserId: cannot get file object!");
            return null;
        }
        if (member == null) {
            Log.w(TAG, "getSigneeByUserId: <member> cannot be null!");
            return null;
        }
        AtomicReference<SigningTask> signee = new AtomicReference<>(new SigningTask());
        JsonRequest req = new JsonRequest("GET_SIGNEE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getFile().getId());
        req.setObjectId(page.getObjectId());
        if (StringUtils.isNullOrEmpty(member.getUserId()))
            req.putData("email", member.getEmail());
        else
            req.putData("user_id", member.getUserId());
        requestManager.send(req, (resp, reqId) -> handleSigneeResponse(signee, resp, reqId));
        return signee.get();
    }

    /**
     * Checks for an existing signee first and reports it directly when it has a non-empty id.
     * Otherwise it sends CREATE_SIGNATURE_SIGNEE addressed by the same file id, with the user id
     * or the email. A missing member, page or file logs and returns without calling the callback.
     */
    public void createSignee(User member, ResultCallback2<SigningTask> callback) {
        if (member == null) {
            Log.w(TAG, "createSignee: no member object!");
            return;
        }
        if (page == null || page.getFile() == null) {
            Log.w(TAG, "getSigneeByUserId: cannot get file object!");
            return;
        }
        SigningTask signee = getSignee(member);
        // An empty SigningTask from getSignee has no id, so it falls through to creation.
        if (signee != null && !StringUtils.isNullOrEmpty(signee.getId())) {
            Log.i(TAG, "No need to create signee as it was existed.");
            callback.onResult(signee);
            return;
        }
        JsonRequest req = new JsonRequest("CREATE_SIGNATURE_SIGNEE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getFile().getId());
        req.setObjectId(page.getObjectId());
        if (StringUtils.isNullOrEmpty(member.getUserId()))
            req.putData("email", member.getEmail());
        else
            req.putData("user_id", member.getUserId());
        Log.i(TAG, "createSignee: req={}", req);
        requestManager.send(req, (resp, reqId) -> handleSigneeCreated(callback, resp, reqId));
    }

    /**
     * Unregisters the element list long request if one is live and forgets its id; once the id is
     * null, further calls do nothing.
     */
    private void cancelVectorRequest() {
        if (!StringUtils.isNullOrEmpty(vectorRequestId)) {
            requestManager.unregisterLongRequest(vectorRequestId);
            vectorRequestId = null;
        }
    }

    /**
     * Same pattern as cancelVectorRequest, applied to pendingRequestId.
     */
    private void cancelPendingRequest() {
        if (!StringUtils.isNullOrEmpty(pendingRequestId)) {
            requestManager.unregisterLongRequest(pendingRequestId);
            pendingRequestId = null;
        }
    }

    private void cancelCommentRequest() {
        if (!StringUtils.isNullOrEmpty(commentsRequestId)) {
            requestManager.unregisterLongRequest(commentsRequestId);
            commentsRequestId = null;
        }
    }

    /**
     * On success the callback receives the parsed signee, which is null when the reply has no
     * data; failures pass the server's error code and description.
     */
    private void handleSigneeCreated(ResultCallback2<SigningTask> callback, JsonResponse resp, String
            reqId) {
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            SigningTask signee = parseSignee(resp);
            if (callback != null) {
                callback.onResult(signee);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Only the signee id and the page's object id are filled in; a reply without data gives null.
     */
    private SigningTask parseSignee(JsonResponse resp) {
        SigningTask ret = null;
        JsonWrapper data = resp.getData();
        if (data != null) {
            String signeeId = data.getString("signee_id");
            ret = new SigningTask();
            ret.setId(signeeId);
            ret.setObjectId(page.getObjectId());
        } else {
            Log.w(TAG, "parseSignee: no data!");
        }
        return ret;
    }

    /**
     * Leaves the reference untouched on failure or missing data, so it keeps the empty SigningTask
     * that getSignee started with.
     */
    private void handleSigneeResponse(AtomicReference<SigningTask> signee, JsonResponse
            resp, String reqId) {
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            SigningTask ret = parseSignee(resp);
            if (ret != null) {
                signee.set(ret);
            }
        }
    }

    /**
     * Sends LOCAL_UPDATE_SIGNATURE_ELEMENT for the element with the page's object id; a missing
     * page returns without calling the callback.
     */
    private void updateSignatureElementOffline2(BinderElement element, String svgTag, boolean
            isOfflineSigned, ResultCallback2<Void> callback) {
        Log.i(TAG, "updateSignatureElementOffline() called with: element = {}, svgTag = {}, isSigned = {}, callback = {}", element, svgTag, isOfflineSigned, callback);
        if (page == null) {
            Log.w(TAG, "uploadSignatureElementResource: <mPage> cannot be null!");
            return;
        }
        JsonRequest req = new JsonRequest("LOCAL_UPDATE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(element.getId());
        req.setObjectId(page.getObjectId());
        // The tag is sent only when non-empty.
        if (!StringUtils.isNullOrEmpty(svgTag))
            req.putData("svg_tag", svgTag);
        // A read-only element is always reported as signed. Example: readonly true with
        // isOfflineSigned false sends true, while readonly false sends isOfflineSigned.
        req.putData("is_signed", element.isReadonly() ? true : isOfflineSigned);
        Log.i(TAG, "updateSignatureElementOffline: req={}", req);
        requestManager.send(req, ResponseCallbacksKt.nullHandler(callback));
    }

    /**
     * On success, exactly one of three outcomes reaches the callback, either through a follow-up
     * request or directly. An upload error ends the chain with the server's code and description.
     */
    private void handleUploadResourceResponse(boolean isOffline, SignElement element, String svgTag, ResultCallback2<Void> callback, JsonResponse resp, String reqId) {
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            // An online upload is followed by the server-side element update. Offline, the local
            // update runs only when the app is not read-only and the signing mode is neither 0 nor
            // 3. In the remaining case the callback succeeds at once without an update.
            if (!isOffline) {
                sendUpdateSignatureElement(element, svgTag, element.isSigned(), callback);
            } else if (!AppConfig.getInstance().isReadOnly() && AppConfig.getInstance().getSigningMode() != 3 && AppConfig.getInstance().getSigningMode() != 0) {
                // read-only mode and signing modes 0 and 3 skip the offline update
                updateSignatureElementOffline2(element, svgTag, element.isSigned(), callback);
            } else {
                Log.i(TAG, "no need update element");
                if (callback != null) {
                    callback.onResult(null);
                }
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * The raw ResultCallback2 type lets a SignElement reach the callback that
     * createSignatureElement types for BinderElement. The element is built fresh from element_id
     * and is null when the reply has no data.
     */
    private void handleSignatureElementResponse(ResultCallback2 callback, JsonResponse resp, String reqId) {
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper data = resp.getData();
            SignElement ele = null;
            if (data != null) {
                String eleId = data.getString("element_id");
                ele = new SignElement();
                ele.setId(eleId);
                ele.setObjectId(page.getObjectId());
            }
            if (callback != null) {
                callback.onResult(ele);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Only successful pushes with an event list are handled. Each event name maps to one listener
     * call: PAGE_VECTOR_UPDATED to onPageClosed, PAGE_UPDATED to onPageChanged and PAGE_DELETED to
     * onPageReset; other names are ignored.
     */
    private void handlePageUpdated2(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handlePageUpdated(), no response content!");
            return;
        }

        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper data = resp.getData();
            if (data != null) {
                List<JsonWrapper> eventList = data.getObjectList("event");
                if (eventList != null) {
                    // Events are handled in reply order, so a push with two PAGE_UPDATED events
                    // calls onPageChanged twice.
                    for (JsonWrapper event : eventList) {
                        String eventType = event.getString("name");
                        if ("PAGE_VECTOR_UPDATED".equals(eventType)) {
                            if (listener != null) {
                                listener.onPageClosed();
                            }
                        } else if ("PAGE_UPDATED".equals(eventType)) {
                            if (listener != null) {
                                listener.onPageChanged();
                            }
                        } else if ("PAGE_DELETED".equals(eventType)) {
                            if (listener != null) {
                                listener.onPageReset();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a BinderPositionComment from comment_id without touching positionCommentMap; with no
     * data, the callback gets null.
     */
    private void handleCommentResponse(ResultCallback2 callback, JsonResponse resp, String
            reqId) {
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper data = resp.getData();
            BinderPositionComment comment = null;
            if (data != null) {
                String commentId = data.getString("comment_id");
                comment = new BinderPositionComment();
                comment.setId(commentId);
                comment.setObjectId(page.getObjectId());
            }
            if (callback != null) {
                callback.onResult(comment);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Looks the returned item id up in elementMap so that a fetched element keeps its instance.
     * Otherwise it returns a bare element with only its id and object id, which is not added to
     * the cache.
     */
    private void handleElementUpdateResponse(ResultCallback2<BinderElement> callback, JsonResponse resp, String reqId) {
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper data = resp.getData();
            BinderElement ele = null;
            if (data != null) {
                String eleId = data.getString("item_id");
                ele = elementMap.get(eleId);
                if (ele == null) {
                    ele = new BinderElement();
                    ele.setId(eleId);
                    ele.setObjectId(page.getObjectId());
                }
            }
            if (callback != null) {
                callback.onResult(ele);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Same lookup as handleElementUpdateResponse; an element created here is not put into
     * elementMap.
     */
    private void handleElementResponse(ResultCallback2<BinderElement> callback, JsonResponse
            resp, String reqId) {
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper data = resp.getData();
            BinderElement ele = null;
            if (data != null) {
                String eleId = data.getString("item_id");
                ele = elementMap.get(eleId);
                if (ele == null) {
                    ele = new BinderElement();
                    ele.setId(eleId);
                    ele.setObjectId(page.getObjectId());
                }
            }
            if (callback != null) {
                callback.onResult(ele);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * The new comment's id is read from item_id, whereas handleCommentResponse reads comment_id.
     */
    private void handleCreateCommentResponse(ResultCallback2 callback, JsonResponse resp, String reqId) {
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper data = resp.getData();
            Feed feed = null;
            if (data != null) {
                String eleId = data.getString("item_id");
                feed = new Feed();
                feed.setId(eleId);
                feed.setObjectId(page.getObjectId());
            }
            if (callback != null) {
                callback.onResult(feed);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Handles the first element list reply. Every listed id is resolved through elementMap, and
     * missing ones are created and cached; the callback gets them in reply order. Example: ids [a,
     * b, a] return three entries in which both a entries are one instance. A null response logs
     * and returns without calling the callback.
     */
    private void handleElementsResponse2(JsonResponse resp,
                                         ResultCallback2<List<BinderElement>> callback) {
        if (resp == null) {
            Log.w(TAG, "handleElementsResponse(), no response content!");
            return;
        }

        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<BinderElement> addedElements = new ArrayList<>();
            JsonWrapper data = resp.getData();
            if (data != null) {
                List<JsonWrapper> elements = data.getObjectList("elements");
                if (elements != null) {
                    for (JsonWrapper ele : elements) {
                        String elementId = ele.getString("id");
                        BinderElement element = elementMap.get(elementId);
                        if (element == null) {
                            element = new BinderElement();
                            element.setId(elementId);
                            element.setObjectId(page.getObjectId());
                            elementMap.put(elementId, element);
                        }
                        addedElements.add(element);
                    }
                }
            }
            if (callback != null) {
                callback.onResult(addedElements);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Applies a push. ADD reuses or creates and caches an element, UPDATE reports only ids already
     * cached, DELETE removes and reports only cached ids, and unknown operations are skipped.
     * Example: ADD x, UPDATE y (uncached) and DELETE z (cached) give onPagesCreated([x]) and
     * onPagesDeleted([z]).
     */
    private void handleElementsUpdate2(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleElementsUpdate(), no response content!");
            return;
        }

        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<BinderElement> modifiedElements = new ArrayList<>();
            List<BinderElement> addedElements = new ArrayList<>();
            List<BinderElement> removedElements = new ArrayList<>();
            JsonWrapper data = resp.getData();
            if (data != null) {
                List<JsonWrapper> elements = data.getObjectList("elements");
                if (elements != null) {
                    for (JsonWrapper ele : elements) {
                        String elementId = ele.getString("id");
                        String operation = ele.getString("operation");
                        if ("ADD".equals(operation)) {
                            BinderElement element = elementMap.get(elementId);
                            if (element == null) {
                                element = new BinderElement();
                                element.setId(elementId);
                                element.setObjectId(page.getObjectId());
                                elementMap.put(elementId, element);
                            }
                            addedElements.add(element);
                        } else if ("UPDATE".equals(operation)) {
                            BinderElement element = elementMap.get(elementId);
                            if (element != null) {
                                modifiedElements.add(element);
                            }
                        } else if ("DELETE".equals(operation)) {
                            BinderElement element = elementMap.remove(elementId);
                            if (element != null) {
                                removedElements.add(element);
                            }
                        }
                    }
                }
            }
            // The listener hears the added, updated and deleted lists in that order, each only
            // when non-empty; cache changes are kept even when there is no listener.
            if (listener != null) {
                if (!addedElements.isEmpty()) {
                    listener.onPagesCreated(addedElements);
                }
                if (!modifiedElements.isEmpty()) {
                    listener.onPagesUpdated(modifiedElements);
                }
                if (!removedElements.isEmpty()) {
                    listener.onPagesDeleted(removedElements);
                }
            }
        }
    }

    /**
     * Same as the element list reply, but over page_position_comments and positionCommentMap.
     */
    private void handlePositionCommentsResponse2(JsonResponse resp, ResultCallback2<List<BinderPositionComment>> callback) {
        if (resp == null) {
            Log.w(TAG, "handlePositionCommentsResponse(), no response content!");
            return;
        }

        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<BinderPositionComment> comments = new ArrayList<>();
            JsonWrapper data = resp.getData();
            if (data != null) {
                List<JsonWrapper> elements = data.getObjectList("page_position_comments");
                if (elements != null) {
                    for (JsonWrapper ele : elements) {
                        String elementId = ele.getString("id");
                        BinderPositionComment element = positionCommentMap.get(elementId);
                        if (element == null) {
                            element = new BinderPositionComment();
                            element.setId(elementId);
                            element.setObjectId(page.getObjectId());
                            positionCommentMap.put(elementId, element);
                        }
                        comments.add(element);
                    }
                }
            }
            if (callback != null) {
                callback.onResult(comments);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorDetailCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Mirrors handleElementsUpdate2 for position comments and reports through onElementsCreated,
     * onElementsUpdated and onElementsDeleted in that order.
     */
    private void handlePositionCommentsUpdate2(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handlePositionCommentsUpdate(), no response content!");
            return;
        }
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<BinderPositionComment> modifiedElements = new ArrayList<>();
            List<BinderPositionComment> addedElements = new ArrayList<>();
            List<BinderPositionComment> removedElements = new ArrayList<>();
            JsonWrapper data = resp.getData();
            if (data != null) {
                List<JsonWrapper> elements = data.getObjectList("page_position_comments");
                if (elements != null) {
                    for (JsonWrapper ele : elements) {
                        String elementId = ele.getString("id");
                        String operation = ele.getString("operation");
                        if ("ADD".equals(operation)) {
                            BinderPositionComment element = positionCommentMap.get(elementId);
                            if (element == null) {
                                element = new BinderPositionComment();
                                element.setId(elementId);
                                element.setObjectId(page.getObjectId());
                                positionCommentMap.put(elementId, element);
                            }
                            addedElements.add(element);
                        } else if ("UPDATE".equals(operation)) {
                            BinderPositionComment element = positionCommentMap.get(elementId);
                            if (element != null) {
                                modifiedElements.add(element);
                            }
                        } else if ("DELETE".equals(operation)) {
                            BinderPositionComment element = positionCommentMap.remove(elementId);
                            if (element != null) {
                                removedElements.add(element);
                            }
                        }
                    }
                }
            }
            if (listener != null) {
                if (!addedElements.isEmpty()) {
                    listener.onElementsCreated(addedElements);
                }
                if (!modifiedElements.isEmpty()) {
                    listener.onElementsUpdated(modifiedElements);
                }
                if (!removedElements.isEmpty()) {
                    listener.onElementsDeleted(removedElements);
                }
            }
        }
    }

    /**
     * With no page, it returns before unregistering, and subscribeRequestId is kept.
     */
    private void unsubscribe3() {
        if (page == null) {
            Log.w(TAG, "unsubscribe(), no page object!");
            return;
        }

        JsonRequest req = new JsonRequest("UNSUBSCRIBE_BOARD_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        Log.i(TAG, "unsubscribe(), req={}", req);
        // Sent with a null handler, so the reply is not examined.
        requestManager.send(req, null);

        // Unregistering clears the id, so the next subscribe registers its listener again.
        if (!StringUtils.isNullOrEmpty(subscribeRequestId)) {
            requestManager.unregisterLongRequest(subscribeRequestId);
            subscribeRequestId = null;
        }
    }

    /**
     * The request type depends on isText: CREATE_PAGE_COMMENT or UPLOAD_PAGE_COMMENT. A non-empty
     * media path is copied and sent with its duration; without one, text is required and an empty
     * text throws IllegalArgumentException.
     */
    private JsonRequest createCommentRequest(String text, String htmlText, List<String>
            userList, String mediaPath, long length, boolean isText) {
        JsonRequest req = new JsonRequest(isText ? "CREATE_PAGE_COMMENT" : "UPLOAD_PAGE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        if (!StringUtils.isNullOrEmpty(mediaPath)) {
            // Example: mediaPath /rec/v.m4a is sent as the absolute path returned by copying it
            // into the cache directory, with length as the duration.
            mediaPath = CoreFileUtils.copyFileToDirectory(mediaPath, TracerManager.getTracer().getCachePath()).getAbsolutePath();
            req.putData("path", mediaPath);
            req.putData("duration", length);
        } else if (StringUtils.isNullOrEmpty(text)) {
            throw new IllegalArgumentException("createComment(), <text> must not be empty!");
        }

        // Text and HTML text are trimmed, and mentions are sent only when the list has entries.
        if (!StringUtils.isNullOrEmpty(text))
            req.putData("text", text.trim());
        if (!StringUtils.isNullOrEmpty(htmlText))
            req.putData("rich_text", htmlText.trim());
        if (userList != null && !userList.isEmpty()) {
            req.putData("mentioned_user_ids", userList);
        }
        return req;
    }

    /**
     * The page is passed in rather than read from the field, so this works without prepare. An
     * empty key still sends the request, with neither key nor value.
     */
    public void updatePageTag2(BinderPage binderPage, String key, String value, ResultCallback2<Void> callback) {
        JsonRequest requestData = new JsonRequest("UPDATE_PAGE_TAG");
        requestData.setRequestId(UUID.randomUUID().toString());
        requestData.setObjectId(binderPage.getObjectId());
        requestData.setItemId(binderPage.getId());
        if (!TextUtils.isEmpty(key)) {
            requestData.putData("key", key);
            requestData.putData("value", value);
        }
        Log.d(TAG, "updatePageTag(), req={}", requestData);
        requestManager.send(requestData, ResponseCallbacksKt.nullHandler(callback));
    }

}
