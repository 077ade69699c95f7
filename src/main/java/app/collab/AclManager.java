package app.collab;

import androidx.collection.ArraySet;
import android.text.TextUtils;

import com.belrazo.util.Log;

import app.binder.MyProfile;
import app.binder.ResultCallback2;
import app.model.GroupObject;
import app.model.User;
import app.model.UserRole;

import java.util.ArrayList;
import java.util.Set;

/**
 * Answers feature checks by combining the group settings with the current user role, and forwards
 * role and group changes to registered listeners.
 */
public final class AclManager {
    private static final String TAG = "ACLManager";
    private final Set<AclListener> roleListeners = new ArraySet<AclListener>();
    private final Set<AclListener> permissionListeners = new ArraySet<AclListener>();
    private final GroupManager session;
    private GroupObject profile;
    private UserRole role;
    private final MyProfile.ProfileListener roleCallback = new MyProfile.ProfileListener() {
        @Override
        public void onProfileChanged(UserRole role) {
            AclManager.this.role = role;
            // Listeners are copied first so one may add or remove listeners during onChanged
            // without disturbing the loop.
            ArrayList<AclListener> callbacks = new ArrayList<AclListener>(roleListeners);
            for (AclListener cb : callbacks) {
                cb.onChanged();
            }
        }
    };
    private final GroupObject.GroupListener permissionCallback = new GroupObject.GroupListener() {
        @Override
        public void onSubscribed() {
        }

        @Override
        public void onGroupUpdated() {
            ArrayList<AclListener> callbacks = new ArrayList<AclListener>(permissionListeners);
            for (AclListener cb : callbacks) {
                cb.onChanged();
            }
        }

        @Override
        public void onError(int code, String message) {
        }
    };

    private final MyProfile roleSource;

