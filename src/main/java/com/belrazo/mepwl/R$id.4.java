/*
 * Holds a fixed table of named int constants, one public static final field per name, with no
 * methods and no instance state. Names are declared in character-code order and each value is one
 * more than the one before it, running from 0x7f0a0896 to 0x7f0a0a40. That gives 427 fields mapped
 * to 427 distinct, consecutive numbers. Each field is a compile-time constant, so Java copies its
 * number into any class that reads it when that class is compiled. Code elsewhere therefore holds
 * the bare number rather than a live link to the field.
 */
package com.belrazo.mepwl;

/**
 * Declared final, so no subclass can add to or hide these names. No constructor is written, so
 * Java supplies a public no-argument one, but every member is static: callers read values as
 * R$id.name, and an instance would carry nothing.
 */
public final class R$id {
  /**
   * First value of the run, at position 0; each later field holds 0x7f0a0896 plus its 0-based
   * position. The top byte 0x7f leaves the sign bit clear, so every value here is a positive int,
   * and sorting the values as signed ints gives the same order as the names. Classes compiled
   * against this one keep their own copy of each number, so a new value here reaches them only
   * when they are recompiled.
   */
  public static final int margin = 0x7f0a0896;

  public static final int markwon_drawables_scheduler = 0x7f0a0897;

  /**
   * A name that extends another sorts directly after it. Here
   * markwon_drawables_scheduler_last_text_hashcode takes 0x7f0a0898, one above
   * markwon_drawables_scheduler at 0x7f0a0897, and marquee follows because 'q' comes after 'k' in
   * "mark".
   */
  public static final int markwon_drawables_scheduler_last_text_hashcode = 0x7f0a0898;

  public static final int marquee = 0x7f0a0899;

  public static final int masked = 0x7f0a089a;

  public static final int match_constraint = 0x7f0a089b;

  /**
   * Worked check of the position rule: match_parent is at position 6, and 0x7f0a0896 + 6 =
   * 0x7f0a089c, which is the declared value. The same sum confirms any other field in the run.
   */
  public static final int match_parent = 0x7f0a089c;

  public static final int materialButton = 0x7f0a089d;

  public static final int materialCardView = 0x7f0a089e;

  public static final int material_clock_display = 0x7f0a089f;

  /**
   * Adding one to 0x7f0a089f carries out of the low hex digit, giving 0x7f0a08a0. The printed form
   * changes in two digits, but there is no gap, so the run stays consecutive.
   */
  public static final int material_clock_display_and_toggle = 0x7f0a08a0;

  public static final int material_clock_face = 0x7f0a08a1;

  public static final int material_clock_hand = 0x7f0a08a2;

  public static final int material_clock_level = 0x7f0a08a3;

  /**
   * The three material_clock_period_ names sort as am_button, pm_button, toggle because 'a' < 'p'
   * < 't'. Their values rise 0x7f0a08a4, 0x7f0a08a5, 0x7f0a08a6 in that order.
   */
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

  public static final int mcb_requesting_users = 0x7f0a08b4;

  public static final int mcb_right = 0x7f0a08b5;

  public static final int mcv_invalid_reset_password_link = 0x7f0a08b6;

  public static final int mcv_pager = 0x7f0a08b7;

  public static final int mcv_your_flow_fist_position = 0x7f0a08b8;

  public static final int mcv_your_flow_more = 0x7f0a08b9;

  /**
   * All md_ names come before every mdtp_ name because the underscore (code 95) sorts ahead of the
   * lowercase 't' (code 116). The last md_ field, at 0x7f0a08be, is thus followed by mdtp_am_label
   * at 0x7f0a08bf.
   */
  public static final int md_allow_decline_option = 0x7f0a08ba;

  public static final int md_custom_folder = 0x7f0a08bb;

  public static final int md_divider = 0x7f0a08bc;

  public static final int md_require_attachment_review = 0x7f0a08bd;

