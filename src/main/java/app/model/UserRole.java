/*
 * Turns a role JSON object into a fixed set of permission flags and answers yes-or-no questions
 * about them. The constructor is private, so fromJson is the only way to build a UserRole. It
 * falls back to an empty object for a null role or for any missing section, and reads each flag
 * through readPrivilege with a default chosen per flag. The flags are packed into six nested
 * holders for chat, meet, relation, file, routing and contact. Each can... accessor reads a field
 * of those holders, and a few share or combine fields. All fields are final, so a role never
 * changes after it is built.
 */
package app.model;

import android.text.TextUtils;

import api.json.JsonWrapper;

import org.json.JSONObject;

/**
 * User's role which describes a user's access rights.
 */
public final class UserRole {
    /**
     * Read from "is_default"; true when the key is absent.
     */
    private final boolean isDefault;
    /**
     * 0 or 1 by default, depending on isGuestLimited, or whatever integer the "template" key
     * holds; isTemplateOne tests for 1.
     */
    private final int template;
    private final ConversationPrivilege conversationPrivilege;
    private final MeetPrivilege meetPrivilege;
    private final RelationPrivilege relationPrivilege;
    private final FilePrivilege filePrivilege;
    private final RoutingPrivilege routingPrivilege;
    private final ContactPrivilege contactPrivilege;

    private UserRole(boolean isDefault, int template, final ConversationPrivilege convPrivilege,
                     final MeetPrivilege meetPrivilege,
                     final RelationPrivilege relationPrivilege,
                     final FilePrivilege filePrivilege,
                     final RoutingPrivilege routingPrivilege,
                     final ContactPrivilege contactPrivilege) {
        this.isDefault = isDefault;
        this.template = template;
        this.conversationPrivilege = convPrivilege;
        this.meetPrivilege = meetPrivilege;
        this.relationPrivilege = relationPrivilege;
        this.filePrivilege = filePrivilege;
        this.routingPrivilege = routingPrivilege;
        this.contactPrivilege = contactPrivilege;
    }