    /**
     * If the group has no id yet it is refreshed and the result replaces profile, with the
     * permission listener attached to it. release still calls removeListener on
     * whatever profile holds.
     */
    AclManager(GroupManager session, MyProfile cache) {
        this.session = session;
        this.profile = session.getGroup();
        if (TextUtils.isEmpty(profile.getId())) {
            session.refreshGroup(new ResultCallback2<GroupObject>() {
                @Override
                public void onResult(GroupObject result) {
                    AclManager.this.profile = result;
                    result.addListener(permissionCallback);
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });
        } else {
            profile.addListener(permissionCallback);
        }

        this.roleSource = cache;
        User permissions = cache.getPermissions();
        // The role starts from the cached meet room and is fetched again only when the cached
        // permissions have no user id.
        this.role = cache.getMeetRoom();

        if (TextUtils.isEmpty(permissions.getUserId())) {
            loadRole();
        }
        cache.addProfileListener(roleCallback);
    }

    /**
     * Most checks read the group from the session on every call rather than using the stored
     * profile, so they see the latest group.
     */
    private GroupObject getProfile() {
        return session.getGroup();
    }

    public boolean canUseFiles() {
        return getProfile().isDocuSignEnabled() && this.role.canCreateSign();
    }

    public boolean canEditSettings() {
        return getProfile().isCallEnabled();
    }

    public boolean canEditTitle() {
        return this.role.canCreateFolder();
    }

    public boolean canUseBookmarks() {
        return this.role.canCreateWhiteboard();
    }

    public void addPermissionListener(AclListener listener) {
        this.permissionListeners.add(listener);
    }

    public void removePermissionListener(AclListener listener) {
        this.permissionListeners.remove(listener);
    }

    public long getStorageQuota() {
        return getProfile().getEffectiveInterval();
    }

    public boolean canCreateBoard() {
        return getProfile().isCallEnabled() && getProfile().isScheduleMeetingEnabled() && this.role.canSchedule();
    }

    public boolean isEnabledByDefault() {
        return true;
    }

    public boolean canUseMobile() {
        return this.profile.isEmojiButtonShown();
    }

    public boolean canUseSearch() {
        return this.role.canSearch();
    }

    public boolean canUseLinks() {
        return getProfile().isFileRequestEnabled() && this.role.canCreateFileRequest();
    }

    public boolean canViewAllClients() {
        return this.role.canViewAllClients();
    }

    public boolean canAccessBusinessDirectory() {
        return this.role.canAccessBusinessDirectory();
    }

    public boolean canUseBridge() {
        return this.role.canAccessBusinessDirectory();
    }

    public boolean canUseReminders() {
        return  this.role.canCreateLocation();
    }

    public boolean canUseComments() {
        return getProfile().isESignEnabled() && this.role.canCreateSign();
    }

    public boolean canUseVideo() {
        return getProfile().isFenvaRiaEnabled() && this.role.canCreateFenvaRia();
    }

    public boolean canUseScheduling() {
        return getProfile().isMeetLinkShown();
    }

    public boolean canUseCalendar() {
        return getProfile().isJumioEnabled();
    }

    public boolean canUseLabels() {
        return this.role.canAcceptAcd();
    }

    public boolean canUseWhiteboard() {
        return getProfile().isPdfFormEnabled() && this.role.canCreatePdfForm();
    }

    public boolean canUseGroups() {
        return getProfile().isMeetVideoShown() && this.role.canTurnOnCamera();
    }

    public boolean canUseSip() {
        return getProfile().isBinderEmailAddressShown();
    }

    public boolean canUseTimeline() {
        return getProfile().isAcknowledgementEnabled() && this.role.canAcknowledge();
    }

    public boolean canUseMeetings() {
        return getProfile().isContentLibraryEnabled();
    }

    public boolean canUseTasks() {
        return getProfile().isTodoShown() && this.role.canCreateTodo();
    }

    public boolean canUseForms() {
        return getProfile().isFormEnabled() && this.role.canCreateForm();
    }

    public boolean canUseAudio() {
        return this.role.canCreateNote();
    }

    public boolean canUsePolls() {
        return getProfile().isApprovalEnabled() && this.role.canCreateApproval();
    }

    public boolean canUseChat() {
        return getProfile().isRecordingMeetingsEnabled();
    }

    public boolean canUseNotes() {
        return this.role.canCreateClip();
    }

    /** Recording a clip (add-file entry 70): the user's role may create clips. */
    public boolean canUseClips() {
        return this.role.canCreateClip();
    }

    /** Creating folders in a binder (add-file entry 10): the user's role may create folders. */
    public boolean canUseFolders() {
        return this.role.canCreateFolder();
    }

    /**
     * Sharing files out of the app (content library "Share"): the org's share links are on and
     * the role may share (as canManageLinks: the org allows copy-to and the role shares).
     */
    public boolean isShareAllowed() {
        return getProfile().isShareLinkEnabled() && canManageLinks();
    }

    public boolean isSubscribed() {
        return this.profile.isCalendarEnabled();
    }

    public boolean isTrial() {
        return this.profile.isIdleAlertEnabled();
    }

    public boolean isAvailable() {
        return true;
    }

    public boolean canViewMembers() {
        return this.role.canCreateChat();
    }

    public boolean canSeeTags() {
        return this.role.canViewAllClients();
    }

    public boolean canReceiveNotifications() {
        return getProfile().isActionLibraryEnabled();
    }

    public boolean canCreateFolder() {
        return this.role.canShowReadReceipt();
    }

    public boolean canAddFile() {
        return getProfile().isAddFileShown();
    }

    public boolean canTransfer() {
        return getProfile().isMeetingFileSharingAllowed() && this.role.canShareFile();
    }

    public boolean canRemove() {
        return getProfile().isVoiceMessageEnabled() && this.role.canSendMessage();
    }

    public boolean canDelete() {
        return this.role.canSendMessage();
    }

    /** To-dos are created as the new action (transaction type 79) where the org has flows. */
    public boolean isNewActionEnabled() {
        return getProfile().isFlowEnabled();
    }

    /** To-dos are offered as flow steps: the org shows to-dos (tag Show_Todo). */
    public boolean isTodoEnabled() {
        return getProfile().isTodoShown();
    }

    /** Flows (and their e-sign, form and PDF-form steps) are offered: the org has flows. */
    public boolean isFlowEnabled() {
        return getProfile().isFlowEnabled();
    }

    // Action types the content library offers (for ContentLibraryPresenter).

    /** E-sign actions: the org enables e-sign (tag enable_e-sign). */
    public boolean isESignEnabled() {
        return getProfile().isESignEnabled();
    }

    /** Transaction actions: the org shows transactions. */
    public boolean isTransactionEnabled() {
        return getProfile().isTransactionShown();
    }

    /** Form actions: the org enables forms (tag Enable_Form). */
    public boolean isFormEnabled() {
        return getProfile().isFormEnabled();
    }

    /** PDF-form actions: the org enables PDF forms (tag Enable_PDF_Form). */
    public boolean isPdfFormEnabled() {
        return getProfile().isPdfFormEnabled();
    }

    /** Deposit actions: assumed to follow transactions (no org tag of its own is known). */
    public boolean isDepositEnabled() {
        return isTransactionEnabled();
    }

    /** Approval actions: the org enables approvals (tag Enable_Approval). */
    public boolean isApprovalEnabled() {
        return getProfile().isApprovalEnabled();
    }

    /** Integration actions: the org enables other integration apps (tag Enable_Other_Integration_Apps). */
    public boolean isIntegrationEnabled() {
        return getProfile().isOtherIntegrationAppsEnabled();
    }

    /** The role may delete conversations (= canDelete()). */
    public boolean isDeleteAllowed() {
        return canDelete();
    }

    public boolean canInviteWithOwnerRole() {
        return getProfile().isMeetRecordingSharingEnabled() && this.role.canDownloadAndShareRecording() && getProfile().isCopyToEnabled();
    }

    public boolean canComment() {
        return this.role.canMoveFile();
    }

    public boolean canInviteAndShare() {
        return this.role.canCreateChat() && this.role.canInviteFromContact();
    }

    public boolean canExport() {
       return getProfile().isMeetShareScreenShown() && this.role.canShareScreen();
    }

    public boolean canShare() {
        return this.role.canInviteFromContact();
    }

    public boolean canPrint() {
        return this.role.canRenameFile();
    }

    public boolean canDownload() {
        return this.role.canOwnerRemoveMember();
    }

    public boolean canAddMember() {
        return this.role.canAddMember();
    }

    public boolean canEditMessage() {
        return this.role.canEditMessage();
    }

    public boolean canAssign() {
        return getProfile().isESignEnabled() && this.role.canSignFiles();
    }

    public boolean canManageLinks() {
        // With no stored profile this check falls back to the role alone.
        if (profile == null) return this.role.canShareInternally();
        return this.profile.isCopyToEnabled() && this.role.canShareInternally();
    }

    public boolean canEditAcl() {
        return this.role.canDownloadFile();
    }

    public boolean canRename() {
        return getProfile().isCallEnabled() && this.role.canStartInstantMeet();
    }

    public void removeRoleListener(AclListener listener) {
        this.roleListeners.remove(listener);
    }

    public void addRoleListener(AclListener listener) {
        this.roleListeners.add(listener);
    }

    /**
     * The explicit auto-recording setting wins when present; otherwise the start-with-recording
     * flag decides.
     */
    public boolean isAutoRecordMeetEnabled() {
        boolean autoRecording;
        if(getProfile().hasMeetAutoRecordingSetting()) {
            autoRecording = getProfile().isMeetAutoRecordingEnabled();
            Log.d(TAG,"isAutoRecordMeetEnable enable_meet_auto_recording exist autoRecording = {}",autoRecording);
        } else{
            autoRecording = getProfile().isStartWithRecording();
            Log.d(TAG,"isAutoRecordMeetEnable enable_meet_auto_recording not exist autoRecording = {}",autoRecording);
        }
        return autoRecording;
    }

    public boolean canAutoRecord() {
        return canUseChat() && this.isAutoRecordMeetEnabled();

    }

    public boolean canUseWebinar() {
        return getProfile().isWeblinkUploadEnabled();
    }

    public boolean canUseMeetingRoom() {
        return getProfile().isVcfEnabled();
    }

    /**
     * Clears both listener sets and detaches from the group and role sources; the manager should
     * not be used for change notifications afterwards.
     */
    void release() {
        this.roleListeners.clear();
        this.permissionListeners.clear();
        this.profile.removeListener(this.permissionCallback);
        this.roleSource.removeProfileListener(this.roleCallback);
    }

    public void reloadRole() {
        Log.d(TAG, "reInitUserRole: ");
        this.role = this.roleSource.getMeetRoom();
    }

    /**
     * Prefers the guest role from the fetched group; if it is null or the fetch fails, the cached
     * meet room is used, so role is reset rather than left stale.
     */
    public void loadRole() {
        if ( this.session == null) return;

        this.session.getDefaultGroupObject(new ResultCallback2<GroupObject>() {
            @Override
            public void onResult(GroupObject result) {
                     role = result.getGuestRole();
                if ( role == null) {
                       role = roleSource.getMeetRoom();
                   }
            }

            @Override
            public void onError(int errorCode, String message) {
                role = roleSource.getMeetRoom();
            }
        });
    }

    // The names below are the ones the screens call this manager by (MepCoreManager.getBoardManager()).
    // Each answers from the check above that reads the same setting or role permission.

    /** The dashboard home (DashboardActivity) is used for client users unless the org hides it. */
    public boolean isDashboardMode() {
        return !roleSource.getPermissions().isInternalUser() && !getProfile().isHideClientDashboard();
    }

    public boolean isDashboardEnabled() {
        return isDashboardMode();
    }

    public void addAclListener(AclListener listener) {
        addRoleListener(listener);
    }

    public void removeAclListener(AclListener listener) {
        removeRoleListener(listener);
    }

    /** Reloads the role from the org's guest role (or the cached one). */
    public void refresh() {
        loadRole();
    }

    /** Copying files: the org allows copy-to and the role may share internally. */
    public boolean isFileCopyEnabled() {
        return canManageLinks();
    }

    /** Sharing files in a meeting: the org allows it and the role may share files. */
    public boolean isFileShareEnabled() {
        return canTransfer();
    }

    public boolean canDownloadFiles() {
        return canEditAcl();
    }

    /** Meeting recording: the org enables recording meetings. */
    public boolean isRecordingAllowed() {
        return canUseChat();
    }

    public boolean isAutoRecordingEnabled() {
        return isAutoRecordMeetEnabled();
    }

    /** Scheduling and editing meetings: calls and scheduling enabled and the role may schedule. */
    public boolean isMeetEditAllowed() {
        return canCreateBoard();
    }

    public boolean isRepeatEditAllowed() {
        return canCreateBoard();
    }

    /** Meetings can be started: calls enabled in the org. */
    public boolean isMeetAvailable() {
        return canEditSettings();
    }

    public boolean isMeetEnabled() {
        return canEditSettings();
    }

    public boolean isCallEnabled() {
        return canEditSettings();
    }

    /** Starting an instant meeting: calls enabled and the role may start one. */
    public boolean isFeatureEnabled() {
        return canRename();
    }

    /** The org has a paid plan (its calendar feature). */
    public boolean isMeetingEnabled() {
        return isSubscribed();
    }

    /** The default length of a meeting the user schedules, from the org's interval setting. */
    public long getDefaultEndTime() {
        return getStorageQuota();
    }

    /** Video in meetings: the org shows meeting video and the role may turn on the camera. */
    public boolean isVideoOn() {
        return canUseGroups();
    }

    public boolean isVideoOnDefault() {
        return canUseGroups();
    }

    public boolean isMeetAllowed() {
        return canUseGroups();
    }

    public boolean isHostVideoAllowed() {
        return canUseGroups();
    }

    public boolean isMeetVideoEnabled() {
        return canUseGroups();
    }

    public boolean isVideoForAttendeesEnabled() {
        return canUseGroups();
    }

    /** Video calls with a contact: meeting video is on for the user (= isMeetVideoEnabled). */
    public boolean isVideoCallEnabled() {
        return isMeetVideoEnabled();
    }

    /** Audio for attendees: the org allows audio in meetings. */
    public boolean isAudioForAttendeesEnabled() {
        return getProfile().isAudioAllowed();
    }

    /** Annotating shared pages: the org grants annotation. */
    public boolean isAnnotationEnabled() {
        return getProfile().hasAnnotationPermission();
    }

    /** Owner-level actions (reassign, remove): the role may remove members as owner. */
    public boolean isOwnerOrAdmin() {
        return canDownload();
    }

    public boolean isOwner() {
        return canDownload();
    }

    public boolean getOrgManager() {
        return canDownload();
    }

    public boolean isReassignAllowed() {
        return canDownload();
    }

    /** Inviting from contacts. */
    public boolean canInviteClient() {
        return canShare();
    }

    public boolean isContactEnabled() {
        return canShare();
    }

    public boolean isBoardEnabled() {
        return canShare();
    }

    public boolean isInviteAllowed() {
        return canInviteAndShare();
    }

    public boolean isBoardFormEnabled() {
        return canInviteAndShare();
    }

    /** Voice messages: the org enables them and the role may send messages. */
    public boolean isVoiceEnabled() {
        return canRemove();
    }

    public boolean isEnabled() {
        return canRemove();
    }

    public boolean isChatEditAllowed() {
        return canEditMessage();
    }

    /** The workspace email address is shown. */
    public boolean isEmailVisible() {
        return canUseSip();
    }

    /** Read receipts are shown. */
    public boolean isReadStatusVisible() {
        return canCreateFolder();
    }

    public boolean isIdleAlertEnabled() {
        return isTrial();
    }

    /** The user may not see every client. */
    public boolean isRestricted() {
        return !canViewAllClients();
    }

    /** Calling back a missed call: calls enabled and the role may start a meeting. */
    public boolean isCallBackEnabled() {
        return canRename();
    }

    /** Local (on-device) features: the org shows the meeting link. */
    public boolean isLocalEnabled() {
        return canUseScheduling();
    }

    /** The user has a workspace someone else shared with them (among the loaded boards). */
    public boolean isSharedBoardAvailable() {
        for (app.model.UserBinder binder : MepCoreManager.getInstance().getConversationManager().getActiveBoards()) {
            if (binder != null && !binder.isOwner() && !binder.isInvited()) {
                return true;
            }
        }
        return false;
    }

    /** The user has a pending (not yet accepted) workspace invitation. */
    public boolean isInvitedBoard() {
        for (app.model.UserBinder binder : MepCoreManager.getInstance().getConversationManager().getActiveBoards()) {
            if (binder != null && binder.isInvited() && !binder.isAccepted()) {
                return true;
            }
        }
        return false;
    }

    // Which kinds of shared pages the user may open (FileListUtils): each kind follows the role's
    // permission to make such a page.

    /** Document pages (type 0): sharing files is allowed. */
    public boolean isDefaultPageAllowed() {
        return canTransfer();
    }

    /** Whiteboard pages (type 90). */
    public boolean isType90PageAllowed() {
        return canUseBookmarks();
    }

    /** Audio note pages (type 20). */
    public boolean isAudioPageAllowed() {
        return canUseAudio();
    }

    /** Clip pages (type 70). */
    public boolean isType70PageAllowed() {
        return canUseNotes();
    }

    /** Deleted files: the org lets users see what was deleted. */
    public boolean isDeletedFileAllowed() {
        return getProfile().canViewDeletedUsers();
    }

    /** The connection to the server is up. */
    public boolean isConnected() {
        return app.update.TracerManager.getTracer() == null || app.update.TracerManager.getTracer().isOnline();
    }

    public interface AclListener {
        void onChanged();
    }
}
