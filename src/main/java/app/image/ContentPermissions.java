/*
 * For one board, decides which content actions the current user may take. The constructor reads
 * the board's flags, the board manager's ACL settings and a chat policy once and keeps them in
 * fields. Each rule then combines those stored values with live reads of the session permissions,
 * the app configuration flags and the board itself. Many later methods only delegate to another
 * rule, so the actions they name always agree. With forSign false, hasSignPermission is true, so
 * the (!forSign || hasSignPermission) terms never block.
 */
package app.image;

import com.belrazo.mepsdk.R;

import app.binder.SessionManager;

import app.chat.Chat;
import app.chat.ChatController;
import app.chat.ChatFeed;

import app.collab.AclManager;
import app.collab.MepCoreManager;

import app.config.AppConfig;

import app.core.KeyedCache;

import app.model.Board;
import app.model.BoardUserGroup;
import app.model.Feed;
import app.model.Task2;
import app.model.Transaction;

import app.util.StringUtils;

/**
 * Permission checks for actions on a binder's content.
 */
public final class ContentPermissions {

    private final Board item;
    private final boolean canEditBoard;
    private final boolean isHidden;
    private final boolean isSocialChannel;
    private final boolean isArchived;
    private final boolean isFinal;
    private final boolean isRestricted;
    /**
     * ACL settings of the board manager, read once when the object is built.
     */
    private final AclManager settings;
    private final ChatPolicy chatPolicy;
    private final boolean hasSignPermission;
    private final boolean forSign;

    public ContentPermissions(Board item, boolean forSign) {
        this.item = item;
        this.forSign = forSign;

        this.settings = MepCoreManager.getInstance().getBoardManager();
        // Reuses the ChatController cached under the board's object id. If none is cached, a new
        // one with a fresh ChatFeed is built only for this object and is not stored in the cache.
        ChatController controller = (ChatController) KeyedCache.getInstance().get(item.getObjectId(), "ChatController");
        if (controller == null) {
            controller = new ChatController(new Chat(item.getUserBoard()));
            controller.setPresenter(new ChatFeed());
        }
        // The policy wraps the controller's feed; a null feed lets every chat check pass.
        this.chatPolicy = new ChatPolicy(controller.getPresenter());
        this.canEditBoard = BinderUtil.canEditBoard(item);
        this.isRestricted = BinderUtil.isChannelSendBlocked(item);
        this.isSocialChannel = BinderUtil.isSocialChannel(item);
        this.isArchived = item.isInbox();
        this.isFinal = item.isFolderTypeAlt();
        // Sign permission needs owner-delegate or inherited access, taken from the self board user
        // or, if that is null, from the self member.
        if (forSign) {
            BoardUserGroup selfBoardUser = item.getSelfBoardUser();
            if (selfBoardUser != null) {
                hasSignPermission = selfBoardUser.isOwnerDelegate() || selfBoardUser.isInheritedAccess();
            } else {
                BoardUserGroup selfUser = item.getSelfMember();
                hasSignPermission = selfUser.isOwnerDelegate() || selfUser.isInheritedAccess();
            }
        } else {
            hasSignPermission = true;
        }
        // isHidden blocks the workflow, comment-on-sign and share rules.
        this.isHidden = BinderUtil.isRecordingEnabledForMember(item);
    }

    public boolean canEditOwned() {
        return this.canEditBoard && !this.isSocialChannel;
    }

    public boolean canShowTodo() {
        // Includes canSignFile, so every condition of that rule applies here too; canUpload and
        // canMoveItem do the same.
        return !isFinal &&
                !this.isArchived &&
                settings.canUseTasks() &&
                AppConfig.getInstance().getBoolean(R.bool.enable_todo) &&
                canSignFile();
    }

    public boolean canBookmark() {
        return AppConfig.getInstance().getBoolean(R.bool.enable_bookmark) && !this.isArchived;
    }

    private boolean isSignStatusFinal() {
        // Applies only to Sr boards whose status is 40 or 30; it blocks canDeleteItems.
        return item.isSr() &&
                (item.getAcdSrStatus() == 40L ||
                        item.getAcdSrStatus() == 30L);
    }

    public boolean hasAccess(Task2 pdf) {
        // Admins always pass. Anyone else needs a non-null task whose editable editor type is 0,
        // so a null task gives false for a non-admin.
        return SessionManager.getInstance().getPermissions().isAdmin() ||
                pdf != null && pdf.getEditableEditorType() == 0;
    }

    public boolean canRename() {
        return !this.isArchived && !this.isSocialChannel && !item.isSr();
    }