    /**
     * isGuestLimited serves as the default for five flags (start chat, invite from contact, show
     * read receipt, add local user, create sign) and picks template 0 when true and 1 when false.
     * Example: fromJson(null, false) gives canCreateChat false, canSendMessage true and
     * isTemplateOne true, while fromJson(null, true) flips the first and the last of these.
     */
    public static UserRole fromJson(final JsonWrapper roleData, boolean isGuestLimited) {
        // One shared empty object stands in for every missing part; it is only read here and never
        // written.
        final JsonWrapper emptyData = new JsonWrapper(new JSONObject()); // Just use default value instead
        final JsonWrapper data = roleData == null ? emptyData : roleData;
        // Each section is looked up on its own, so a role that sends only "file" still gets
        // defaults for the other five sections.
        JsonWrapper chatData = data.getObject("chat");
        if (chatData == null) {
            chatData = emptyData;
        }
        JsonWrapper meetData = data.getObject("meet");
        if (meetData == null) {
            meetData = emptyData;
        }
        JsonWrapper relationData = data.getObject("relation");
        if (relationData == null) {
            relationData = emptyData;
        }
        JsonWrapper fileData = data.getObject("file");
        if (fileData == null) {
            fileData = emptyData;
        }
        JsonWrapper routingData = data.getObject("routing");
        if (routingData == null) {
            routingData = emptyData;
        }
        JsonWrapper contactData = data.getObject("contact");
        if (contactData == null) {
            contactData = emptyData;
        }

        // Arguments are matched by position to the ConversationPrivilege constructor:
        // can_start_chat fills canCreate, which canCreateChat reads.
        final ConversationPrivilege cp = new ConversationPrivilege(
                readPrivilege(chatData, "can_start_chat", isGuestLimited),
                readPrivilege(chatData, "can_invite_from_contact", isGuestLimited),
                readPrivilege(chatData, "can_invite_by_email", false),
                readPrivilege(chatData, "can_send_message", true),
                readPrivilege(chatData, "can_show_read_receipt", isGuestLimited),
                readPrivilege(chatData, "can_owner_remove_member", true));

        // can_start_instant_meet fills canStart. The "can_share_file" read here is the meeting
        // flag behind canShareFile and is separate from the file section's flags.
        final MeetPrivilege mp = new MeetPrivilege(
                readPrivilege(meetData, "can_start_instant_meet", true),
                readPrivilege(meetData, "can_schedule_meet", true),
                readPrivilege(meetData, "can_share_screen", true),
                readPrivilege(meetData, "can_share_file", true),
                readPrivilege(meetData, "can_turn_on_camera", true),
                readPrivilege(meetData, "can_download_and_share_meeting_recording", true));

        // The single relation flag comes from can_add_local_user and defaults to isGuestLimited.
        final RelationPrivilege rp = new RelationPrivilege(
                readPrivilege(relationData, "can_add_local_user", isGuestLimited));

        // Twenty-two values are matched by position. The sixteenth, read from
        // "can_create_meet_request", lands in canCreateFenvaRia, so canCreateFenvaRia reports that
        // key. Inserting or removing a value shifts every later one.
        final FilePrivilege fp = new FilePrivilege(
                readPrivilege(fileData, "can_add_file", true),
                readPrivilege(fileData, "can_create_clip", true),
                readPrivilege(fileData, "can_share_publiclink", false),
                readPrivilege(fileData, "can_share_internally", true),
                readPrivilege(fileData, "can_create_folder", true),
                readPrivilege(fileData, "can_create_note", true),
                readPrivilege(fileData, "can_create_sign", isGuestLimited),
                readPrivilege(fileData, "can_sign_files", true),
                readPrivilege(fileData, "can_create_location", true),
                readPrivilege(fileData, "can_download_file", true),
                readPrivilege(fileData, "can_create_whiteboard", true),
                readPrivilege(fileData, "can_create_todo", true),
                readPrivilege(fileData, "can_create_approval", true),
                readPrivilege(fileData, "can_create_acknowledge", true),
                readPrivilege(fileData, "can_create_file_request", true),
                readPrivilege(fileData, "can_create_meet_request", true),
                readPrivilege(fileData, "can_create_form", true),
                readPrivilege(fileData, "can_create_launch_web_app", true),
                readPrivilege(fileData, "can_add_spot_comment", true),
                readPrivilege(fileData, "can_rename_file", true),
                readPrivilege(fileData, "can_move_file", true),
                readPrivilege(fileData, "can_create_pdf_form", true));

        final RoutingPrivilege routingPrivilege = new RoutingPrivilege(
                readPrivilege(routingData, "can_accept_acd", true));

        // Both routing and directory access default to true; can_view_all_clients defaults to
        // false.
        final ContactPrivilege contactPrivilege = new ContactPrivilege(
                readPrivilege(contactData, "can_access_business_directory", true),
                readPrivilege(contactData, "can_view_all_clients", false));

        // A non-empty "template" string replaces the default and must parse as an integer.
        // Integer.parseInt throws NumberFormatException otherwise, and fromJson does not catch it.
        // An empty string keeps the default.
        int template = (isGuestLimited) ? 0 : 1;
        if (data.hasKey("template")) {
            final String templateVar = data.getString("template");
            if (!TextUtils.isEmpty(templateVar)) {
                template = Integer.parseInt(templateVar);
            }
        }
        return new UserRole(readPrivilege(data, "is_default", true), template, cp, mp, rp, fp,
                routingPrivilege, contactPrivilege);
    }

    /**
     * A missing key takes the supplied default, and a key that is present always wins, even when
     * it is false. Example: {"can_add_file": false} gives false, while {} gives true for that
     * flag.
     */
    private static boolean readPrivilege(JsonWrapper data, String privilege, boolean fullPrivilege) {
        return data.hasKey(privilege) ? data.getBoolean(privilege) : fullPrivilege;
    }

    public boolean canSendMessage() {
        return this.conversationPrivilege.canSendMessage;
    }

    /**
     * Reads the meeting flag from "meet"/"can_share_file", not a flag from the file section.
     */
    public boolean canShareFile() {
        return this.meetPrivilege.canShareFile;
    }

    public boolean canShareInternally() {
        return this.filePrivilege.canShareInternally;
    }

    public boolean canShareScreen() {
        return this.meetPrivilege.canShareScreen;
    }

    public boolean canSignFiles() {
        return this.filePrivilege.canSignFile;
    }

    public boolean canStartInstantMeet() {
        return this.meetPrivilege.canStart;
    }

    public boolean canTurnOnCamera() {
        return this.meetPrivilege.canTurnOnCamera;
    }

    public boolean canViewAllClients() {
        return this.contactPrivilege.canViewAllClients;
    }