  public static final int md_require_runtime_editing = 0x7f0a08be;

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
   * Uppercase letters (codes 65 to 90) sort ahead of the underscore, so memberLimitText at
   * 0x7f0a08f0 comes before member_cover_layout at 0x7f0a08f1, even though both share the stem
   * "member".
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

  public static final int menu_account_switch = 0x7f0a08f9;

  public static final int menu_action_items = 0x7f0a08fa;

  public static final int menu_archive = 0x7f0a08fb;

  /**
   * Case only matters at the first character where two names differ. menu_autoSave follows
   * menu_archive because 'u' is after 'r', and the later capital 'S' plays no part in the
   * ordering.
   */
  public static final int menu_autoSave = 0x7f0a08fc;

  public static final int menu_calendar_plus = 0x7f0a08fd;

  public static final int menu_call_later = 0x7f0a08fe;

  /**
   * Another hex carry: menu_cdl_search is 0x7f0a08ff, and the next field, menu_cl_search at
   * position 106, is 0x7f0a0896 + 106 = 0x7f0a0900.
   */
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
   * The menu_item_ names form a block of 20 fields, from position 126 (0x7f0a0914) to position 145
   * (0x7f0a0927). Block size can be read from the value span: 0x927 − 0x914 + 1 = 20.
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
   * Each field is a constant expression, so it may serve as a case label in a switch. Because no
   * two values in this table coincide, a switch that mixes any of these fields compiles without
   * duplicate-label errors.
   */
  public static final int message = 0x7f0a0944;

  public static final int message_add_attachment_button = 0x7f0a0945;

  public static final int message_attachment_recyclerview = 0x7f0a0946;

  public static final int message_card = 0x7f0a0947;

  public static final int message_close_add_file = 0x7f0a0948;

  /**
   * mi_done sorts after every message_ name because the second letters differ ('i' after 'e'). It
   * takes 0x7f0a0949, one above message_close_add_file.
   */
  public static final int mi_done = 0x7f0a0949;

  public static final int mi_refresh = 0x7f0a094a;

  public static final int mi_save = 0x7f0a094b;

  public static final int mi_share = 0x7f0a094c;

  /**
   * Lowercase letters (codes 97 to 122) sort after the underscore, so middle at 0x7f0a094d follows
   * mi_share at 0x7f0a094c rather than preceding the mi_ group.
   */
  public static final int middle = 0x7f0a094d;

  public static final int milestone_card = 0x7f0a094e;

  public static final int mini = 0x7f0a094f;

  public static final int misc_call_divider = 0x7f0a0950;

  public static final int miv_indicator = 0x7f0a0951;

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

  public static final int mr_duration_group = 0x7f0a095e;

  public static final int ms_custom_folder = 0x7f0a095f;

  public static final int ms_mute = 0x7f0a0960;

  public static final int ms_pin = 0x7f0a0961;

  public static final int ms_right = 0x7f0a0962;

  public static final int ms_skip_sequential = 0x7f0a0963;

  public static final int ms_workspace_reminder = 0x7f0a0964;

  public static final int msg_flag = 0x7f0a0965;

  public static final int msg_wrapper = 0x7f0a0966;

  public static final int mt_expired_link = 0x7f0a0967;

  public static final int mt_invalid_link = 0x7f0a0968;

