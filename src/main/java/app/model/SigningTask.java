/*
 * Describes one signee of a signature file. It resolves the acting user, fetches its elements with
 * a RETRIEVE_LIST request, counts completed elements and works out a numeric signing state against
 * its current SignatureFile. Server values come through EntityBase getters, while display values
 * set by callers live only on the instance. getCompletedCount keeps its count after the first
 * call, and the getters at the end alias getActor, fetchElements and others.
 */
package app.model;

import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A signee entry of a signature file, with client-side display state (position, label, index,
 * hidden, disabled) kept alongside server properties.
 */
public class SigningTask extends EntityBase {

    private User actor;
    private BoardUserGroup signer;
    private boolean disabled;
    private User submitter;
    /**
     * -1 means not counted yet; getCompletedCount fills it on first use.
     */
    private int completedCount = -1;
    private int position;
    private boolean hidden;
    private String label;
    private int index;

    /**
     * Looks the id up as a member of the board with this entity's object id; an empty id gives
     * null.
     */
    private BoardUserGroup createSigner(String actorId) {
        if (StringUtils.isNullOrEmpty(actorId)) {
            return null;
        }

        Board board = new Board();
        board.setObjectId(objectId);

        return board.getBoardUser(actorId);
    }

    /**
     * Only a successful response adds elements, each given its id and this task's object id; other
     * responses leave the list as it was.
     */
    private void collectElements(List list, JsonResponse jsonResponse, String s) {
        if (jsonResponse.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper jsObj = jsonResponse.getData();

            List<JsonWrapper> apiResults = jsObj.getObjectList("elements");
            if (apiResults != null) {
                for (JsonWrapper json : apiResults) {
                    String elementId = json.getString("id");
                    SignElement element = new SignElement();
                    element.setId(elementId);
                    element.setObjectId(objectId);

                    list.add(element);
                }
            }
        }
    }

    /**
     * Rebuilds the actor only when the stored id changes, looking up the board member by user id
     * or, when that is empty, by group id. Returns that board member when found, otherwise the
     * plain User. With no actor id stored, whatever was built earlier is returned.
     */
    public User getActor() {
        String actorId = super.getString("actor");
        if (!StringUtils.isNullOrEmpty(actorId)) {
            if (actor == null || !Objects.equals(actor.getId(), actorId)) {
                actor = new User(objectId, actorId);
                String userId = actor.getUserId();
                signer = createSigner(StringUtils.isNullOrEmpty(userId) ? actor.getGroupId() : userId);
            }
        }
        return signer == null ? actor : signer;
    }

    public String getMessage() {
        return super.getString("msg");
    }

    public int getStatus() {
        return super.getInt("status");
    }

    public int getElementsCount() {
        return super.getInt("elements_count");
    }

    /**
     * The returned list is filled by the response callback, so it holds elements only once that
     * callback has run for this request.
     */
    public List<SignElement> fetchElements() {
        List<SignElement> elements = new ArrayList<>();
        String requestId = UUID.randomUUID().toString();

        JsonRequest mpRequest = new JsonRequest("RETRIEVE_LIST");
        mpRequest.setRequestId(requestId);
        mpRequest.setItemId(id);
        mpRequest.setObjectId(objectId);
        mpRequest.putData("property", "elements");

        store.sendRequest(mpRequest, (jsonResponse, s) -> collectElements(elements, jsonResponse, s));

        return elements;
    }

    public String getOrderNumber() {
        return super.getString("order_number");
    }

    /**
     * Counts an element once if it is read-only, pending or signable, checked in that order. The
     * result is cached, so later changes to the elements are not reflected.
     */
    public int getCompletedCount() {
        if (completedCount < 0) {
            completedCount = 0;

            List<SignElement> elements = fetchElements();
            for (SignElement element : elements) {
                if (element.isReadonly()) {
                    completedCount++;
                    continue;
                }
                if (element.isPending()) {
                    completedCount++;
                    continue;
                }
                if (element.canSign()) {
                    completedCount++;
                    continue;
                }
            }
        }

        return completedCount;
    }

    public long getSequence() {
        return super.getLong2("sequence");
    }

    public int getPosition() {
        return position;
    }

    public SignatureFile getCurrentSignature() {
        String value = getString("current_signature");
        if (!StringUtils.isNullOrEmpty(value)) {
            SignatureFile signature = new SignatureFile();
            signature.setId(value);
            signature.setObjectId(objectId);
            return signature;
        }
        return null;
    }

    /**
     * Checks in order. A signee not among the signature's signees with actions gives 0. A
     * submitted signee gives 3 when no elements were submitted and 4 otherwise. Signature status
     * 10 gives 1 and status 40 gives 5. Without sign-by-order the result is 2. With sign-by-order
     * it is 2 for the pending signee and 1 for any other.
     */
    public int getSigningState() {
        SignatureFile sf = getCurrentSignature();
        // getCurrentSignature returns null when no current signature id is stored; such a task is
        // not listed.
        if (sf == null) {
            return 0;
        }
        List<SigningTask> actions = sf.getSigneesWithActions();
        if (!actions.contains(this)) {
            return 0;  // not currently in the actions list
        }

        if (isSubmitted()) {
            if (getSubmittedElementsCount() == 0) {
                return 3;  // no elements were submitted
            }

            return 4;  // some elements were submitted
        }

        int sigStatus = sf.getStatus2();
        if (sigStatus == 10) {
            return 1;
        }

        if (sigStatus == 40) {
            return 5;
        }

        if (!sf.isSignByOrder()) {
            return 2;  // signing order not active
        }

        SigningTask pendingSignee = sf.getPendingSignee();
        if (pendingSignee.equals(this)) {
            return 2;  // this signee is the pending one
        }

        return 1;
    }

    public int getSubmittedElementsCount() {
        return super.getInt("submitted_elements_count");
    }

    public User getSubmitter() {
        return submitter;
    }

    public long getUpdatedTime() {
        return super.getLong2("updated_time");
    }

    public boolean isAnonymous() {
        return super.getBoolean("is_anonymous");
    }

    public boolean isFinished() {
        return isSubmitted();
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isSubmitted() {
        return super.getBoolean("is_submitted");
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setSubmitter(User submitter) {
        this.submitter = submitter;
    }

    /*
     * Members under the names the screens use; each hands on to the member above that reads the
     * same field. The colors are how this signee is drawn on the page, kept here.
     */

    private int textColor;
    /**
     * getColor returns this value; the text color is set and read separately.
     */
    private int backgroundColor;

    public String getOrder() {
        return getOrderNumber();
    }

    public User getSigner() {
        return getActor();
    }

    public User getAssignee() {
        return getActor();
    }

    public User getCreator() {
        return getActor();
    }

    public List<SignElement> getElements() {
        return fetchElements();
    }

    public boolean isSigned() {
        return isSubmitted();
    }

    public int getColor() {
        return backgroundColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
