/*
 * Models an action record held in an entity store. Fields are read through the EntityBase getters,
 * and JSON strings such as custom_data, card, display_status and step actions are parsed into
 * small nested value types. Steps come from a RETRIEVE_LIST request whose callback refills a
 * TreeSet ordered by order number, then sequence. Visible steps, completion checks and group
 * summaries all read that set through fetchSteps. References are built from id lists, filtered by
 * type and sorted by sequence. Several getters cache into fields using 0, -1 or empty as the "not
 * yet read" marker, and parseCustomData fills listView, filter and stepGroups once per instance.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.json.JsonRequest;
import api.json.JsonResponse;
import api.json.JsonWrapper;
import app.util2.CollectionUtils;
import kotlin.jvm.functions.Function1;

public class Transaction extends EntityBase implements Parcelable {
    /**
     * Cache for getCardCached; an empty value counts as unread, so an empty card is read again on
     * each call.
     */
    private String card;
    private String subTitle;
    private String title;
    private String content;
    /**
     * Declared before the steps TreeSet further down, so it is already assigned when that set is
     * built. Java runs field initializers in textual order, and with a null comparator the TreeSet
     * would fall back to natural ordering.
     */
    private final Comparator<Step> stepOrderComparator = (step, step2) -> compareStepsByOrder(step, step2);
    /**
     * Compares reference sequence values, not ids, so sorting with it puts lower sequences first.
     */
    private final Comparator<BinderReference> transactionIdComparator = (t1, t2) -> compareById(t1, t2);
    /**
     * Null until parseCustomData finds a "filter" object, so getFilter can still return null
     * afterwards.
     */
    private ArrayMap<String, String> filter;
    /**
     * Starts empty so getStepGroupSummaries has a list to copy when custom_data has no
     * "steps_groups" array.
     */
    private ArrayList<StepGroupSummary> stepGroups = new ArrayList<>();
    private String listView;
    private BoardUserGroup creator;
    /**
     * Set at the very start of parseCustomData, so a parse that fails or finds nothing is not
     * retried on this instance.
     */
    private boolean customDataParsed;

    /**
     * One entry of action_agent_configs, read through EntityBase getters under the action's object
     * id.
     */
    public static class ActionAgent extends EntityBase {
        ActionAgent(String objectId, String id) {
            super(objectId, id);
        }

        public final long getSequence() {
            return getLong2("sequence");
        }

        public int getType() {
            return getInt("type");
        }

        public String getAgentConfig() {
            return getString("agent_config");
        }

        /**
         * Builds a new JSON object on each call; a put failure is logged and the partly filled
         * object is returned.
         */
        public JSONObject toJson() {
            JSONObject ret = new JSONObject();
            try {
                ret.put("sequence", getSequence());
                ret.put("type", getType());
                ret.put("agent_config", getAgentConfig());
            } catch (JSONException e) {
                Log.w("BinderTransaction", "toJson: {}", e.getMessage());
            }
            return ret;
        }
    }

    /**
     * Immutable group description parsed from the step_groups array; missing keys take the
     * optString and optInt defaults of "" and 0.
     */
    public static class StepGroup {
        private final String stepGroupId;
        private final int completionType;
        private final String name;
        private final long sequence;

        public StepGroup(String stepGroupId, int completionType, String name, long sequence) {
            this.stepGroupId = stepGroupId;
            this.completionType = completionType;
            this.name = name;
            this.sequence = sequence;
        }

        static StepGroup fromJson(JSONObject json) {
            return new StepGroup(
                    json.optString("step_group_id"),
                    json.optInt("completion_type"),
                    json.optString("name"),
                    json.optLong("sequence")
            );
        }

        public int getCompletionType() {
            return completionType;
        }

        public String getStepGroupId() {
            return stepGroupId;
        }

        public JSONObject toJson() {
            JSONObject ret = new JSONObject();
            try {
                ret.put("step_group_id", stepGroupId);
                ret.put("completion_type", completionType);
                ret.put("name", name);
                ret.put("sequence", sequence);
            } catch (JSONException e) {
                Log.w("BinderTransaction", "toJson: {}", e.getMessage());
            }
            return ret;
        }

        @Override
        public String toString() {
            return "StepGroup{" +
                    "groupId='" + stepGroupId + '\'' +
                    ", name='" + name + '\'' +
                    ", completionType=" + completionType + "'" +
                    ", sequence=" + sequence +
                    '}';
        }
    }

    public static class StepAction {
        public final String id;
        public final String text;
        /**
         * payload and forceRead are not final and may be changed after parsing; toJson writes
         * their current values.
         */
        public String payload;
        public final String feedMsg;
        /**
         * Records whether the source JSON had a "primary" key at all. This lets toJson leave the
         * key out again, and lets getMandatoryReadAttachments tell an explicit false apart from an
         * absent key.
         */
        public final boolean hasPrimary;
        public final boolean primary;
        public boolean forceRead;
        public final String style;
        public final String type;

        public StepAction(String id, String style, String text, String payload,
                          String feedMsg, boolean hasPrimary, boolean primary, boolean forceRead, String type) {
            this.id = id;
            this.style = style;
            this.text = text;
            this.payload = payload;
            this.feedMsg = feedMsg;
            this.hasPrimary = hasPrimary;
            this.primary = primary;
            this.forceRead = forceRead;
            this.type = type;
        }

        /**
         * Missing string keys become "", except type, whose default is null. An action without
         * "type" therefore maps to "" in getActionName and gets no "type" key from toJson.
         */
        public static StepAction fromJson(JSONObject actionAsJson) {
            return new StepAction(
                    actionAsJson.optString("id"),
                    actionAsJson.optString("style"),
                    actionAsJson.optString("text"),
                    actionAsJson.optString("payload"),
                    actionAsJson.optString("feed_msg"),
                    actionAsJson.has("primary"),
                    actionAsJson.optBoolean("primary", false),
                    actionAsJson.optBoolean("force_read", false),
                    actionAsJson.optString("type", null)
            );
        }

        /**
         * A null type is treated as unknown. An unknown type maps to "".
         */
        public String getActionName() {
            // The match is exact and case-sensitive, so for example "action_type_upload" falls to
            // the default branch and yields "".
            switch (this.type == null ? "" : this.type) {
                case "ACTION_TYPE_FILL_FORM":
                    return "fill_out_form";
                case "ACTION_TYPE_UPLOAD":
                    return "upload";
                case "ACTION_TYPE_COMPLETE":
                    return "complete";
                case "ACTION_TYPE_DONE":
                    return "done";
                case "ACTION_TYPE_CONFIRM":
                    return "confirm";
                case "ACTION_TYPE_ACKNOWLEDGE":
                    return "acknowledge";
                case "ACTION_TYPE_DECLINE":
                    return "decline";
                case "ACTION_TYPE_APPROVE":
                    return "approve";
                case "ACTION_TYPE_REOPEN":
                    return "reopen";
                case "ACTION_TYPE_LAUNCH":
                    return "launch";
                default:
                    return "";
            }
        }


        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("id", id);
                json.put("style", style);
                json.put("text", text);
                json.put("payload", payload);
                json.put("feed_msg", feedMsg);
                // Writes primary only when the source had it, so a round trip through fromJson and
                // toJson keeps an absent key absent.
                if (hasPrimary) {
                    json.put("primary", primary);
                }
                json.put("force_read", forceRead);
                // TextUtils.isEmpty covers both null and "", so neither is written.
                if (!TextUtils.isEmpty(type)) json.put("type", type);
            } catch (JSONException e) {
                Log.w("BinderTransaction", "", e);
            }
            return json;
        }

        @Override
        public String toString() {
            return "StepAction{" +
                    "mId='" + id + '\'' +
                    ", mText='" + text + '\'' +
                    ", mPayload='" + payload + '\'' +
                    ", mFeedMsg='" + feedMsg + '\'' +
                    ", mIsPrimary=" + primary +
                    ", mForceRead=" + forceRead +
                    ", mType=" + type +
                    '}';
        }
    }

    /**
     * A log entry on a step, built from one id in the step's action_logs list.
     */
    public static class ActionLog extends EntityBase {
        /**
         * Cache for getActionType; null or empty means not yet derived.
         */
        private String actionType;

        ActionLog(String objectId, String id) {
            super(objectId, id);
        }

        private String getCustomAction() {
            return super.getString("custom_action");
        }

        public String getClickButtonId() {
            return super.getString("click_btn_id");
        }

        /** The id of the step action (button) the log records. */
        public String getActionId() {
            return getClickButtonId();
        }

        public final long getSequence() {
            return super.getLong2("sequence");
        }

        /**
         * Derives the type from the custom_action JSON string and caches it; for example
         * {"type":"approve"} gives "approve". When custom_action is empty, the cached value (null
         * or "") is returned unchanged. Malformed JSON is rethrown as a RuntimeException rather
         * than logged.
         */
        public String getActionType() {
            if (!TextUtils.isEmpty(actionType)) return actionType;

            String customAction = getCustomAction();
            if (TextUtils.isEmpty(customAction)) return actionType;
            try {
                // optString yields "" when the key is absent, and since an empty cache counts as
                // unread, the JSON is parsed again on the next call.
                actionType = new JSONObject(customAction).optString("type");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            return actionType;
        }
    }

    public static class DisplayStatus {
        public final String text;
        public final String style;
        public final CustomizedStyle customizedStyle;

        private DisplayStatus(String text, String style, CustomizedStyle customizedStyle) {
            this.text = text;
            this.style = style;
            this.customizedStyle = customizedStyle;
        }

        /**
         * customized_style is optional; without it the customizedStyle field is null, while text
         * and style default to "".
         */
        static DisplayStatus fromJson(JSONObject json) {
            JSONObject customizedStyleJson = json.optJSONObject("customized_style");
            CustomizedStyle customizedStyle = customizedStyleJson == null ? null : CustomizedStyle.fromJson(customizedStyleJson);
            return new DisplayStatus(
                    json.optString("text"),
                    json.optString("style"),
                    customizedStyle);
        }
    }

    public static class CustomizedStyle {
        public final String textColor;
        public final String backgroundColor;

        CustomizedStyle(String textColor, String backgroundColor) {
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;
        }

        /**
         * Missing color keys become "" through optString.
         */
        static CustomizedStyle fromJson(JSONObject json) {
            return new CustomizedStyle(
                    json.optString("text_color"),
                    json.optString("background_color")
            );
        }
    }

    /**
     * Header for the group of steps that share one order number.
     */
    public static class StepGroupSummary {
        private final int orderNumber;
        private final int reqAssignees;
        private final String groupName;

        private StepGroupSummary(int orderNumber, int reqAssignees, String groupName) {
            this.orderNumber = orderNumber;
            this.reqAssignees = reqAssignees;
            this.groupName = groupName;
        }

        /**
         * Uses req_assignees when present; otherwise counts the steps with the same order number.
         * For example, order_number 2 over steps with orders 1, 2, 2 gives 2. A group with no
         * matching steps gets 0.
         */
        static StepGroupSummary fromJson(JSONObject json, List<Step> steps) {
            int orderNumber = json.optInt("order_number");
            if (json.has("req_assignees")) {
                return new StepGroupSummary(orderNumber,
                        json.optInt("req_assignees"),
                        json.optString("group_name"));
            } else {
                // count how many steps have this order number
                int count = 0;
                for (Step step : steps) {
                    if (step.getOrderNumber() == orderNumber) count++;
                }

                return new StepGroupSummary(orderNumber,
                        count,
                        json.optString("group_name"));
            }
        }

        public String getGroupName() {
            return groupName;
        }

        public int getOrderNumber() {
            return orderNumber;
        }

        public int getReqAssignees() {
            return reqAssignees;
        }
    }

    /**
     * A rule that a referenced file must be read before an action is taken on a step.
     */
    public static class ReadRequirement {
        public final BinderReference transaction;
        /**
         * Step sequences the rule applies to; null means the JSON had no "steps" key and the rule
         * applies to every step.
         */
        private final long[] steps;
        public final String readButtonLabel;
        public final String readDisclaimer;
        public final boolean readUntilLastPage;

        private ReadRequirement(BinderReference transaction, long[] steps, String readButtonTitle,
                                String readDisclaimer, boolean readUntilLastPage) {
            this.transaction = transaction;
            this.steps = steps;
            this.readButtonLabel = readButtonTitle;
            this.readDisclaimer = readDisclaimer;
            this.readUntilLastPage = readUntilLastPage;
        }

        /**
         * A non-numeric entry becomes -1 in the array. An empty "steps" array yields a zero-length
         * array, which matches no step, unlike the null left by an absent key.
         */
        static ReadRequirement fromJson(BinderReference transaction, JSONObject readRequirement) {
            JSONArray stepsArray = readRequirement.optJSONArray("steps");
            long[] steps = null;
            if (stepsArray != null) {
                steps = new long[stepsArray.length()];
                for (int i = 0; i < stepsArray.length(); ++i) {
                    steps[i] = stepsArray.optLong(i, -1);
                }
            }

            return new ReadRequirement(
                    transaction,
                    steps,
                    readRequirement.optString("read_button_label"),
                    readRequirement.optString("read_disclaimer"),
                    readRequirement.optBoolean("read_until_last_page")
            );
        }
    }

    private static int compareById(BinderReference t1, BinderReference t2) {
        return Long.compare(t1.getSequence(), t2.getSequence());
    }

    /**
     * A null on either side compares equal. Steps sort by order number first and, on a tie, by
     * cached sequence: (order 1, seq 9) comes before (order 2, seq 3), and (2, 3) before (2, 7).
     * Because the steps TreeSet uses this ordering, two steps with equal order number and sequence
     * count as one element, and the later add is dropped.
     */
    private static int compareStepsByOrder(Step s1, Step s2) {
        if (s1 == null || s2 == null) return 0;

        int s1Order = s1.getOrderNumber();
        int s2Order = s2.getOrderNumber();
        if (s1Order < s2Order) return -1;
        if (s1Order > s2Order) return 1;

        long s1Seq = s1.getSequenceCached();
        long s2Seq = s2.getSequenceCached();

        return Long.compare(s1Seq, s2Seq);
    }

    /**
     * Reads id, then objectId, in the order writeToParcel writes them. No other field is carried,
     * so caches and highlight start empty on the new instance.
     */
    protected Transaction(Parcel in) {
        setId(in.readString());
        setObjectId(in.readString());
    }

    public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel in) {
            return new Transaction(in);
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };

    public static Transaction create(String objectId, String id) {
        return new Transaction(objectId, id);
    }

    /**
     * True for references of type 20; used as the filter in isReferenceDeletedOrEmpty.
     */
    private static Boolean isActive(BinderReference item) {
        return (boolean) (item.getType() == 20);
    }

    public Transaction() {
    }

    public Transaction(String objectId, String id) {
        super(objectId, id);
    }

    public final int getDueInTimeframe() {
        return getInt("due_in_timeframe");
    }

    public final long getSequence() {
        return super.getLong2("sequence");
    }

    public final long getExpirationDate() {
        return super.getLong2("expiration_date");
    }


    /**
     * Parses custom_data on first use; returns null when it had no "filter" object.
     */
    public Map<String, String> getFilter() {
        if (!customDataParsed) parseCustomData();
        return filter;
    }

    /**
     * Builds one ActionAgent per id in action_agent_configs, in list order, each under this
     * action's object id.
     */
    public List<ActionAgent> getActionAgentConfigs() {
        List<ActionAgent> ret = new ArrayList<>();
        List<String> l = getStringList("action_agent_configs");
        for (String id : l) {
            ret.add(new ActionAgent(objectId, id));
        }
        return ret;
    }

    public final boolean isTemplate() {
        return getBoolean("is_template");
    }

    public final boolean excludeWeekends() {
        return getBoolean("exclude_weekends");
    }

    public boolean hasCustomFolder() {
        return getBoolean("has_custom_folder");
    }

    public String getCustomResult() {
        return super.getString("custom_result");
    }

    /**
     * Cached with 0 meaning unread, so an action whose stored created_time is 0 reads the field
     * again on every call.
     */
    public long getCreatedTime() {
        if (createdTime == 0) createdTime = getLong2("created_time");
        return createdTime;
    }

    public String getCard() {
        return super.getString("card");
    }

    /**
     * Returns a copy so callers cannot change the cached list. The first call may run
     * parseCustomData and, through it, a step fetch.
     */
    public List<StepGroupSummary> getStepGroupSummaries() {
        if (!customDataParsed) parseCustomData();
        return new ArrayList<>(stepGroups);
    }

    /**
     * Parses the step_groups JSON string. Any exception is logged and the groups read before it
     * are returned, so a bad third entry leaves two groups.
     */
    public List<StepGroup> getStepGroups() {
        List<StepGroup> ret = new ArrayList<>();
        String s = super.getString("step_groups");
        try {
            JSONArray stepGroups = new JSONArray(s);
            int n = stepGroups.length();
            for (int i = 0; i < n; ++i) {
                ret.add(StepGroup.fromJson(stepGroups.getJSONObject(i)));
            }
        } catch (Exception e) {
            Log.w("BinderTransaction", "Malformed StepGroup={}", s);
        }
        return ret;
    }

    /**
     * Sends a RETRIEVE_LIST request for the "steps" property under a random request id, then
     * returns a copy of the steps set in comparator order. The copy holds whatever
     * onStepsRetrieved has written by the time sendRequest returns.
     */
    public final List<Step> fetchSteps() {
        String req = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(req);
        request.setItemId(id);
        request.setObjectId(objectId);
        request.putData("property", "steps");

        store.sendRequest(
                request, (response, req1) -> onStepsRetrieved(response, req1)
        );

        // Copying keeps callers from changing the sorted set.
        return new ArrayList<>(steps);
    }

    /**
     * Replaces the set only on a successful response with a non-empty steps list. A failure,
     * missing data or an empty list leaves the previous steps in place.
     */
    private void onStepsRetrieved(JsonResponse response, String requestId) {
        if (!response.isSuccess()) {
            Log.d("BinderTransaction", "retrieve steps failed, errorCode={}, errorMsg={}",
                    response.getErrorDetailCode(),
                    response.getErrorDescription());
        } else {
            JsonWrapper dataMap = response.getData();
            if (dataMap == null) {
                Log.w("BinderTransaction", "retrieve steps, empty data, resp={}", response);
            } else {
                List<JsonWrapper> stepList = dataMap.getObjectList("steps");
                if (CollectionUtils.isEmpty(stepList)) {
                    Log.w("BinderTransaction", "retrieve steps, empty steps, resp={}", response);
                } else {
                    // Clearing before adding drops steps no longer in the response; each new Step
                    // starts with empty caches.
                    steps.clear();
                    for (JsonWrapper step : stepList) {
                        String stepId = step.getString("id");
                        Step s = new Step(objectId, stepId);
                        steps.add(s);
                    }
                }
            }
        }
    }

    /**
     * Each entry yields a TxnResource with "" for any missing name, client_uuid or url; an empty
     * or absent resources string gives an empty list.
     */
    public List<TxnResource> getResources() {
        List<TxnResource> ret = new ArrayList<>();
        String json = super.getString("resources");
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray resources = new JSONArray(json);
                for (int i = 0; i < resources.length(); ++i) {
                    JSONObject resource = resources.optJSONObject(i);
                    ret.add(new TxnResource(
                            resource.optString("name", ""),
                            resource.optString("client_uuid", ""),
                            resource.optString("url", "")
                    ));
                }
            } catch (JSONException e) {
                // A parse failure is logged at debug level, and the resources read so far are
                // returned.
                Log.d("BinderTransaction", "getResources: {}", e.getMessage());
            }
        }
        return ret;
    }


    /**
     * Only type-10 actions are filtered. They keep every step when decline is enabled and some
     * step has status 30; otherwise their type-200 steps are dropped. For example, steps of types
     * 100, 100, 200 with no status-30 step give two steps. Other action types get the fetched list
     * unchanged.
     */
    public final List<Step> getVisibleSteps() {
        List<Step> steps = fetchSteps();

        if (getType() == 10) {
            boolean hasDecline = false;
            for (int i = 0; i < steps.size(); ++i) {
                if (steps.get(i).getStatus() == 30) {
                    hasDecline = true;
                    break;
                }
            }

            if (isDeclineEnabled() && hasDecline) {
                return steps;
            }

            // otherwise leave out steps of type 200
            List<Step> visibleSteps = new ArrayList<>();
            for (int i = 0; i < steps.size(); ++i) {
                if (steps.get(i).getType() != 200) {
                    visibleSteps.add(steps.get(i));
                }
            }
            return visibleSteps;
        } else {
            return steps;
        }
    }

    /**
     * Returns the read rules that apply to the given step and action. Early exits return
     * Collections.emptyList(), which cannot be added to. An action whose JSON set primary to false
     * gets no rules; one without a primary key is checked like a primary one.
     */
    public final List<ReadRequirement> getMandatoryReadAttachments(Step step, StepAction action) {
        List<ReadRequirement> ret = Collections.emptyList();

        if (action.hasPrimary && !action.primary) return ret;

        // Passing null selects type-0 references, under the file checks getTransactions applies.
        List<BinderReference> references = getTransactions(null);
        if (CollectionUtils.isEmpty(references)) return ret;

        String customData = getCustomData();
        if (TextUtils.isEmpty(customData)) return ret;

        try {
            JSONObject json = new JSONObject(customData);
            JSONArray mandatoryReadAttachments = json.optJSONArray("mandatory_read_attachments");
            if (mandatoryReadAttachments == null) return ret;

            int n = mandatoryReadAttachments.length();
            ret = new ArrayList<>(n);
            for (int i = 0; i < n; ++i) {
                JSONObject mandatoryReadAttachment = mandatoryReadAttachments.optJSONObject(i);
                if (mandatoryReadAttachment == null) continue;

                // Entries are matched to references by sequence: id 42 matches the reference whose
                // getSequence() is 42. Entries with no match are skipped.
                long id = mandatoryReadAttachment.optLong("id");

                BinderReference matchedTransaction = null;
                for (BinderReference transaction : references) {
                    if (transaction.getSequence() == id) {
                        matchedTransaction = transaction;
                        break;
                    }
                }

                if (matchedTransaction == null) continue;
                ReadRequirement readRequirement = ReadRequirement.fromJson(
                        matchedTransaction, mandatoryReadAttachment
                );

                // skip the requirement if does not match
                if (readRequirement.steps != null) {
                    // With steps [5, 7], the rule is kept for a step whose cached sequence is 5 or
                    // 7 and skipped for any other.
                    boolean found = false;
                    for (long s : readRequirement.steps) {
                        if (s == step.getSequenceCached()) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) continue;
                }

                ret.add(readRequirement);
            }
        } catch (Exception e) {
            // Any exception is logged, and the rules collected up to that point are returned.
            Log.w("BinderTransaction", "Unable to get mandatory read attachments: malformed custom_data={}", customData);
        }
        return ret;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes only id and objectId, in the order the Parcel constructor reads them back;
        // changing one side needs the same change on the other.
        parcel.writeString(getId());
        parcel.writeString(getObjectId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getStatus() {
        return getInt("status");
    }

    public int getDetailStatus() {
        return getInt("detail_status");
    }

    /**
     * Returns null when display_status is empty or not valid JSON.
     */
    public final DisplayStatus getDisplayStatus() {
        String displayStatus = super.getString("display_status");
        if (!TextUtils.isEmpty(displayStatus)) {
            try {
                return DisplayStatus.fromJson(new JSONObject(displayStatus));
            } catch (JSONException e) {
                Log.w("BinderTransaction", "Malformed display_status={}", displayStatus);
                return null;
            }
        }
        return null;
    }

    public int getType() {
        return getInt("type");
    }

    public String getSubType() {
        return super.getString("sub_type");
    }

    /**
     * Taken from custom_data by optString, so it is "" when the key is missing. It stays null when
     * custom_data is empty or fails to parse.
     */
    public String getListView() {
        if (!customDataParsed) parseCustomData();
        return listView;
    }

    /**
     * Caches only non-empty content, so an empty value is read again on each call; title and sub
     * title below are read fresh on every call.
     */
    public final String getContent() {
        if (TextUtils.isEmpty(content)) content = getString("content");
        return content;
    }

    public final String getTitle() {
        title = getString("title");
        return title;
    }

    public final String getSubTitle() {
        subTitle = getString("sub_title");
        return subTitle;
    }

    public final String getTemplateName() {
        return getString("template_name");
    }

    public final String getTemplateDescription() {
        return getString("template_description");
    }

    /**
     * Falls back to the object id when no folder name was set.
     */
    public String getFolderName() {
        if (TextUtils.isEmpty(folderName)) return objectId;
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    /**
     * Builds a Folder whose object id is getFolderName(), so without a set folder name it uses
     * this action's object id. Returns null when attachment_folder is empty.
     */
    public Folder getAttachmentFolder() {
        String attachmentFolderId = getString("attachment_folder");
        if (TextUtils.isEmpty(attachmentFolderId)) return null;
        Folder folder = new Folder();
        folder.setObjectId(getFolderName());
        folder.setId(attachmentFolderId);
        return folder;
    }

    public String getCustomFolderName() {
        return getString("custom_folder_name");
    }

    /**
     * Builds references from transaction_references and keeps those the filter accepts, or the
     * type-0 ones when filter is null. For an action of type 0, a match is kept only if its
     * original file is not deleted and it has at least one reference file; for any other action
     * type, every match is kept. The result is sorted by ascending sequence.
     */
    public final List<BinderReference> getTransactions(Function1<BinderReference, Boolean> filter) {
        List<BinderReference> result = new ArrayList<>();
        ArrayList<String> references = super.getStringList("transaction_references");
        if (references != null) {
            for (String id : references) {
                BinderReference transaction = new BinderReference(objectId, id);
                boolean matched = filter != null ? filter.invoke(transaction) : transaction.getType() == 0;
                if (matched) {
                    if (getType() != 0) {
                        result.add(transaction);
                    } else {
                        // skip if reference is deleted
                        List<EntityBase> files = transaction.getReferenceFiles();
                        if (!transaction.isOriginalFileDeleted() &&
                                files != null && !files.isEmpty()) {
                            result.add(transaction);
                        }
                    }
                }
            }
        }

        Collections.sort(result, transactionIdComparator);
        return result;
    }

    // Get list of deleted references.
    public final List<BinderReference> getDeletedTransactions(Function1<BinderReference, Boolean> filter) {
        // Works like getTransactions but over deleted_transaction_references, with no file checks
        // and no dependence on this action's type.
        List<BinderReference> result = new ArrayList<>();
        ArrayList<String> references = super.getStringList("deleted_transaction_references");
        if (references != null) {
            for (String id : references) {
                BinderReference transaction = new BinderReference(objectId, id);
                boolean matched = filter != null ? filter.invoke(transaction) : transaction.getType() == 0;
                if (matched) {
                    result.add(transaction);
                }
            }
        }

        Collections.sort(result, transactionIdComparator);
        return result;
    }

    /**
     * Returns 300 when custom_data has a non-empty listview, 100 for a type-0 action with no card,
     * and 200 otherwise. For example, type 0 with an empty card and no listview gives 100, while
     * type 10 gives 200. The first call may parse custom_data.
     */
    public int getAccessLevel() {
        if (!TextUtils.isEmpty(getListView())) return 300;
        if (TextUtils.isEmpty(getCardCached()) && getType() == 0)
            return 100;
        else
            return 200;
    }

    public final String getCardCached() {
        if (TextUtils.isEmpty(card)) card = getString("card");
        return card;
    }

    /**
     * Caches the creator once built; while the creator field is empty it stays null, and the field
     * is read again on the next call.
     */
    public final BoardUserGroup getCreator() {
        if (creator == null) {
            String creatorId = super.getString("creator");
            if (!TextUtils.isEmpty(creatorId)) creator = new BoardUserGroup(objectId, creatorId);
        }
        return creator;
    }

    /**
     * Returns the cached step if set. Otherwise sends GET_WORKFLOW_STEP_BY_BASE_OBJECT with this
     * action's id as the base object and reads the list the callback fills. An empty list gives
     * null, and the request is sent again on the next call.
     */
    public WorkflowStep getWorkflowStep() {
        if (workflowStep != null) return workflowStep;

        List<WorkflowStep> result = new ArrayList<>();
        String req = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("GET_WORKFLOW_STEP_BY_BASE_OBJECT");
        request.setRequestId(req);
        request.setObjectId(objectId);
        request.putData("base_object_id", id);

        store.sendRequest(
                request, (response, req1) -> onWorkflowStepRetrieved(result, response, req1)
        );

        if (result.isEmpty()) return null;
        workflowStep = result.get(0);
        return workflowStep;
    }

    /**
     * Adds a step only on SUCCESS with a non-empty step_id; otherwise the list stays empty.
     */
    private void onWorkflowStepRetrieved(List result, JsonResponse response, String requestId) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonWrapper dataItem = response.getData();
            if (dataItem != null) {
                String stepId = dataItem.getString("step_id");
                if (!TextUtils.isEmpty(stepId)) {
                    result.add(new WorkflowStep(objectId, stepId));
                }
            }
        }
    }

    /**
     * For a mock action that has a workflow step, the editor comes from that step; otherwise from
     * the editor field, or null when that field is empty.
     */
    public final BoardUserGroup getEditor() {
        if (isMock() && getWorkflowStep() != null) return getWorkflowStep().getEditor();
        String editor = super.getString("editor");
        if (TextUtils.isEmpty(editor)) return null;
        return new BoardUserGroup(objectId, editor);
    }

    public String getCallbackUrl() {
        if (TextUtils.isEmpty(callbackUrl)) callbackUrl = getString("callback_url");
        return callbackUrl;
    }

    /**
     * Status 30 or above counts as ended; isOpen also accepts 30 for most types.
     */
    public boolean isEnded() {
        return getStatus() >= 30;
    }

    /**
     * For type 75, status 30 is not open; for other types it is. So status 30 on a type-10 action
     * is both open and ended, while status 20 is open for any type.
     */
    public boolean isOpen() {
        int status = getStatus();
        int type = getType();
        return type == 75 ? status < 30 : status <= 30;
    }

    public boolean isCompleted() {
        return getStatus() == 30;
    }


    private boolean isReferenceDeletedOrEmpty() {
        // Only type-20 references count here; having none of them, or any with a deleted original
        // file, gives true.
        List<BinderReference> references = getTransactions(filter -> isActive(filter));
        if (references == null || references.isEmpty()) return true;

        for (BinderReference reference : references) {
            if (reference.isOriginalFileDeleted()) return true;
        }
        return false;
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    /**
     * Type-70 actions are judged by their references; others by an isEmptyForm boolean in the card
     * JSON. A missing key, an empty card or a malformed card gives false.
     */
    public boolean isEmptyForm() {
        if (getType() == 70) return isReferenceDeletedOrEmpty();

        String card = getCardCached();
        if (!TextUtils.isEmpty(card)) {
            try {
                JSONObject json = new JSONObject(card);
                if (json.has("isEmptyForm"))
                    return json.getBoolean("isEmptyForm");
            } catch (JSONException e) {
                Log.e("BinderTransaction", "isEmptyForm: " + e.getMessage());
            }
        }
        return false;
    }


    public String getCustomData() {
        return getString("custom_data");
    }

    /**
     * Returns the "integration" object from custom_data, or null when custom_data is empty,
     * malformed or lacks it. optJSONObject also gives null when the value is not an object.
     */
    public JSONObject getIntegrationData() {
        String customData = getCustomData();
        if (!TextUtils.isEmpty(customData)) {
            try {
                JSONObject json = new JSONObject(customData);
                return json.optJSONObject("integration");
            } catch (JSONException e) {
                Log.e("BinderTransaction", "getIntegrationData: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Works like getIntegrationData but reads its own key from custom_data.
     */
    public JSONObject getDocuSignData() {
        String customData = getCustomData();
        if (!TextUtils.isEmpty(customData)) {
            try {
                JSONObject json = new JSONObject(customData);
                return json.optJSONObject("docusign");
            } catch (JSONException e) {
                Log.e("BinderTransaction", "getDocuSignData: " + e.getMessage());
            }
        }
        return null;
    }

    public String getPin() {
        return getString("pin");
    }

    public boolean isDeclineEnabled() {
        return super.getBoolean("enable_decline");
    }

    /**
     * For a mock action with a workflow step, the result follows that step's prepared flag;
     * otherwise the enable_preparation field.
     */
    public boolean isPreparationEnabled() {
        if (isMock() && getWorkflowStep() != null) return getWorkflowStep().isPrepared();
        return super.getBoolean("enable_preparation");
    }

    /**
     * Returns null when converted_pdf_resource is empty; otherwise a Resource with that id under
     * this action's object id.
     */
    public Resource getConvertedPdf() {
        String pdfId = super.getString("converted_pdf_resource");
        Resource convertedPdf = null;
        if (!TextUtils.isEmpty(pdfId)) {
            convertedPdf = new Resource();
            convertedPdf.objectId = objectId;
            convertedPdf.id = pdfId;
        }
        return convertedPdf;
    }

    /**
     * Resets lastReminderTime to 0, then sends QUERY_LAST_REMINDER_TIME with this action's
     * sequence, the step's sequence when a step is given, and the preparer flag. The returned
     * field stays 0 unless onReminderTimeRetrieved stored a value before sendRequest returned, so
     * a failed query gives 0 rather than an earlier time.
     */
    public long queryLastReminderTime(Transaction.Step step, boolean isPreparer) {
        lastReminderTime = 0;
        JsonRequest request = new JsonRequest("QUERY_LAST_REMINDER_TIME");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(getObjectId());
        request.putData("action_sequence", getSequence());
        if (step != null) request.putData("action_step_sequence", step.getSequence());
        request.putData("is_preparer", isPreparer);

        Log.d("BinderTransaction", "getStepReminderTime: req={}", request);
        store.sendRequest(
                request, (response, req1) -> onReminderTimeRetrieved(response, req1)
        );
        return lastReminderTime;
    }

    /**
     * Writes last_reminder_time only on success with data; failures are logged and leave the 0 set
     * by the caller.
     */
    private void onReminderTimeRetrieved(JsonResponse response, String requestId) {
        if (!response.isSuccess()) {
            Log.d("BinderTransaction", "getStepReminderTime failed, errorCode={}, errorMsg={}",
                    response.getErrorDetailCode(),
                    response.getErrorDescription());
        } else {
            JsonWrapper dataMap = response.getData();
            if (dataMap == null) {
                Log.w("BinderTransaction", "getStepReminderTime, empty data, resp={}", response);
            } else {
                lastReminderTime = dataMap.getLong("last_reminder_time");
            }
        }
    }

    // clamped to [10000, 180000], 30000 when unset
    public long getStepTimeout() {
        // 0 marks "not computed", and the computed value is never 0, so the field is read once per
        // instance. For example, 5000 becomes 10000, 200000 becomes 180000, and a negative value
        // becomes 10000.
        if (stepTimeout == 0) {
            stepTimeout = getInt("step_timeout");
            if (stepTimeout == 0) stepTimeout = 30000;
            else if (stepTimeout < 10000) stepTimeout = 10000;
            else if (stepTimeout > 180000) stepTimeout = 180000;
        }
        return stepTimeout;
    }


    public long getMyReminderTime() {
        return super.getLong2("my_reminder_time");
    }

    public long getUpdatedTime() {
        return super.getLong2("updated_time");
    }

    /**
     * A step of the action, read through EntityBase under the action's object id; its place in the
     * steps set depends on its order number and cached sequence.
     */
    public static class Step extends EntityBase {
        /**
         * -1 marks an unread sequence, so a stored sequence of -1 is read again on each call.
         */
        private long sequenceCache = -1;
        private int orderNumberCache = -1;
        private String actionStyle;
        /**
         * Filled from JSON by getActions and kept for the life of this Step.
         */
        private ArrayList<StepAction> actions = new ArrayList<>(4);
        private ArrayList<ActionLog> actionLogs = new ArrayList<>(4);

        public Step(String objectId, String id) {
            super(objectId, id);
        }

        /** The step's sequence: what a reference's custom data names as its "step". */
        public long getStepId() {
            return getSequence();
        }

        /** The assignee may mark the step completed by hand (a Jumio step; "is_manual_completable", key assumed). */
        public boolean isManualCompletable() {
            return getBoolean("is_manual_completable");
        }

        public final long getSequence() {
            return super.getLong2("sequence");
        }

        public int getType() {
            return getInt("type");
        }

        public String getActionsJson() {
            return getString("actions");
        }

        /**
         * Parses the actions JSON only while the cache is empty, so an empty or unparseable array
         * is parsed again on later calls. A malformed entry stops parsing and keeps the actions
         * read before it. Returns a copy.
         */
        public List<StepAction> getActions() {
            if (actions.isEmpty()) {
                String actionsJson = getActionsJson();
                if (!TextUtils.isEmpty(actionsJson)) {
                    try {
                        JSONArray jsonArray = new JSONArray(actionsJson);
                        int n = jsonArray.length();
                        for (int i = 0; i < n; ++i) {
                            actions.add(StepAction.fromJson(jsonArray.getJSONObject(i)));
                        }
                    } catch (Exception e) {
                        Log.w("BinderTransaction", "Malformed actions={}", actionsJson);
                    }
                }
            }

            return new ArrayList<>(actions);
        }

        public String getActionStyle() {
            if (TextUtils.isEmpty(actionStyle)) {
                actionStyle = getString("action_style");
            }
            return actionStyle;
        }

        /**
         * Type 200 is the step type getVisibleSteps drops for type-10 actions.
         */
        public boolean isFinalType() {
            return getType() == 200;
        }

        public String getStepGroupId() {
            return super.getString("step_group_id");
        }

        /**
         * Returns a BoardUserGroup even when the assignee field is empty.
         */
        public BoardUserGroup getAssignee() {
            String assignee = getString("assignee");
            return new BoardUserGroup(objectId, assignee);
        }

        public int getStatus() {
            return getInt("status");
        }

        /**
         * Parses order_number from a string; a missing or non-numeric value becomes 0 and is
         * cached, since Integer.parseInt throws NumberFormatException on null as well. -1 marks
         * unread.
         */
        public int getOrderNumber() {
            if (orderNumberCache == -1) {
                try {
                    orderNumberCache = Integer.parseInt(getString("order_number"));
                } catch (NumberFormatException e) {
                    orderNumberCache = 0;
                }
            }
            return orderNumberCache;
        }

        /**
         * Overrides the cached order number. The steps set orders by this value, so a step's
         * number must be set before the step is added; changing it while the step is in the set
         * leaves the set out of order.
         */
        public void setOrderNumber(int orderNumber) {
            orderNumberCache = orderNumber;
        }

        public boolean isTerminal() {
            return isTerminalStatus(getStatus());
        }

        public long getSequenceCached() {
            if (sequenceCache == -1) sequenceCache = getLong2("sequence");
            return sequenceCache;
        }

        public String getAgentConfig() {
            return getString("agent_config");
        }

        /**
         * Statuses 20, 30 and 40 count as terminal; canComplete skips steps in them.
         */
        private static boolean isTerminalStatus(int status) {
            return status == 20 || status == 30 || status == 40;
        }

        /**
         * Loads the logs on the first call; true when action_logs holds at least one id.
         */
        public boolean hasActionLogs() {
            if (!actionLogs.isEmpty()) return true;
            getActionLogs();
            return !actionLogs.isEmpty();
        }

        /**
         * Builds the logs from action_logs only while the cache is empty, then returns a copy.
         */
        public List<ActionLog> getActionLogs() {
            if (actionLogs.isEmpty()) {
                List<String> logs = getStringList("action_logs");
                if (logs != null && !logs.isEmpty()) {
                    for (String id : logs) {
                        actionLogs.add(new ActionLog(objectId, id));
                    }
                }
            }
            return new ArrayList<>(actionLogs);
        }

        public String getCustomData() {
            return getString("custom_data");
        }

    }

    /**
     * Sorted by stepOrderComparator, so iteration and the copies from fetchSteps run by order
     * number, then sequence.
     */
    private final TreeSet<Step> steps = new TreeSet<>(stepOrderComparator);

    /**
     * True only for a status-10 action whose first pending order number has a step assigned to the
     * current user or to a role. Steps are walked in order, skipping terminal steps, steps with
     * logs when access level is 100, and type-200 steps of a mock type-10 action. The first
     * remaining step fixes the order number, and reaching a higher one returns false. So (order 2,
     * someone else) then (order 2, me) gives true, while (order 2, someone else) then (order 3,
     * me) gives false.
     */
    public final boolean canComplete() {
        if (getStatus() != 10) return false;

        Integer last = null;
        for (Step step : getVisibleSteps()) {
            // getAccessLevel is evaluated for each step; its first call may parse custom_data.
            if (getAccessLevel() == 100 && step.hasActionLogs()) continue;

            if (step.isTerminal()) continue;
            if (isMock() && getType() == 10 && step.getType() == 200) continue;

            int order = step.getOrderNumber();
            if (last == null) last = order;
            else if (order > last) return false;

            BoardUserGroup assignee = step.getAssignee();
            if (assignee != null && (assignee.isUserType() && assignee.isMyself() || assignee.isRoleType()))
                return true;
        }
        return false;
    }

    private String folderName;
    private long lastCheckedTime = 0;
    /**
     * Written by onReminderTimeRetrieved and returned by queryLastReminderTime.
     */
    private long lastReminderTime = 0;
    /**
     * Cache for getStepTimeout; 0 means not computed.
     */
    private long stepTimeout = 0;
    private long createdTime = 0;
    /**
     * Set by getWorkflowStep once a step is found; reused by getEditor and isPreparationEnabled.
     */
    private WorkflowStep workflowStep;
    private String callbackUrl;


    /**
     * Sets the flag first, then reads listview, filter and steps_groups in that order; an
     * exception stops the parse and keeps whatever was set before it. The filter map skips empty
     * keys and stores each value as a string, so {"a":1,"":2} gives {a=1}.
     */
    private void parseCustomData() {
        customDataParsed = true;
        String customData = getCustomData();

        if (TextUtils.isEmpty(customData)) return;
        try {
            JSONObject json = new JSONObject(customData);
            listView = json.optString("listview");

            JSONObject jf = json.optJSONObject("filter");

            if (jf != null) {
                JSONArray keys = jf.names();
                int n = keys == null ? 0 : keys.length();
                filter = new ArrayMap<>(n);
                for (int i = 0; i < n; ++i) {
                    String key = keys.optString(i);
                    if (!TextUtils.isEmpty(key)) filter.put(key, jf.optString(key));
                }
            }

            JSONArray stepGroupJsonArray = json.optJSONArray("steps_groups");
            if (stepGroupJsonArray != null) {
                int n = stepGroupJsonArray.length();
                stepGroups = new ArrayList<>(n);
                // Fetches visible steps once and shares them across every group summary, for the
                // member counts in StepGroupSummary.fromJson.
                List<Step> steps = getVisibleSteps();
                for (int i = 0; i < n; ++i) {
                    stepGroups.add(StepGroupSummary.fromJson(stepGroupJsonArray.getJSONObject(i), steps));
                }
            }
        } catch (Exception e) {
            Log.w("BinderTransaction", "Malformed custom_data={}", customData);
        }
    }

    /*
     * Members under the names the screens use; each hands on to the member above that reads the
     * same field.
     */

    /**
     * Who prepares the action before it starts: its editor.
     */
    public final BoardUserGroup getPreparer() {
        return getEditor();
    }

    public final long getDueDate() {
        return getExpirationDate();
    }

    public long getReminderTime() {
        return getMyReminderTime();
    }

    /**
     * True while preparation is enabled and status is below 30.
     */
    public boolean isPreparing() {
        return isPreparationEnabled() && !isEnded();
    }

    public String getBookmarkId() {
        return super.getString("bookmark_id");
    }

    public final List<BinderReference> getReferences(Function1<BinderReference, Boolean> filter) {
        return getTransactions(filter);
    }

    /** The files the assignees attach while acting (type-0 references; a filter replaces the type test). */
    public final List<BinderReference> getInteractionReferences(Function1<BinderReference, Boolean> filter) {
        return getTransactions(filter);
    }

    /** The support files attached when the action was launched (type-5 references). */
    public final List<BinderReference> getLaunchReferences(Function1<BinderReference, Boolean> filter) {
        // For a type-0 action, getTransactions still drops references with a deleted original or
        // no files, whatever the filter.
        return getTransactions(filter != null ? filter : ref -> ref.getType() == 5);
    }


    public final long getExpiryDate() {
        return getExpirationDate();
    }

    public final List<Step> getSteps() {
        // Sends a new steps request on each call.
        return fetchSteps();
    }


    /**
     * The board the action is in.
     */
    public Board getBinder() {
        return getObjectRef();
    }

    public final List<Step> getPublicSteps() {
        // Drops type-200 steps for type-10 actions, unlike getSteps.
        return getVisibleSteps();
    }

    public int getTemplateType() {
        return super.getInt("template_type");
    }

    public boolean isReminderDisabled() {
        return super.getBoolean("is_reminder_disabled");
    }

    public boolean isReviewMode() {
        return super.getBoolean("is_review_mode");
    }


    public String getDescription() {
        return getSubTitle();
    }

    public String getCustomFolderId() {
        return super.getString("custom_folder_id");
    }

    /**
     * The sub type as a number (5: a preparation step); 0 when it is not one.
     */
    public int getTransactionSubType() {
        // A null or non-numeric sub type gives 0: "5" gives 5, while "prep" gives 0.
        try {
            return Integer.parseInt(getSubType());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Every step of the action, the preparer's and reviewers' included.
     */
    public final List<Step> getAllStepsData() {
        return fetchSteps();
    }

    /**
     * Steps can be changed until the action ends.
     */
    public boolean isStepsEditable() {
        // True while status is below 30.
        return !isEnded();
    }

    /**
     * An action can be deleted until it is completed (a finished one shows "already finished").
     */
    public boolean isDeletable() {
        // A deleted action or one with status 30 is not deletable.
        return !isDeleted() && !isCompleted();
    }

    public boolean isAttachment() {
        return super.getBoolean("is_attachment");
    }

    public boolean isFinished() {
        return isCompleted();
    }


    public boolean canDelete() {
        return isDeletable();
    }

    /**
     * A completed action can be reopened (sent back to its steps).
     */
    public boolean canReopen() {
        // Requires status exactly 30 and not deleted, so a status-40 action cannot be reopened.
        return isCompleted() && !isDeleted();
    }

    public boolean isReopenable() {
        return canReopen();
    }

    /**
     * A completed or deleted action can no longer be edited.
     */
    public boolean isEditLocked() {
        return isCompleted() || isDeleted();
    }

    /**
     * Held only on this instance and not written to the parcel.
     */
    private String highlight;

    /** The search-hit snippet a search list shows for the action (kept on this instance). */
    public void setHighlight(String highlight) {
        this.highlight = highlight;
    }

    public String getHighlight() {
        return highlight;
    }

    /** The action can no longer be edited or deleted (= isEditLocked()). */
    public boolean isReadOnly() {
        return isEditLocked();
    }

    /**
     * The action's sub title, as its summary (= getDescription()).
     */
    public String getSummary() {
        return getSubTitle();
    }
}
