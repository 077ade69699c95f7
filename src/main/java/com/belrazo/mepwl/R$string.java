/*
 * Holds a sorted run of named int constants for string resources; the class has no methods and no
 * state beyond these public static final fields. Other code reads a constant by name, such as
 * R$string.Chat, and passes the number to whatever lookup takes it; nothing here turns a number
 * into text. The names follow ASCII order, with uppercase letters before underscore and underscore
 * before lowercase, and the values climb by exactly one down that order, from 0x7f130195 to
 * 0x7f130331 across 413 fields. Each initializer is a constant expression, so classes that read a
 * field copy its number into their own code when they are compiled.
 */
package com.belrazo.mepwl;

/*
 * String resource identifier constants.
 */
public final class R$string {
    /**
     * First and lowest value of the run. Every later field is one more than the field above it, so
     * a field's value is 0x7f130195 plus its position counted from zero. For example, Chat sits
     * three places below here and holds 0x7f130198. This name comes before the next one only
     * because '_' (0x5F) in "filter_" sorts below 's' (0x73) in "filters".
     */
    public static final int Change_your_filter_settings_to_see_more_conversations = 0x7f130195;
    public static final int Change_your_filters_settings_to_see_more_contacts = 0x7f130196;
    public static final int Character_limit_exceeded = 0x7f130197;
    /**
     * Each field is a compile-time constant, so it can appear as a case label in a switch on an
     * int. Two labels in one switch can never clash, because no two fields share a value. Chat is
     * 0x7f130198 and Check on the next line is 0x7f130199.
     */
    public static final int Chat = 0x7f130198;
    public static final int Check = 0x7f130199;
    public static final int Check_that_you_have_the_correct_web_address_and_try_again = 0x7f13019a;
    public static final int Checkbox = 0x7f13019b;
    /**
     * Country names sit among unrelated names because ordering is by spelling alone and ignores
     * topic. Chile (0x7f13019c) falls between Checkbox and China, and China is one higher at
     * 0x7f13019d.
     */
    public static final int Chile = 0x7f13019c;
    public static final int China = 0x7f13019d;
    public static final int Choose_Photo = 0x7f13019e;
    public static final int Choose_Video = 0x7f13019f;
    public static final int Choose_a_password_that_is_unique_and_not_easy_to_guess = 0x7f1301a0;
    public static final int Choose_from_Library = 0x7f1301a1;
    public static final int Choose_how_many_assignees_are_required_to_verify_and_approve_the_submitted_files = 0x7f1301a2;
    public static final int Choose_how_many_assignees_must_acknowledge_this_acknowledgement_to_complete_it = 0x7f1301a3;
    public static final int Choose_how_many_assignees_must_approve_this_approval_to_complete_it = 0x7f1301a4;
    /**
     * Clear, Clear_All and Clear_x take 0x7f1301a5, 0x7f1301a6 and 0x7f1301a7 in turn. A name that
     * is a prefix of another sorts first, so the bare stem always comes before its longer forms.
     */
    public static final int Clear = 0x7f1301a5;
    public static final int Clear_All = 0x7f1301a6;
    public static final int Clear_x = 0x7f1301a7;
    public static final int Click_below_to_join_the_rest_of_your_team_on_the_x_Portal_y = 0x7f1301a8;
    public static final int Click_below_to_join_the_rest_of_your_team_on_x_y = 0x7f1301a9;
    public static final int Click_the_link_below_to_join_me_on_the_x_Portal_for_dedicated_support_and_service_y = 0x7f1301aa;
    public static final int Click_the_link_below_to_join_me_on_x_for_dedicated_support_and_service_y = 0x7f1301ab;
    public static final int Click_to_connect = 0x7f1301ac;
    public static final int Click_to_invite_people_to_join = 0x7f1301ad;
    /**
     * The fields from Client through Clients_x form one block of the run. Its internal order shows
     * the ASCII rule: capitalised suffixes such as Client_Unfollowed_Account come before lowercase
     * ones such as Client_accepted_invitation.
     */
    public static final int Client = 0x7f1301ae;
    public static final int Client_Blocked_Account = 0x7f1301af;
    public static final int Client_Distribution_List_message = 0x7f1301b0;
    public static final int Client_Group_Deleted = 0x7f1301b1;
    public static final int Client_Groups = 0x7f1301b2;
    public static final int Client_Groups_can_only_be_created_by_admin_users_in_the_Admin_Portal = 0x7f1301b3;
    public static final int Client_ID = 0x7f1301b4;
    public static final int Client_ID_or_Secret_is_invalid = 0x7f1301b5;
    public static final int Client_Left_Conversation = 0x7f1301b6;
    public static final int Client_Login = 0x7f1301b7;
    public static final int Client_Onboarding = 0x7f1301b8;
    public static final int Client_Onboarding_description = 0x7f1301b9;
    public static final int Client_Onboarding_msg = 0x7f1301ba;
    public static final int Client_Secret = 0x7f1301bb;
    /**
     * Client_Unfollowed_Account (0x7f1301bc) comes before Client_accepted_invitation (0x7f1301bd)
     * because 'U' is 0x55 and 'a' is 0x61. Clients (0x7f1301be) follows both because '_' (0x5F)
     * sorts below 's'.
     */
    public static final int Client_Unfollowed_Account = 0x7f1301bc;
    public static final int Client_accepted_invitation = 0x7f1301bd;
    public static final int Clients = 0x7f1301be;
    public static final int Clients_x = 0x7f1301bf;
    public static final int Clip = 0x7f1301c0;
    /**
     * Clip2 falls between Clip and Clip_File because the digit '2' (0x32) sorts below '_' (0x5F).
     * Its value, 0x7f1301c1, is one more than Clip's.
     */
    public static final int Clip2 = 0x7f1301c1;
    public static final int Clip_File = 0x7f1301c2;
    public static final int Clip_file_size_alert = 0x7f1301c3;
    public static final int Clip_file_size_limit = 0x7f1301c4;
    public static final int Close = 0x7f1301c5;
    public static final int Close_and_Decline_to_Sign = 0x7f1301c6;
    public static final int Close_and_Sign_Later = 0x7f1301c7;
    public static final int Cloud = 0x7f1301c8;
    public static final int Co_Browse = 0x7f1301c9;
    public static final int Co_browsing_session_ended = 0x7f1301ca;
    public static final int Code_is_no_longer_valid_Please_request_a_new_code_to_continue = 0x7f1301cb;
    public static final int Code_sent = 0x7f1301cc;
    public static final int Colombia = 0x7f1301cd;
    public static final int Communication_Notifications = 0x7f1301ce;
    public static final int Communication_Notifications_info = 0x7f1301cf;
    public static final int Company = 0x7f1301d0;
    public static final int Complete = 0x7f1301d1;
    public static final int Completed = 0x7f1301d2;
    public static final int Completed_marked = 0x7f1301d3;
    public static final int Concurrent_Audio_Device = 0x7f1301d4;
    public static final int Concurrent_Meet_Tip = 0x7f1301d5;
    public static final int Conditional_Branch = 0x7f1301d6;
    public static final int Conditions = 0x7f1301d7;
    public static final int Conditions_Branch_Details = 0x7f1301d8;
    public static final int Conditions_msg_1 = 0x7f1301d9;
    public static final int Conditions_msg_2 = 0x7f1301da;
    public static final int Confirm = 0x7f1301db;
    public static final int Confirm_Decision = 0x7f1301dc;
    public static final int Confirm_Details = 0x7f1301dd;
    public static final int Confirm_the_following_to_permanently_delete_your_account = 0x7f1301de;
    public static final int Confirm_to_disconnect = 0x7f1301df;
    public static final int Confirm_to_disconnect_msg_2 = 0x7f1301e0;
    public static final int Confirm_your_current_password_to_continue = 0x7f1301e1;
    public static final int Confirmed = 0x7f1301e2;
    public static final int Connect = 0x7f1301e3;
    public static final int Connect_Account = 0x7f1301e4;
    public static final int Connect_Another_Account = 0x7f1301e5;
    public static final int Connect_Live = 0x7f1301e6;
    public static final int Connect_Meeting_Account_optional = 0x7f1301e7;
    public static final int Connect_with_DocuSign = 0x7f1301e8;
    public static final int Connect_with_people_using_your_QR_Code = 0x7f1301e9;
    public static final int Connect_your_DocuSign_account_to_use_templates = 0x7f1301ea;
    public static final int Connected = 0x7f1301eb;
    public static final int Connected_as = 0x7f1301ec;
    public static final int Connecting = 0x7f1301ed;
    public static final int Connecting_you_with_our_live_support = 0x7f1301ee;
    public static final int Connection_Needed = 0x7f1301ef;
    public static final int Connection_to_DocuSign_failed = 0x7f1301f0;
    public static final int Consulting_Project = 0x7f1301f1;
    public static final int Consulting_Project_description = 0x7f1301f2;
    public static final int Consulting_Project_msg = 0x7f1301f3;
    public static final int Contact_Administrator = 0x7f1301f4;
    public static final int Contact_Details = 0x7f1301f5;
    public static final int Contact_Email = 0x7f1301f6;
    public static final int Contact_Information = 0x7f1301f7;
    public static final int Contact_Support = 0x7f1301f8;
    public static final int Contact_Updates = 0x7f1301f9;
    public static final int Contact_Us = 0x7f1301fa;
    public static final int Contact_details = 0x7f1301fb;
    public static final int Contacts = 0x7f1301fc;
    public static final int Content = 0x7f1301fd;
    public static final int Content_Gallery = 0x7f1301fe;
    public static final int Content_library = 0x7f1301ff;
    /**
     * At this field the low byte rolls over, from 0x7f1301ff on the line above to 0x7f130200 here.
     * The step is still exactly one: in decimal the two values are 2,131,952,127 and
     * 2,131,952,128. The top byte 0x7f keeps every value below Integer.MAX_VALUE (2,147,483,647).
     * All values are therefore positive, and signed int comparison orders them the same way as
     * their hex form.
     */
    public static final int Content_sent_to_the_email_address_below = 0x7f130200;
    public static final int Continue = 0x7f130201;
    public static final int Continue_with_Apple = 0x7f130202;
    public static final int Continue_with_Google = 0x7f130203;
    public static final int Conversation_Address = 0x7f130204;
    public static final int Conversation_Deactivated = 0x7f130205;
    public static final int Conversation_Doesnt_Exist = 0x7f130206;
    public static final int Conversation_Email_Address = 0x7f130207;
    public static final int Conversation_Member = 0x7f130208;
    public static final int Conversation_Name = 0x7f130209;
    public static final int Conversation_Timed_Out = 0x7f13020a;
    public static final int Conversation_Type = 0x7f13020b;
    public static final int Conversation_duplicated_successfully = 0x7f13020c;
    public static final int Conversations = 0x7f13020d;
    public static final int Conversations_archived = 0x7f13020e;
    public static final int Conversations_youre_involved_in_will_appear_here = 0x7f13020f;
    public static final int Copied = 0x7f130210;
    public static final int Copied_Successfully = 0x7f130211;
    public static final int Copy = 0x7f130212;
    public static final int Copy_Invitation = 0x7f130213;
    public static final int Copy_Invite_Link = 0x7f130214;
    public static final int Copy_Meet_Link = 0x7f130215;
    public static final int Copy_here = 0x7f130216;
    public static final int Copy_of = 0x7f130217;
    public static final int Copy_to = 0x7f130218;
    public static final int Copying = 0x7f130219;
    public static final int Costa_Rica = 0x7f13021a;
    public static final int Country_or_region = 0x7f13021b;
    public static final int Cover_Page = 0x7f13021c;
    public static final int Create = 0x7f13021d;
    public static final int Create_Account = 0x7f13021e;
    public static final int Create_Account_to_Connect = 0x7f13021f;
    public static final int Create_E_Sign = 0x7f130220;
    public static final int Create_Esign_Document = 0x7f130221;
    public static final int Create_New = 0x7f130222;
    public static final int Create_New_Folder = 0x7f130223;
    public static final int Create_a_Meeting = 0x7f130224;
    public static final int Create_a_New_Portal = 0x7f130225;
    public static final int Create_workspace = 0x7f130226;
    public static final int Create_your_account = 0x7f130227;
    public static final int Created = 0x7f130228;
    /**
     * Created_By_Others (0x7f130229) and Created_by_others further down (0x7f13022d) differ only
     * in letter case. Java treats them as separate identifiers with separate values. Using one in
     * place of the other still compiles, but it yields a different number.
     */
    public static final int Created_By_Others = 0x7f130229;
    public static final int Created_By_You = 0x7f13022a;
    public static final int Created_by = 0x7f13022b;
    /**
     * Created_by (0x7f13022b), Created_by_ (0x7f13022c) and Created_by_others (0x7f13022d) are
     * three separate fields. The trailing underscore is part of the name, and dropping it silently
     * selects the neighbouring constant.
     */
    public static final int Created_by_ = 0x7f13022c;
    public static final int Created_by_others = 0x7f13022d;
    public static final int Created_on_x = 0x7f13022e;
    public static final int Creation_Date = 0x7f13022f;
    public static final int Critical_Update = 0x7f130230;
    public static final int Croatia = 0x7f130231;
    public static final int Crop = 0x7f130232;
    public static final int Currency = 0x7f130233;
    public static final int Current_DocuSign_already_in_progress = 0x7f130234;
    public static final int Current_Page = 0x7f130235;
    public static final int Current_step_was_removed = 0x7f130236;
    public static final int Current_type_was_deleted = 0x7f130237;
    public static final int Current_type_was_deleted_msg = 0x7f130238;
    public static final int Current_x_was_completed = 0x7f130239;
    public static final int Current_x_was_completed_message = 0x7f13023a;
    public static final int Custom = 0x7f13023b;
    public static final int Custom_dot = 0x7f13023c;
    public static final int Custom_due_date = 0x7f13023d;
    public static final int Custom_window_length = 0x7f13023e;
    public static final int Cyprus = 0x7f13023f;
    public static final int Czech_Republic = 0x7f130240;
    /**
     * All-capital names such as DECLINED and DESELECT come before Daily. The second letters 'E'
     * (0x45) and 'S' (0x53) sort below 'a' (0x61), so within a starting letter, uppercase
     * continuations come first.
     */
    public static final int DECLINED = 0x7f130241;
    public static final int DESELECT = 0x7f130242;
    public static final int DS_Date_Signed = 0x7f130243;
    public static final int DS_Initials = 0x7f130244;
    public static final int DS_Number = 0x7f130245;
    public static final int DS_Text_Field = 0x7f130246;
    public static final int Daily = 0x7f130247;
    public static final int Date = 0x7f130248;
    public static final int Date_Created = 0x7f130249;
    public static final int Date_Sent = 0x7f13024a;
    public static final int Day = 0x7f13024b;
    public static final int Days = 0x7f13024c;
    public static final int Deactivate_Workspace = 0x7f13024d;
    public static final int Deactivated = 0x7f13024e;
    public static final int Deactivated_Workspace = 0x7f13024f;
    public static final int Deactivated_Workspace_msg = 0x7f130250;
    public static final int Decision = 0x7f130251;
    public static final int Decision_action_1 = 0x7f130252;
    public static final int Decision_action_2 = 0x7f130253;
    /**
     * The Decision_assigned_to_user group comes in plain, trailing-underscore and _title forms,
     * with adjacent values 0x7f130254, 0x7f130255 and 0x7f130256. The same pattern repeats for the
     * completed, due_on_date and due_today groups below. Each form is its own constant, so callers
     * must name the exact form they need.
     */
    public static final int Decision_assigned_to_user = 0x7f130254;
    public static final int Decision_assigned_to_user_ = 0x7f130255;
    public static final int Decision_assigned_to_user_title = 0x7f130256;
    public static final int Decision_assigned_to_you = 0x7f130257;
    public static final int Decision_completed = 0x7f130258;
    public static final int Decision_completed_ = 0x7f130259;
    public static final int Decision_completed_title = 0x7f13025a;
    public static final int Decision_due_now = 0x7f13025b;
    public static final int Decision_due_on_date = 0x7f13025c;
    public static final int Decision_due_on_date_ = 0x7f13025d;
    public static final int Decision_due_on_date_title = 0x7f13025e;
    public static final int Decision_due_soon = 0x7f13025f;
    public static final int Decision_due_today = 0x7f130260;
    public static final int Decision_due_today_ = 0x7f130261;
    public static final int Decision_due_today_title = 0x7f130262;
    public static final int Decision_overdue = 0x7f130263;
    public static final int Decline = 0x7f130264;
    public static final int Decline_Invitation = 0x7f130265;
    public static final int Declined = 0x7f130266;
    public static final int Declined_to_sign = 0x7f130267;
    public static final int Default = 0x7f130268;
    public static final int Default_Category = 0x7f130269;
    public static final int Default_Transaction_Button_Clicked = 0x7f13026a;
    public static final int Delete = 0x7f13026b;
    /**
     * Delete_Account (0x7f13026c) and Delete_account (0x7f130274) are eight apart. Every name
     * starting Delete_ with an uppercase letter after the underscore sorts between them. Either
     * name compiles wherever an int is expected, so nothing at compile time catches one written in
     * place of the other.
     */
    public static final int Delete_Account = 0x7f13026c;
    public static final int Delete_Comment = 0x7f13026d;
    public static final int Delete_Conversation = 0x7f13026e;
    public static final int Delete_File = 0x7f13026f;
    public static final int Delete_Folder = 0x7f130270;
    public static final int Delete_Item_ = 0x7f130271;
    public static final int Delete_Message = 0x7f130272;
    public static final int Delete_Status = 0x7f130273;
    public static final int Delete_account = 0x7f130274;
    public static final int Delete_anchor_tag = 0x7f130275;
    public static final int Delete_my_profile_information = 0x7f130276;
    public static final int Delete_recurring_meeting = 0x7f130277;
    public static final int Delete_this_message = 0x7f130278;
    public static final int Delete_this_message_and_any_associated_replies = 0x7f130279;
    public static final int Delete_your_account_for_x = 0x7f13027a;
    /**
     * The Deleted_Transaction_ fields form a run of nine consecutive values, from 0x7f13027b to
     * 0x7f130283. Their suffixes are in ASCII order, so "Form" precedes "Jumio" and "PDF_Form"
     * comes last.
     */
    public static final int Deleted_Transaction_Acknowledgement = 0x7f13027b;
    public static final int Deleted_Transaction_Approval = 0x7f13027c;
    public static final int Deleted_Transaction_Docu_Sign = 0x7f13027d;
    public static final int Deleted_Transaction_File_Request = 0x7f13027e;
    public static final int Deleted_Transaction_Form = 0x7f13027f;
    public static final int Deleted_Transaction_Jumio = 0x7f130280;
    public static final int Deleted_Transaction_Launch_Web_App = 0x7f130281;
    public static final int Deleted_Transaction_Meeting_Request = 0x7f130282;
    public static final int Deleted_Transaction_PDF_Form = 0x7f130283;
    public static final int Deleted_User = 0x7f130284;
    public static final int Deleted_an_action = 0x7f130285;
    public static final int Denmark = 0x7f130286;
    public static final int Describe_your_file_request = 0x7f130287;
    public static final int Description = 0x7f130288;
    public static final int Description_Close_page = 0x7f130289;
    public static final int Description_Navigate_up = 0x7f13028a;
    public static final int Description_Next = 0x7f13028b;
    public static final int Detail = 0x7f13028c;
    public static final int Details = 0x7f13028d;
    public static final int Detected_you_are_the_current_host_Please_link_your_account = 0x7f13028e;
    public static final int Determines_the_color_of_your_status_indicator = 0x7f13028f;
    public static final int Dial = 0x7f130290;
    public static final int Dial_confirm = 0x7f130291;
    public static final int Dial_in = 0x7f130292;
    public static final int Dial_return = 0x7f130293;
    public static final int Did_not_join = 0x7f130294;
    public static final int Didnt_receive_the_code = 0x7f130295;
    public static final int Direct_Conversation = 0x7f130296;
    public static final int Disabled = 0x7f130297;
    public static final int Disagree = 0x7f130298;
    public static final int Discard = 0x7f130299;
    public static final int Disconnect = 0x7f13029a;
    public static final int Dismiss = 0x7f13029b;
    public static final int Dismiss_All = 0x7f13029c;
    /**
     * Dismiss_All_Mentions (0x7f13029d) and Dismiss_all_mentions (0x7f13029e) are adjacent but
     * distinct. The uppercase 'A' puts the first one ahead of the second.
     */
    public static final int Dismiss_All_Mentions = 0x7f13029d;
    public static final int Dismiss_all_mentions = 0x7f13029e;
    public static final int Dismiss_all_notifications = 0x7f13029f;
    public static final int Dismiss_meeting_alert = 0x7f1302a0;
    public static final int Dismiss_meeting_alert_msg = 0x7f1302a1;
    public static final int Display_incoming_meeting_calls_in_full_screen_mode_so_you_wont_miss_any_important_calls = 0x7f1302a2;
    public static final int Displayed_to_internal_user_only = 0x7f1302a3;
    public static final int Distribution_List = 0x7f1302a4;
    public static final int Dlg_title_delete_file = 0x7f1302a5;
    public static final int Do_not_move = 0x7f1302a6;
    public static final int Do_you_want_to_add_this_person_to_the_conversation_and_assign_this_action_to_them = 0x7f1302a7;
    public static final int Do_you_want_to_add_this_person_to_the_conversation_and_reassign_the_pending_actions_to_them = 0x7f1302a8;
    public static final int Do_you_want_to_archive_workspace = 0x7f1302a9;
    public static final int Do_you_want_to_delete_the_file = 0x7f1302aa;
    public static final int Do_you_want_to_delete_the_folder = 0x7f1302ab;
    public static final int Do_you_want_to_delete_the_selected_files = 0x7f1302ac;
    public static final int Do_you_want_to_end_your_Meet = 0x7f1302ad;
    public static final int Do_you_want_to_leave_meet_room = 0x7f1302ae;
    public static final int Do_you_want_to_leave_the_meeting = 0x7f1302af;
    public static final int Do_you_want_to_save_and_submit = 0x7f1302b0;
    public static final int Do_you_want_to_use_this_link_to_join_the_meeting = 0x7f1302b1;
    public static final int Doc_scan = 0x7f1302b2;
    public static final int DocuSign = 0x7f1302b3;
    public static final int DocuSign_Integration = 0x7f1302b4;
    public static final int DocuSign_assigned_to_you_title = 0x7f1302b5;
    public static final int DocuSign_client_auth_error_msg = 0x7f1302b6;
    public static final int DocuSign_creator_auth_error_msg = 0x7f1302b7;
    public static final int DocuSign_drft_error_msg = 0x7f1302b8;
    public static final int DocuSign_internal_auth_error_msg = 0x7f1302b9;
    public static final int DocuSign_other_error_msg = 0x7f1302ba;
    /**
     * The underscored spelling of this stem comes after every field that uses the joined spelling.
     * At the fifth character, 'S' (0x53) sorts below '_' (0x5F). So the joined-name fields end at
     * 0x7f1302ba and this group starts at 0x7f1302bb.
     */
    public static final int Docu_Sign_assigned_to = 0x7f1302bb;
    public static final int Docu_Sign_assigned_to_ = 0x7f1302bc;
    public static final int Docu_Sign_assigned_to_assignee_and_number_others = 0x7f1302bd;
    public static final int Docu_Sign_assigned_to_assignee_and_number_others_ = 0x7f1302be;
    public static final int Docu_Sign_assigned_to_assignee_and_number_others_title = 0x7f1302bf;
    public static final int Docu_Sign_assigned_to_assignee_and_one_other = 0x7f1302c0;
    public static final int Docu_Sign_assigned_to_assignee_and_one_other_ = 0x7f1302c1;
    public static final int Docu_Sign_assigned_to_assignee_and_one_other_title = 0x7f1302c2;
    public static final int Docu_Sign_assigned_to_title = 0x7f1302c3;
    public static final int Docu_Sign_canceled = 0x7f1302c4;
    public static final int Docu_Sign_canceled_ = 0x7f1302c5;
    public static final int Docu_Sign_canceled_title = 0x7f1302c6;
    public static final int Docu_Sign_completed = 0x7f1302c7;
    public static final int Docu_Sign_completed_ = 0x7f1302c8;
    public static final int Docu_Sign_completed_title = 0x7f1302c9;
    public static final int Docu_Sign_due_now = 0x7f1302ca;
    public static final int Docu_Sign_due_on_date = 0x7f1302cb;
    public static final int Docu_Sign_due_on_date_ = 0x7f1302cc;
    public static final int Docu_Sign_due_on_date_title = 0x7f1302cd;
    public static final int Docu_Sign_due_soon = 0x7f1302ce;
    public static final int Docu_Sign_due_today = 0x7f1302cf;
    public static final int Docu_Sign_due_today_ = 0x7f1302d0;
    public static final int Docu_Sign_due_today_title = 0x7f1302d1;
    public static final int Docu_Sign_overdue = 0x7f1302d2;
    /**
     * Document_only (0x7f1302d3) follows the whole underscored group above it. At the fifth
     * character, '_' (0x5F) sorts below 'm' (0x6D).
     */
    public static final int Document_only = 0x7f1302d3;
    public static final int Document_with_Certificate_of_Completion = 0x7f1302d4;
    public static final int Documents = 0x7f1302d5;
    public static final int Documents_statements_reports_and_more_sent_directly_by_us = 0x7f1302d6;
    public static final int Does_not_match_the_predefined_email = 0x7f1302d7;
    public static final int Dominican_Republic = 0x7f1302d8;
    public static final int Done = 0x7f1302d9;
    public static final int Dont_Allow = 0x7f1302da;
    public static final int Dont_Know_Your_Portal_Url = 0x7f1302db;
    public static final int Dont_Show_Again = 0x7f1302dc;
    public static final int Dont_close_the_app = 0x7f1302dd;
    public static final int Download = 0x7f1302de;
    public static final int Download_failed_please_try_again = 0x7f1302df;
    public static final int Downloading = 0x7f1302e0;
    public static final int Drag_and_Drop_to_Assign_Fields = 0x7f1302e1;
    public static final int Dropbox = 0x7f1302e2;
    public static final int Dropdown_List = 0x7f1302e3;
    public static final int Due = 0x7f1302e4;
    public static final int Due_Date = 0x7f1302e5;
    public static final int Due_Date_ = 0x7f1302e6;
    /**
     * Due_Today (0x7f1302e7) and Due_today (0x7f1302ee) are seven apart. The same holds for
     * Due_Tomorrow and Due_tomorrow. In each pair, the capitalised form sorts ahead of the
     * lowercase names in between.
     */
    public static final int Due_Today = 0x7f1302e7;
    public static final int Due_Tomorrow = 0x7f1302e8;
    public static final int Due_date_After_Starting = 0x7f1302e9;
    public static final int Due_date_invalid = 0x7f1302ea;
    public static final int Due_in = 0x7f1302eb;
    public static final int Due_in_d_Days = 0x7f1302ec;
    public static final int Due_on_x = 0x7f1302ed;
    public static final int Due_today = 0x7f1302ee;
    public static final int Due_tomorrow = 0x7f1302ef;
    public static final int Duplicate_Conversation = 0x7f1302f0;
    public static final int Duration = 0x7f1302f1;
    public static final int END_CHAT = 0x7f1302f2;
    public static final int ERASE_ALL = 0x7f1302f3;
    public static final int ESign_content_updated = 0x7f1302f4;
    public static final int ESign_content_updated_message_for_flow = 0x7f1302f5;
    public static final int ESign_content_updated_message_for_normal = 0x7f1302f6;
    /**
     * E_Sign (0x7f1302f7) comes after every ESign field. The letter 'S' (0x53) sorts below '_'
     * (0x5F), so the joined spelling ends one value earlier, at 0x7f1302f6.
     */
    public static final int E_Sign = 0x7f1302f7;
    public static final int E_Sign_Document_ = 0x7f1302f8;
    public static final int E_Sign_assigned_to = 0x7f1302f9;
    public static final int E_Sign_assigned_to_ = 0x7f1302fa;
    public static final int E_Sign_assigned_to_assignee_and_number_others = 0x7f1302fb;
    public static final int E_Sign_assigned_to_assignee_and_number_others_ = 0x7f1302fc;
    public static final int E_Sign_assigned_to_assignee_and_number_others_title = 0x7f1302fd;
    public static final int E_Sign_assigned_to_assignee_and_one_other = 0x7f1302fe;
    public static final int E_Sign_assigned_to_assignee_and_one_other_ = 0x7f1302ff;
    /**
     * The value rolls over again here, from 0x7f1302ff on the line above to 0x7f130300. This field
     * holds the 364th value of the run, counting Change_your_filter_settings as the first.
     */
    public static final int E_Sign_assigned_to_assignee_and_one_other_title = 0x7f130300;
    public static final int E_Sign_assigned_to_user_title = 0x7f130301;
    public static final int E_Sign_canceled = 0x7f130302;
    public static final int E_Sign_canceled_ = 0x7f130303;
    public static final int E_Sign_canceled_title = 0x7f130304;
    public static final int E_Sign_completed = 0x7f130305;
    public static final int E_Sign_completed_ = 0x7f130306;
    public static final int E_Sign_completed_title = 0x7f130307;
    public static final int E_Sign_details = 0x7f130308;
    public static final int E_Sign_due_on_date = 0x7f130309;
    public static final int E_Sign_due_on_date_ = 0x7f13030a;
    public static final int E_Sign_due_on_date_title = 0x7f13030b;
    public static final int E_Sign_due_today = 0x7f13030c;
    public static final int E_Sign_due_today_ = 0x7f13030d;
    public static final int E_Sign_due_today_title = 0x7f13030e;
    /**
     * E_sign_due_now starts the lowercase-'s' group after the whole E_Sign_ group. 'S' (0x53)
     * sorts below 's' (0x73). E_Sign_due_today (0x7f13030c) and E_sign_due_today (0x7f130311) are
     * therefore separate constants five apart.
     */
    public static final int E_sign_due_now = 0x7f13030f;
    public static final int E_sign_due_soon = 0x7f130310;
    public static final int E_sign_due_today = 0x7f130311;
    public static final int E_sign_overdue = 0x7f130312;
    /**
     * Each_recipient sorts after E_sign_overdue because the second character '_' (0x5F) is below
     * 'a' (0x61). Its value, 0x7f130313, continues the step of one from 0x7f130312.
     */
    public static final int Each_recipient_in_the_signing_order_must_be_unique = 0x7f130313;
    public static final int Ecuador = 0x7f130314;
    public static final int Edit = 0x7f130315;
    public static final int Edit_Anchor_Tags = 0x7f130316;
    public static final int Edit_Availability = 0x7f130317;
    public static final int Edit_Clients = 0x7f130318;
    public static final int Edit_Conditions_Branch = 0x7f130319;
    public static final int Edit_Decision = 0x7f13031a;
    public static final int Edit_Email_Address = 0x7f13031b;
    public static final int Edit_General_Availability = 0x7f13031c;
    public static final int Edit_Group_Assignment = 0x7f13031d;
    public static final int Edit_Jumio_details = 0x7f13031e;
    public static final int Edit_Label = 0x7f13031f;
    public static final int Edit_Link_Security = 0x7f130320;
    public static final int Edit_Managers = 0x7f130321;
    public static final int Edit_Message = 0x7f130322;
    public static final int Edit_Name = 0x7f130323;
    public static final int Edit_Phone_Number = 0x7f130324;
    public static final int Edit_Portal = 0x7f130325;
    public static final int Edit_Profile = 0x7f130326;
    public static final int Edit_Reminder = 0x7f130327;
    public static final int Edit_Status = 0x7f130328;
    public static final int Edit_ToDo = 0x7f130329;
    public static final int Edit_Variables = 0x7f13032a;
    public static final int Edit_Welcome_Message = 0x7f13032b;
    public static final int Edit_Workspace_Info = 0x7f13032c;
    /**
     * Edit_meeting (0x7f13032d) and Edit_recurring_meeting come after Edit_Workspace_Info. Every
     * capitalised suffix under Edit_ sorts ahead of every lowercase one.
     */
    public static final int Edit_meeting = 0x7f13032d;
    public static final int Edit_recurring_meeting = 0x7f13032e;
    public static final int Edit_saved = 0x7f13032f;
    /**
     * Editable_by (0x7f130330) follows every Edit_ field because '_' (0x5F) sorts below 'a'
     * (0x61). Editable_by_All on the next line is one higher.
     */
    public static final int Editable_by = 0x7f130330;
    /**
     * Last and highest value, 0x7f130331, the 413th field. The run has no gaps, so a new name
     * inserted in sorted order anywhere above cannot keep both the ordering and the one-step
     * spacing unless every later value moves. Any class already compiled against the old numbers
     * keeps its copied constants until it is recompiled.
     */
    public static final int Editable_by_All = 0x7f130331;
}