  /**
   * mtrl_anchor_parent lands after mt_invalid_link because at the third character '_' sorts before
   * 'r'. Values 0x7f0a0968 and 0x7f0a0969 keep that order.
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

  public static final int mtrl_card_checked_layer_id = 0x7f0a0972;

  public static final int mtrl_child_content_container = 0x7f0a0973;

  public static final int mtrl_internal_children_alpha_tag = 0x7f0a0974;

  public static final int mtrl_motion_snapshot_view = 0x7f0a0975;

  public static final int mtrl_picker_fullscreen = 0x7f0a0976;

  public static final int mtrl_picker_header = 0x7f0a0977;

  public static final int mtrl_picker_header_selection_text = 0x7f0a0978;

  public static final int mtrl_picker_header_title_and_selection = 0x7f0a0979;

  public static final int mtrl_picker_header_toggle = 0x7f0a097a;

  public static final int mtrl_picker_text_input_date = 0x7f0a097b;

  public static final int mtrl_picker_text_input_range_end = 0x7f0a097c;

  public static final int mtrl_picker_text_input_range_start = 0x7f0a097d;

  public static final int mtrl_picker_title_text = 0x7f0a097e;

  public static final int mtrl_view_tag_bottom_padding = 0x7f0a097f;

  public static final int multi_pages_container = 0x7f0a0980;

  public static final int multiple = 0x7f0a0981;

  public static final int multiply = 0x7f0a0982;

  /**
   * The four mx_ names come before every mxprofile_ and mxsetting_ name, since '_' sorts ahead of
   * 'p' and 's'. mxprofile_bookmark_item_bottom_border therefore takes 0x7f0a0987, right after
   * mx_nav_host_fragment.
   */
  public static final int mx_ai_banner = 0x7f0a0983;

  public static final int mx_map_view_stub = 0x7f0a0984;

  public static final int mx_my_location = 0x7f0a0985;

  public static final int mx_nav_host_fragment = 0x7f0a0986;

  public static final int mxprofile_bookmark_item_bottom_border = 0x7f0a0987;

  public static final int mxprofile_bot_item_bottom_border = 0x7f0a0988;

  public static final int mxprofile_detail_item_icon = 0x7f0a0989;

  public static final int mxprofile_detail_item_right_text = 0x7f0a098a;

  public static final int mxprofile_detail_item_subtitle = 0x7f0a098b;

  public static final int mxprofile_detail_item_title = 0x7f0a098c;

  public static final int mxprofile_item_bottom_border = 0x7f0a098d;

  public static final int mxprofile_item_divider = 0x7f0a098e;

  public static final int mxprofile_item_icon = 0x7f0a098f;

  public static final int mxprofile_item_info = 0x7f0a0990;

  public static final int mxprofile_item_right_icon = 0x7f0a0991;

  public static final int mxprofile_item_subtitle = 0x7f0a0992;

  public static final int mxprofile_item_title = 0x7f0a0993;

  public static final int mxprofile_item_top_border = 0x7f0a0994;

  public static final int mxprofile_right_content = 0x7f0a0995;

  public static final int mxsetting_bookmark_icon = 0x7f0a0996;

  public static final int mxsetting_bookmark_title = 0x7f0a0997;

  public static final int mxsetting_bot_icon = 0x7f0a0998;

  public static final int mxsetting_bot_title = 0x7f0a0999;

  public static final int mxsetting_icon = 0x7f0a099a;

  public static final int mxsetting_subtitle = 0x7f0a099b;

  public static final int mxsetting_title = 0x7f0a099c;

  /**
   * The bare name sorts first, then its extensions: name is 0x7f0a099d, and name_editText,
   * name_layout and name_view follow at 0x7f0a099e to 0x7f0a09a0.
   */
  public static final int name = 0x7f0a099d;

  public static final int name_editText = 0x7f0a099e;

  public static final int name_layout = 0x7f0a099f;

  public static final int name_view = 0x7f0a09a0;

  public static final int nav_controller_view_tag = 0x7f0a09a1;

  public static final int nav_graph_workspace_props_xml = 0x7f0a09a2;

  public static final int nav_host_fragment = 0x7f0a09a3;

  public static final int nav_host_fragment_container = 0x7f0a09a4;

  public static final int navi_on_board = 0x7f0a09a5;

  public static final int navigation_bar_item_active_indicator_view = 0x7f0a09a6;

  public static final int navigation_bar_item_icon_container = 0x7f0a09a7;

  public static final int navigation_bar_item_icon_view = 0x7f0a09a8;

  public static final int navigation_bar_item_labels_group = 0x7f0a09a9;

  public static final int navigation_bar_item_large_label_view = 0x7f0a09aa;

  public static final int navigation_bar_item_small_label_view = 0x7f0a09ab;

  public static final int navigation_drawer = 0x7f0a09ac;