    public boolean canShowReadReceipt() {
        return this.conversationPrivilege.showReadReceipt;
    }

    public boolean isTemplateOne() {
        return template == 1;
    }

    public boolean canAccessBusinessDirectory() {
        return this.contactPrivilege.canAccessBusinessDirectory;
    }

    /**
     * Reads the same field as canAccessBusinessDirectory, so the two always agree.
     */
    public boolean canSearch() {
        return this.contactPrivilege.canAccessBusinessDirectory;
    }

    /**
     * True if either invite route is allowed. With no chat data and isGuestLimited false, both
     * routes default to false, so this is false; with isGuestLimited true, the contact invite
     * defaults to true and so does this.
     */
    public boolean canAddMember() {
        return this.conversationPrivilege.canInviteFromContact || this.conversationPrivilege.canInviteByEmail;
    }

    /**
     * Tied to the send-message flag; no separate edit key is read.
     */
    public boolean canEditMessage() {
        return this.conversationPrivilege.canSendMessage;
    }

    public boolean canAddFile() {
        return this.filePrivilege.canAddFile;
    }

    public boolean canSpotComment() {
        return this.filePrivilege.canAddSpotComment;
    }

    public boolean canAcknowledge() {
        return this.filePrivilege.canCreateAcknowledge;
    }

    public boolean canCreateApproval() {
        return this.filePrivilege.canCreateApproval;
    }

    public boolean canCreateClip() {
        return this.filePrivilege.canCreateClip;
    }

    /**
     * Backed by "can_start_chat".
     */
    public boolean canCreateChat() {
        return this.conversationPrivilege.canCreate;
    }

    public boolean canCreateFileRequest() {
        return this.filePrivilege.canCreateFileRequest;
    }

    public boolean canCreateFolder() {
        return this.filePrivilege.canCreateFolder;
    }

    public boolean canCreateForm() {
        return this.filePrivilege.canCreateForm;
    }

    public boolean canCreateLocation() {
        return this.filePrivilege.canCreateLocation;
    }

    /**
     * Backed by the value read from "can_create_meet_request" in fromJson.
     */
    public boolean canCreateFenvaRia() {
        return this.filePrivilege.canCreateFenvaRia;
    }

    public boolean canCreateNote() {
        return this.filePrivilege.canCreateNote;
    }

    public boolean canCreatePdfForm() {
        return this.filePrivilege.canCreatePdfForm;
    }

    public boolean canCreateLaunchWebApp() {
        return this.filePrivilege.canCreateLaunchWebApp;
    }

    /**
     * Reads routingPrivilege.canAcceptAcd (from "can_accept_acd").
     */
    public boolean canAcceptAcd() {
        return this.routingPrivilege.canAcceptAcd;
    }

    public boolean canCreateSign() {
        return this.filePrivilege.canCreateSign;
    }

    public boolean canCreateTodo() {
        return this.filePrivilege.canCreateTodo;
    }

    public boolean canCreateWhiteboard() {
        return this.filePrivilege.canCreateWhiteboard;
    }

    public boolean canDownloadAndShareRecording() {
        return this.meetPrivilege.canDownloadAndShareMeetRecord;
    }

    public boolean canDownloadFile() {
        return this.filePrivilege.canDownloadFile;
    }

    public boolean canInviteFromContact() {
        return this.conversationPrivilege.canInviteFromContact;
    }

    public boolean canMoveFile() {
        return this.filePrivilege.canMoveFile;
    }

    public boolean canOwnerRemoveMember() {
        return this.conversationPrivilege.canOwnerRemoveMember;
    }

    public boolean canRenameFile() {
        return this.filePrivilege.canRenameFile;
    }

    /**
     * Backed by "can_schedule_meet", which defaults to true.
     */
    public boolean canSchedule() {
        return this.meetPrivilege.canSchedule;
    }

    /**
     * Lists the default flag, the template and four of the six holders; the routing and contact
     * holders are not included.
     */
    @Override
    public String toString() {
        return "UserRole{"
                + "mIsDefault=" + this.isDefault
                + ", mTemplate=" + this.template
                + ", mConversationPrivilege=" + this.conversationPrivilege
                + ", mMeetPrivilege=" + this.meetPrivilege
                + ", mRelationPrivilege=" + this.relationPrivilege
                + ", mFilePrivilege=" + this.filePrivilege
                + '}';
    }