    public boolean canMessage() {
        return chatPolicy.canSend() ;
    }

    public boolean canComment() {
        return !SessionManager.getInstance().getPermissions().isReadOnly() &&
                !this.isSocialChannel&& this.settings.canManageLinks();
    }

    public boolean canUpload() {
        return !this.isFinal && !this.isArchived && settings.canUseTimeline() && canSignFile();
    }

    public boolean canUseWorkflow() {
        return !this.isFinal && !this.isArchived
                && !this.isSocialChannel && !isRestricted && this.settings.canRemove()
                && AppConfig.getInstance().getBoolean(R.bool.enable_work_flow)
                && !isHidden;
    }

    public boolean canSignFile() {
        // Fails if all members have accepted or the board has an owner member, whatever the edit
        // rights. Acd, Sr and board-type boards are also excluded.
        return !BinderUtil.allMembersAccepted(item) && !BinderUtil.hasOwnerMember(item) &&
                this.canEditBoard && !this.isSocialChannel && !item.isAcd() && !item.isSr() && !item.isBoardType();
    }

    public boolean canCommentOnSign() {
        // Same conditions as canUseWorkflow apart from the configuration flag checked.
        return !this.isFinal && !this.isArchived
                && !this.isSocialChannel && !isRestricted && this.settings.canRemove()
                && AppConfig.getInstance().getBoolean(R.bool.enable_comment_on_sign_file)
                && !isHidden;
    }

    public boolean canMoveItem() {
        return !this.isFinal && !this.isArchived && settings.canUsePolls() && canSignFile();
    }

    public boolean canDeleteContent() {
        return this.canEditBoard && !this.isArchived && !this.isSocialChannel
                && AppConfig.getInstance().getBoolean(R.bool.enable_delete_binder_content);
    }

    public boolean canDeleteItems() {
        // Adds two conditions to canDeleteContent: the sign permission when forSign is set, and a
        // sign status that is not final.
        return this.canEditBoard && !this.isArchived && !this.isSocialChannel && (!forSign || hasSignPermission)
                && AppConfig.getInstance().getBoolean(R.bool.enable_delete_binder_content)
                && !isSignStatusFinal();
    }

    public boolean isEditable() {
        return this.canEditBoard && !this.isArchived && !this.isSocialChannel && (!forSign || hasSignPermission);
    }

    public boolean canAddFolder() {
        return !SessionManager.getInstance().getPermissions().isReadOnly() &&
                !item.isBoardType() && !isSocialChannel && (!forSign || hasSignPermission);
    }

    public boolean canEditSettings() {
        // canEditPermissions below applies exactly the same rule.
        return this.settings.canEditAcl() && chatPolicy.canReceive();
    }

    public boolean canEditPermissions() {
        return this.settings.canEditAcl() && chatPolicy.canReceive();
    }

    public boolean isAvailable() {
        return this.canEditBoard && !this.isSocialChannel && !isArchived && !isFinal;
    }

    public boolean canFavorite() {
        return !this.isArchived && !this.isSocialChannel&& this.chatPolicy.canReact() &&
                AppConfig.getInstance().getBoolean(R.bool.enable_favorite);
    }

    public boolean canCopy() {
        return !SessionManager.getInstance().getPermissions().isReadOnly() &&
                !this.isSocialChannel && this.settings.canRemove() && this.chatPolicy.canPin();
    }

    public boolean canShareItem() {
        return this.canEditBoard && !this.isSocialChannel && this.settings.canEditAcl() &&
                this.settings.canUseScheduling() && chatPolicy.canSearch();
    }

    public boolean canShare() {
        // The workflow conditions without any configuration flag.
        return !this.isFinal && !this.isArchived && !this.isSocialChannel && !isRestricted && this.settings.canRemove()
                && !isHidden;
    }

    public boolean canSendLink() {
        return this.canEditBoard && this.settings.canComment() && !this.isSocialChannel && (!forSign || hasSignPermission) && !item.isSr() && !isArchived;
    }

    public boolean canExport() {
        if (SessionManager.getInstance().getPermissions().isReadOnly()) {
            return false;
        }
        // && binds tighter than ||, so an Sr board is rejected only when it is not board type. An
        // Sr board-type board that passes the other checks goes on to the pin editor test.
        if (this.isArchived || this.isSocialChannel || item.isAcd() || item.isSr() && !item.isBoardType() || item.isAccessBoard()) {
            return false;
        }

        // Editor type 0 lets every user who got this far export; any other type needs admin
        // rights.
        if (item.getPinEditorType() == 0) {
            return true;
        }

        return SessionManager.getInstance().getPermissions().isAdmin();
    }

