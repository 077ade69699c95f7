/*
 * Declares a run of named int identifier constants, with no methods or mutable state, so no call
 * order matters. Every field is public, static, final and set from an int literal, which makes it
 * a constant variable in Java: its value is copied into any class that reads it, so those classes
 * must be recompiled whenever a number here changes. The values start at 2132019599 and rise by
 * exactly one per field down to 2132019955, so the 357 fields hold 357 distinct numbers. Field
 * names run in character-code order, which puts uppercase letters first, then the underscore, then
 * lowercase letters, and the numbers rise along with that order.
 */
package com.belrazo.mepwl;

/**
 * Being final, the class cannot be subclassed, and because each field is static, callers read
 * values through the class name, such as R$string.Unable_to_save, without creating an instance.
 * Since the values are constant variables, they can appear as case labels in a switch over an int,
 * and because no two are equal, any two of them can share one switch without a duplicate-label
 * compile error.
 */
public final class R$string {

    /**
     * First and smallest value in the run. Each later field equals 2132019599 plus its distance
     * from this one, so Use, 46 fields further down, holds 2132019599 + 46 = 2132019645. Inserting
     * or removing a field by hand would break that one-step pattern or create a duplicate value.
     */
    public final static int Unable_to_save = 2132019599;
    /**
     * Sorts after Unable_to_save because the names first differ at 'e' (101) against 'a' (97), so
     * this one gets the next value, 2132019600.
     */
    public final static int Unable_to_select = 2132019600;
    public final static int Unable_to_share_files_while_co_browsing = 2132019601;
    public final static int Unable_to_share_screen_while_co_browsing = 2132019602;
    public final static int Unable_to_start = 2132019603;
    public final static int Unable_to_upload_files = 2132019604;
    /**
     * When one name is a prefix of another, the shorter sorts first. Unable_to_upload_files
     * therefore takes 2132019604 and this longer name takes 2132019605. The two are separate
     * constants, and swapping them still compiles but selects the other entry.
     */
    public final static int Unable_to_upload_files_msg = 2132019605;
    public final static int Unable_to_use_the_template = 2132019606;
    /**
     * Names are case-sensitive identifiers, so Unarchive_Conversation and the Unarchive_it_ names
     * below are separate fields. Their values rise in sort order: 2132019607, 2132019608,
     * 2132019609.
     */
    public final static int Unarchive_Conversation = 2132019607;
    public final static int Unarchive_it_for_all_members = 2132019608;
    public final static int Unarchive_it_for_yourself = 2132019609;
    public final static int Unassigned = 2132019610;
    public final static int Unavailable = 2132019611;
    public final static int Uncheck = 2132019612;
    public final static int United_Arab_Emirates = 2132019613;
    public final static int United_Kingdom = 2132019614;
    public final static int United_States_of_America = 2132019615;
    public final static int Unknown = 2132019616;
    public final static int Unlabel_to_join_the_audio_Please_check_your_network = 2132019617;
    public final static int Unlabel_to_join_the_audio_Please_rejoin_the_audio = 2132019618;
    public final static int Unlock_the_power_of_external_project_workspaces = 2132019619;
    public final static int Unmute = 2132019620;
    public final static int Unread = 2132019621;
    public final static int Unselect = 2132019622;
    public final static int Unsupported_file_format = 2132019623;
    public final static int Unsupported_file_format_unable_to_proceed = 2132019624;
    public final static int Until_x = 2132019625;
    public final static int Up_Next = 2132019626;
    public final static int Upcoming_Meetings = 2132019627;
    public final static int Upcoming_and_ongoing = 2132019628;
    public final static int Update_Version = 2132019629;
    public final static int Update_app_to_view_this_message = 2132019630;
    public final static int Update_date = 2132019631;
    public final static int Update_in_progress = 2132019632;
    public final static int Update_recurring_meeting = 2132019633;
    /**
     * The trailing underscore is part of the identifier. A reference written without it fails to
     * compile unless a field with that shorter name exists.
     */
    public final static int Updated_a_note_ = 2132019634;
    public final static int Upload_Files = 2132019635;
    public final static int Upload_Files_to_a_Specific_Folder = 2132019636;
    /**
     * Upload_Progress (2132019637) comes before Upload_documents_set_anchor_tags_set_assignees
     * (2132019638) because uppercase 'P' (80) sorts below lowercase 'd' (100). Sorting is by
     * character code, not alphabetical order that ignores case.
     */
    public final static int Upload_Progress = 2132019637;
    public final static int Upload_documents_set_anchor_tags_set_assignees = 2132019638;
    public final static int Upload_file_size_limitation_alert_info = 2132019639;
    public final static int Upload_files_to_prepare_envelope = 2132019640;
    public final static int Uploaded_by_ = 2132019641;
    public final static int Uploader = 2132019642;
    public final static int Uploaders = 2132019643;
    public final static int Uruguay = 2132019644;
    public final static int Use = 2132019645;
    public final static int Use_Single_Sign_On_to_securely_log_in_to_your_portal = 2132019646;
    public final static int Use_a_Template = 2132019647;
    public final static int Use_email_address_instead = 2132019648;
    public final static int Use_phone_number_instead = 2132019649;
    public final static int Use_x_or_more_characters = 2132019650;
    public final static int User_Deactivated = 2132019651;
    public final static int User_Deleted = 2132019652;
    public final static int User_ID = 2132019653;
    /**
     * Four fields share the stem User_completed_the_preparation: the bare name, one with a
     * trailing underscore, and two longer ones. They hold the consecutive values 2132019654 to
     * 2132019657, and picking the wrong one still compiles.
     */
    public final static int User_completed_the_preparation = 2132019654;
    public final static int User_completed_the_preparation_ = 2132019655;
    public final static int User_completed_the_preparation_for_action = 2132019656;
    public final static int User_completed_the_preparation_for_this_type = 2132019657;
    public final static int User_declined_the_request_from_User_email_to_join_this_workspace = 2132019658;
    public final static int User_declined_the_request_from_User_to_join_this_workspace = 2132019659;
    public final static int User_email_requested_to_join = 2132019660;
    public final static int User_has_requested_to_join = 2132019661;
    public final static int User_made_a_decision = 2132019662;
    public final static int User_made_a_decision_for_action = 2132019663;
    public final static int User_made_a_decision_result = 2132019664;
    public final static int User_made_a_decision_title = 2132019665;
    public final static int User_not_in_conversation = 2132019666;
    public final static int User_requested_to_join_the_workspace = 2132019667;
    public final static int Username = 2132019668;
    public final static int Users_need_to_be_added_to_your_contacts_before_appearing_here = 2132019669;
    public final static int Using_Single_Sign_On_to_securely_log_you_in_our_collaboration_platform = 2132019670;
    public final static int Verification = 2132019671;
    public final static int Verify_its_you = 2132019672;
    public final static int Video_File = 2132019673;
    public final static int Video_On = 2132019674;
    public final static int Vietnam = 2132019675;
    public final static int View = 2132019676;
    public final static int View_All = 2132019677;
    public final static int View_All_Thumbnail = 2132019678;
    public final static int View_All_x = 2132019679;
    public final static int View_Archived_Workspaces = 2132019680;
    public final static int View_Clients = 2132019681;
    public final static int View_Completed = 2132019682;
    public final static int View_Detail = 2132019683;
    public final static int View_Main_Flow = 2132019684;
    public final static int View_Members = 2132019685;
    public final static int View_More = 2132019686;
    public final static int View_Office_Hours = 2132019687;
    public final static int View_Privacy_Notice = 2132019688;
    public final static int View_Profile = 2132019689;
    public final static int View_QR_Code = 2132019690;
    public final static int View_Terms_and_Policies = 2132019691;
    public final static int View_Transaction_History = 2132019692;
    /**
     * Sorts after View_Transaction_History because 'T' (84) is below 'a' (97). A lowercase word
     * after View_ therefore lands behind every uppercase one, which is why View_more and View_More
     * sit far apart.
     */
    public final static int View_and_track_the_progress_of_all_your_actions_from_here = 2132019693;
    public final static int View_in_Timeline = 2132019694;
    /**
     * View_more (2132019695) and View_More (2132019686) differ only in the case of one letter, yet
     * they are nine values apart because every View_ name with an uppercase letter at that
     * position sorts between them.
     */
    public final static int View_more = 2132019695;
    public final static int View_office_hours = 2132019696;
    public final static int View_terms_policies = 2132019697;
    /**
     * Viewers follows View_terms_policies because at the fifth character '_' (95) sorts below 'e'
     * (101), so every View_ name comes before any Viewers name.
     */
    public final static int Viewers = 2132019698;
    public final static int Viewers_x = 2132019699;
    public final static int Virtual_Backgrounds = 2132019700;
    /**
     * Differs from Virtual_Backgrounds only in the case of the 'b'. As distinct identifiers they
     * hold 2132019700 and 2132019701, so code that uses one where the other was meant compiles and
     * runs but reads a different entry.
     */
    public final static int Virtual_backgrounds = 2132019701;
    public final static int Visible_to_you_only = 2132019702;
    public final static int Voice_Message = 2132019703;
    public final static int Void = 2132019704;
    /**
     * An all-caps name sorts before its mixed-case relatives. At the second character 'A' (65) is
     * below 'a' (97), so WAIT_FOR_AGENT takes 2132019705, ahead of Wait at 2132019706.
     */
    public final static int WAIT_FOR_AGENT = 2132019705;
    public final static int Wait = 2132019706;
    public final static int Wait_Until = 2132019707;
    public final static int Wait_action = 2132019708;
    public final static int Wait_action_completed = 2132019709;
    public final static int Wait_action_completed_ = 2132019710;
    public final static int Wait_action_completed_title = 2132019711;
    public final static int Wait_action_due_now = 2132019712;
    public final static int Wait_action_due_on_date = 2132019713;
    public final static int Wait_action_due_on_date_ = 2132019714;
    public final static int Wait_action_due_on_date_title = 2132019715;
    public final static int Wait_action_due_soon = 2132019716;
    public final static int Wait_action_due_today = 2132019717;
    public final static int Wait_action_due_today_ = 2132019718;
    public final static int Wait_action_due_today_title = 2132019719;
    public final static int Wait_action_overdue = 2132019720;
    public final static int Waiting = 2132019721;
    /**
     * Waiting_ is one above Waiting (2132019722 against 2132019721), and Waiting_Room follows at
     * 2132019723 because it extends the same prefix. The three are unrelated to each other as far
     * as Java is concerned.
     */
    public final static int Waiting_ = 2132019722;
    public final static int Waiting_Room = 2132019723;
    public final static int Waiting_To_Prepare = 2132019724;
    public final static int Waiting_To_Sign = 2132019725;
    public final static int Waiting_To_Upload = 2132019726;
    public final static int Waiting_for_Client_to_Join = 2132019727;
    /**
     * Waiting_for_agent shares its words with WAIT_FOR_AGENT, but the two are distinct constants,
     * 2132019728 and 2132019705, 23 values apart, because case changes where each name sorts.
     */
    public final static int Waiting_for_agent = 2132019728;
    public final static int Waiting_for_approval = 2132019729;
    public final static int Waiting_for_your_approval = 2132019730;
    public final static int Waiting_on_your_input = 2132019731;
    public final static int Waiting_room_recommended = 2132019732;
    public final static int Want_to_use_Moxo_for_a_new_business = 2132019733;
    public final static int Warning_Failed_Since_Others_Is_Sharing = 2132019734;
    public final static int Warning_Stop_Others_Sharing = 2132019735;
    public final static int Warning_update_recurring_meet = 2132019736;
    public final static int We_are_currently_closed = 2132019737;
    public final static int We_could_not_recognize_this_link = 2132019738;
    public final static int We_couldnot_find_an_active_account_associated_with_X = 2132019739;
    public final static int We_couldnt_remove_the_link_preview_but_retrying_may_solve_the_issue = 2132019740;
    public final static int We_dont_accept_files_larger_than = 2132019741;
    public final static int We_dont_accept_x_files_larger_than_y = 2132019742;
    public final static int We_encountered_an_error_during_co_browsing_Please_try_again = 2132019743;
    public final static int We_found_an_invitation_that_was_sent_to_you_previously = 2132019744;
    public final static int We_just_sent_a_verification_code_to_your_email = 2132019745;
    public final static int We_ll_email_you_a_magic_code_for_password_free_log_in_Or_you_can = 2132019746;
    public final static int We_ll_send_you_a_magic_code_for_a_password_free_login_Or_you_can = 2132019747;
    public final static int We_re_not_sure_what_happened_but_retrying_may_solve_the_issue = 2132019748;
    public final static int We_recommend_using_a_png_or_jpg_image_that = 2132019749;
    public final static int We_ve_collected_all_the_files_shared_across_your_channels_so_you_can_get_an_overview = 2132019750;
    public final static int We_were_not_able_to_complete_your_search = 2132019751;
    public final static int We_were_unable_to_read_or_recognize_this_QR_code = 2132019752;
    public final static int We_were_unable_to_recognize_the_QR_code = 2132019753;
    public final static int We_were_unable_to_recognize_the_link = 2132019754;
    public final static int We_were_unable_to_send_this_invitation_please_try_again = 2132019755;
    public final static int We_were_unable_to_start_co_browsing_Please_try_again = 2132019756;
    public final static int We_will_get_back_to_you_as_soon_as_possible = 2132019757;
    public final static int We_will_get_back_to_you_via_email = 2132019758;
    public final static int We_will_send_a_verification_code_using_one_of_the_options_below = 2132019759;
    public final static int We_will_use_information_from_that_invitation_to_prefill_some_fields_for_you = 2132019760;
    public final static int Web_App = 2132019761;
    public final static int Web_Page = 2132019762;
    public final static int Webpage_To_Co_Browse = 2132019763;
    /**
     * Weekday names sit wherever plain character-code sorting places them among the other W names,
     * so they are not grouped or numbered in calendar order. Their values carry no day meaning a
     * caller could compute with.
     */
    public final static int Wednesday = 2132019764;
    public final static int Week = 2132019765;
    public final static int Weekly = 2132019766;
    public final static int Welcome_Message = 2132019767;
    public final static int Welcome_Thank_you_for_accepting_my_invitation = 2132019768;
    public final static int Welcome_X = 2132019769;
    public final static int Welcome_back_Please_log_in_to_continue = 2132019770;
    public final static int Welcome_back_to_x_Please_log_in_to_continue = 2132019771;
    public final static int Were_creating_your_portal = 2132019772;
    public final static int Weve_moved_requests_here_and_assigned_you_a_dedicated_team_above_for_support = 2132019773;
    public final static int Weve_organized_all_your_esign_documents_approvals_etc_here_so_you_can_get_an_overview_of_their_progress = 2132019774;
    public final static int Whats_the_name_of_your_company_or_team = 2132019775;
    public final static int Whats_your_name = 2132019776;
    public final static int When_people_mention_you_you_will_see_it_here = 2132019777;
    public final static int When_things_are_assigned_to_you_and_need_action_you_ll_see_them_here = 2132019778;
    /**
     * Java places no limit on identifier length. Each field name is stored once as a UTF-8
     * constant in the class file, where the limit is 65535 bytes, far above names this long.
     */
    public final static int When_turned_on_files_will_be_automatically_uploaded_to_the_specified_folder_If_the_folder_doesnt_exist_it_will_be_created = 2132019779;
    public final static int When_turned_on_the_signed_file_will_be_automatically_uploaded_to_the_specified_folder_If_the_folder_doesnt_exist_it_will_be_created = 2132019780;
    public final static int Whiteboard = 2132019781;
    public final static int Who_needs_to_acknowledge = 2132019782;
    public final static int Who_needs_to_approve = 2132019783;
    public final static int Who_needs_to_complete_this = 2132019784;
    public final static int Who_needs_to_fill_this_PDF_form = 2132019785;
    public final static int Who_needs_to_prepare = 2132019786;
    public final static int Who_needs_to_review_this = 2132019787;
    public final static int Who_needs_to_sign = 2132019788;
    public final static int Who_needs_to_upload_this = 2132019789;
    public final static int Who_needs_to_work_on_this = 2132019790;
    public final static int Who_will_receive_a_copy = 2132019791;
    public final static int Who_will_take_action_in_shadow_flow = 2132019792;
    public final static int Will_Be_Added_As_Individual_Conversation_Member = 2132019793;
    public final static int Will_be_prepared_by = 2132019794;
    public final static int Will_be_reviewed_by = 2132019795;
    public final static int Work = 2132019796;
    public final static int Work_phone = 2132019797;
    public final static int Workspace_Action_Status = 2132019798;
    public final static int Workspace_Due_Date = 2132019799;
    public final static int Workspace_Link = 2132019800;
    public final static int Workspace_Members = 2132019801;
    public final static int Workspace_Reminders = 2132019802;
    public final static int Workspace_Status = 2132019803;
    public final static int Workspace_Template = 2132019804;
    public final static int Workspace_Templates = 2132019805;
    public final static int Workspace_Variables = 2132019806;
    /**
     * Workspace_archived (2132019807) and Workspace_unarchived (2132019817) are ten values apart,
     * because the lowercase Workspace_ names between them sort in sequence and each takes one
     * value.
     */
    public final static int Workspace_archived = 2132019807;
    public final static int Workspace_due_on_date = 2132019808;
    public final static int Workspace_due_on_date_ = 2132019809;
    public final static int Workspace_due_soon = 2132019810;
    public final static int Workspace_due_today = 2132019811;
    public final static int Workspace_due_today_ = 2132019812;
    public final static int Workspace_has_been_deactivated = 2132019813;
    public final static int Workspace_invitation_text = 2132019814;
    public final static int Workspace_overdue = 2132019815;
    public final static int Workspace_owner = 2132019816;
    public final static int Workspace_unarchived = 2132019817;
    public final static int Workspace_variables_saved = 2132019818;
    public final static int Workspace_x = 2132019819;
    public final static int Workspaces = 2132019820;
    public final static int Would_you_like_to_use_your_fingerprint = 2132019821;
    public final static int Write_a_comment = 2132019822;
    public final static int Write_a_reply = 2132019823;
    /**
     * X_Axis_Offset sorts before X_entered_waiting_room because 'A' (65) is below 'e' (101). The
     * same rule later separates Y_Axis_Offset from the other Y names.
     */
    public final static int X_Axis_Offset = 2132019824;
    public final static int X_entered_waiting_room = 2132019825;
    public final static int X_is_away_right_now_and_may_not_be_able_to_respond = 2132019826;
    public final static int X_is_currently_out_of_office_if_you_have_any_urgent_issues_feel_free_to_chat_with_Y = 2132019827;
    /**
     * YES (2132019828) and Yes (2132019832) are four values apart. YOUR_STEP, YOUR_TURN and
     * Y_Axis_Offset fall between them, since 'O' (79) and '_' (95) both sort between 'E' (69) and
     * 'e' (101).
     */
    public final static int YES = 2132019828;
    public final static int YOUR_STEP = 2132019829;
    public final static int YOUR_TURN = 2132019830;
    /**
     * Y_Axis_Offset sits after YOUR_TURN because '_' (95) is above 'O' (79), and before Yes
     * because '_' is below 'e' (101), which gives it 2132019831.
     */
    public final static int Y_Axis_Offset = 2132019831;
    public final static int Yes = 2132019832;
    public final static int Yes_Continue = 2132019833;
    public final static int Yesterday = 2132019834;
    /**
     * The bare name You sorts before all longer You names, so it takes 2132019835 and the You_
     * fields follow in order from 2132019836.
     */
    public final static int You = 2132019835;
    public final static int You_Cannot_Remove_Yourself_From_The_Conversation = 2132019836;
    public final static int You_Cant_Stop_The_Screen_Sharing_As_You_Are_Not_Host = 2132019837;
    public final static int You_already_have_an_account = 2132019838;
    public final static int You_archived_this_conversation = 2132019839;
    public final static int You_are_about_to_call_back = 2132019840;
    public final static int You_are_about_to_make_a_call = 2132019841;
    public final static int You_are_accepting_an_invitation_sent_to_X = 2132019842;
    public final static int You_are_already_logged_in = 2132019843;
    public final static int You_are_already_signed_in = 2132019844;
    public final static int You_are_connected = 2132019845;
    public final static int You_are_connected_with_our_live_support = 2132019846;
    public final static int You_are_controlling_cobrowsing = 2132019847;
    public final static int You_are_invited_to_a_meet = 2132019848;
    public final static int You_are_now_a_manager = 2132019849;
    public final static int You_are_sharing_your_screen = 2132019850;
    public final static int You_are_signed_in_to_all_workspaces_associated_with_X = 2132019851;
    public final static int You_are_unable_to_customize_your_status = 2132019852;
    public final static int You_are_unable_to_customize_your_status_while_in_a_meeting = 2132019853;
    public final static int You_are_unable_to_reopen_it_once_marked_as_complete_Are_you_sure_you_want_to_continue = 2132019854;
    public final static int You_can_customize_your_default_welcome_message_in_settings = 2132019855;
    public final static int You_can_not_set_overlapping_hours_Please_adjust_the_periods_before_saving = 2132019856;
    public final static int You_can_only_pin_up_to_d_workspaces = 2132019857;
    public final static int You_can_only_send_messages_when_all_users_are_in_the_conversation = 2132019858;
    public final static int You_can_optionally_connect_via_social_when_inviting_a_new_client = 2132019859;
    public final static int You_can_turn_on_off_the_cover_page_on_the_profile_settings = 2132019860;
    public final static int You_can_wait_for_an_agent_to_become_available_or_cancel_your_reques_and_try_again_later = 2132019861;
    public final static int You_cannot_delete_this_folder_as_it_contains_files_in_it = 2132019862;
    public final static int You_cannot_undo_this_action = 2132019863;
    public final static int You_cant_share_files_while_another_participant_is_file_sharing = 2132019864;
    public final static int You_cant_share_files_while_another_participant_is_screen_sharing = 2132019865;
    public final static int You_cant_share_your_screen_while_another_participant_is_file_sharing = 2132019866;
    public final static int You_cant_share_your_screen_while_another_participant_is_screen_sharing = 2132019867;
    public final static int You_cant_upload_files_while_another_participant_is_file_sharing = 2132019868;
    public final static int You_cant_upload_files_while_another_participant_is_screen_sharing = 2132019869;
    public final static int You_completed_the_preparation = 2132019870;
    public final static int You_do_not_have_required_privileges_to_change_copy_or_share_the_binder = 2132019871;
    public final static int You_dont_have_an_account_on_x_yet = 2132019872;
    public final static int You_dont_have_an_account_yet = 2132019873;
    public final static int You_dont_have_any_contacts_yet_ = 2132019874;
    public final static int You_have_a_document_annotation = 2132019875;
    public final static int You_have_a_new_document = 2132019876;
    public final static int You_have_a_new_meet_invite = 2132019877;
    public final static int You_have_a_todo_assigned = 2132019878;
    public final static int You_have_a_todo_due = 2132019879;
    public final static int You_have_a_todo_reminder = 2132019880;
    public final static int You_have_a_todo_update = 2132019881;
    public final static int You_have_items_to_fill_in = 2132019882;
    public final static int You_have_logged_out_of_brand_name = 2132019883;
    public final static int You_have_reached_the_limit_on_the_number_of_pages_allowed_in_a_binder = 2132019884;
    public final static int You_have_reached_the_limit_on_upload_size_allowed_for_this_account = 2132019885;
    public final static int You_have_received_a_video_clip = 2132019886;
    public final static int You_have_received_an_image = 2132019887;
    public final static int You_have_set_a_due_date = 2132019888;
    public final static int You_may_have_denied_x_to_access_to_your_y = 2132019889;
    public final static int You_must_log_in_to_join_this_meeting = 2132019890;
    public final static int You_must_review_the_following_items_before_proceeding = 2132019891;
    public final static int You_need_to_go_to_the_web_for_edit_to_get_action_ready = 2132019892;
    public final static int You_need_to_log_out_before_you_can_log_in_with_a_different_account = 2132019893;
    public final static int You_need_to_sign_in_be_able_to_use_your_fingerprint_to_log_in = 2132019894;
    /**
     * You_re_All_Done (2132019895) comes before You_re_all_clear (2132019896) because 'A' (65) is
     * below 'a' (97) at the first differing character.
     */
    public final static int You_re_All_Done = 2132019895;
    public final static int You_re_all_clear = 2132019896;
    public final static int You_session_has_expired_due_to_inactivity_Please_log_in_again_to_continue = 2132019897;
    /**
     * The You_ve_already_ names run consecutively from 2132019898 to 2132019905. Each pairs a kind
     * of entry with an assignee or viewer ending, and each pair differs only in its final word, so
     * check the full name before use.
     */
    public final static int You_ve_already_add_of_your_contacts = 2132019898;
    public final static int You_ve_already_added_the_maximum_number_of_assignees_d_d = 2132019899;
    public final static int You_ve_already_added_this_client_group_as_a_assignee = 2132019900;
    public final static int You_ve_already_added_this_client_group_as_a_viewer = 2132019901;
    public final static int You_ve_already_added_this_team_as_a_assignee = 2132019902;
    public final static int You_ve_already_added_this_team_as_a_viewer = 2132019903;
    public final static int You_ve_already_added_this_user_as_a_assignee = 2132019904;
    public final static int You_ve_already_added_this_user_as_a_viewer = 2132019905;
    public final static int You_were_added_to_a_team = 2132019906;
    public final static int You_were_already_invited_by_someone_to_join_using_a_different_type_of_account = 2132019907;
    public final static int You_will_be_this_shadow_flow_creator = 2132019908;
    public final static int You_will_need_to_be_invited = 2132019909;
    public final static int You_wont_be_able_to_recover = 2132019910;
    public final static int You_wont_be_able_to_recover_it_once_deleted = 2132019911;
    public final static int Youll_be_added_as_the_assignee_for_unassigned_roles = 2132019912;
    public final static int Youll_need_to_update_this_application_before_continuing = 2132019913;
    public final static int Your_Feed = 2132019914;
    public final static int Your_Flows = 2132019915;
    public final static int Your_Inbox = 2132019916;
    public final static int Your_Name = 2132019917;
    public final static int Your_Portal_URL = 2132019918;
    public final static int Your_QR_Code = 2132019919;
    public final static int Your_RM = 2132019920;
    public final static int Your_Team = 2132019921;
    public final static int Your_Turn = 2132019922;
    /**
     * The Your_ names with a lowercase letter after the underscore all follow Your_Turn, because
     * every uppercase first letter of the following word sorts below any lowercase one. This
     * places Your_account_has_been_successfully_deleted_for_x at 2132019923, right after Your_Turn
     * at 2132019922.
     */
    public final static int Your_account_has_been_successfully_deleted_for_x = 2132019923;
    public final static int Your_current_email_address_is = 2132019924;
    public final static int Your_current_phone_number_is = 2132019925;
    public final static int Your_highlights = 2132019926;
    public final static int Your_invitation_link_is_no_longer_valid = 2132019927;
    public final static int Your_meeting_accepted = 2132019928;
    public final static int Your_meeting_cancelled = 2132019929;
    public final static int Your_meeting_declined = 2132019930;
    public final static int Your_meeting_updated = 2132019931;
    public final static int Your_microphone_is_muted = 2132019932;
    public final static int Your_org_is_not_configured_to_use_SMAL_SSO = 2132019933;
    public final static int Your_organization_only_allows_the_following_file_types_to_be_shared = 2132019934;
    public final static int Your_organization_requires_this_security_configuration = 2132019935;
    public final static int Your_password_was_successfully_updated = 2132019936;
    public final static int Your_portal_is_no_longer_active = 2132019937;
    public final static int Your_request_has_timed_out_Please_try_again_later = 2132019938;
    public final static int Your_session_expired_due_to_inactivity_You_ll_have_to_verify_your_account_again = 2132019939;
    public final static int Your_status_will_automatically_update_to_Out_of_Office_every_weekend_ = 2132019940;
    public final static int Your_turn_to_sign = 2132019941;
    public final static int Your_version_of_the_app_doesnt_support_this_message_type_Please_update_to_the_latest_version = 2132019942;
    public final static int Your_will_receive_a_copy_by_e_mail = 2132019943;
    /**
     * Youre_ without an underscore sorts after every Your_ name because 'e' (101) is above '_'
     * (95). The Youre_ and Youve_ fields therefore come after the Your_ block, from 2132019944.
     */
    public final static int Youre_Up_To_Date = 2132019944;
    public final static int Youre_done = 2132019945;
    /**
     * Youre_done_ is one above Youre_done (2132019946 against 2132019945). Only the trailing
     * underscore separates the names, and nothing in the values links them.
     */
    public final static int Youre_done_ = 2132019946;
    public final static int Youve_already_added_all_distribution_lists = 2132019947;
    public final static int Youve_already_added_all_the_bots = 2132019948;
    public final static int Youve_already_invited_the_maximum_number_of_members_to_this_conversation = 2132019949;
    public final static int Zoom = 2132019950;
    public final static int Zoom_Meeting = 2132019951;
    /**
     * Names that begin with an underscore come after every name beginning with an uppercase
     * letter, because '_' (95) is above 'Z' (90). The four underscore names therefore close the
     * run, starting at 2132019952.
     */
    public final static int _Meet = 2132019952;
    public final static int _More = 2132019953;
    public final static int _Pages = 2132019954;
    /**
     * Last and largest value, 2132019955 = 2132019599 + 356, which shows 357 consecutive values.
     * It stays below Integer.MAX_VALUE (2147483647) by 15463692, so the int type holds every value
     * here without overflow.
     */
    public final static int _are_speaking = 2132019955;
}
