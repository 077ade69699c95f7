package app.flow;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.binder.BizGroupInteractorImpl;
import app.binder.MyProfileInteractorImpl;
import app.chatdata.Resource;
import app.feed.model.ContactInfo;
import app.fenvaria.CreateFenvaRia;
import app.model.Board;
import app.model.BoardProperty;
import app.model.EntityBase;
import app.model.Transaction;
import app.model.User;
import app.model.UserBinder;
import app.model.Workflow;
import app.model.WorkflowRole;
import app.model.WorkflowStep;
import app.workspace.HeaderMembersData;

import action.await.SfStepsHelper;
import action.await.ShadowFlowStepData;
import action.await.ShadowFlowTemplateData;
import action.await.ShadowFlowVariable;
import app.signing.model.FlowStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of the "start a flow from a template" screens (CreateFlowConversationActivity and its
 * fragments: role assignment, variables, details, cover): the template binder, what the user
 * fills in on each screen, and the creation itself (createFlowConversation: USE_WORKFLOW_TEMPLATE
 * through WorkflowLibraryInteractorImpl, answered through BinderIdCallback). Shared by the
 * fragments through the activity's ViewModelProvider. Written in Java because its callers read
 * the same members both as Kotlin properties and as getters (BuildWorkspaceViewModel overrides
 * getWorkflow / getTemplateBoardId).
 */
public class CreateFlowViewModel extends ViewModel {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /** Auto-archive days offered when the template sets none. */
    private static final int DEFAULT_ARCHIVE_DAYS = 90;

    /** The creation state: COMMITTING, then COMMITTED, SWITCHING_TEMPLATE or FAILED. */
    public final MutableLiveData<CreateFlowState> launchStatusLiveData = new MutableLiveData<>();
    /** The id of the created flow binder, set before COMMITTED. */
    public final MutableLiveData<String> sessionIdLiveData = new MutableLiveData<>();
    /** The error of a failed creation, set before FAILED. */
    public final MutableLiveData<APIError> launchResultLiveData = new MutableLiveData<>();
    /** The roles' default assignees found by searchDefaultAssignees (role name -> contact). */
    public final MutableLiveData<Resource<Map<String, ContactInfo<?>>>> searchResultsLiveData = new MutableLiveData<>();
    /** The members the new flow will have, for the cover's header (posted by setRoleList). */
    public final MutableLiveData<HeaderMembersData> loadHeaderMembersLiveData = new MutableLiveData<>();

    private UserBinder binder;
    private String blankWorkspaceId;
    private String topic;
    private String description;
    private String welcomeMessage;
    private Long expiryTime;
    private long durationDays;
    private boolean chatDisabled;
    private boolean aiChatEnabled;
    private List<BoardProperty> properties;
    private final Map<String, String> binderRoleVariables = new HashMap<>();
    private final Map<String, ContactInfo<?>> assignedRoles = new LinkedHashMap<>();
    private final List<ContactInfo> viewers = new ArrayList<>();
    private final List<String> selfRoleIds = new ArrayList<>();

    public UserBinder getBinder() {
        return binder;
    }

    public void setBinder(UserBinder binder) {
        this.binder = binder;
    }

    public UserBinder getCurrentBoard() {
        return binder;
    }

    /** The template binder's board id ("" without a template). */
    public String getTemplateBoardId() {
        return binder == null || binder.getBoardId() == null ? "" : binder.getBoardId();
    }

    public Workflow getWorkflow() {
        return binder == null ? null : binder.getWorkflow();
    }

    private Board templateBoard() {
        return new Board(getTemplateBoardId());
    }

    /** The blank workspace the flow is applied to, if any. */
    public String getBlankWorkspaceId() {
        return blankWorkspaceId;
    }

    public void setBlankWorkspaceId(String blankWorkspaceId) {
        this.blankWorkspaceId = blankWorkspaceId;
    }

    /** The conversation name the user typed. */
    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getInitTopicRaw() {
        return topic;
    }