  public static final int navigation_header_container = 0x7f0a09ad;

  /**
   * All three ordering rules appear in one stem. never (0x7f0a09ae) comes first, then the
   * uppercase continuations neverCompleteToEnd and neverCompleteToStart, then the underscore names
   * never_layout and never_select_iv.
   */
  public static final int never = 0x7f0a09ae;

  public static final int neverCompleteToEnd = 0x7f0a09af;

  public static final int neverCompleteToStart = 0x7f0a09b0;

  public static final int never_layout = 0x7f0a09b1;

  public static final int never_select_iv = 0x7f0a09b2;

  public static final int new_action_layout = 0x7f0a09b3;

  public static final int new_client_button = 0x7f0a09b4;

  public static final int new_client_subtitle = 0x7f0a09b5;

  public static final int new_client_title = 0x7f0a09b6;

  public static final int new_flow_conversation_title = 0x7f0a09b7;

  public static final int new_message_badge = 0x7f0a09b8;

  public static final int new_message_badge_layout = 0x7f0a09b9;

  public static final int next = 0x7f0a09ba;

  /**
   * A field's value comes only from its position, not its name. nine is at position 293 and holds
   * 0x7f0a0896 + 293 = 0x7f0a09bb.
   */
  public static final int nine = 0x7f0a09bb;

  /**
   * In the no stem, the two uppercase continuations noScroll and noState come first. The
   * underscore names no_data_contacts through no_templates_title follow, then the lowercase
   * continuation nonExistent at 0x7f0a09c2.
   */
  public static final int noScroll = 0x7f0a09bc;

  public static final int noState = 0x7f0a09bd;

  public static final int no_data_contacts = 0x7f0a09be;

  public static final int no_data_view = 0x7f0a09bf;

  public static final int no_steps_assign_to_you = 0x7f0a09c0;

  public static final int no_templates_title = 0x7f0a09c1;

  public static final int nonExistent = 0x7f0a09c2;

  public static final int none = 0x7f0a09c3;

  public static final int normal = 0x7f0a09c4;

  public static final int north = 0x7f0a09c5;

  public static final int notification_background = 0x7f0a09c6;

  public static final int notification_main_column = 0x7f0a09c7;

  public static final int notification_main_column_container = 0x7f0a09c8;

  public static final int notification_settings_root_view = 0x7f0a09c9;

  public static final int notifications_recyclerview = 0x7f0a09ca;

  public static final int nowrap = 0x7f0a09cb;

  /**
   * number at 0x7f0a09cc precedes numberPassword at 0x7f0a09cd because a name that is a prefix of
   * another sorts first.
   */
  public static final int number = 0x7f0a09cc;

  public static final int numberPassword = 0x7f0a09cd;

  public static final int off = 0x7f0a09ce;

  public static final int office_hours_layout = 0x7f0a09cf;

  /**
   * Same pattern for the on stem: on, then onAttachStateChangeListener through onMove, then
   * on_date_layout and on_date_select_iv. one comes last because 'e' sorts after '_'.
   */
  public static final int on = 0x7f0a09d0;

  public static final int onAttachStateChangeListener = 0x7f0a09d1;

  public static final int onDateChanged = 0x7f0a09d2;

  public static final int onDown = 0x7f0a09d3;

  public static final int onInterceptTouchReturnSwipe = 0x7f0a09d4;

  public static final int onLongPress = 0x7f0a09d5;

  public static final int onMove = 0x7f0a09d6;

  public static final int on_date_layout = 0x7f0a09d7;

  public static final int on_date_select_iv = 0x7f0a09d8;

  /**
   * one is at position 323, so it holds 0x7f0a0896 + 323 = 0x7f0a09d9. That value is unrelated to
   * the word in its name.
   */
  public static final int one = 0x7f0a09d9;

  public static final int one_sso_login_group = 0x7f0a09da;

  public static final int ooo_msg_action = 0x7f0a09db;

  public static final int ooo_msg_bottom_border = 0x7f0a09dc;