    public boolean canAddItem() {
        return !this.isSocialChannel && this.settings.canEditAcl() && chatPolicy.canSearch() && chatPolicy.canReceive();
    }

    public boolean canView() {
        return this.canEditBoard && !this.isSocialChannel && !item.isSr() && !this.isArchived;
    }

    public boolean canOpenFile(Feed item) {
        // The Feed parameter hides the board field. A feed with no preview JSON is refused even
        // for an admin; otherwise its own creator or an admin may open it.
        if (item == null || StringUtils.isNullOrEmpty(item.getPreviewJson())) {
            return false;
        }
        if (item.getCreator().isMyself()) {
            return true;
        }

        return SessionManager.getInstance().getPermissions().isAdmin();
    }

    public boolean canUploadNew() {
        return this.canEditBoard && this.settings.canPrint() && !this.isSocialChannel && !this.isArchived;
    }

    public boolean isActive() {
        return this.canEditBoard && !this.isSocialChannel && !this.isArchived;
    }

    public boolean canManageSign() {
        // canAddItem plus edit rights on the board.
        return this.canEditBoard && !this.isSocialChannel && this.settings.canEditAcl() && chatPolicy.canSearch() && chatPolicy.canReceive();
    }

    public boolean canOpenItem(Transaction transaction) {
        // Only type-79 transactions that are not at status 30 qualify, and only with workflow
        // enabled on a non-board-type board. Such a transaction opens when its content is not
        // editable or the board is not editable; anything else gives false.
        if (transaction.getType() == 79 &&
                SessionManager.getInstance().getPermissions().isWorkflowEnabled() &&
                transaction.getStatus() != 30 &&
                item != null && !item.isBoardType()) {
            return !WorkflowUtil.canEditContent(transaction) || !this.canEditBoard;
        }
        return false;
    }

    private static class ChatPolicy {
        /**
         * May be null; each check then returns true.
         */
        private final ChatFeed settings;

        ChatPolicy(ChatFeed settings) {
            this.settings = settings;
        }

        boolean canSend() {
            return settings == null || settings.isSendEnabled();
        }

        boolean canReceive() {
            return settings == null || settings.isReceiveEnabled();
        }

        boolean canReact() {
            return settings == null || settings.isReactionEnabled();
        }

        boolean canPin() {
            return settings == null || settings.isPinEnabled();
        }

        boolean canSearch() {
            return settings == null || settings.isSearchEnabled();
        }
    }

    /**
     * From here on, each method delegates to a rule above, so both names always give the same
     * answer.
     */
    public boolean canAddTodo() {
        return canShowTodo();
    }

    public boolean canToggleStar() {
        return canBookmark();
    }

    public boolean canMove() {
        return canMoveItem();
    }

    public boolean canDeleteFile() {
        return canDeleteItems();
    }

    public boolean canDelete() {
        return canDeleteItems();
    }

    public boolean canDeleteSignature() {
        return canDeleteItems();
    }

    public boolean canDeleteFolder() {
        return canDeleteContent();
    }

    public boolean canRenameFolder() {
        return canRename();
    }

    public boolean canRenameFile() {
        return canRename();
    }

    public boolean canEdit() {
        return isEditable();
    }

    public boolean canCopyTo() {
        return canCopy();
    }

    public boolean canCopyMessageTo() {
        return canCopy();
    }

    public boolean canCopyAddress() {
        return canSendLink();
    }

    public boolean canDownload() {
        return canExport();
    }

    public boolean canDownloadSignFile() {
        return canExport();
    }

    public boolean canShareSignFile() {
        return canShareItem();
    }

    public boolean canShareMeet() {
        return canShare();
    }

    /** New approvals and acknowledgements (workflow actions). */
    public boolean canCreateApproval() {
        return canUseWorkflow();
    }

    public boolean canCreateAcknowledgement() {
        return canUseWorkflow();
    }

    public boolean canReply() {
        return canComment();
    }

    public boolean canReplyToSignature() {
        return canCommentOnSign();
    }

    public boolean canDeleteTodo(Task2 todo) {
        return hasAccess(todo);
    }

    /** The link preview of a message (its comment) may be removed where it has one: canOpenFile's rule. */
    public boolean canRemoveLinkPreview(Feed comment) {
        return canOpenFile(comment);
    }

    /** A reminder may be set on an action that is still open. */
    public boolean canSetReminder(Transaction transaction) {
        // Also requires isActive: edit rights on a board that is neither social nor archived.
        return transaction != null && !transaction.isCompleted() && isActive();
    }
}
