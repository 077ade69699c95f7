package app.model;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.binder.MyProfileInteractorImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserNotification extends EntityBase {

    /**
     * Boxed so that null means not yet read; it is filled on the first getCreatedTime call.
     */
    private Long createdTime = null;
    /**
     * This and requestObject are parse caches: once set, even to an empty object after a failure,
     * they are never parsed again.
     */
    private JSONObject alert = null;
    private JSONObject requestObject = null;

    public UserNotification(String id, String objectId) {
        super(id, objectId);
    }

    private JSONObject getAlert() {
        if (alert == null) {
            // Expects aps to be JSON text holding an "alert" object; a missing field, bad JSON or
            // a non-object alert all end in an empty object.
            String alertContent = getString("aps");
            if (!TextUtils.isEmpty(alertContent)) {
                try {
                    JSONObject apsObject = new JSONObject(alertContent);
                    alert = apsObject.optJSONObject("alert");
                } catch (JSONException e) {
                    Log.w("UserNotification", "", e);
                }
            }

            if (alert == null) {
                // Caching an empty object means a failed parse is logged once and later calls skip
                // parsing.
                alert = new JSONObject();
            }
        }

        return alert;
    }

    private JSONObject getRequestObject() {
        if (requestObject == null) {
            String value = getString("request");
            if (!TextUtils.isEmpty(value)) {
                try {
                    JSONObject reqeustObject = new JSONObject(value);
                    // Only the "object" member of the request is kept, and the getters below all
                    // read from it.
                    requestObject = reqeustObject.optJSONObject("object");
                } catch (JSONException e) {
                    Log.w("UserNotification", "", e);
                }
            }

            if (requestObject == null) {
                requestObject = new JSONObject();
            }
        }

        return requestObject;
    }

    public String getBoardId() {
        String boardId = "";
        // Both board getters return "" when the board part or its field is absent.
        JSONObject boardObject = getRequestObject().optJSONObject("board");
        if (boardObject != null) {
            boardId = boardObject.optString("id", "");
        }

        return boardId;
    }

    public String getBoardType() {
        String boardType = "";
        JSONObject boardObject = getRequestObject().optJSONObject("board");
        if (boardObject != null) {
            boardType = boardObject.optString("type", "");
        }

        return boardType;
    }

    public long getSignatureDueDate() {
        // Gives -1 when there is no signature or the first one has no due_date; later signatures
        // are not read.
        long signatureDueDate = -1;
        JSONObject boardObject = getRequestObject().optJSONObject("board");
        if (boardObject != null) {
            JSONArray array = boardObject.optJSONArray("signatures");
            if (array != null && array.length() > 0)
                signatureDueDate = array.optJSONObject(0).optLong("due_date", -1);
        }

        return signatureDueDate;
    }

    public long getSignatureSequence() {
        long sequence = -1;
        JSONObject boardObject = getRequestObject().optJSONObject("board");
        if (boardObject != null) {
            JSONArray array = boardObject.optJSONArray("signatures");
            if (array != null && array.length() > 0)
                sequence = array.optJSONObject(0).optLong("sequence", -1);
        }

        return sequence;
    }

    public String getExtendedLocKey() {
        return getString("extended_loc_key");
    }

    public long getFeedSequence() {
        // Unlike the other sequence getters, this one defaults to 0, not -1, when there is no
        // feed.
        long seq = 0;
        JSONObject boardObject = getRequestObject().optJSONObject("board");
        if (boardObject != null) {
            JSONArray array = boardObject.optJSONArray("feeds");
            if (array != null && array.length() > 0) {
                JSONObject object = array.optJSONObject(0);
                seq = object.optLong("sequence", 0);
            }
        }

        return seq;
    }

    public String toUuid(long seq) {
        // Pads the sequence to twelve digits as the last UUID group, so 42 gives
        // 00000000-0000-0000-0000-000000000042; a number with more than twelve digits widens that
        // group.
        return String.format("00000000-0000-0000-0000-%012d", seq);
    }

    public String[] getLocArgs() {
        String[] args;
        // Returns an empty array when loc_args is missing; non-string entries are converted to
        // text and missing ones become "".
        JSONArray array = getAlert().optJSONArray("loc_args");
        if (array == null)
            return new String[0];
        args = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            args[i] = array.optString(i, "");
        }

        return args;
    }

    public String getLocKey() {
        // Defaults to "", so callers such as getSessionKey can compare it without a null check.
        return getAlert().optString("loc_key", "");
    }

    public long getRelationSequence() {
        // Sequence of the first relation in the request's user part, or -1 when there is none.
        long sequence = -1;
        JSONObject userObject = getRequestObject().optJSONObject("user");
        if (userObject != null) {
            JSONArray array = userObject.optJSONArray("relations");
            if (array != null && array.length() > 0)
                sequence = array.optJSONObject(0).optLong("sequence", -1);
        }

        return sequence;
    }

    public String getSessionKey() {
        String sessionKey = "";
        // Loc key "MBM" takes the key from the request's own session object; any other key takes
        // it from the nested session of the board's first session entry, and a missing level
        // leaves "".
        if (getLocKey().equals("MBM")) {
            JSONObject boardObject = getRequestObject().optJSONObject("session");
            if (boardObject != null) {
                sessionKey = boardObject.optString("session_key");
            }
        } else {
            JSONObject boardObject = getRequestObject().optJSONObject("board");
            if (boardObject != null) {
                JSONArray array = boardObject.optJSONArray("sessions");
                if (array != null) {
                    JSONObject object = array.optJSONObject(0);
                    if (object != null) {
                        JSONObject sessionObject = object.optJSONObject("session");
                        sessionKey = sessionObject.optString("session_key");
                    }
                }
            }
        }

        return sessionKey;
    }

    public String getGroupId() {
        String groupId = "";
        // Id of the request's group part, or "" when the request has none.
        JSONObject groupObject = getRequestObject().optJSONObject("group");
        if (groupObject != null) {
            groupId = groupObject.optString("id", "");
        }
        return groupId;
    }

    public long getTodoDueDate() {
        // Due date of the first to-do in the board, or -1 when there is none.
        long dueDate = -1;
        JSONObject boardObject = getRequestObject().optJSONObject("board");

        if (boardObject != null) {
            JSONArray array = boardObject.optJSONArray("todos");
            if (array != null && array.length() > 0)
                dueDate = array.optJSONObject(0).optLong("due_date", -1);
        }

        return dueDate;
    }

    public long getTodoSequence() {
        long sequence = -1;
        JSONObject boardObject = getRequestObject().optJSONObject("board");
        if (boardObject != null) {
            JSONArray array = boardObject.optJSONArray("todos");
            if (array != null && array.length() > 0)
                sequence = array.optJSONObject(0).optLong("sequence", -1);
        }

        return sequence;
    }

    public long getTransactionExpirationDate() {
        // The transaction getters read only the first entry of the board's transactions array and
        // default to -1 or "".
        long expirationDate = -1;
        JSONObject transactionJson = getRequestObject().optJSONObject("board");
        if (transactionJson != null) {
            JSONArray array = transactionJson.optJSONArray("transactions");
            if (array != null && array.length() > 0) {
                expirationDate = array.optJSONObject(0).optLong("expiration_date", -1);
            }
        }

        return expirationDate;
    }

    public long getTransactionSequence() {
        long sequence = -1;
        JSONObject transactionJson = getRequestObject().optJSONObject("board");
        if (transactionJson != null) {
            JSONArray array = transactionJson.optJSONArray("transactions");
            if (array != null && array.length() > 0) {
                sequence = array.optJSONObject(0).optLong("sequence", -1);
            }
        }

        return sequence;
    }

    public String getTransactionSubType() {
        String tranSubType = "";
        JSONObject transactionJson = getRequestObject().optJSONObject("board");
        if (transactionJson != null) {
            JSONArray array = transactionJson.optJSONArray("transactions");
            if (array != null && array.length() > 0) {
                tranSubType = array.optJSONObject(0).optString("sub_type", "");
            }
        }

        return tranSubType;
    }

    public long getCreatedTime() {
        // Read once and cached, so later changes to the field are not seen.
        if (createdTime == null) {
            createdTime = super.getLong2("created_time");
        }

        return createdTime;
    }

    public String getTransactionType() {
        String tranType = "";
        JSONObject transactionJson = getRequestObject().optJSONObject("board");
        if (transactionJson != null) {
            JSONArray array = transactionJson.optJSONArray("transactions");
            if (array != null && array.length() > 0) {
                tranType = array.optJSONObject(0).optString("type", "");
            }
        }

        return tranType;
    }

    public long getDueDate() {
        long dueDate = -1;
        JSONObject boardObject = getRequestObject().optJSONObject("board");
        if (boardObject != null) {
            // This is the board's own due_date, separate from the due dates of the first to-do or
            // signature.
            dueDate = boardObject.optLong("due_date", -1);
        }

        return dueDate;
    }

    /**
     * gets the 1st workflow step
     * @return
     */
    public WorkflowStep getFirstWorkflowStep() {
        // Only boards of type BOARD_TYPE_WORKFLOW are considered; any other board returns null
        // before parsing.
        if (!this.isWorkflowBoard()) {
            return null;
        }

        // Any exception thrown while reading the workflow entry is swallowed, and the method
        // returns null.
        try {
            JSONObject boardObject = getRequestObject().optJSONObject("board");
            if (boardObject == null) {
                return null;
            }

            JSONArray array = boardObject.optJSONArray("workflows");
            if (array != null && array.length() >= 1) {
                JSONObject wf = array.getJSONObject(0);
                JSONArray steps = wf.optJSONArray("steps");
                if (steps == null || steps.length() < 1) {
                    return null;
                }
                // Takes the first step of the first workflow; sequence 7 gives an id ending in
                // -000000000007 with the board id as object id, and a missing sequence reads as 0.
                JSONObject json = (JSONObject) steps.opt(0);
                String steid = this.toUuid(json.optLong("sequence"));
                WorkflowStep step = new WorkflowStep();
                step.setId(steid);
                step.setObjectId(this.getBoardId());
                return step;
            }
        } catch (Exception e) {
        }

        return null;
    }

    public boolean isContentLibrary() {
        boolean isContentLibrary = false;
        JSONObject groupObject = getRequestObject().optJSONObject("board");

        if (groupObject != null) {
            // Gives false when the board part or the flag is missing, as does isServiceRequest
            // below.
            isContentLibrary = groupObject.optBoolean("is_content_library", false);
        }

        return isContentLibrary;
    }

    public boolean isServiceRequest() {
        boolean isServiceRequest = false;
        JSONObject boardObject = getRequestObject().optJSONObject("board");

        if (boardObject != null) {
            isServiceRequest = boardObject.optBoolean("is_service_request", false);
        }

        return isServiceRequest;
    }

    public boolean isAssignedDocusignCc() {
        JSONObject assignedDocusignCc;
        JSONObject assignee;
        boolean containsAssignee = false;

        // Scans the steps of the first transaction for one assigned to the current user, taking
        // that user's id from MyProfileInteractorImpl's permissions.
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            JSONArray array = board.optJSONArray("transactions");
            if (array != null && array.length() > 0) {
                JSONArray steps = array.optJSONObject(0).optJSONArray("steps");
                if (steps != null) {
                    for (int j = 0; j < steps.length(); j++) {
                        JSONObject step = steps.optJSONObject(j);
                        assignedDocusignCc = step.optJSONObject("assignee");
                        if (assignedDocusignCc != null) {
                            assignee = assignedDocusignCc.optJSONObject("user");
                            if (assignee != null) {
                                containsAssignee = TextUtils.equals(assignee.optString("id"), MyProfileInteractorImpl
                                        .getInstance().getPermissions().getUserId());

                                // The first step assigned to the current user decides the result:
                                // it is true only when that step's type is STEP_TYPE_DOCUSIGN_CC,
                                // and later steps are not checked.
                                if (containsAssignee) {
                                    String type = step.optString("type");
                                    return TextUtils.equals(type, "STEP_TYPE_DOCUSIGN_CC");
                                }
                            }
                        }
                    }
                }
            }
        }

        // No transaction, no steps or no step assigned to the current user all give false.
        return false;
    }

    public boolean isWorkflowBoard() {
        String boardType = getBoardType();
        // An exact, case-sensitive comparison with the request's board type; the "" returned for a
        // missing board never matches.
        return "BOARD_TYPE_WORKFLOW".equals(boardType);
    }

    public boolean isWorkflowTemplateFolder() {
        String boardType = getBoardType();
        return "BOARD_TYPE_WORKFLOW_TEMPLATE_FOLDER".equals(boardType);
    }
}
