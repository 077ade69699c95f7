/*
 * Defines named int constants, one per view identifier, that other code passes where Android
 * expects an ID, for example to find or tag a view, instead of writing raw numbers. The class
 * holds no state and runs no code: every member is a public static final int set to a hex literal,
 * so each value is fixed at compile time. The names run in ASCII order and the values climb with
 * them, from 0x7f0a0797 on the first entry to 0x7f0a0975 on the last. Because the constants are
 * compile-time values, javac copies them into any class that reads them, so a changed number only
 * takes effect where that class is rebuilt.
 */
package com.belrazo.qrscanner;

/**
 * The class is final and all its members are static, so code reads the constants through the class
 * name and never needs an instance. The '$' in the name is a legal Java identifier character, so
 * source must write the name exactly as R$id.
 */
public final class R$id {

    /**
     * The first and smallest value here. In decimal, 0x7f0a0797 is 0x7f0a0000 (2131361792) plus
     * 0x797 (1943), which gives 2131363735, the form a log or debugger may print. The top byte
     * 0x7f is below 0x80, so every value in this class is a positive int well under
     * Integer.MAX_VALUE (0x7fffffff).
     */
    public static final int layout_custom_view = 0x7f0a0797;
    public static final int layout_date = 0x7f0a0798;
    /**
     * A name that differs only by a suffix still gets its own number. 0x7f0a0799 here is one above
     * the 0x7f0a0798 on the line before, so the two IDs can never be mixed up by an == test.
     */
    public static final int layout_date_2 = 0x7f0a0799;
    public static final int layout_date_created = 0x7f0a079a;
    public static final int layout_date_sent = 0x7f0a079b;
    public static final int layout_delete_account_progressbar = 0x7f0a079c;
    public static final int layout_description = 0x7f0a079d;
    public static final int layout_due = 0x7f0a079e;
    public static final int layout_due_before_workspace_end = 0x7f0a079f;
    public static final int layout_due_date = 0x7f0a07a0;
    public static final int layout_due_specific_date = 0x7f0a07a1;
    public static final int layout_due_start_date = 0x7f0a07a2;
    public static final int layout_duration = 0x7f0a07a3;
    public static final int layout_edit_chat = 0x7f0a07a4;
    public static final int layout_edit_general_availability = 0x7f0a07a5;
    public static final int layout_edit_message_box = 0x7f0a07a6;
    public static final int layout_edit_total = 0x7f0a07a7;
    public static final int layout_email = 0x7f0a07a8;
    /**
     * Neighbouring names do not promise neighbouring numbers. The step from 0x7f0a07a8 on the line
     * above to 0x7f0a07ac here is 4, so no code should work out one ID by adding to another.
     */
    public static final int layout_emails = 0x7f0a07ac;
    public static final int layout_empty = 0x7f0a07ad;
    public static final int layout_empty_members = 0x7f0a07ae;
    public static final int layout_end_meet = 0x7f0a07af;
    public static final int layout_end_repeat = 0x7f0a07b0;
    public static final int layout_end_time = 0x7f0a07b1;
    public static final int layout_ends = 0x7f0a07b2;
    public static final int layout_error = 0x7f0a07b3;
    public static final int layout_et_input = 0x7f0a07b4;
    public static final int layout_expand = 0x7f0a07b5;
    public static final int layout_file_info = 0x7f0a07b6;
    public static final int layout_file_request = 0x7f0a07b7;
    public static final int layout_files = 0x7f0a07b8;
    public static final int layout_files_list = 0x7f0a07b9;
    public static final int layout_filter_result_zero = 0x7f0a07ba;
    /**
     * Another gap: 0x7f0a07ba goes to 0x7f0a07bc, so 0x7f0a07bb names nothing in this class.
     */
    public static final int layout_floating_actionbar = 0x7f0a07bc;
    public static final int layout_flow_attachment = 0x7f0a07bd;
    public static final int layout_flow_input_box_disable_chat = 0x7f0a07be;
    public static final int layout_folder = 0x7f0a07bf;
    public static final int layout_foot_chat = 0x7f0a07c0;
    public static final int layout_footer = 0x7f0a07c1;
    /**
     * The value jumps from 0x7f0a07c1 to 0x7f0a07c3, and it does so again on the next line,
     * 0x7f0a07c3 to 0x7f0a07c5.
     */
    public static final int layout_fragment = 0x7f0a07c3;
    public static final int layout_g_cal = 0x7f0a07c5;
    public static final int layout_host_error = 0x7f0a07c6;
    public static final int layout_host_mute_participant_on = 0x7f0a07c7;
    public static final int layout_host_video_on = 0x7f0a07c8;
    public static final int layout_hours = 0x7f0a07c9;
    public static final int layout_inbox_warn = 0x7f0a07ca;
    public static final int layout_index = 0x7f0a07cb;
    public static final int layout_info = 0x7f0a07cc;
    public static final int layout_info_1 = 0x7f0a07cd;
    public static final int layout_info_2 = 0x7f0a07ce;
    public static final int layout_info_container = 0x7f0a07cf;
    /**
     * Steps from 0x7f0a07cf to 0x7f0a07d1, skipping one number, while the name order stays
     * alphabetical.
     */
    public static final int layout_input_box = 0x7f0a07d1;
    public static final int layout_internal = 0x7f0a07d2;
    public static final int layout_invite_client = 0x7f0a07d3;
    public static final int layout_invite_internal = 0x7f0a07d4;
    public static final int layout_invite_members = 0x7f0a07d5;
    public static final int layout_item_flow_participants = 0x7f0a07d6;
    public static final int layout_item_member_for_invitee = 0x7f0a07d7;
    public static final int layout_item_team_member_call = 0x7f0a07d8;
    public static final int layout_item_team_member_info = 0x7f0a07d9;
    public static final int layout_items = 0x7f0a07da;
    /**
     * Skips 0x7f0a07db. A lookup or range check built on these IDs should compare against the
     * named constants, not against an assumed run of numbers.
     */
    public static final int layout_join_meet = 0x7f0a07dc;
    public static final int layout_left_bg = 0x7f0a07dd;
    public static final int layout_list = 0x7f0a07de;
    public static final int layout_list_header = 0x7f0a07df;
    public static final int layout_listview_parent_container = 0x7f0a07e0;
    public static final int layout_location = 0x7f0a07e1;
    /**
     * The step from 0x7f0a07e1 to 0x7f0a07e4 is 3, which leaves two numbers with no entry here.
     */
    public static final int layout_mask = 0x7f0a07e4;
    public static final int layout_meet_info = 0x7f0a07e5;
    public static final int layout_meet_password = 0x7f0a07e6;
    public static final int layout_meet_recording = 0x7f0a07e7;
    public static final int layout_meet_sub_info = 0x7f0a07e8;
    public static final int layout_meet_type = 0x7f0a07e9;
    public static final int layout_members = 0x7f0a07ea;
    public static final int layout_missed_call = 0x7f0a07eb;
    public static final int layout_more = 0x7f0a07ec;
    public static final int layout_name = 0x7f0a07ed;
    public static final int layout_network_error = 0x7f0a07ee;
    public static final int layout_new_conversation = 0x7f0a07ef;
    public static final int layout_new_flow_conversation = 0x7f0a07f0;
    public static final int layout_offline_data = 0x7f0a07f1;
    public static final int layout_offset_unit = 0x7f0a07f2;
    public static final int layout_option_anchor_tag = 0x7f0a07f3;
    public static final int layout_option_template = 0x7f0a07f4;
    public static final int layout_outputs = 0x7f0a07f5;
    public static final int layout_participant_video_on = 0x7f0a07f6;
    public static final int layout_pending_client = 0x7f0a07f7;
    public static final int layout_pending_empty = 0x7f0a07f8;
    public static final int layout_pending_root = 0x7f0a07f9;
    public static final int layout_personal_qr_code = 0x7f0a07fa;
    public static final int layout_phones = 0x7f0a07fb;
    public static final int layout_position_comments_layout = 0x7f0a07fc;
    /**
     * 0x7f0a07fd names nothing here: the line above holds 0x7f0a07fc and this line holds
     * 0x7f0a07fe.
     */
    public static final int layout_process = 0x7f0a07fe;
    public static final int layout_progress = 0x7f0a07ff;
    public static final int layout_project_more = 0x7f0a0800;
    public static final int layout_qr_code = 0x7f0a0801;
    public static final int layout_quick_links_more = 0x7f0a0802;
    public static final int layout_re = 0x7f0a0803;
    public static final int layout_record = 0x7f0a0804;
    public static final int layout_record_location = 0x7f0a0805;
    public static final int layout_record_vendor = 0x7f0a0806;
    public static final int layout_relation_inactive = 0x7f0a0807;
    public static final int layout_relation_more = 0x7f0a0808;
    public static final int layout_remind_me = 0x7f0a0809;
    public static final int layout_repeat = 0x7f0a080a;
    public static final int layout_reset = 0x7f0a080b;
    /**
     * Moves from 0x7f0a080b to 0x7f0a080d. Each value in the list still occurs only once.
     */
    public static final int layout_right = 0x7f0a080d;
    public static final int layout_right_bg = 0x7f0a080e;
    public static final int layout_root = 0x7f0a080f;
    /**
     * The largest gap among the layout_ names: 0x7f0a080f to 0x7f0a0818 is a step of 9, so eight
     * numbers in between have no constant here.
     */
    public static final int layout_rrule = 0x7f0a0818;
    public static final int layout_schedule_meeting = 0x7f0a0819;
    public static final int layout_schedule_window = 0x7f0a081a;
    public static final int layout_search_condition_layout = 0x7f0a081b;
    public static final int layout_search_email = 0x7f0a081c;
    public static final int layout_search_empty = 0x7f0a081d;
    public static final int layout_search_result_layout = 0x7f0a081e;
    public static final int layout_security = 0x7f0a081f;
    public static final int layout_select = 0x7f0a0820;
    public static final int layout_select_option = 0x7f0a0821;
    public static final int layout_selected_client = 0x7f0a0822;
    public static final int layout_send_chat = 0x7f0a0823;
    public static final int layout_send_text = 0x7f0a0824;
    public static final int layout_shared_by = 0x7f0a0825;
    public static final int layout_shared_in = 0x7f0a0826;
    public static final int layout_sharing = 0x7f0a0827;
    public static final int layout_sign_info = 0x7f0a0828;
    /**
     * Skips 0x7f0a0829, going from 0x7f0a0828 to 0x7f0a082a.
     */
    public static final int layout_speaker = 0x7f0a082a;
    public static final int layout_stack = 0x7f0a082b;
    public static final int layout_start_meeting = 0x7f0a082c;
    public static final int layout_start_time = 0x7f0a082d;
    public static final int layout_starts = 0x7f0a082e;
    public static final int layout_steps = 0x7f0a082f;
    public static final int layout_steps_container = 0x7f0a0830;
    public static final int layout_submit = 0x7f0a0831;
    public static final int layout_subtitle = 0x7f0a0832;
    public static final int layout_tab = 0x7f0a0833;
    public static final int layout_talk_content = 0x7f0a0834;
    public static final int layout_teams = 0x7f0a0835;
    public static final int layout_text_comment = 0x7f0a0836;
    public static final int layout_thumbnail = 0x7f0a0837;
    public static final int layout_time = 0x7f0a0838;
    public static final int layout_time_zone = 0x7f0a0839;
    public static final int layout_times = 0x7f0a083a;
    public static final int layout_top_alert = 0x7f0a083b;
    public static final int layout_topic = 0x7f0a083c;
    public static final int layout_trans_type = 0x7f0a083d;
    public static final int layout_transaction_attachment = 0x7f0a083e;
    public static final int layout_transaction_attachment_list = 0x7f0a083f;
    public static final int layout_transaction_tc = 0x7f0a0840;
    public static final int layout_type_none = 0x7f0a0841;
    public static final int layout_upcoming_meet = 0x7f0a0842;
    public static final int layout_uploading = 0x7f0a0843;
    public static final int layout_user = 0x7f0a0844;
    public static final int layout_verification = 0x7f0a0845;
    public static final int layout_video = 0x7f0a0846;
    public static final int layout_viewers = 0x7f0a0847;
    public static final int layout_voice_comment = 0x7f0a0848;
    public static final int layout_voice_record = 0x7f0a0849;
    public static final int layout_voice_record_root = 0x7f0a084a;
    public static final int layout_your_projects = 0x7f0a084b;
    public static final int layout_zoom_data = 0x7f0a084c;
    /**
     * The layout_ prefix ends here, but the numbering carries straight on from 0x7f0a084c to
     * 0x7f0a084d. The values follow the overall name order, not any grouping by prefix.
     */
    public static final int learn_container = 0x7f0a084d;
    public static final int left = 0x7f0a084e;
    public static final int leftToRight = 0x7f0a084f;
    /**
     * The step from 0x7f0a084f to 0x7f0a0851 skips one number.
     */
    public static final int legacy = 0x7f0a0851;
    public static final int legacy_todo_warning = 0x7f0a0852;
    public static final int legacy_todo_warning_msg = 0x7f0a0853;
    public static final int light = 0x7f0a0854;
    public static final int line1 = 0x7f0a0855;
    public static final int line2 = 0x7f0a0856;
    public static final int line3 = 0x7f0a0857;
    public static final int line_layout = 0x7f0a0858;
    public static final int linear = 0x7f0a0859;
    public static final int link_copy_layout = 0x7f0a085a;
    public static final int link_layout = 0x7f0a085b;
    public static final int link_title_layout = 0x7f0a085c;
    public static final int link_url_layout = 0x7f0a085d;
    /**
     * listMode comes before list_calendar because 'M' (0x4d) sorts before '_' (0x5f) in ASCII. Its
     * value 0x7f0a085e is correspondingly one below the 0x7f0a085f on the next line, which shows
     * that the values follow byte order of the names and not a case-insensitive order.
     */
    public static final int listMode = 0x7f0a085e;
    public static final int list_calendar = 0x7f0a085f;
    public static final int list_item = 0x7f0a0860;
    public static final int list_item_action_assignee = 0x7f0a0861;
    public static final int list_item_layout = 0x7f0a0862;
    public static final int list_item_prop = 0x7f0a0863;
    public static final int list_item_transcription = 0x7f0a0864;
    public static final int list_meet = 0x7f0a0865;
    public static final int list_signee = 0x7f0a0866;
    public static final int livechat_container = 0x7f0a0867;
    public static final int livechat_holder = 0x7f0a0868;
    public static final int ll_dashboard_head1 = 0x7f0a0869;
    public static final int ll_invite_via_email = 0x7f0a086a;
    public static final int ll_invite_via_phone = 0x7f0a086b;
    public static final int ll_label = 0x7f0a086c;
    public static final int ll_map_search_box_layout = 0x7f0a086d;
    public static final int ll_meet_opts = 0x7f0a086e;
    public static final int ll_player_container = 0x7f0a086f;
    public static final int ll_records = 0x7f0a0870;
    public static final int ll_text_font_menu = 0x7f0a0871;
    public static final int load_more_progress = 0x7f0a0872;
    public static final int load_progress_bar = 0x7f0a0873;
    public static final int loading_indicator = 0x7f0a0875;
    public static final int loading_progressbar = 0x7f0a0876;
    public static final int locale = 0x7f0a0877;
    public static final int location_container = 0x7f0a0878;
    /**
     * A step of 7, from 0x7f0a0878 to 0x7f0a087f. The next line then skips 0x7f0a0880.
     */
    public static final int logo = 0x7f0a087f;
    public static final int logo_expand_container = 0x7f0a0881;
    public static final int ltr = 0x7f0a0882;
    public static final int lv_chat_content_list = 0x7f0a0883;
    /**
     * m3_side_sheet sorts ahead of main because the digit '3' (0x33) is below 'a' (0x61). Its
     * number, 0x7f0a0884, is likewise one below main's.
     */
    public static final int m3_side_sheet = 0x7f0a0884;
    public static final int main = 0x7f0a0885;
    public static final int main_activity_root_layout = 0x7f0a0886;
    /**
     * The camel-case name comes before the manage_doc_ names because 'D' (0x44) sorts below '_'
     * (0x5f). A value with a different spelling is a different constant, so renaming one without
     * updating every place that refers to it breaks compilation, not just lookup.
     */
    public static final int manageDocFragment = 0x7f0a0887;
    public static final int manage_doc_body = 0x7f0a0888;
    public static final int manage_doc_bottom = 0x7f0a0889;
    public static final int manage_doc_crop = 0x7f0a088a;
    public static final int manage_doc_delete = 0x7f0a088b;
    public static final int manage_doc_info = 0x7f0a088c;
    public static final int manage_doc_page = 0x7f0a088d;
    public static final int manage_doc_scan = 0x7f0a088e;
    public static final int map = 0x7f0a088f;
    public static final int map_address = 0x7f0a0890;
    public static final int map_poi_list = 0x7f0a0891;
    public static final int map_progress_loading = 0x7f0a0892;
    public static final int map_select_iv = 0x7f0a0893;
    public static final int map_space = 0x7f0a0894;
    public static final int map_title = 0x7f0a0895;
    public static final int margin = 0x7f0a0896;
    public static final int markwon_drawables_scheduler = 0x7f0a0897;
    public static final int markwon_drawables_scheduler_last_text_hashcode = 0x7f0a0898;
    public static final int marquee = 0x7f0a0899;
    public static final int masked = 0x7f0a089a;
    public static final int match_constraint = 0x7f0a089b;
    /**
     * This constant is an ID of 0x7f0a089c and is not the ViewGroup.LayoutParams.MATCH_PARENT size
     * value of -1. Passing it where a width or height is expected would give a huge positive size
     * rather than filling the parent.
     */
    public static final int match_parent = 0x7f0a089c;
    /**
     * Another camel-case name placed ahead of the underscore names that share its start, again
     * because uppercase letters sort below '_'.
     */
    public static final int materialButton = 0x7f0a089d;
    public static final int materialCardView = 0x7f0a089e;
    public static final int material_clock_display = 0x7f0a089f;
    public static final int material_clock_display_and_toggle = 0x7f0a08a0;
    public static final int material_clock_face = 0x7f0a08a1;
    public static final int material_clock_hand = 0x7f0a08a2;
    public static final int material_clock_level = 0x7f0a08a3;
    public static final int material_clock_period_am_button = 0x7f0a08a4;
    public static final int material_clock_period_pm_button = 0x7f0a08a5;
    public static final int material_clock_period_toggle = 0x7f0a08a6;
    public static final int material_hour_text_input = 0x7f0a08a7;
    public static final int material_hour_tv = 0x7f0a08a8;
    public static final int material_label = 0x7f0a08a9;
    public static final int material_minute_text_input = 0x7f0a08aa;
    public static final int material_minute_tv = 0x7f0a08ab;
    public static final int material_textinput_timepicker = 0x7f0a08ac;
    public static final int material_timepicker_cancel_button = 0x7f0a08ad;
    public static final int material_timepicker_container = 0x7f0a08ae;
    public static final int material_timepicker_mode_button = 0x7f0a08af;
    public static final int material_timepicker_ok_button = 0x7f0a08b0;
    public static final int material_timepicker_view = 0x7f0a08b1;
    public static final int material_value_index = 0x7f0a08b2;
    public static final int matrix = 0x7f0a08b3;
    /**
     * The mcb_, mcv_, md_ and mdtp_ groups that start here all sort after matrix because 'c' and
     * 'd' come after 'a'. Their numbers keep rising by one from 0x7f0a08b3.
     */
    public static final int mcb_requesting_users = 0x7f0a08b4;
    public static final int mcb_right = 0x7f0a08b5;
    public static final int mcv_invalid_reset_password_link = 0x7f0a08b6;
    public static final int mcv_pager = 0x7f0a08b7;
    public static final int mcv_your_flow_fist_position = 0x7f0a08b8;
    public static final int mcv_your_flow_more = 0x7f0a08b9;
    public static final int md_allow_decline_option = 0x7f0a08ba;
    public static final int md_custom_folder = 0x7f0a08bb;
    public static final int md_divider = 0x7f0a08bc;
    public static final int md_require_attachment_review = 0x7f0a08bd;
    public static final int md_require_runtime_editing = 0x7f0a08be;
    /**
     * mdtp_ follows md_ because '_' (0x5f) is below 't' (0x74). The values therefore stay in step,
     * with md_require_runtime_editing at 0x7f0a08be and this entry at 0x7f0a08bf.
     */
    public static final int mdtp_am_label = 0x7f0a08bf;
    public static final int mdtp_ampm_layout = 0x7f0a08c0;
    public static final int mdtp_animator = 0x7f0a08c1;
    public static final int mdtp_cancel = 0x7f0a08c2;
    public static final int mdtp_center_view = 0x7f0a08c3;
    public static final int mdtp_date_picker_day = 0x7f0a08c4;
    public static final int mdtp_date_picker_header = 0x7f0a08c5;
    public static final int mdtp_date_picker_month = 0x7f0a08c6;
    public static final int mdtp_date_picker_month_and_day = 0x7f0a08c7;
    public static final int mdtp_date_picker_year = 0x7f0a08c8;
    public static final int mdtp_day_picker_selected_date_layout = 0x7f0a08c9;
    public static final int mdtp_done_background = 0x7f0a08ca;
    public static final int mdtp_hour_space = 0x7f0a08cb;
    public static final int mdtp_hours = 0x7f0a08cc;
    public static final int mdtp_minutes = 0x7f0a08cd;
    public static final int mdtp_minutes_space = 0x7f0a08ce;
    public static final int mdtp_month_text_view = 0x7f0a08cf;
    public static final int mdtp_next_month_arrow = 0x7f0a08d0;
    public static final int mdtp_ok = 0x7f0a08d1;
    public static final int mdtp_pm_label = 0x7f0a08d2;
    public static final int mdtp_previous_month_arrow = 0x7f0a08d3;
    public static final int mdtp_seconds = 0x7f0a08d4;
    public static final int mdtp_seconds_space = 0x7f0a08d5;
    public static final int mdtp_separator = 0x7f0a08d6;
    public static final int mdtp_separator_seconds = 0x7f0a08d7;
    public static final int mdtp_time_display = 0x7f0a08d8;
    public static final int mdtp_time_display_background = 0x7f0a08d9;
    public static final int mdtp_time_picker = 0x7f0a08da;
    public static final int mdtp_time_picker_dialog = 0x7f0a08db;
    public static final int mdtp_time_picker_header = 0x7f0a08dc;
    /**
     * The run from 0x7f0a08b3 through the mdtp_ entries and on into media_ has no gaps, so here
     * value and position in the list advance together.
     */
    public static final int media_actions = 0x7f0a08dd;
    public static final int media_controller_compat_view_tag = 0x7f0a08de;
    public static final int media_icon = 0x7f0a08df;
    public static final int meet_calendar_stub = 0x7f0a08e0;
    public static final int meet_control_container = 0x7f0a08e1;
    public static final int meet_flow_warning = 0x7f0a08e2;
    public static final int meet_history = 0x7f0a08e3;
    public static final int meet_link_container = 0x7f0a08e4;
    public static final int meet_list = 0x7f0a08e5;
    public static final int meet_list_item_root_layout = 0x7f0a08e6;
    public static final int meet_opts_container = 0x7f0a08e7;
    public static final int meet_password_icon = 0x7f0a08e8;
    public static final int meet_password_text = 0x7f0a08e9;
    public static final int meet_ring_avatar = 0x7f0a08ea;
    public static final int meet_sharing_pause = 0x7f0a08eb;
    public static final int meet_type_container = 0x7f0a08ec;
    public static final int meet_type_divider = 0x7f0a08ed;
    public static final int meet_type_subtitle_container = 0x7f0a08ee;
    public static final int meet_type_text = 0x7f0a08ef;
    /**
     * memberLimitText is ordered before member_cover_layout by the same
     * uppercase-before-underscore rule, and its value 0x7f0a08f0 is one below the next line's.
     */
    public static final int memberLimitText = 0x7f0a08f0;
    public static final int member_cover_layout = 0x7f0a08f1;
    public static final int member_list_section_header = 0x7f0a08f2;
    public static final int mention_avatar = 0x7f0a08f3;
    public static final int mention_bot_avatar = 0x7f0a08f4;
    public static final int mention_bot_badge = 0x7f0a08f5;
    public static final int mention_external_badge = 0x7f0a08f6;
    public static final int mention_name = 0x7f0a08f7;
    public static final int mention_ooo = 0x7f0a08f8;
    /**
     * The menu_ group begins at 0x7f0a08f9 and runs without a break to menu_ws_view_flows at
     * 0x7f0a0942, 74 names over 74 consecutive numbers.
     */
    public static final int menu_account_switch = 0x7f0a08f9;
    public static final int menu_action_items = 0x7f0a08fa;
    public static final int menu_archive = 0x7f0a08fb;
    public static final int menu_autoSave = 0x7f0a08fc;
    public static final int menu_calendar_plus = 0x7f0a08fd;
    public static final int menu_call_later = 0x7f0a08fe;
    public static final int menu_cdl_search = 0x7f0a08ff;
    public static final int menu_cl_search = 0x7f0a0900;
    public static final int menu_cl_sort = 0x7f0a0901;
    public static final int menu_closed_transaction_filter = 0x7f0a0902;
    public static final int menu_closed_transaction_search = 0x7f0a0903;
    public static final int menu_complete_reopen = 0x7f0a0904;
    public static final int menu_contacts_plus = 0x7f0a0905;
    public static final int menu_contacts_search = 0x7f0a0906;
    public static final int menu_content_library_esign_next = 0x7f0a0907;
    public static final int menu_custom = 0x7f0a0908;
    public static final int menu_delete = 0x7f0a0909;
    public static final int menu_done = 0x7f0a090a;
    public static final int menu_edit = 0x7f0a090b;
    public static final int menu_edit_name = 0x7f0a090c;
    public static final int menu_edit_select = 0x7f0a090d;
    public static final int menu_filter = 0x7f0a090e;
    public static final int menu_global_search = 0x7f0a090f;
    public static final int menu_group_file_sort = 0x7f0a0910;
    public static final int menu_invite = 0x7f0a0911;
    public static final int menu_invite_client = 0x7f0a0912;
    public static final int menu_invite_internal = 0x7f0a0913;
    /**
     * Since the constants are compile-time values, they can serve directly as case labels in a
     * switch, for example one that dispatches on which menu item was chosen. Duplicate values
     * would make such a switch fail to compile, and the strictly rising numbers rule that out for
     * these names.
     */
    public static final int menu_item_action = 0x7f0a0914;
    public static final int menu_item_add = 0x7f0a0915;
    public static final int menu_item_btn = 0x7f0a0916;
    public static final int menu_item_clear_all = 0x7f0a0917;
    public static final int menu_item_clip = 0x7f0a0918;
    public static final int menu_item_create = 0x7f0a0919;
    public static final int menu_item_create_conversation = 0x7f0a091a;
    public static final int menu_item_done = 0x7f0a091b;
    public static final int menu_item_edit = 0x7f0a091c;
    public static final int menu_item_more = 0x7f0a091d;
    public static final int menu_item_next = 0x7f0a091e;
    public static final int menu_item_overlay = 0x7f0a091f;
    public static final int menu_item_progress = 0x7f0a0920;
    public static final int menu_item_save = 0x7f0a0921;
    public static final int menu_item_search = 0x7f0a0922;
    public static final int menu_item_send = 0x7f0a0923;
    public static final int menu_item_signup = 0x7f0a0924;
    public static final int menu_item_sr_submit = 0x7f0a0925;
    public static final int menu_item_start = 0x7f0a0926;
    public static final int menu_item_text = 0x7f0a0927;
    public static final int menu_last_activity = 0x7f0a0928;
    public static final int menu_last_activity_layout = 0x7f0a0929;
    public static final int menu_leave_message_send = 0x7f0a092a;
    public static final int menu_mentions = 0x7f0a092b;
    public static final int menu_more = 0x7f0a092c;
    public static final int menu_name = 0x7f0a092d;
    public static final int menu_new_conversation = 0x7f0a092e;
    public static final int menu_next = 0x7f0a092f;
    public static final int menu_on_my_way = 0x7f0a0930;
    public static final int menu_remove = 0x7f0a0931;
    public static final int menu_sort_by_date = 0x7f0a0932;
    public static final int menu_sort_by_name = 0x7f0a0933;
    public static final int menu_sort_by_type = 0x7f0a0934;
    public static final int menu_submit_date = 0x7f0a0935;
    public static final int menu_submit_date_layout = 0x7f0a0936;
    public static final int menu_talk_right_now = 0x7f0a0937;
    public static final int menu_timeline_search = 0x7f0a0938;
    public static final int menu_transaction_edit = 0x7f0a0939;
    public static final int menu_transaction_filter = 0x7f0a093a;
    public static final int menu_transaction_search = 0x7f0a093b;
    public static final int menu_ws_add_new_step = 0x7f0a093c;
    public static final int menu_ws_ask_ai = 0x7f0a093d;
    public static final int menu_ws_members = 0x7f0a093e;
    public static final int menu_ws_properties = 0x7f0a093f;
    public static final int menu_ws_settings = 0x7f0a0940;
    public static final int menu_ws_variables = 0x7f0a0941;
    public static final int menu_ws_view_flows = 0x7f0a0942;
    public static final int mep_project_container = 0x7f0a0943;
    /**
     * The bare name message sorts after mep_project_container because 's' comes after 'p' at the
     * second letter, and its number follows straight after, 0x7f0a0943 to 0x7f0a0944.
     */
    public static final int message = 0x7f0a0944;
    public static final int message_add_attachment_button = 0x7f0a0945;
    public static final int message_attachment_recyclerview = 0x7f0a0946;
    public static final int message_card = 0x7f0a0947;
    public static final int message_close_add_file = 0x7f0a0948;
    /**
     * mi_done is placed before middle because '_' (0x5f) is below 'd' (0x64). Its value 0x7f0a0949
     * is four below middle's 0x7f0a094d, with mi_refresh, mi_save and mi_share in between.
     */
    public static final int mi_done = 0x7f0a0949;
    public static final int mi_refresh = 0x7f0a094a;
    public static final int mi_save = 0x7f0a094b;
    public static final int mi_share = 0x7f0a094c;
    public static final int middle = 0x7f0a094d;
    public static final int milestone_card = 0x7f0a094e;
    public static final int mini = 0x7f0a094f;
    public static final int misc_call_divider = 0x7f0a0950;
    public static final int miv_indicator = 0x7f0a0951;
    /**
     * monday comes after miv_indicator because 'o' sorts after 'i', and the value continues by one
     * from 0x7f0a0951.
     */
    public static final int monday = 0x7f0a0952;
    public static final int month = 0x7f0a0953;
    public static final int month_grid = 0x7f0a0954;
    public static final int month_name = 0x7f0a0955;
    public static final int month_navigation_bar = 0x7f0a0956;
    public static final int month_navigation_fragment_toggle = 0x7f0a0957;
    public static final int month_navigation_next = 0x7f0a0958;
    public static final int month_navigation_previous = 0x7f0a0959;
    public static final int month_title = 0x7f0a095a;
    public static final int monthly_grid_view = 0x7f0a095b;
    public static final int motion_base = 0x7f0a095c;
    public static final int moving_bg = 0x7f0a095d;
    /**
     * mr_ sorts before ms_, and ms_ before msg_ because '_' is below 'g'. The values follow that
     * order: 0x7f0a095e here, then 0x7f0a095f to 0x7f0a0964 for ms_, then 0x7f0a0965 and
     * 0x7f0a0966 for msg_.
     */
    public static final int mr_duration_group = 0x7f0a095e;
    public static final int ms_custom_folder = 0x7f0a095f;
    public static final int ms_mute = 0x7f0a0960;
    public static final int ms_pin = 0x7f0a0961;
    public static final int ms_right = 0x7f0a0962;
    public static final int ms_skip_sequential = 0x7f0a0963;
    public static final int ms_workspace_reminder = 0x7f0a0964;
    public static final int msg_flag = 0x7f0a0965;
    public static final int msg_wrapper = 0x7f0a0966;
    /**
     * The step from 0x7f0a0966 on the line above to 0x7f0a0969 is 3, skipping two numbers before
     * the mtrl_ group.
     */
    public static final int mtrl_anchor_parent = 0x7f0a0969;
    public static final int mtrl_calendar_day_selector_frame = 0x7f0a096a;
    public static final int mtrl_calendar_days_of_week = 0x7f0a096b;
    public static final int mtrl_calendar_frame = 0x7f0a096c;
    public static final int mtrl_calendar_main_pane = 0x7f0a096d;
    public static final int mtrl_calendar_months = 0x7f0a096e;
    public static final int mtrl_calendar_selection_frame = 0x7f0a096f;
    public static final int mtrl_calendar_text_input_frame = 0x7f0a0970;
    public static final int mtrl_calendar_year_selector_frame = 0x7f0a0971;
    /**
     * Like every entry, this is only an int. Nothing in the class checks how the number is used,
     * so passing it where a view lookup expects another kind of ID compiles without error and can
     * only fail when the app runs.
     */
    public static final int mtrl_card_checked_layer_id = 0x7f0a0972;
    public static final int mtrl_child_content_container = 0x7f0a0973;
    public static final int mtrl_internal_children_alpha_tag = 0x7f0a0974;
    /**
     * The last and largest value. 0x7f0a0975 is 2131364213 in decimal, 478 above the first entry's
     * 2131363735. The range therefore covers 479 numbers, and the 447 constants here fill all but
     * 32 of them.
     */
    public static final int mtrl_motion_snapshot_view = 0x7f0a0975;
}
