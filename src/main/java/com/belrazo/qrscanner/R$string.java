/*
 * Declares int constants that name Android string resources, one per field, of the kind passed to
 * Resources.getString(int) or Context.getString(int). No code runs here: each field is a static
 * final compile-time constant, so javac copies its value into every class that reads it, and
 * callers only see a changed value once they are rebuilt too. All values share the upper half
 * 0x7f14 and rise down the list in the same order as the field names sorted by character code.
 * Some steps between neighbours are larger than one, so an ID must always be taken from its field
 * and never computed from another.
 */
package com.belrazo.qrscanner;

/**
 * The dollar sign is a legal Java identifier character, so R$string is an ordinary class name that
 * callers write exactly as shown; the class is final, declares no methods and holds no instance
 * state, only the static constants below.
 */
public final class R$string {
    /**
     * Worked value: 0x7f14097f is 2132019583 in decimal, since 0x7f140000 is 2132017152 and 0x97f
     * is 2431; the leading hex digit 7 keeps the sign bit clear, so this and every later constant
     * here is a positive int.
     */
    public static final int Unable_to_connect=0x7f14097f;
    /**
     * Neighbouring values differ by one here, 0x7f14097f then 0x7f140980, with the low byte
     * carrying from 0x7f to 0x80 as plain addition; nothing about that carry marks a new group.
     */
    public static final int Unable_to_create=0x7f140980;
    public static final int Unable_to_delete=0x7f140981;
    public static final int Unable_to_edit=0x7f140982;
    public static final int Unable_to_edit_msg=0x7f140983;
    public static final int Unable_to_establish_a_connection=0x7f140984;
    public static final int Unable_to_invite=0x7f140985;
    public static final int Unable_to_load_Retry=0x7f140986;
    public static final int Unable_to_make_the_call_Another_meet_is_in_progress=0x7f140987;
    public static final int Unable_to_make_the_call_Please_try_again_later=0x7f140988;
    public static final int Unable_to_mark_as_completed=0x7f140989;
    public static final int Unable_to_prepare=0x7f14098a;
    public static final int Unable_to_reassign=0x7f14098b;
    public static final int Unable_to_remove=0x7f14098c;
    public static final int Unable_to_remove_link_preview=0x7f14098d;
    public static final int Unable_to_remove_step_msg=0x7f14098e;
    public static final int Unable_to_save=0x7f14098f;
    public static final int Unable_to_select=0x7f140990;
    public static final int Unable_to_share_files_while_co_browsing=0x7f140991;
    public static final int Unable_to_share_screen_while_co_browsing=0x7f140992;
    public static final int Unable_to_start=0x7f140993;
    public static final int Unable_to_upload_files=0x7f140994;
    public static final int Unable_to_upload_files_msg=0x7f140995;
    public static final int Unable_to_use_the_template=0x7f140996;
    /**
     * Unarchive_Conversation follows every Unable_ name because its third letter 'a' then 'r'
     * sorts after 'a' then 'b'; its value 0x7f140997 continues the run from 0x7f140996 above.
     */
    public static final int Unarchive_Conversation=0x7f140997;
    public static final int Unarchive_it_for_all_members=0x7f140998;
    public static final int Unarchive_it_for_yourself=0x7f140999;
    public static final int Unassigned=0x7f14099a;
    public static final int Unavailable=0x7f14099b;
    public static final int Uncheck=0x7f14099c;
    /**
     * Order follows spelling only, not meaning: these three sit between Uncheck and Unknown
     * because "Unit" falls between "Unch" and "Unkn", and the value itself carries no category.
     */
    public static final int United_Arab_Emirates=0x7f14099d;
    public static final int United_Kingdom=0x7f14099e;
    public static final int United_States_of_America=0x7f14099f;
    public static final int Unknown=0x7f1409a0;
    public static final int Unlabel_to_join_the_audio_Please_check_your_network=0x7f1409a1;
    public static final int Unlabel_to_join_the_audio_Please_rejoin_the_audio=0x7f1409a2;
    /**
     * Unmute is 0x7f1409a4, two above the 0x7f1409a2 of the line before, the first place in this
     * list where consecutive fields are not one apart.
     */
    public static final int Unmute=0x7f1409a4;
    public static final int Unread=0x7f1409a5;
    public static final int Unselect=0x7f1409a6;
    public static final int Unsupported_file_format=0x7f1409a7;
    public static final int Unsupported_file_format_unable_to_proceed=0x7f1409a8;
    public static final int Until_x=0x7f1409a9;
    public static final int Up_Next=0x7f1409aa;
    public static final int Upcoming_Meetings=0x7f1409ab;
    public static final int Upcoming_and_ongoing=0x7f1409ac;
    public static final int Update_Version=0x7f1409ad;
    public static final int Update_app_to_view_this_message=0x7f1409ae;
    public static final int Update_date=0x7f1409af;
    public static final int Update_in_progress=0x7f1409b0;
    public static final int Update_recurring_meeting=0x7f1409b1;
    /**
     * A trailing underscore is part of the identifier, so names such as Updated_a_note_ and
     * Uploaded_by_ must be written exactly as declared; the same name without the underscore
     * matches no field here and fails to compile.
     */
    public static final int Updated_a_note_=0x7f1409b2;
    public static final int Upload_Files=0x7f1409b3;
    public static final int Upload_Files_to_a_Specific_Folder=0x7f1409b4;
    public static final int Upload_Progress=0x7f1409b5;
    public static final int Upload_documents_set_anchor_tags_set_assignees=0x7f1409b6;
    public static final int Upload_file_size_limitation_alert_info=0x7f1409b7;
    public static final int Upload_files_to_prepare_envelope=0x7f1409b8;
    public static final int Uploaded_by_=0x7f1409b9;
    public static final int Uploader=0x7f1409ba;
    public static final int Uploaders=0x7f1409bb;
    public static final int Uruguay=0x7f1409bc;
    /**
     * Use is a prefix of Use_a_Template and so sorts first; the step from 0x7f1409bd to 0x7f1409bf
     * on the next line is two.
     */
    public static final int Use=0x7f1409bd;
    public static final int Use_a_Template=0x7f1409bf;
    public static final int Use_email_address_instead=0x7f1409c0;
    public static final int Use_phone_number_instead=0x7f1409c1;
    public static final int Use_x_or_more_characters=0x7f1409c2;
    public static final int User_Deactivated=0x7f1409c3;
    public static final int User_Deleted=0x7f1409c4;
    public static final int User_ID=0x7f1409c5;
    /**
     * This name and the one below differ only by a final underscore yet are separate fields,
     * 0x7f1409c6 and 0x7f1409c7; a one-character slip in a caller compiles and silently selects
     * the other resource.
     */
    public static final int User_completed_the_preparation=0x7f1409c6;
    public static final int User_completed_the_preparation_=0x7f1409c7;
    public static final int User_completed_the_preparation_for_action=0x7f1409c8;
    public static final int User_completed_the_preparation_for_this_type=0x7f1409c9;
    public static final int User_declined_the_request_from_User_email_to_join_this_workspace=0x7f1409ca;
    public static final int User_declined_the_request_from_User_to_join_this_workspace=0x7f1409cb;
    public static final int User_email_requested_to_join=0x7f1409cc;
    public static final int User_has_requested_to_join=0x7f1409cd;
    public static final int User_made_a_decision=0x7f1409ce;
    public static final int User_made_a_decision_for_action=0x7f1409cf;
    public static final int User_made_a_decision_result=0x7f1409d0;
    public static final int User_made_a_decision_title=0x7f1409d1;
    public static final int User_not_in_conversation=0x7f1409d2;
    public static final int User_requested_to_join_the_workspace=0x7f1409d3;
    public static final int Username=0x7f1409d4;
    public static final int Users_need_to_be_added_to_your_contacts_before_appearing_here=0x7f1409d5;
    /**
     * Verification is 0x7f1409d7, two above the 0x7f1409d5 on the line before, and Video_File
     * below steps by two again to 0x7f1409d9.
     */
    public static final int Verification=0x7f1409d7;
    public static final int Video_File=0x7f1409d9;
    public static final int Video_On=0x7f1409da;
    public static final int Vietnam=0x7f1409db;
    public static final int View=0x7f1409dc;
    /**
     * The three View_All names show the ordering rule: the bare prefix first, then uppercase 'T'
     * (0x54) before lowercase 'x' (0x78), giving 0x7f1409dd, 0x7f1409de and 0x7f1409df.
     */
    public static final int View_All=0x7f1409dd;
    public static final int View_All_Thumbnail=0x7f1409de;
    public static final int View_All_x=0x7f1409df;
    public static final int View_Archived_Workspaces=0x7f1409e0;
    public static final int View_Clients=0x7f1409e1;
    public static final int View_Completed=0x7f1409e2;
    public static final int View_Detail=0x7f1409e3;
    public static final int View_Main_Flow=0x7f1409e4;
    public static final int View_Members=0x7f1409e5;
    /**
     * View_More here and View_more further down are distinct identifiers because Java names are
     * case-sensitive; they hold 0x7f1409e6 and 0x7f1409ef and cannot stand in for each other.
     */
    public static final int View_More=0x7f1409e6;
    public static final int View_Office_Hours=0x7f1409e7;
    public static final int View_Privacy_Notice=0x7f1409e8;
    public static final int View_Profile=0x7f1409e9;
    public static final int View_QR_Code=0x7f1409ea;
    public static final int View_Terms_and_Policies=0x7f1409eb;
    public static final int View_Transaction_History=0x7f1409ec;
    public static final int View_and_track_the_progress_of_all_your_actions_from_here=0x7f1409ed;
    /**
     * View_in_Timeline sorts after every View_ name whose next letter is uppercase, since
     * lowercase letters have higher character codes; the same holds for View_more and
     * View_office_hours below it.
     */
    public static final int View_in_Timeline=0x7f1409ee;
    public static final int View_more=0x7f1409ef;
    public static final int View_office_hours=0x7f1409f0;
    public static final int View_terms_policies=0x7f1409f1;
    public static final int Viewers=0x7f1409f2;
    public static final int Viewers_x=0x7f1409f3;
    /**
     * Virtual_Backgrounds and Virtual_backgrounds are a case pair: 'B' (0x42) precedes 'b' (0x62),
     * so the capitalised one gets the lower value, 0x7f1409f4 against 0x7f1409f5.
     */
    public static final int Virtual_Backgrounds=0x7f1409f4;
    public static final int Virtual_backgrounds=0x7f1409f5;
    public static final int Visible_to_you_only=0x7f1409f6;
    public static final int Voice_Message=0x7f1409f7;
    /**
     * A field named Void is legal even though java.lang.Void exists; where a simple name could
     * mean either a variable or a type, Java chooses the variable, and outside this class the
     * field is reached as R$string.Void.
     */
    public static final int Void=0x7f1409f8;
    /**
     * WAIT_FOR_AGENT comes before Wait because uppercase 'A' (0x41) sorts ahead of lowercase 'a'
     * (0x61) in the second character.
     */
    public static final int WAIT_FOR_AGENT=0x7f1409f9;
    public static final int Wait=0x7f1409fa;
    /**
     * Wait_Until precedes the Wait_action names for the same reason, 'U' being 0x55 and 'a' 0x61.
     */
    public static final int Wait_Until=0x7f1409fb;
    public static final int Wait_action=0x7f1409fc;
    /**
     * In this group of three each name is a prefix of the next, and a prefix sorts first, so the
     * values run 0x7f1409fd, 0x7f1409fe, 0x7f1409ff.
     */
    public static final int Wait_action_completed=0x7f1409fd;
    public static final int Wait_action_completed_=0x7f1409fe;
    public static final int Wait_action_completed_title=0x7f1409ff;
    /**
     * The low half rolls over from 0x09ff to 0x0a00 here, still exactly one more than the line
     * before, so the change of the third hex digit is ordinary carrying.
     */
    public static final int Wait_action_due_now=0x7f140a00;
    public static final int Wait_action_due_on_date=0x7f140a01;
    public static final int Wait_action_due_on_date_=0x7f140a02;
    public static final int Wait_action_due_on_date_title=0x7f140a03;
    public static final int Wait_action_due_soon=0x7f140a04;
    public static final int Wait_action_due_today=0x7f140a05;
    public static final int Wait_action_due_today_=0x7f140a06;
    public static final int Wait_action_due_today_title=0x7f140a07;
    public static final int Wait_action_overdue=0x7f140a08;
    /**
     * Waiting and Waiting_ are two fields told apart only by the underscore, with values
     * 0x7f140a09 and 0x7f140a0a.
     */
    public static final int Waiting=0x7f140a09;
    public static final int Waiting_=0x7f140a0a;
    /**
     * Waiting_Room, then the Waiting_To names, then the lowercase Waiting_for names: 'R' (0x52)
     * before 'T' (0x54), and both before 'f' (0x66).
     */
    public static final int Waiting_Room=0x7f140a0b;
    public static final int Waiting_To_Prepare=0x7f140a0c;
    public static final int Waiting_To_Sign=0x7f140a0d;
    public static final int Waiting_To_Upload=0x7f140a0e;
    public static final int Waiting_for_Client_to_Join=0x7f140a0f;
    public static final int Waiting_for_agent=0x7f140a10;
    public static final int Waiting_for_approval=0x7f140a11;
    public static final int Waiting_for_your_approval=0x7f140a12;
    public static final int Waiting_on_your_input=0x7f140a13;
    public static final int Waiting_room_recommended=0x7f140a14;
    /**
     * Another step of two, from 0x7f140a14 to 0x7f140a16.
     */
    public static final int Warning_Failed_Since_Others_Is_Sharing=0x7f140a16;
    public static final int Warning_Stop_Others_Sharing=0x7f140a17;
    public static final int Warning_update_recurring_meet=0x7f140a18;
    public static final int We_are_currently_closed=0x7f140a19;
    public static final int We_could_not_recognize_this_link=0x7f140a1a;
    /**
     * Step of two again, 0x7f140a1a to 0x7f140a1c, and the next line continues by one.
     */
    public static final int We_couldnt_remove_the_link_preview_but_retrying_may_solve_the_issue=0x7f140a1c;
    public static final int We_dont_accept_files_larger_than=0x7f140a1d;
    public static final int We_dont_accept_x_files_larger_than_y=0x7f140a1e;
    public static final int We_encountered_an_error_during_co_browsing_Please_try_again=0x7f140a1f;
    /**
     * Values go 0x7f140a1f, 0x7f140a21, 0x7f140a24, steps of two then three on consecutive lines.
     */
    public static final int We_just_sent_a_verification_code_to_your_email=0x7f140a21;
    public static final int We_re_not_sure_what_happened_but_retrying_may_solve_the_issue=0x7f140a24;
    public static final int We_recommend_using_a_png_or_jpg_image_that=0x7f140a25;
    public static final int We_ve_collected_all_the_files_shared_across_your_channels_so_you_can_get_an_overview=0x7f140a26;
    public static final int We_were_not_able_to_complete_your_search=0x7f140a27;
    public static final int We_were_unable_to_read_or_recognize_this_QR_code=0x7f140a28;
    public static final int We_were_unable_to_recognize_the_QR_code=0x7f140a29;
    public static final int We_were_unable_to_recognize_the_link=0x7f140a2a;
    public static final int We_were_unable_to_send_this_invitation_please_try_again=0x7f140a2b;
    public static final int We_were_unable_to_start_co_browsing_Please_try_again=0x7f140a2c;
    /**
     * From 0x7f140a2c this goes to 0x7f140a2e, and the next line to 0x7f140a31, a step of three.
     */
    public static final int We_will_get_back_to_you_via_email=0x7f140a2e;
    public static final int Web_App=0x7f140a31;
    public static final int Web_Page=0x7f140a32;
    public static final int Webpage_To_Co_Browse=0x7f140a33;
    public static final int Wednesday=0x7f140a34;
    public static final int Week=0x7f140a35;
    public static final int Weekly=0x7f140a36;
    public static final int Welcome_Message=0x7f140a37;
    public static final int Welcome_Thank_you_for_accepting_my_invitation=0x7f140a38;
    /**
     * The jump from 0x7f140a38 to 0x7f140a3d is five, the widest gap so far between adjacent
     * fields.
     */
    public static final int Weve_moved_requests_here_and_assigned_you_a_dedicated_team_above_for_support=0x7f140a3d;
    public static final int Weve_organized_all_your_esign_documents_approvals_etc_here_so_you_can_get_an_overview_of_their_progress=0x7f140a3e;
    /**
     * 0x7f140a3e to 0x7f140a41 is a step of three.
     */
    public static final int When_people_mention_you_you_will_see_it_here=0x7f140a41;
    public static final int When_things_are_assigned_to_you_and_need_action_you_ll_see_them_here=0x7f140a42;
    /**
     * Java sets no length limit on identifiers, so this long name compiles as written; the class
     * file stores names as constant pool strings of at most 65535 bytes, which this one is far
     * below.
     */
    public static final int When_turned_on_files_will_be_automatically_uploaded_to_the_specified_folder_If_the_folder_doesnt_exist_it_will_be_created=0x7f140a43;
    public static final int When_turned_on_the_signed_file_will_be_automatically_uploaded_to_the_specified_folder_If_the_folder_doesnt_exist_it_will_be_created=0x7f140a44;
    public static final int Whiteboard=0x7f140a45;
    public static final int Who_needs_to_acknowledge=0x7f140a46;
    public static final int Who_needs_to_approve=0x7f140a47;
    public static final int Who_needs_to_complete_this=0x7f140a48;
    public static final int Who_needs_to_fill_this_PDF_form=0x7f140a49;
    public static final int Who_needs_to_prepare=0x7f140a4a;
    public static final int Who_needs_to_review_this=0x7f140a4b;
    public static final int Who_needs_to_sign=0x7f140a4c;
    public static final int Who_needs_to_upload_this=0x7f140a4d;
    public static final int Who_needs_to_work_on_this=0x7f140a4e;
    public static final int Who_will_receive_a_copy=0x7f140a4f;
    public static final int Who_will_take_action_in_shadow_flow=0x7f140a50;
    /**
     * Will_Be_Added_As_Individual_Conversation_Member sorts before Will_be_prepared_by since 'B'
     * (0x42) is below 'b' (0x62).
     */
    public static final int Will_Be_Added_As_Individual_Conversation_Member=0x7f140a51;
    public static final int Will_be_prepared_by=0x7f140a52;
    public static final int Will_be_reviewed_by=0x7f140a53;
    public static final int Work=0x7f140a54;
    public static final int Work_phone=0x7f140a55;
    /**
     * The Workspace_ names with an uppercase next letter, ending at Workspace_Variables, all come
     * before Workspace_archived and the other lowercase ones.
     */
    public static final int Workspace_Action_Status=0x7f140a56;
    public static final int Workspace_Due_Date=0x7f140a57;
    public static final int Workspace_Link=0x7f140a58;
    public static final int Workspace_Members=0x7f140a59;
    public static final int Workspace_Reminders=0x7f140a5a;
    public static final int Workspace_Status=0x7f140a5b;
    public static final int Workspace_Template=0x7f140a5c;
    public static final int Workspace_Templates=0x7f140a5d;
    public static final int Workspace_Variables=0x7f140a5e;
    public static final int Workspace_archived=0x7f140a5f;
    /**
     * Workspace_due_on_date and Workspace_due_on_date_ are again a pair differing by one trailing
     * underscore, 0x7f140a60 and 0x7f140a61.
     */
    public static final int Workspace_due_on_date=0x7f140a60;
    public static final int Workspace_due_on_date_=0x7f140a61;
    public static final int Workspace_due_soon=0x7f140a62;
    public static final int Workspace_due_today=0x7f140a63;
    public static final int Workspace_due_today_=0x7f140a64;
    public static final int Workspace_has_been_deactivated=0x7f140a65;
    public static final int Workspace_invitation_text=0x7f140a66;
    public static final int Workspace_overdue=0x7f140a67;
    public static final int Workspace_owner=0x7f140a68;
    public static final int Workspace_unarchived=0x7f140a69;
    public static final int Workspace_variables_saved=0x7f140a6a;
    public static final int Workspace_x=0x7f140a6b;
    public static final int Workspaces=0x7f140a6c;
    /**
     * 0x7f140a6c to 0x7f140a6e is a step of two.
     */
    public static final int Write_a_comment=0x7f140a6e;
    public static final int Write_a_reply=0x7f140a6f;
    /**
     * X_Axis_Offset precedes X_entered_waiting_room because 'A' is below 'e'.
     */
    public static final int X_Axis_Offset=0x7f140a70;
    public static final int X_entered_waiting_room=0x7f140a71;
    public static final int X_is_away_right_now_and_may_not_be_able_to_respond=0x7f140a72;
    public static final int X_is_currently_out_of_office_if_you_have_any_urgent_issues_feel_free_to_chat_with_Y=0x7f140a73;
    /**
     * YES, YOUR_STEP, YOUR_TURN, Y_Axis_Offset, Yes: at the second character 'E' and 'O' (0x45,
     * 0x4F) come before '_' (0x5F), which comes before 'e' (0x65), so the underscore name falls
     * between the uppercase and lowercase ones.
     */
    public static final int YES=0x7f140a74;
    public static final int YOUR_STEP=0x7f140a75;
    public static final int YOUR_TURN=0x7f140a76;
    public static final int Y_Axis_Offset=0x7f140a77;
    public static final int Yes=0x7f140a78;
    public static final int Yes_Continue=0x7f140a79;
    public static final int Yesterday=0x7f140a7a;
    public static final int You=0x7f140a7b;
    public static final int You_Cannot_Remove_Yourself_From_The_Conversation=0x7f140a7c;
    public static final int You_Cant_Stop_The_Screen_Sharing_As_You_Are_Not_Host=0x7f140a7d;
    /**
     * 0x7f140a7d to 0x7f140a7f is a step of two.
     */
    public static final int You_archived_this_conversation=0x7f140a7f;
    public static final int You_are_about_to_call_back=0x7f140a80;
    public static final int You_are_about_to_make_a_call=0x7f140a81;
    /**
     * Two steps of two in a row follow: 0x7f140a81 to 0x7f140a83, then 0x7f140a85.
     */
    public static final int You_are_already_logged_in=0x7f140a83;
    public static final int You_are_connected=0x7f140a85;
    public static final int You_are_connected_with_our_live_support=0x7f140a86;
    public static final int You_are_controlling_cobrowsing=0x7f140a87;
    public static final int You_are_invited_to_a_meet=0x7f140a88;
    public static final int You_are_now_a_manager=0x7f140a89;
    public static final int You_are_sharing_your_screen=0x7f140a8a;
    /**
     * 0x7f140a8a to 0x7f140a8c is a step of two.
     */
    public static final int You_are_unable_to_customize_your_status=0x7f140a8c;
    public static final int You_are_unable_to_customize_your_status_while_in_a_meeting=0x7f140a8d;
    public static final int You_are_unable_to_reopen_it_once_marked_as_complete_Are_you_sure_you_want_to_continue=0x7f140a8e;
    public static final int You_can_customize_your_default_welcome_message_in_settings=0x7f140a8f;
    public static final int You_can_not_set_overlapping_hours_Please_adjust_the_periods_before_saving=0x7f140a90;
    public static final int You_can_only_pin_up_to_d_workspaces=0x7f140a91;
    public static final int You_can_only_send_messages_when_all_users_are_in_the_conversation=0x7f140a92;
    public static final int You_can_optionally_connect_via_social_when_inviting_a_new_client=0x7f140a93;
    public static final int You_can_turn_on_off_the_cover_page_on_the_profile_settings=0x7f140a94;
    public static final int You_can_wait_for_an_agent_to_become_available_or_cancel_your_reques_and_try_again_later=0x7f140a95;
    public static final int You_cannot_delete_this_folder_as_it_contains_files_in_it=0x7f140a96;
    public static final int You_cannot_undo_this_action=0x7f140a97;
    public static final int You_cant_share_files_while_another_participant_is_file_sharing=0x7f140a98;
    public static final int You_cant_share_files_while_another_participant_is_screen_sharing=0x7f140a99;
    public static final int You_cant_share_your_screen_while_another_participant_is_file_sharing=0x7f140a9a;
    public static final int You_cant_share_your_screen_while_another_participant_is_screen_sharing=0x7f140a9b;
    public static final int You_cant_upload_files_while_another_participant_is_file_sharing=0x7f140a9c;
    public static final int You_cant_upload_files_while_another_participant_is_screen_sharing=0x7f140a9d;
    public static final int You_completed_the_preparation=0x7f140a9e;
    public static final int You_do_not_have_required_privileges_to_change_copy_or_share_the_binder=0x7f140a9f;
    /**
     * 0x7f140a9f to 0x7f140aa2 is a step of three.
     */
    public static final int You_dont_have_any_contacts_yet_=0x7f140aa2;
    public static final int You_have_a_document_annotation=0x7f140aa3;
    public static final int You_have_a_new_document=0x7f140aa4;
    public static final int You_have_a_new_meet_invite=0x7f140aa5;
    public static final int You_have_a_todo_assigned=0x7f140aa6;
    public static final int You_have_a_todo_due=0x7f140aa7;
    public static final int You_have_a_todo_reminder=0x7f140aa8;
    public static final int You_have_a_todo_update=0x7f140aa9;
    public static final int You_have_items_to_fill_in=0x7f140aaa;
    public static final int You_have_logged_out_of_brand_name=0x7f140aab;
    public static final int You_have_reached_the_limit_on_the_number_of_pages_allowed_in_a_binder=0x7f140aac;
    public static final int You_have_reached_the_limit_on_upload_size_allowed_for_this_account=0x7f140aad;
    public static final int You_have_received_a_video_clip=0x7f140aae;
    public static final int You_have_received_an_image=0x7f140aaf;
    public static final int You_have_set_a_due_date=0x7f140ab0;
    public static final int You_may_have_denied_x_to_access_to_your_y=0x7f140ab1;
    /**
     * 0x7f140ab1 to 0x7f140ab3, then 0x7f140ab4 to 0x7f140ab7 two lines down, steps of two and
     * three.
     */
    public static final int You_must_review_the_following_items_before_proceeding=0x7f140ab3;
    public static final int You_need_to_go_to_the_web_for_edit_to_get_action_ready=0x7f140ab4;
    public static final int You_re_All_Done=0x7f140ab7;
    public static final int You_re_all_clear=0x7f140ab8;
    /**
     * 0x7f140ab8 to 0x7f140aba is a step of two.
     */
    public static final int You_ve_already_add_of_your_contacts=0x7f140aba;
    public static final int You_ve_already_added_the_maximum_number_of_assignees_d_d=0x7f140abb;
    public static final int You_ve_already_added_this_client_group_as_a_assignee=0x7f140abc;
    public static final int You_ve_already_added_this_client_group_as_a_viewer=0x7f140abd;
    public static final int You_ve_already_added_this_team_as_a_assignee=0x7f140abe;
    public static final int You_ve_already_added_this_team_as_a_viewer=0x7f140abf;
    public static final int You_ve_already_added_this_user_as_a_assignee=0x7f140ac0;
    public static final int You_ve_already_added_this_user_as_a_viewer=0x7f140ac1;
    public static final int You_were_added_to_a_team=0x7f140ac2;
    /**
     * 0x7f140ac2 to 0x7f140ac4 is a step of two.
     */
    public static final int You_will_be_this_shadow_flow_creator=0x7f140ac4;
    public static final int You_will_need_to_be_invited=0x7f140ac5;
    public static final int You_wont_be_able_to_recover=0x7f140ac6;
    public static final int You_wont_be_able_to_recover_it_once_deleted=0x7f140ac7;
    public static final int Youll_be_added_as_the_assignee_for_unassigned_roles=0x7f140ac8;
    public static final int Youll_need_to_update_this_application_before_continuing=0x7f140ac9;
    /**
     * The Your_ names with an uppercase next letter, Your_Feed to Your_Turn, come before
     * Your_account and the other lowercase ones.
     */
    public static final int Your_Feed=0x7f140aca;
    public static final int Your_Flows=0x7f140acb;
    public static final int Your_Inbox=0x7f140acc;
    public static final int Your_Name=0x7f140acd;
    /**
     * 0x7f140acd to 0x7f140acf is a step of two.
     */
    public static final int Your_QR_Code=0x7f140acf;
    public static final int Your_RM=0x7f140ad0;
    public static final int Your_Team=0x7f140ad1;
    public static final int Your_Turn=0x7f140ad2;
    public static final int Your_account_has_been_successfully_deleted_for_x=0x7f140ad3;
    public static final int Your_current_email_address_is=0x7f140ad4;
    public static final int Your_current_phone_number_is=0x7f140ad5;
    public static final int Your_highlights=0x7f140ad6;
    /**
     * 0x7f140ad6 to 0x7f140ad8 is a step of two, and 0x7f140adc to 0x7f140ade follows shortly
     * after.
     */
    public static final int Your_meeting_accepted=0x7f140ad8;
    public static final int Your_meeting_cancelled=0x7f140ad9;
    public static final int Your_meeting_declined=0x7f140ada;
    public static final int Your_meeting_updated=0x7f140adb;
    public static final int Your_microphone_is_muted=0x7f140adc;
    public static final int Your_organization_only_allows_the_following_file_types_to_be_shared=0x7f140ade;
    public static final int Your_organization_requires_this_security_configuration=0x7f140adf;
    public static final int Your_password_was_successfully_updated=0x7f140ae0;
    public static final int Your_portal_is_no_longer_active=0x7f140ae1;
    public static final int Your_request_has_timed_out_Please_try_again_later=0x7f140ae2;
    public static final int Your_session_expired_due_to_inactivity_You_ll_have_to_verify_your_account_again=0x7f140ae3;
    public static final int Your_status_will_automatically_update_to_Out_of_Office_every_weekend_=0x7f140ae4;
    public static final int Your_turn_to_sign=0x7f140ae5;
    public static final int Your_version_of_the_app_doesnt_support_this_message_type_Please_update_to_the_latest_version=0x7f140ae6;
    public static final int Your_will_receive_a_copy_by_e_mail=0x7f140ae7;
    /**
     * Youre_Up_To_Date precedes Youre_done because 'U' is below 'd', and Youre_done precedes
     * Youre_done_ as its prefix.
     */
    public static final int Youre_Up_To_Date=0x7f140ae8;
    public static final int Youre_done=0x7f140ae9;
    public static final int Youre_done_=0x7f140aea;
    public static final int Youve_already_added_all_distribution_lists=0x7f140aeb;
    public static final int Youve_already_added_all_the_bots=0x7f140aec;
    public static final int Youve_already_invited_the_maximum_number_of_members_to_this_conversation=0x7f140aed;
    /**
     * Zoom is a prefix of Zoom_Meeting, so it sorts first, 0x7f140aee then 0x7f140aef.
     */
    public static final int Zoom=0x7f140aee;
    public static final int Zoom_Meeting=0x7f140aef;
    /**
     * Identifiers may begin with an underscore, so _Meet and the names after it compile; they
     * follow every name starting with 'Z' because '_' (0x5F) is above 'Z' (0x5A).
     */
    public static final int _Meet=0x7f140af0;
    public static final int _More=0x7f140af1;
    public static final int _Pages=0x7f140af2;
    public static final int _are_speaking=0x7f140af3;
    /**
     * _hr is a prefix of _hrs, so it takes the lower value, 0x7f140af4 against 0x7f140af5; _min
     * and _mins below pair the same way.
     */
    public static final int _hr=0x7f140af4;
    public static final int _hrs=0x7f140af5;
    public static final int _is_muted=0x7f140af6;
    public static final int _is_speaking=0x7f140af7;
    public static final int _is_unmuted=0x7f140af8;
    public static final int _joined_Meet=0x7f140af9;
    public static final int _left_Meet=0x7f140afa;
    public static final int _left_audio_session=0x7f140afb;
    public static final int _min=0x7f140afc;
    public static final int _mins=0x7f140afd;
    public static final int _s_Call=0x7f140afe;
    /**
     * This name starts with lowercase 'a' (0x61), above '_', so it sorts after every
     * underscore-led name and holds the highest value in the class, 0x7f140aff.
     */
    public static final int abc_action_bar_home_description=0x7f140aff;
}