    /** The template's name, offered as the conversation name. */
    public String getInitTopic() {
        if (binder == null) {
            return null;
        }
        return TextUtils.isEmpty(binder.getWorkflowTemplateName()) ? binder.getDisplayName() : binder.getWorkflowTemplateName();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSessionLink() {
        return description;
    }

    /** The template's description, offered as the flow's description. */
    public String getDefaultDescription() {
        return binder == null ? null : templateBoard().getDescription();
    }

    public String getWelcomeMessage() {
        return welcomeMessage;
    }

    public String getInitTopicValue() {
        return welcomeMessage;
    }

    public void setInitTopicValue(String welcomeMessage) {
        this.welcomeMessage = welcomeMessage;
    }

    /** The template's welcome message. */
    public String getTemplateWelcomeMessage() {
        Workflow workflow = getWorkflow();
        return workflow == null ? null : workflow.getWelcomeMessage();
    }

    /** The chosen due date: null = not chosen yet, 0 = cleared. */
    public Long getExpiryTime() {
        return expiryTime;
    }

    public void setExpiryTime(Long expiryTime) {
        this.expiryTime = expiryTime;
    }

    /** The template's due date (0 = none). */
    public long getTemplateDueDate() {
        return binder == null ? 0 : templateBoard().getDueDate();
    }

    /** A chosen due date that has already passed. */
    public boolean isExpired() {
        return expiryTime != null && expiryTime > 0 && expiryTime < System.currentTimeMillis();
    }

    /** The auto-archive days chosen (0 = off). */
    public long getDurationDays() {
        return durationDays;
    }

    public void setDurationDays(long durationDays) {
        this.durationDays = durationDays;
    }

    /** The template's auto-archive days, or the default when it sets none. */
    public int getTemplateArchiveDays() {
        long archiveAfter = binder == null ? 0 : templateBoard().getArchiveAfter();
        return archiveAfter > 0 ? (int) Math.max(1, archiveAfter / DAY_MS) : DEFAULT_ARCHIVE_DAYS;
    }

    /** Whether the template archives the flow after completion. */
    public boolean isTemplateArchiveEnabled() {
        return binder != null && templateBoard().getArchiveAfter() > 0;
    }

    /** Whether the new flow has its chat disabled. */
    public boolean isChatDisabled() {
        return chatDisabled;
    }

    public void setChatDisabled(boolean chatDisabled) {
        this.chatDisabled = chatDisabled;
    }

    /** Whether the template disables the chat. */
    public boolean isTemplateChatDisabled() {
        return binder != null && templateBoard().isChatDisabled();
    }

    /** Whether the template offers the AI chat agent. */
    public boolean isChatAgentOffered() {
        return binder != null && templateBoard().hasChatAgent();
    }

    /** Turns the AI chat agent of the new flow on or off. */
    public void setAiChatEnabled(boolean aiChatEnabled) {
        this.aiChatEnabled = aiChatEnabled;
    }

    /** The workspace properties edited for the new flow. */
    public void setProperties(List<BoardProperty> properties) {
        this.properties = properties;
    }

    /** The workspace variables filled in (variable name -> value). */
    public Map<String, String> getBinderRoleVariables() {
        return binderRoleVariables;
    }

    /** The template's roles (role name -> label), in template order. */
    public Map<String, String> getRoleMap() {
        Map<String, String> roles = new LinkedHashMap<>();
        Workflow workflow = getWorkflow();
        if (workflow != null) {
            for (WorkflowRole role : workflow.getRoles()) {
                if (!role.isViewerRole()) {
                    roles.put(role.getRoleName(), role.getRoleLabel());
                }
            }
        }
        return roles;
    }

    /** The assignee picked for each role (role name -> contact). */
    public Map<String, ContactInfo<?>> roleAssignees() {
        return assignedRoles;
    }

    public Map<String, ContactInfo<?>> getRoleAssignees() {
        return assignedRoles;
    }

    /** The user ids the signed-in user picked for himself (a role he takes). */
    public List<String> getSelfRoleIds() {
        return selfRoleIds;
    }

    /** The shadow-flow steps of the template, each with its parsed configuration (initSFStepData). */
    public final List<ShadowFlowStepData> flowList = new ArrayList<>();
    /** INIT while initSFStepData reads the steps, then SUCCESS (or FAILURE when one is unreadable). */
    public final MutableLiveData<LoadState> sfDataStatusLiveData = new MutableLiveData<>();

    /** The template has steps that run another flow (a shadow flow, shadow_flow_config set). */
    public boolean hasWorkflowSteps() {
        Workflow workflow = getWorkflow();
        if (workflow == null) {
            return false;
        }
        for (WorkflowStep step : workflow.getSteps()) {
            if (!TextUtils.isEmpty(step.getShadowFlowConfig())) {
                return true;
            }
        }
        return false;
    }

    /** Reads the shadow-flow steps' configurations into flowList (once). */
    public void initSFStepData() {
        if (!flowList.isEmpty()) {
            sfDataStatusLiveData.setValue(LoadState.SUCCESS);
            return;
        }
        sfDataStatusLiveData.setValue(LoadState.INIT);
        Workflow workflow = getWorkflow();
        boolean failed = false;
        if (workflow != null) {
            for (WorkflowStep step : workflow.getSteps()) {
                String config = step.getShadowFlowConfig();
                if (TextUtils.isEmpty(config)) {
                    continue;
                }
                try {
                    ShadowFlowTemplateData data = SfStepsHelper.parseTemplateData(config);
                    flowList.add(new ShadowFlowStepData(step, data, new ArrayList<>()));
                } catch (RuntimeException e) {
                    failed = true;
                }
            }
        }
        if (failed) {
            flowList.clear();
        }
        sfDataStatusLiveData.setValue(failed ? LoadState.FAILURE : LoadState.SUCCESS);
    }

    /** A shadow-flow variable asks for a phone number (identity verification of its signer). */
    public boolean isIdvRequired() {
        for (ShadowFlowStepData stepData : flowList) {
            for (ShadowFlowVariable variable : stepData.getData().getVariables()) {
                if (variable.getNeedPhoneNumber()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A step of the template asks its signer to verify their identity (an action of its
     * transaction carries an identity_verification payload, as DocuSign signing steps do): the
     * signers' phone numbers are collected before the flow starts (ConnectIntegrationAccountFragment).
     */
    public boolean hasPendingIdentityVerification() {
        Workflow workflow = getWorkflow();
        if (workflow == null) {
            return false;
        }
        for (WorkflowStep step : workflow.getSteps()) {
            EntityBase base = step.getBaseObject();
            if (!(base instanceof Transaction)) {
                continue;
            }
            for (Transaction.Step transactionStep : ((Transaction) base).getSteps()) {
                for (Transaction.StepAction action : transactionStep.getActions()) {
                    if (action.payload != null && action.payload.contains("identity_verification")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A role that signs through an outside service (an e-sign step, or a step that verifies the
     * signer's identity): a user without an email can't take it.
     */
    public boolean hasServiceRole(String roleName) {
        return CreateFlowConversationKt.serviceRoleAssignees(getWorkflow()).contains("${" + roleName + "}");
    }

    /** Whether anyone may take the role: not an "Internal" role (the org's own side), which only internal users take. */
    public boolean isFlagged(String roleName) {
        Workflow workflow = getWorkflow();
        if (workflow != null) {
            for (WorkflowRole role : workflow.getRoles()) {
                if (TextUtils.equals(role.getRoleName(), roleName)) {
                    return !"Internal".equals(role.getRoleType());
                }
            }
        }
        return true;
    }

    /** Whether a team may take the role: not a role that prepares a step (one person edits the action before it starts). */
    public boolean expiryTime(String roleName) {
        Workflow workflow = getWorkflow();
        if (workflow != null) {
            String placeholder = "${" + roleName + "}";
            for (WorkflowStep step : workflow.getSteps()) {
                if (step.getEditor() != null && placeholder.equals(step.getEditor().getUserId())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The contacts the picker offers for the role (SelectUserActivity's contact_can_select_type bits:
     * 1 users of unknown type, 2 clients, 4 internal teams, 8 client teams): 5 for an internal role,
     * else 15, without the teams when a team can't take it (as the shadow-flow roles do).
     */
    public int binderNameProvider2(String roleName) {
        int selectType = isFlagged(roleName) ? 15 : 5;
        if (!expiryTime(roleName)) {
            selectType &= ~0xc;
        }
        return selectType;
    }

    /** The template's steps whose signers verify their identity by phone, read once. */
    private List<FlowStep> idvSteps;
    /** The meeting accounts connected for the template's meet requests (service type -> account). */
    private final Map<String, CreateFenvaRia.VendorAuthInfo> accountAuths = new LinkedHashMap<>();

    /**
     * The signers who verify their identity by phone (the "${role}" assignee of such a step,
     * resolved through the roles picked and the shadow flows' variables), each with the steps he
     * signs: the template's own and the shadow flows'. The steps are read once, so the numbers the
     * screen writes on their actions stay until the flow is created (they are sent with it).
     */
    public Map<User, List<FlowStep>> getSessionStatusLiveData() {
        if (idvSteps == null) {
            idvSteps = CreateFlowConversationKt.readIdentityVerificationSteps(this);
        }
        return CreateFlowConversationKt.groupBySigner(this, idvSteps);
    }

    /** The steps read by getSessionStatusLiveData (null before it ran). */
    List<FlowStep> getIdentityVerificationSteps() {
        return idvSteps;
    }

    /** The meeting services (SERVICE_ZOOM, SERVICE_MSTEAM) whose accounts the template's meet requests need. */
    public List<String> getRoleNames() {
        return CreateFlowConversationKt.meetServicesOf(getWorkflow());
    }

    /** A meet request of the template needs its host's meeting account. */
    public boolean needsAccountConnection() {
        return !getRoleNames().isEmpty();
    }

    /** Keeps the account connected for a meeting service; the flow's meet requests of that service are created with it. */
    public void registerAccountAuth(String serviceType, CreateFenvaRia.VendorAuthInfo auth) {
        accountAuths.put(serviceType, auth);
    }

    Map<String, CreateFenvaRia.VendorAuthInfo> getAccountAuths() {
        return accountAuths;
    }

    /** Every role has its assignee: the role screen can be skipped. */
    public boolean hasSelectedAssignees() {
        Workflow workflow = getWorkflow();
        if (workflow == null) {
            return false;
        }
        for (WorkflowRole role : workflow.getRoles()) {
            if (!role.isViewerRole() && TextUtils.isEmpty(role.getDefaultUserId()) && TextUtils.isEmpty(role.getDefaultTeamId())) {
                return false;
            }
        }
        return true;
    }

    public boolean isMissingAssignees() {
        for (String roleName : getRoleMap().keySet()) {
            if (assignedRoles.get(roleName) == null) {
                return true;
            }
        }
        return false;
    }

    /** Whether the signed-in user took one of the roles. */
    public boolean isSelfAssigned() {
        String myId = MyProfileInteractorImpl.getInstance().getPermissions().getUserId();
        for (ContactInfo<?> contact : assignedRoles.values()) {
            if (contact != null && myId != null && myId.equals(contact.getUserId2())) {
                return true;
            }
        }
        return false;
    }

    /** Keeps the viewers picked on the role screen and posts the members of the new flow. */
    public void setRoleList(List<? extends ContactInfo> contacts) {
        viewers.clear();
        if (contacts != null) {
            viewers.addAll(contacts);
        }
        List<WorkflowRole> unassigned = new ArrayList<>();
        Workflow workflow = getWorkflow();
        if (workflow != null) {
            for (WorkflowRole role : workflow.getRoles()) {
                if (!role.isViewerRole() && assignedRoles.get(role.getRoleName()) == null) {
                    unassigned.add(role);
                }
            }
        }
        loadHeaderMembersLiveData.setValue(new HeaderMembersData(unassigned, entitiesOf(assignedRoles.values()),
                entitiesOf(viewers), Collections.<String, List<String>>emptyMap()));
    }

    /** The viewers picked earlier (the role screen shows them again). */
    public List<ContactInfo> canSelectProvider() {
        return viewers;
    }

    private static List<EntityBase> entitiesOf(Iterable<? extends ContactInfo> contacts) {
        List<EntityBase> list = new ArrayList<>();
        for (ContactInfo contact : contacts) {
            if (contact != null && contact.getItem() instanceof EntityBase) {
                list.add((EntityBase) contact.getItem());
            }
        }
        return list;
    }

    /** The roles' assignees as CreateFlowData wants them (role name -> user or team). */
    Map<String, EntityBase> getAssignedRoleEntities() {
        Map<String, EntityBase> map = new LinkedHashMap<>();
        for (Map.Entry<String, ContactInfo<?>> e : assignedRoles.entrySet()) {
            Object item = e.getValue() == null ? null : e.getValue().getItem();
            map.put(e.getKey(), item instanceof EntityBase ? (EntityBase) item : null);
        }
        return map;
    }

    List<String> getUnassignedRoleNames() {
        List<String> names = new ArrayList<>();
        for (String roleName : getRoleMap().keySet()) {
            if (assignedRoles.get(roleName) == null) {
                names.add(roleName);
            }
        }
        return names;
    }

    List<BoardProperty> getProperties() {
        return properties;
    }

    boolean isAiChatEnabled() {
        return aiChatEnabled;
    }

    /** The default assignees of the roles (searchDefaultAssignees' answer). */
    public MutableLiveData<Resource<Map<String, ContactInfo<?>>>> getAccountAuthsLiveData() {
        return searchResultsLiveData;
    }

    /** Looks up the org members the template names as the roles' default assignees. */
    public void searchDefaultAssignees() {
        Map<String, String> searchKeys = new LinkedHashMap<>();
        Workflow workflow = getWorkflow();
        if (workflow != null) {
            for (WorkflowRole role : workflow.getRoles()) {
                if (!TextUtils.isEmpty(role.getDefaultUserId())) {
                    searchKeys.put(role.getRoleName(), role.getDefaultUserId());
                }
            }
        }
        if (searchKeys.isEmpty()) {
            return;
        }
        new BizGroupInteractorImpl().fetchBindersByIds(new ArrayList<>(searchKeys.values()),
                new GroupMemberSearchCallback(searchKeys, this));
    }

    /** Creates the flow from the template with what the screens collected. */
    public void createFlowConversation() {
        launchStatusLiveData.setValue(CreateFlowState.COMMITTING);
        CreateFlowConversationKt.startFlowConversation(this);
    }
}