    /**
     * Holds the chat section's six flags as final fields that the outer class reads directly.
     */
    private static final class ConversationPrivilege {
        final boolean canCreate;
        final boolean canInviteFromContact;
        final boolean canInviteByEmail;
        final boolean canSendMessage;
        final boolean showReadReceipt;
        final boolean canOwnerRemoveMember;

        ConversationPrivilege(boolean canCreate, boolean canInviteFromContact,
                              boolean canInviteByEmail, boolean canSendMessage,
                              boolean showReadReceipt, final boolean canOwnerRemoveMember) {
            this.canCreate = canCreate;
            this.canInviteFromContact = canInviteFromContact;
            this.canInviteByEmail = canInviteByEmail;
            this.canSendMessage = canSendMessage;
            this.showReadReceipt = showReadReceipt;
            this.canOwnerRemoveMember = canOwnerRemoveMember;
        }

        @Override
        public String toString() {
            return "ConversationPrivilege{"
                    + "mCanCreate=" + this.canCreate
                    + ", mCanInviteFromContact=" + this.canInviteFromContact
                    + ", mCanInviteByEmail=" + this.canInviteByEmail
                    + ", mCanSendMessage=" + this.canSendMessage
                    + ", mShowReadReceipt=" + this.showReadReceipt
                    + ", mCanOwnerRemoveMember=" + this.canOwnerRemoveMember
                    + '}';
        }
    }

    /**
     * Meeting flags from the "meet" section, each defaulting to true.
     */
    private static final class MeetPrivilege {
        final boolean canStart;
        final boolean canSchedule;
        final boolean canShareScreen;
        final boolean canShareFile;
        final boolean canTurnOnCamera;
        final boolean canDownloadAndShareMeetRecord;

        MeetPrivilege(boolean canStart, boolean canSchedule, boolean canShareScreen,
                      boolean canShareFile, boolean canTurnOnCamera,
                      boolean canDownloadAndShareMeetRecord) {
            this.canStart = canStart;
            this.canSchedule = canSchedule;
            this.canShareScreen = canShareScreen;
            this.canShareFile = canShareFile;
            this.canTurnOnCamera = canTurnOnCamera;
            this.canDownloadAndShareMeetRecord = canDownloadAndShareMeetRecord;
        }

        @Override
        public String toString() {
            return "MeetPrivilege{"
                    + "mCanStart=" + this.canStart
                    + ", mCanSchedule=" + this.canSchedule
                    + ", mCanShareScreen=" + this.canShareScreen
                    + ", mCanShareFile=" + this.canShareFile
                    + ", mCanTurnOnCamera=" + this.canTurnOnCamera
                    + ", mCanDownloadAndShareMeetRecord=" + this.canDownloadAndShareMeetRecord
                    + '}';
        }
    }

    /**
     * canCreate here is filled from "can_add_local_user".
     */
    private static final class RelationPrivilege {
        final boolean canCreate;

        RelationPrivilege(boolean canCreate) {
            this.canCreate = canCreate;
        }

        @Override
        public String toString() {
            return "RelationPrivilege{"
                    + "mCanCreate=" + this.canCreate
                    + '}';
        }
    }

    /**
     * The fields follow the order of the constructor parameters, which fromJson fills by position.
     */
    private static final class FilePrivilege {
        final boolean canAddFile;
        final boolean canCreateClip;
        final boolean canSharePublicLink;
        final boolean canShareInternally;
        final boolean canCreateFolder;
        final boolean canCreateNote;
        final boolean canCreateSign;
        final boolean canSignFile;
        final boolean canCreateLocation;
        final boolean canDownloadFile;
        final boolean canCreateWhiteboard;
        final boolean canCreateTodo;
        final boolean canCreateApproval;
        final boolean canCreateAcknowledge;
        final boolean canCreateFileRequest;
        final boolean canCreateFenvaRia;
        final boolean canCreateForm;
        final boolean canCreateLaunchWebApp;
        final boolean canAddSpotComment;
        final boolean canRenameFile;
        final boolean canMoveFile;
        final boolean canCreatePdfForm;