  public static final int ooo_msg_content = 0x7f0a09dd;

  public static final int ooo_msg_delete = 0x7f0a09de;

  public static final int ooo_msg_edit = 0x7f0a09df;

  public static final int ooo_msg_radio_button = 0x7f0a09e0;

  public static final int ooo_msg_title = 0x7f0a09e1;

  public static final int open_action_item_arrow = 0x7f0a09e2;

  public static final int option_date = 0x7f0a09e3;

  public static final int option_name = 0x7f0a09e4;

  public static final int order_layout = 0x7f0a09e5;

  public static final int order_number = 0x7f0a09e6;

  public static final int other_months = 0x7f0a09e7;

  public static final int other_settings_divider = 0x7f0a09e8;

  public static final int out_of_range = 0x7f0a09e9;

  public static final int outline = 0x7f0a09ea;

  public static final int outward = 0x7f0a09eb;

  public static final int overflow = 0x7f0a09ec;

  public static final int overflow_container = 0x7f0a09ed;

  public static final int overshoot = 0x7f0a09ee;

  public static final int overview_action_filter_toolbar = 0x7f0a09ef;

  public static final int overview_actions_filter_apply = 0x7f0a09f0;

  public static final int overview_actions_recyclerview = 0x7f0a09f1;

  public static final int overview_empty_group = 0x7f0a09f2;

  public static final int overview_empty_illustration = 0x7f0a09f3;

  public static final int overview_empty_subtitle = 0x7f0a09f4;

  public static final int overview_empty_title = 0x7f0a09f5;

  public static final int overview_file_item_binder_name = 0x7f0a09f6;

  public static final int overview_file_item_divider = 0x7f0a09f7;

  public static final int overview_file_item_file_name = 0x7f0a09f8;

  public static final int overview_file_item_info = 0x7f0a09f9;

  public static final int overview_file_item_preview = 0x7f0a09fa;

  public static final int overview_file_item_type = 0x7f0a09fb;

  public static final int overview_file_recyclerview = 0x7f0a09fc;

  public static final int overview_files_list = 0x7f0a09fd;

  public static final int overview_filter_apply = 0x7f0a09fe;

  /**
   * Third hex carry: overview_filter_item_checked at position 361 is 0x7f0a0896 + 361 =
   * 0x7f0a09ff, so the next field, overview_filter_item_divider, becomes 0x7f0a0a00.
   */
  public static final int overview_filter_item_checked = 0x7f0a09ff;

  public static final int overview_filter_item_divider = 0x7f0a0a00;

  public static final int overview_filter_item_label = 0x7f0a0a01;

  public static final int overview_filter_list = 0x7f0a0a02;

  public static final int overview_filter_title = 0x7f0a0a03;

  public static final int overview_filter_toolbar = 0x7f0a0a04;

  public static final int overview_home_layout = 0x7f0a0a05;

  /**
   * overview_progress_bar and overview_progressbar are separate names with separate values,
   * 0x7f0a0a06 and 0x7f0a0a09. overview_progress_group and overview_progress_title fall between
   * them because '_' sorts ahead of 'b'. Mixing up the two spellings selects a different number
   * without any compile error.
   */
  public static final int overview_progress_bar = 0x7f0a0a06;

  public static final int overview_progress_group = 0x7f0a0a07;

  public static final int overview_progress_title = 0x7f0a0a08;

  public static final int overview_progressbar = 0x7f0a0a09;

  public static final int packed = 0x7f0a0a0a;

  public static final int page_annotation = 0x7f0a0a0b;

  public static final int page_annotation_cancel = 0x7f0a0a0c;

  public static final int page_annotation_done = 0x7f0a0a0d;

  public static final int page_comments = 0x7f0a0a0e;

  public static final int page_crop = 0x7f0a0a0f;

  public static final int page_detail_close = 0x7f0a0a10;

