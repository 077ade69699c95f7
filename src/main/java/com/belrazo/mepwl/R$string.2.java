/*
 * Declares the integer identifiers of an Android app's string resources, one public static final
 * int per resource name, for calls such as Context.getString(int) or Resources.getString(int) that
 * return the text for the device's current configuration. Each value follows the platform's
 * resource id layout: the top byte 0x7f is the package, the next byte 0x12 is the resource type,
 * and the low 16 bits are the entry index. The 406 constants rise by exactly one from each to the
 * next, in the code-point order of their names. There are no methods, no mutable state and no
 * required call order. Every field is a compile-time constant, so any class that reads one gets
 * the value copied into it at compile time rather than reading this class at run time.
 */
package com.belrazo.mepwl;

/**
 * Declared final, so it cannot be subclassed, and it has only static members, so it holds no
 * per-instance data. Callers read fields directly by name. Because each field is a constant
 * expression, it may also appear in a switch case label. Passing an id to Resources.getString when
 * the running resource table has no entry for it makes that call throw
 * Resources.NotFoundException.
 */
public final class R$string {
    /**
     * Worked split of the first value: 0x7f120332 is package 0x7f, type 0x12 and entry 0x0332,
     * which is 818. Every following constant adds one, so the k-th constant after this one
     * (counting from zero) has entry index 818 + k.
     */
    public static final int Editable_by_Internal_Only=0x7f120332;
    /**
     * Sorts after Editable_by_Internal_Only because the two names first differ at their fifth
     * character, and 'a' (0x61) comes before 'e' (0x65). Its id, 0x7f120333, is one higher.
     */
    public static final int Edited=0x7f120333;
    public static final int Editing_of_this_todo_was_locked_by_internal_users=0x7f120334;
    public static final int Egypt=0x7f120335;
    public static final int El_Salvador=0x7f120336;
    public static final int Email=0x7f120337;
    public static final int Email_Address=0x7f120338;
    public static final int Email_Address_Optional=0x7f120339;
    public static final int Email_Link=0x7f12033a;
    /**
     * Email_address_already_in_use and Email_already_in_use are separate resources with ids
     * 0x7f12033b and 0x7f12033d. They are ordered by comparing 'd' with 'l' after the shared
     * "Email_a" prefix, so Email_Address_Optional, Email_Link and the others interleave by that
     * comparison alone.
     */
    public static final int Email_address_already_in_use=0x7f12033b;
    public static final int Email_address_successfully_updated=0x7f12033c;
    public static final int Email_already_in_use=0x7f12033d;
    public static final int Email_is_already_associated_with_another_account=0x7f12033e;
    public static final int Emails_Folder=0x7f12033f;
    public static final int Employee_Login=0x7f120340;
    public static final int Enable=0x7f120341;
    public static final int Enable_AI_Chat_Assistant_Agent=0x7f120342;
    public static final int Enable_Waiting_Room_for_All=0x7f120343;
    public static final int Enable_Waiting_Room_for_Guests=0x7f120344;
    public static final int Enable_chat_for_workspace_hint=0x7f120345;
    public static final int Enable_waiting_room=0x7f120346;
    public static final int Enabled=0x7f120347;
    public static final int End=0x7f120348;
    /**
     * End_Repeat and End_repeat differ only in letter case but have different ids, 0x7f120349 and
     * 0x7f12034a. Uppercase 'R' (0x52) sorts before lowercase 'r' (0x72). Java names are
     * case-sensitive, so referring to the wrong one compiles without error but resolves a
     * different resource.
     */
    public static final int End_Repeat=0x7f120349;
    public static final int End_repeat=0x7f12034a;
    public static final int Ended_x=0x7f12034b;
    public static final int Ends=0x7f12034c;
    public static final int Engage_with_your_clients_to_support_them_through_the_flow_process=0x7f12034d;
    public static final int Enter=0x7f12034e;
    public static final int Enter_Current_Password=0x7f12034f;
    public static final int Enter_Folder_Name=0x7f120350;
    public static final int Enter_Phone_Number=0x7f120351;
    public static final int Enter_a_role_name=0x7f120352;
    public static final int Enter_an_anchor_string_text_Sign_Here=0x7f120353;
    public static final int Enter_offset_value_for_x_axis=0x7f120354;
    public static final int Enter_offset_value_for_y_axis=0x7f120355;
    public static final int Enter_password_to_view_file=0x7f120356;
    public static final int Enter_the_email_associated_with_your_account_to_continue=0x7f120357;
    public static final int Enter_the_email_or_phone_number_associated_with_your_account_to_continue=0x7f120358;
    public static final int Enter_the_email_or_phone_number_on_your_account_to_continue=0x7f120359;
    public static final int Enter_the_verification_code=0x7f12035a;
    public static final int Enter_user_details_and_send_invitation_from_app=0x7f12035b;
    public static final int Enter_your_Portal_URL=0x7f12035c;
    public static final int Enter_your_signature=0x7f12035d;
    public static final int Erase_all_annotations=0x7f12035e;
    public static final int Eraser=0x7f12035f;
    /**
     * Err_User_Not_Online comes before Error even though both start with "Err". The fourth
     * characters are '_' (0x5f) and 'o' (0x6f), and '_' is lower.
     */
    public static final int Err_User_Not_Online=0x7f120360;
    public static final int Error=0x7f120361;
    public static final int Estonia=0x7f120362;
    public static final int Europe=0x7f120363;
    public static final int Event=0x7f120364;
    /**
     * Every sorts directly before Every_Weekend because a name that is a prefix of another always
     * sorts first. The same rule puts Filter before Filter_ and Home before Home_.
     */
    public static final int Every=0x7f120365;
    public static final int Every_Weekend=0x7f120366;
    public static final int Ex_Acme=0x7f120367;
    public static final int Expired=0x7f120368;
    public static final int Expiry_Date_=0x7f120369;
    public static final int Ext=0x7f12036a;
    public static final int External_URL=0x7f12036b;
    public static final int External_calendar_meeting=0x7f12036c;
    public static final int External_calendar_meeting_alert=0x7f12036d;
    public static final int Extra_Participants=0x7f12036e;
    /**
     * The all-caps names from here through FTDM come before Failed because uppercase letters (0x41
     * to 0x5a) sort below lowercase ones (0x61 to 0x7a). After "F", 'A' is lower than 'a'.
     */
    public static final int FAM=0x7f12036f;
    public static final int FASM=0x7f120370;
    public static final int FCM=0x7f120371;
    public static final int FCPM=0x7f120372;
    public static final int FCRM=0x7f120373;
    public static final int FDAM=0x7f120374;
    public static final int FDDM=0x7f120375;
    public static final int FPM=0x7f120376;
    public static final int FRM=0x7f120377;
    public static final int FRMM=0x7f120378;
    public static final int FRPM=0x7f120379;
    /**
     * The FR_ names sit between FRPM and FTDM. '_' (0x5f) is higher than 'P' (0x50) but lower than
     * 'T' (0x54), so the underscore group falls between them in code-point order.
     */
    public static final int FR_Approve=0x7f12037a;
    public static final int FR_Approve_All=0x7f12037b;
    public static final int FR_Deny=0x7f12037c;
    public static final int FR_Deny_All=0x7f12037d;
    public static final int FR_Member_Requests=0x7f12037e;
    public static final int FR_Msg_remove_approval=0x7f12037f;
    public static final int FR_Tip_invite_sent=0x7f120380;
    public static final int FR_invite_approve_request=0x7f120381;
    public static final int FR_invite_approved=0x7f120382;
    public static final int FR_invite_rejected=0x7f120383;
    public static final int FR_invite_waiting_approval=0x7f120384;
    public static final int FR_remove_approved=0x7f120385;
    public static final int FR_remove_rejected=0x7f120386;
    public static final int FR_remove_waiting_approval=0x7f120387;
    public static final int FTDM=0x7f120388;
    /**
     * Failed is the first F name with a lowercase second letter. Its entry index 0x0389 is 905,
     * which is 87 past the first entry (818), matching its place in the sequence.
     */
    public static final int Failed=0x7f120389;
    public static final int Failed_Password_Not_Match=0x7f12038a;
    public static final int Failed_processing_out_of=0x7f12038b;
    public static final int Failed_to_Mute=0x7f12038c;
    public static final int Failed_to_copy=0x7f12038d;
    public static final int Failed_to_forward=0x7f12038e;
    public static final int Failed_to_move=0x7f12038f;
    public static final int Favorites=0x7f120390;
    public static final int Fields_Identified=0x7f120391;
    public static final int File_Folder_x=0x7f120392;
    public static final int File_Info=0x7f120393;
    public static final int File_Info_Detail=0x7f120394;
    public static final int File_Modified_Date=0x7f120395;
    public static final int File_Name=0x7f120396;
    public static final int File_Request=0x7f120397;
    /**
     * File_Request_completed, File_Request_completed_ and File_Request_completed_title are three
     * separate ids, 0x7f120398 to 0x7f12039a, even though their names differ only by a suffix. The
     * bare name is a prefix of the other two, so it comes first. "_" (end of the second name)
     * sorts before "_t" (the longer name).
     */
    public static final int File_Request_completed=0x7f120398;
    public static final int File_Request_completed_=0x7f120399;
    public static final int File_Request_completed_title=0x7f12039a;
    public static final int File_Request_due_on_date=0x7f12039b;
    public static final int File_Request_due_on_date_=0x7f12039c;
    public static final int File_Request_due_on_date_title=0x7f12039d;
    public static final int File_Request_due_soon=0x7f12039e;
    public static final int File_Request_due_today=0x7f12039f;
    public static final int File_Request_due_today_=0x7f1203a0;
    public static final int File_Request_due_today_title=0x7f1203a1;
    public static final int File_Request_overdue=0x7f1203a2;
    public static final int File_Request_ready_for_review=0x7f1203a3;
    public static final int File_Request_ready_for_review_=0x7f1203a4;
    public static final int File_Request_ready_for_review_title=0x7f1203a5;
    public static final int File_Reviewer=0x7f1203a6;
    public static final int File_Reviewers=0x7f1203a7;
    public static final int File_Size_Exceeded=0x7f1203a8;
    /**
     * The three File_Sort_by_ names each get their own consecutive id, from 0x7f1203a9 to
     * 0x7f1203ab. Their order comes from 'D' < 'N' < 'T'.
     */
    public static final int File_Sort_by_Date=0x7f1203a9;
    public static final int File_Sort_by_Name=0x7f1203aa;
    public static final int File_Sort_by_Type=0x7f1203ab;
    public static final int File_Type=0x7f1203ac;
    /**
     * File_info is a separate resource from File_Info (0x7f120393). It lands here, after
     * File_Type, because lowercase 'i' sorts after every uppercase letter.
     */
    public static final int File_info=0x7f1203ad;
    public static final int File_request_assigned_to_assignee_and_number_others=0x7f1203ae;
    public static final int File_request_assigned_to_assignee_and_number_others_=0x7f1203af;
    public static final int File_request_assigned_to_assignee_and_number_others_title=0x7f1203b0;
    public static final int File_request_assigned_to_assignee_and_one_other=0x7f1203b1;
    public static final int File_request_assigned_to_assignee_and_one_other_=0x7f1203b2;
    public static final int File_request_assigned_to_assignee_and_one_other_title=0x7f1203b3;
    public static final int File_request_assigned_to_user=0x7f1203b4;
    public static final int File_request_assigned_to_user_=0x7f1203b5;
    public static final int File_request_assigned_to_user_title=0x7f1203b6;
    public static final int File_request_assigned_to_you=0x7f1203b7;
    public static final int File_request_assigned_to_you_=0x7f1203b8;
    public static final int File_request_assigned_to_you_title=0x7f1203b9;
    public static final int File_request_due_now=0x7f1203ba;
    public static final int File_request_needs_your_review=0x7f1203bb;
    public static final int File_request_reopened=0x7f1203bc;
    public static final int File_request_reviewer_completion_type_majority=0x7f1203bd;
    public static final int File_request_reviewer_completion_type_one=0x7f1203be;
    public static final int File_request_uploader_completion_type_one=0x7f1203bf;
    public static final int File_type_not_supported=0x7f1203c0;
    public static final int Files=0x7f1203c1;
    public static final int Files_saved=0x7f1203c2;
    public static final int Fill_Out_Form=0x7f1203c3;
    public static final int Fill_Out_PDF_Form=0x7f1203c4;
    public static final int Fill_in_the_details_here_please_try_to_be_as_specific_as_possible=0x7f1203c5;
    public static final int Filter=0x7f1203c6;
    public static final int Filter_=0x7f1203c7;
    public static final int Filter_by=0x7f1203c8;
    public static final int Filters=0x7f1203c9;
    public static final int Filters_x=0x7f1203ca;
    public static final int Find_messages_files_contents_and_more_by_typing_above=0x7f1203cb;
    public static final int Fingerprint_log_in_not_enbaled=0x7f1203cc;
    public static final int Fingerprint_not_recognized=0x7f1203cd;
    public static final int Finish=0x7f1203ce;
    public static final int Finland=0x7f1203cf;
    public static final int Fix_perspective=0x7f1203d0;
    public static final int Flow_Completed=0x7f1203d1;
    public static final int Flow_Conversation=0x7f1203d2;
    public static final int Flow_Conversation_transferred_to_you=0x7f1203d3;
    public static final int Flow_Msg_End_Repeat=0x7f1203d4;
    public static final int Flow_Templates=0x7f1203d5;
    public static final int Flow_canceled=0x7f1203d6;
    public static final int Flow_canceled_=0x7f1203d7;
    public static final int Flow_completed=0x7f1203d8;
    public static final int Flow_completed_=0x7f1203d9;
    public static final int Flow_conversation_canceled=0x7f1203da;
    public static final int Flow_conversation_canceled_msg=0x7f1203db;
    public static final int Flow_initiated=0x7f1203dc;
    public static final int Flow_initiated_=0x7f1203dd;
    public static final int Flow_template_library=0x7f1203de;
    public static final int Folder=0x7f1203df;
    public static final int Folder_Name=0x7f1203e0;
    public static final int Folders=0x7f1203e1;
    public static final int For_a_better_meeting_experience=0x7f1203e2;
    public static final int For_files_related_to_your_business=0x7f1203e3;
    public static final int For_security_purposes_sharing_your_screen=0x7f1203e4;
    public static final int For_security_purposes_this_app_does_not_allow_sharing=0x7f1203e5;
    public static final int For_service_info_and_more=0x7f1203e6;
    public static final int For_your_security_we_just_sent_a_verification_code_to=0x7f1203e7;
    public static final int Forgot_Password=0x7f1203e8;
    /**
     * Forgot_Password (0x7f1203e8) and Forgot_password (0x7f1203e9) differ only in the case of one
     * letter. Each needs its own lookup, and looking up one never returns the other's resource.
     */
    public static final int Forgot_password=0x7f1203e9;
    public static final int Forgot_your_password=0x7f1203ea;
    public static final int Form=0x7f1203eb;
    public static final int Form_Responses=0x7f1203ec;
    public static final int Form_assigned_to_assignee_and_number_others=0x7f1203ed;
    public static final int Form_assigned_to_assignee_and_number_others_=0x7f1203ee;
    public static final int Form_assigned_to_assignee_and_number_others_title=0x7f1203ef;
    public static final int Form_assigned_to_assignee_and_one_other=0x7f1203f0;
    public static final int Form_assigned_to_assignee_and_one_other_=0x7f1203f1;
    public static final int Form_assigned_to_assignee_and_one_other_title=0x7f1203f2;
    public static final int Form_assigned_to_user=0x7f1203f3;
    public static final int Form_assigned_to_user_=0x7f1203f4;
    public static final int Form_assigned_to_user_title=0x7f1203f5;
    public static final int Form_assigned_to_you=0x7f1203f6;
    public static final int Form_assigned_to_you_=0x7f1203f7;
    public static final int Form_assigned_to_you_title=0x7f1203f8;
    public static final int Form_completed=0x7f1203f9;
    public static final int Form_completed_=0x7f1203fa;
    public static final int Form_completed_title=0x7f1203fb;
    public static final int Form_completion_type_one=0x7f1203fc;
    public static final int Form_due_now=0x7f1203fd;
    public static final int Form_due_on_date=0x7f1203fe;
    public static final int Form_due_on_date_=0x7f1203ff;
    public static final int Form_due_on_date_title=0x7f120400;
    public static final int Form_due_soon=0x7f120401;
    public static final int Form_due_today=0x7f120402;
    public static final int Form_due_today_=0x7f120403;
    public static final int Form_due_today_title=0x7f120404;
    public static final int Form_overdue=0x7f120405;
    public static final int Forward_content_to_your_conversations_using_the_Copy_To_feature_on_each_object=0x7f120406;
    public static final int Forward_to_Chat=0x7f120407;
    public static final int Forwarded_successfully=0x7f120408;
    public static final int France=0x7f120409;
    public static final int Frequency=0x7f12040a;
    public static final int Friday=0x7f12040b;
    public static final int From_Action_Start_Date=0x7f12040c;
    public static final int From_date=0x7f12040d;
    public static final int Front_Camera=0x7f12040e;
    public static final int Full_Name_Required=0x7f12040f;
    public static final int Full_name=0x7f120410;
    public static final int Gallery=0x7f120411;
    public static final int General_Availability=0x7f120412;
    public static final int General_Availability_info=0x7f120413;
    public static final int General_Settings=0x7f120414;
    public static final int Georgia=0x7f120415;
    public static final int Germany=0x7f120416;
    public static final int Get_Started=0x7f120417;
    public static final int Get_Support=0x7f120418;
    public static final int Get_a_code_to_reset_your_password=0x7f120419;
    public static final int Get_a_full_listing_of_all_files_shared_across_your_channels_here=0x7f12041a;
    public static final int Get_connected_with_us=0x7f12041b;
    public static final int Get_started_with_industry_templates_used_by_1000s_of_businesses=0x7f12041c;
    public static final int Given_clients_the_option_to_add_this_person_to_your_workspaces_if=0x7f12041d;
    public static final int Given_external_usera_an_option_to_add_this_person_to_your_conversation=0x7f12041e;
    public static final int Gmail=0x7f12041f;
    public static final int Go_to_Content_Gallery=0x7f120420;
    public static final int Go_to_conversation_settings_or_tap_on_the_More_button_above_to_archive_a_conversation=0x7f120421;
    public static final int Go_to_workspace_settings_to_archive_a_workspace=0x7f120422;
    /**
     * The three Good_ names are ordered Afternoon, Evening, Morning by their first differing
     * letters, 'A' < 'E' < 'M'. Their ids run from 0x7f120423 to 0x7f120425.
     */
    public static final int Good_Afternoon=0x7f120423;
    public static final int Good_Evening=0x7f120424;
    public static final int Good_Morning=0x7f120425;
    public static final int Google_Calendar=0x7f120426;
    public static final int Got_it=0x7f120427;
    public static final int Greece=0x7f120428;
    public static final int Group_Chat=0x7f120429;
    public static final int Group_Conversation=0x7f12042a;
    public static final int Group_Conversation_transferred_to_you=0x7f12042b;
    public static final int Group_Managers=0x7f12042c;
    public static final int Groups_and_Topics=0x7f12042d;
    public static final int Guatemala=0x7f12042e;
    public static final int Guest=0x7f12042f;
    public static final int Guests=0x7f120430;
    public static final int Guests_can_be_added_by_you_to_this_conversation=0x7f120431;
    public static final int Guests_joining_via_the_meeting_link_must_be_admitted_by_the_host=0x7f120432;
    public static final int Help_Center=0x7f120433;
    public static final int Help_Support=0x7f120434;
    public static final int Here_are_pending_invites_that_are_sent_to_clients=0x7f120435;
    public static final int Here_is_meeting_title=0x7f120436;
    public static final int Highlight_Pen=0x7f120437;
    public static final int Hint_Current_Password=0x7f120438;
    public static final int Hint_Enter_Password=0x7f120439;
    public static final int Hint_New_Password=0x7f12043a;
    public static final int Hold_to_Talk=0x7f12043b;
    public static final int Home=0x7f12043c;
    public static final int Home_=0x7f12043d;
    public static final int Honduras=0x7f12043e;
    /**
     * HongKong follows Honduras because the names first differ at their fourth character, 'd'
     * (0x64) versus 'g' (0x67). The capital K plays no part in the ordering.
     */
    public static final int HongKong=0x7f12043f;
    public static final int Host=0x7f120440;
    public static final int Host_Change_Failed=0x7f120441;
    public static final int Host_Change_Failed_msg=0x7f120442;
    public static final int Host_Video_On=0x7f120443;
    public static final int Host_changed=0x7f120444;
    public static final int Hosted_by=0x7f120445;
    public static final int Hungary=0x7f120446;
    public static final int ID_Capture_and_Storage=0x7f120447;
    public static final int ID_Verification=0x7f120448;
    public static final int ID_Verification_Identity_Verification_Screening=0x7f120449;
    public static final int ID_and_Identity_Verification=0x7f12044a;
    public static final int INVITE=0x7f12044b;
    public static final int I_agree=0x7f12044c;
    /**
     * Identifier length has no practical limit in Java source, so a constant may carry a very long
     * name. Its value is still just the next id in the sequence, 0x7f12044d.
     */
    public static final int I_agree_that_the_above_is_the_legally_binding_electronic_representation_of_my_signature_and_initials_By_continuing_I_am_confirming_my_identity_above_and_my_intention_to_sign_this_document_electronically=0x7f12044d;
    public static final int I_m_unavailable=0x7f12044e;
    public static final int I_would_like_to_share_a_meeting_link_with_you=0x7f12044f;
    public static final int I_would_like_to_share_a_meeting_link_with_you_Meeting_link_x_Meeting_ID_x_Meeting_dial_in_x_Local_dial_in_numbers=0x7f120450;
    public static final int I_would_like_to_share_a_meeting_link_with_you_Meeting_link_x_Meeting_Password_Meeting_ID_x_Meeting_dial_in_x_Local_dial_in_numbers_x=0x7f120451;
    public static final int Iceland=0x7f120452;
    public static final int Identity_Verification=0x7f120453;
    public static final int Identity_Verification_assigned_to_you_title=0x7f120454;
    public static final int Identity_verification_has_been_temporarily_disabled_for_security_reasons=0x7f120455;
    public static final int If_action_is_ready_you_ll_see_assignees_here=0x7f120456;
    public static final int If_an_end_date_is_selected_Out_of_Office_will_automatically_turn_off_after_that_date=0x7f120457;
    public static final int If_enabled_a_file_reviewer_will_be_required_to_review_the_files_that_are_uploaded=0x7f120458;
    public static final int If_enabled_all_attachments_must_be_opened_by_the_assignee_before_acknowledging=0x7f120459;
    public static final int If_enabled_this_action_can_be_completed_in_parallel_with_the_previous_action_in_the_flow=0x7f12045a;
    public static final int If_you_disconnect_we_will_not_be_able_to_check_your_availability_on_this_calendar_anymore=0x7f12045b;
    public static final int If_you_need_assistance_during_this_time_you_can_add_x_to_this_conversation=0x7f12045c;
    public static final int If_you_think_it_was_a_mistake_please_contact_the_host=0x7f12045d;
    public static final int Im_currently_out_of_office=0x7f12045e;
    public static final int Im_on_my_way=0x7f12045f;
    public static final int Im_on_my_way_quotes=0x7f120460;
    public static final int Image=0x7f120461;
    public static final int Image_File=0x7f120462;
    public static final int Image_Size_Too_Samll=0x7f120463;
    public static final int Image_with_Annotation=0x7f120464;
    public static final int Image_without_Annotation=0x7f120465;
    public static final int Import_from_Contacts=0x7f120466;
    public static final int Importing_is_in_progress_Large_files_or_slow_network_connection_may_cause_longer_time_to_complete_this_operation=0x7f120467;
    public static final int In_Progress=0x7f120468;
    public static final int In_context_x=0x7f120469;
    public static final int In_progress_=0x7f12046a;
    public static final int Inbox_from_x=0x7f12046b;
    public static final int Include_Error_Report=0x7f12046c;
    public static final int Incompleted_fields=0x7f12046d;
    public static final int Incompleted_fields_message=0x7f12046e;
    public static final int Incorrect_Email_Or_Password=0x7f12046f;
    public static final int Incorrect_meeting_password=0x7f120470;
    public static final int Incorrect_phone_number_or_password=0x7f120471;
    public static final int Incorrect_verification_code_Please_try_again=0x7f120472;
    public static final int India=0x7f120473;
    public static final int Indonesia=0x7f120474;
    public static final int Info=0x7f120475;
    public static final int Initial_Information=0x7f120476;
    public static final int Initials=0x7f120477;
    public static final int Inputs=0x7f120478;
    public static final int Insert=0x7f120479;
    public static final int Integrations=0x7f12047a;
    public static final int Internal_User=0x7f12047b;
    public static final int Internal_Users=0x7f12047c;
    public static final int Invalid_AI_Prepare_Agent_Please_select_another_assignee=0x7f12047d;
    public static final int Invalid_Link=0x7f12047e;
    public static final int Invalid_QR_Code=0x7f12047f;
    /**
     * Invalid_QR_Code (0x7f12047f) and Invalid_QR_code (0x7f120480) are distinct constants. The
     * same case-only split appears with Invalid_Link and Invalid_link, and with
     * Invite_via_Phone_Number and Invite_via_phone_number, and each pair resolves to two different
     * resources.
     */
    public static final int Invalid_QR_code=0x7f120480;
    public static final int Invalid_Time=0x7f120481;
    public static final int Invalid_URL_or_page_doesnt_exist=0x7f120482;
    public static final int Invalid_data=0x7f120483;
    public static final int Invalid_link=0x7f120484;
    public static final int Invalid_meeting_host=0x7f120485;
    public static final int Invalid_offset_unable_to_proceed=0x7f120486;
    public static final int Invitation_Accepted=0x7f120487;
    public static final int Invitation_Declined=0x7f120488;
    public static final int Invitation_has_been_sent=0x7f120489;
    public static final int Invitation_resent=0x7f12048a;
    public static final int Invitation_sent=0x7f12048b;
    public static final int Invitation_successfully_sent=0x7f12048c;
    public static final int Invite=0x7f12048d;
    public static final int Invite_Attendees=0x7f12048e;
    public static final int Invite_Link=0x7f12048f;
    public static final int Invite_Members=0x7f120490;
    public static final int Invite_New_External_User=0x7f120491;
    public static final int Invite_Participants=0x7f120492;
    public static final int Invite_Sent=0x7f120493;
    public static final int Invite_again=0x7f120494;
    public static final int Invite_successfully_sent=0x7f120495;
    public static final int Invite_to_chat=0x7f120496;
    public static final int Invite_via_Email_Address=0x7f120497;
    public static final int Invite_via_Phone_Number=0x7f120498;
    public static final int Invite_via_email=0x7f120499;
    public static final int Invite_via_phone_number=0x7f12049a;
    public static final int Invited=0x7f12049b;
    public static final int Ireland=0x7f12049c;
    public static final int Israel=0x7f12049d;
    public static final int Italy=0x7f12049e;
    public static final int Its_your_turn=0x7f12049f;
    public static final int Japan=0x7f1204a0;
    public static final int Job_Title=0x7f1204a1;
    public static final int Join=0x7f1204a2;
    public static final int Join_Failed=0x7f1204a3;
    public static final int Join_Meet=0x7f1204a4;
    public static final int Join_Meet_failed_Please_check_Meet_ID_and_try_again=0x7f1204a5;
    public static final int Join_Now=0x7f1204a6;
    /**
     * Join_X_on_Moxo sorts after Join_Now because 'X' (0x58) is higher than 'N' (0x4e). It still
     * comes before Join_a_portal_to_get_started because every uppercase letter is lower than 'a'.
     */
    public static final int Join_X_on_Moxo=0x7f1204a7;
    public static final int Join_a_portal_to_get_started=0x7f1204a8;
    public static final int Join_the_rest_of_your_team_at_x_on_y=0x7f1204a9;
    public static final int Join_the_rest_of_your_team_on_the_x_Portal=0x7f1204aa;
    public static final int Join_workspace=0x7f1204ab;
    public static final int Join_x_on_the_y_Portal=0x7f1204ac;
    public static final int Join_x_on_y=0x7f1204ad;
    public static final int Joined=0x7f1204ae;
    public static final int Joining=0x7f1204af;
    public static final int Jordan=0x7f1204b0;
    public static final int Jumio_Client_ID_Description=0x7f1204b1;
    public static final int Jumio_Workflow1_Description=0x7f1204b2;
    public static final int Jumio_Workflow2_Description=0x7f1204b3;
    /**
     * Workflow32 comes before Workflow3_ because the names first differ at the character after
     * "3", where '2' (0x32) is lower than '_' (0x5f). Workflow1 and Workflow2 come earlier still,
     * so the order is plain code-point order, not numeric order.
     */
    public static final int Jumio_Workflow32_Description=0x7f1204b4;
    public static final int Jumio_Workflow3_Description=0x7f1204b5;
    public static final int Jumio_consent=0x7f1204b6;
    public static final int Jump=0x7f1204b7;
    public static final int Jump_to_conversation=0x7f1204b8;
    public static final int Kazakhstan=0x7f1204b9;
    public static final int Kenya=0x7f1204ba;
    public static final int Kosovo=0x7f1204bb;
    public static final int Kuwait=0x7f1204bc;
    /**
     * LSM is the first L name. Its entry index 0x04bd is 4 * 256 + 11 * 16 + 13 = 1213, which is
     * 395 past the first entry. The uppercase-before-lowercase rule again places it ahead of
     * Label_File_Created.
     */
    public static final int LSM=0x7f1204bd;
    public static final int Label_File_Created=0x7f1204be;
    public static final int Label_File_Modified=0x7f1204bf;
    public static final int Label_File_Type=0x7f1204c0;
    public static final int Label_File_Uploaded_by=0x7f1204c1;
    public static final int Label_Folder=0x7f1204c2;
    public static final int Label_Special_Hours=0x7f1204c3;
    public static final int Last_Feed_Deleted_Transaction=0x7f1204c4;
    public static final int Last_Modified=0x7f1204c5;
    public static final int Last_active_x=0x7f1204c6;
    /**
     * Last constant, with entry index 0x04c7 = 1223. From 818 to 1223 inclusive is 1223 - 818 + 1
     * = 406 ids, one per field, with no gaps or repeats. Because the values are consecutive, a
     * name inserted in sorted position has no free value unless every later constant is
     * renumbered, and two constants sharing one value would resolve to the same resource.
     */
    public static final int Last_active_xd_ago=0x7f1204c7;
}