        FilePrivilege(boolean canAddFile, boolean canCreateClip, boolean canSharePublicLink,
                      boolean canShareInternally, boolean canCreateFolder,
                      boolean canCreateNote, final boolean canCreateSign,
                      final boolean canSignFile, final boolean canCreateLocation,
                      final boolean canDownloadFile, final boolean canCreateWhiteboard,
                      final boolean canCreateTodo, final boolean canCreateApproval,
                      final boolean canCreateAcknowledge, final boolean canCreateFileRequest,
                      final boolean canCreateFenvaRia, final boolean canCreateForm,
                      final boolean canCreateLaunchWebApp, final boolean canAddSpotComment,
                      final boolean canRenameFile, final boolean canMoveFile,
                      final boolean canCreatePdfForm) {
            this.canAddFile = canAddFile;
            this.canCreateClip = canCreateClip;
            this.canSharePublicLink = canSharePublicLink;
            this.canShareInternally = canShareInternally;
            this.canCreateFolder = canCreateFolder;
            this.canCreateNote = canCreateNote;
            this.canCreateSign = canCreateSign;
            this.canSignFile = canSignFile;
            this.canCreateLocation = canCreateLocation;
            this.canDownloadFile = canDownloadFile;
            this.canCreateWhiteboard = canCreateWhiteboard;
            this.canCreateTodo = canCreateTodo;
            this.canCreateApproval = canCreateApproval;
            this.canCreateAcknowledge = canCreateAcknowledge;
            this.canCreateFileRequest = canCreateFileRequest;
            this.canCreateFenvaRia = canCreateFenvaRia;
            this.canCreateForm = canCreateForm;
            this.canCreateLaunchWebApp = canCreateLaunchWebApp;
            this.canAddSpotComment = canAddSpotComment;
            this.canRenameFile = canRenameFile;
            this.canMoveFile = canMoveFile;
            this.canCreatePdfForm = canCreatePdfForm;
        }

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer("FilePrivilege{");
            sb.append("mCanAddFile=").append(this.canAddFile);
            sb.append(", mCanCreateClip=").append(this.canCreateClip);
            sb.append(", mCanSharePublicLink=").append(this.canSharePublicLink);
            sb.append(", mCanShareInternally=").append(this.canShareInternally);
            sb.append(", mCanCreateFolder=").append(this.canCreateFolder);
            sb.append(", mCanCreateNote=").append(this.canCreateNote);
            sb.append(", mCanCreateSign=").append(this.canCreateSign);
            sb.append(", mCanSignFile=").append(this.canSignFile);
            sb.append(", mCanCreateLocation=").append(this.canCreateLocation);
            sb.append(", mCanDownloadFile=").append(this.canDownloadFile);
            sb.append(", mCanCreateWhiteboard").append(this.canCreateWhiteboard);
            sb.append(", mCanCreateTodo").append(this.canCreateTodo);
            sb.append(", mCanCreateApproval").append(this.canCreateApproval);
            sb.append(", mCanCreateAcknowledge").append(this.canCreateAcknowledge);
            sb.append(", mCanCreateFileRequest").append(this.canCreateFileRequest);
            sb.append(", mCanCreateFenvaRia").append(this.canCreateFenvaRia);
            sb.append(", mCanCreateForm").append(this.canCreateForm);
            sb.append(", mCanCreateLaunchWebApp").append(this.canCreateLaunchWebApp);
            sb.append(", mCanAddSpotComment").append(this.canAddSpotComment);
            sb.append(", mCanCreatePDFForm").append(this.canCreatePdfForm);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Wraps the single "can_accept_acd" flag, which defaults to true.
     */
    private static final class RoutingPrivilege {
        final boolean canAcceptAcd;

        RoutingPrivilege(boolean canAcceptAcd) {
            this.canAcceptAcd = canAcceptAcd;
        }

        @Override
        public String toString() {
            return "RoutingPrivilege{"
                    + "mCanAcceptACD=" + this.canAcceptAcd
                    + '}';
        }
    }

    /**
     * Two contact flags: directory access defaults to true and viewing all clients defaults to
     * false.
     */
    private static final class ContactPrivilege {
        final boolean canAccessBusinessDirectory;
        final boolean canViewAllClients;

        ContactPrivilege(final boolean canAccessBusinessDirectory, final boolean canViewAllClients) {
            this.canAccessBusinessDirectory = canAccessBusinessDirectory;
            this.canViewAllClients = canViewAllClients;
        }

        @Override
        public String toString() {
            return "ContactPrivilege{" +
                    "canAccessBusinessDirectory=" + canAccessBusinessDirectory +
                    '}';
        }
    }
}