  /**
   * Single-digit suffixes sort in numeric order, so the seven page_detail_color_ fields follow
   * value = 0x7f0a0a10 + n. For example, page_detail_color_5 is 0x7f0a0a10 + 5 = 0x7f0a0a15.
   */
  public static final int page_detail_color_1 = 0x7f0a0a11;

  public static final int page_detail_color_2 = 0x7f0a0a12;

  public static final int page_detail_color_3 = 0x7f0a0a13;

  public static final int page_detail_color_4 = 0x7f0a0a14;

  public static final int page_detail_color_5 = 0x7f0a0a15;

  public static final int page_detail_color_6 = 0x7f0a0a16;

  public static final int page_detail_color_7 = 0x7f0a0a17;

  public static final int page_detail_laser_point = 0x7f0a0a18;

  public static final int page_detail_main_toolbar = 0x7f0a0a19;

  public static final int page_detail_redo = 0x7f0a0a1a;

  public static final int page_detail_selected_color = 0x7f0a0a1b;

  public static final int page_detail_selected_tool = 0x7f0a0a1c;

  public static final int page_detail_thumbnails = 0x7f0a0a1d;

  public static final int page_detail_undo = 0x7f0a0a1e;

  public static final int page_info = 0x7f0a0a1f;

  public static final int page_preview = 0x7f0a0a20;

  public static final int page_record = 0x7f0a0a21;

  public static final int page_sign = 0x7f0a0a22;

  public static final int page_snap = 0x7f0a0a23;

  /**
   * pager at 0x7f0a0a24 precedes pagination_view at 0x7f0a0a25 because the fourth characters
   * compare 'e' before 'i'.
   */
  public static final int pager = 0x7f0a0a24;

  public static final int pagination_view = 0x7f0a0a25;

  public static final int paging_indicator = 0x7f0a0a26;

  public static final int parallax = 0x7f0a0a27;

  /**
   * parent, then parentPanel and parentRelative (uppercase 'P' before 'R'), then parent_matrix.
   * The values run 0x7f0a0a28 through 0x7f0a0a2b in that order.
   */
  public static final int parent = 0x7f0a0a28;

  public static final int parentPanel = 0x7f0a0a29;

  public static final int parentRelative = 0x7f0a0a2a;

  public static final int parent_matrix = 0x7f0a0a2b;

  public static final int participant_list = 0x7f0a0a2c;

  public static final int participants_cover = 0x7f0a0a2d;

  public static final int password_rule_indicator = 0x7f0a0a2e;

  public static final int password_rule_recycleview = 0x7f0a0a2f;

  public static final int password_rule_text = 0x7f0a0a30;

  public static final int password_toggle = 0x7f0a0a31;

  public static final int password_view = 0x7f0a0a32;

  public static final int password_view_create_portal = 0x7f0a0a33;

  public static final int password_view_signup = 0x7f0a0a34;

  public static final int path = 0x7f0a0a35;

  public static final int pathRelative = 0x7f0a0a36;

  /**
   * The pb_ names form a block of nine fields, from position 417 (0x7f0a0a37) to position 425
   * (0x7f0a0a3f). Inside it the order is by the text after pb_: audio, binder, chat, loading,
   * refresh, resend, sending, startvideo, uploading.
   */
  public static final int pb_audio_progressing = 0x7f0a0a37;

  public static final int pb_binder_loading = 0x7f0a0a38;

  public static final int pb_chat_sending = 0x7f0a0a39;

  public static final int pb_loading = 0x7f0a0a3a;

  public static final int pb_refresh = 0x7f0a0a3b;

  public static final int pb_resend = 0x7f0a0a3c;

  public static final int pb_sending = 0x7f0a0a3d;

  public static final int pb_startvideo = 0x7f0a0a3e;

  public static final int pb_uploading = 0x7f0a0a3f;

  /**
   * Last field, at position 426: 0x7f0a0896 + 426 = 0x7f0a0896 + 0x1aa = 0x7f0a0a40. This confirms
   * that the run holds 427 values with no gaps or repeats from first to last.
   */
  public static final int pdf_form_covert_warning = 0x7f0a0a40;
}
