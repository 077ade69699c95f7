/*
 * Gives fixed int numbers to view names, so that code can pass and compare view ids as plain
 * integers. There are no methods and no mutable state. The class is final and every field is a
 * public static final int set from a literal, so assigning one anywhere else is a compile error
 * and the table cannot change at run time. Because such fields are constant variables, the
 * compiler copies each value into the classes that read it. Reading one does not even trigger
 * initialization of this class, so no call order applies. Values begin at 0x7f0a01ae and rise by
 * exactly one per field through 0x7f0a0364, so all 439 of them are distinct.
 */
package com.belrazo.mepwl;

/**
 * Generated resource ids for views, from the btn_* ids through the cw_* ids.
 */
public final class R$id {

    /**
     * First value of the run is 0x7f0a01ae, which is 2131362222 in decimal: 0x7f0a0000 is
     * 2131361792, and 0x1ae adds 430. The field declared n places below this one holds 2131362222
     * + n, so a field's position in this class fixes its number.
     */
    public static final int btn_create_new_portal = 0x7f0a01ae;

    /**
     * Code that reads btn_create_workspace keeps its own copy of 0x7f0a01af in its class file
     * rather than a link to this field. A changed number here reaches a caller only after that
     * caller is recompiled.
     */
    public static final int btn_create_workspace = 0x7f0a01af;

    public static final int btn_day = 0x7f0a01b0;

    /**
     * btn_decline (0x7f0a01b1) and btn_deny (0x7f0a01b5) are separate ids four steps apart, so
     * code that handles both the same way must list both values.
     */
    public static final int btn_decline = 0x7f0a01b1;

    public static final int btn_delete_account_continue = 0x7f0a01b2;

    public static final int btn_delete_account_delete = 0x7f0a01b3;

    public static final int btn_delete_meet = 0x7f0a01b4;

    public static final int btn_deny = 0x7f0a01b5;

    public static final int btn_details = 0x7f0a01b6;

    public static final int btn_disconnect = 0x7f0a01b7;

    /**
     * Because every field is a constant, btn_done and its neighbours can serve as case labels in a
     * switch on an int. Two labels with the same value would fail to compile, and the one-step
     * spacing rules that out for any pair of names in this class.
     */
    public static final int btn_done = 0x7f0a01b8;

    public static final int btn_edit_email_continue = 0x7f0a01b9;

    public static final int btn_edit_label = 0x7f0a01ba;

    public static final int btn_edit_props = 0x7f0a01bb;

    public static final int btn_employee_sso_login = 0x7f0a01bc;

    public static final int btn_end_meet = 0x7f0a01bd;

    public static final int btn_enter_pwd = 0x7f0a01be;

    public static final int btn_entry_inbox = 0x7f0a01bf;

    /**
     * btn_entry_inbox_indicator has its own id, 0x7f0a01c0, one above btn_entry_inbox, so matching
     * on the inbox id does not also match the indicator.
     */
    public static final int btn_entry_inbox_indicator = 0x7f0a01c0;

    public static final int btn_entry_mentions = 0x7f0a01c1;

    public static final int btn_expand_content = 0x7f0a01c2;

    public static final int btn_file_delete = 0x7f0a01c3;

    public static final int btn_file_move = 0x7f0a01c4;

    public static final int btn_file_share = 0x7f0a01c5;

    public static final int btn_fingerprint_login = 0x7f0a01c6;

    public static final int btn_folder_name = 0x7f0a01c7;

    /**
     * The btn_font names take seven adjacent values, from 0x7f0a01c8 for btn_font through
     * 0x7f0a01ce for btn_font_small. btn_font_done sits inside that span at 0x7f0a01cb, so a range
     * test from btn_font to btn_font_small would include it as well.
     */
    public static final int btn_font = 0x7f0a01c8;

    public static final int btn_font_big = 0x7f0a01c9;

    public static final int btn_font_bold = 0x7f0a01ca;

    public static final int btn_font_done = 0x7f0a01cb;

    public static final int btn_font_italic = 0x7f0a01cc;

    public static final int btn_font_left = 0x7f0a01cd;

    public static final int btn_font_small = 0x7f0a01ce;

    public static final int btn_foot_chat = 0x7f0a01cf;

    public static final int btn_foot_more = 0x7f0a01d0;

    public static final int btn_for_checkbox_radio = 0x7f0a01d1;

    public static final int btn_for_stamp_self_sign = 0x7f0a01d2;

    public static final int btn_forgot_password_continue = 0x7f0a01d3;

    public static final int btn_forgot_password_send = 0x7f0a01d4;

    public static final int btn_forward = 0x7f0a01d5;

    /**
     * These ids are primitive ints, so == compares them by value. Once boxed as Integer, == would
     * compare object identity, and every value here lies far outside the small range that
     * Integer.valueOf caches, so boxed ids must be compared with equals.
     */
    public static final int btn_get_started = 0x7f0a01d6;

    public static final int btn_google_signup = 0x7f0a01d7;

    public static final int btn_got_it = 0x7f0a01d8;

    public static final int btn_guide_to_sign_up_continue = 0x7f0a01d9;

    public static final int btn_hide = 0x7f0a01da;

    public static final int btn_hold_talk = 0x7f0a01db;

    public static final int btn_info = 0x7f0a01dc;

    public static final int btn_invalid_reset_password_link = 0x7f0a01dd;

    public static final int btn_item_team_member_call = 0x7f0a01de;

    public static final int btn_join = 0x7f0a01df;

    public static final int btn_join_or_start = 0x7f0a01e0;

    public static final int btn_keypad = 0x7f0a01e1;

    public static final int btn_later = 0x7f0a01e2;

    public static final int btn_layout = 0x7f0a01e3;

    public static final int btn_learn = 0x7f0a01e4;

    public static final int btn_learn_more = 0x7f0a01e5;

    public static final int btn_livechat = 0x7f0a01e6;

    public static final int btn_lock = 0x7f0a01e7;

    public static final int btn_log_in_with_apple = 0x7f0a01e8;

    public static final int btn_log_in_with_google = 0x7f0a01e9;

    public static final int btn_log_in_with_sso = 0x7f0a01ea;

    /**
     * Printed with Integer.toString, btn_login shows as 2131362283 (2131361792 plus 0x1eb, which
     * is 491), while Integer.toHexString gives 7f0a01eb. The hex form matches the literal here,
     * which makes it easier to trace a logged id back to its name.
     */
    public static final int btn_login = 0x7f0a01eb;

    public static final int btn_login_fingerprint = 0x7f0a01ec;

    public static final int btn_max = 0x7f0a01ed;

    public static final int btn_menu = 0x7f0a01ee;

    public static final int btn_min_camera = 0x7f0a01ef;

    public static final int btn_more = 0x7f0a01f0;

    public static final int btn_mxbanner_left = 0x7f0a01f1;

    public static final int btn_mxbanner_right = 0x7f0a01f2;

    /**
     * btn_negative and btn_neutral are adjacent, but btn_positive lands at 0x7f0a01fb, seven steps
     * past btn_neutral, so these three ids do not form a contiguous run.
     */
    public static final int btn_negative = 0x7f0a01f3;

    public static final int btn_neutral = 0x7f0a01f4;

    public static final int btn_new_action = 0x7f0a01f5;

    public static final int btn_next = 0x7f0a01f6;

    public static final int btn_overflow = 0x7f0a01f7;

    public static final int btn_pip = 0x7f0a01f8;

    public static final int btn_play = 0x7f0a01f9;

    public static final int btn_play_layout = 0x7f0a01fa;

    public static final int btn_positive = 0x7f0a01fb;

    public static final int btn_prev = 0x7f0a01fc;

    public static final int btn_profile = 0x7f0a01fd;

    public static final int btn_question_mark = 0x7f0a01fe;

    /**
     * btn_reactivate, at 0x7f0a01ff, is the last value whose low half begins 01. The next field
     * carries over to 0x7f0a0200, while the upper half stays 0x7f0a, as it does for every field in
     * this class.
     */
    public static final int btn_reactivate = 0x7f0a01ff;

    public static final int btn_reassign = 0x7f0a0200;

    public static final int btn_reject = 0x7f0a0201;

    public static final int btn_remove = 0x7f0a0202;

    /**
     * btn_remove2 is a separate name with a separate value (0x7f0a0203), one above btn_remove. The
     * digit is part of the name, so one cannot stand in for the other.
     */
    public static final int btn_remove2 = 0x7f0a0203;

    public static final int btn_resend_invitation = 0x7f0a0204;

    public static final int btn_reset_filters = 0x7f0a0205;

    public static final int btn_retrieve_portal_url_continue = 0x7f0a0206;

    public static final int btn_retry = 0x7f0a0207;

    public static final int btn_review = 0x7f0a0208;

    public static final int btn_save = 0x7f0a0209;

    public static final int btn_save_for_later = 0x7f0a020a;

    /**
     * The btn_search_ names from btn_search_app to btn_search_vtt hold 0x7f0a020b through
     * 0x7f0a020f in a row, with btn_search_back, btn_search_more and btn_search_sdk inside that
     * run.
     */
    public static final int btn_search_app = 0x7f0a020b;

    public static final int btn_search_back = 0x7f0a020c;

    public static final int btn_search_more = 0x7f0a020d;

    public static final int btn_search_sdk = 0x7f0a020e;

    public static final int btn_search_vtt = 0x7f0a020f;

    public static final int btn_select = 0x7f0a0210;

    public static final int btn_select_all = 0x7f0a0211;

    public static final int btn_send = 0x7f0a0212;

    public static final int btn_share = 0x7f0a0213;

    public static final int btn_shared_sso_login = 0x7f0a0214;

    public static final int btn_sharing = 0x7f0a0215;

    public static final int btn_show_result = 0x7f0a0216;

    public static final int btn_sign = 0x7f0a0217;

    public static final int btn_skip = 0x7f0a0218;

    public static final int btn_speaker = 0x7f0a0219;

    public static final int btn_start_conversation = 0x7f0a021a;

    public static final int btn_start_flow = 0x7f0a021b;

    /**
     * btn_stt, btn_stt_close and btn_stt_stop take three adjacent values, 0x7f0a021c to
     * 0x7f0a021e, and each must be matched on its own.
     */
    public static final int btn_stt = 0x7f0a021c;

    public static final int btn_stt_close = 0x7f0a021d;

    public static final int btn_stt_stop = 0x7f0a021e;

    public static final int btn_submit = 0x7f0a021f;

    public static final int btn_switch_account_add_account = 0x7f0a0220;

    public static final int btn_switch_template = 0x7f0a0221;

    public static final int btn_switch_to_floating = 0x7f0a0222;

    public static final int btn_top_add_here = 0x7f0a0223;

    public static final int btn_transaction_action = 0x7f0a0224;

    public static final int btn_up_or_down = 0x7f0a0225;

    public static final int btn_update = 0x7f0a0226;

    public static final int btn_video = 0x7f0a0227;

    public static final int btn_view_all = 0x7f0a0228;

    public static final int btn_view_history = 0x7f0a0229;

    public static final int btn_view_office_hours = 0x7f0a022a;

    public static final int btn_view_shared_workspaces = 0x7f0a022b;

    public static final int btn_voice = 0x7f0a022c;

    public static final int btn_waiting_room_leave = 0x7f0a022d;

    /**
     * buildWorkspaceTemplates is spelled in camelCase among snake_case names. A field is reached
     * only by its exact spelling, so callers must use this casing as written.
     */
    public static final int buildWorkspaceTemplates = 0x7f0a022e;

    public static final int business_card_avatar = 0x7f0a022f;

    public static final int business_card_connect = 0x7f0a0230;

    public static final int business_card_group = 0x7f0a0231;

    public static final int business_card_group_bottom = 0x7f0a0232;

    public static final int business_card_hole = 0x7f0a0233;

    public static final int business_card_invalid_group = 0x7f0a0234;

    public static final int business_card_login_link = 0x7f0a0235;

    public static final int business_card_logo = 0x7f0a0236;

    public static final int business_card_name = 0x7f0a0237;

    public static final int business_card_subtext = 0x7f0a0238;

    public static final int business_card_text = 0x7f0a0239;

    public static final int business_card_title = 0x7f0a023a;

    public static final int business_card_toolbar = 0x7f0a023b;

    public static final int business_card_watermark = 0x7f0a023c;

    public static final int busy = 0x7f0a023d;

    /**
     * button (0x7f0a023e), buttonPanel (0x7f0a023f) and button_panel (0x7f0a024b) are three
     * different numbers despite the similar spellings.
     */
    public static final int button = 0x7f0a023e;

    public static final int buttonPanel = 0x7f0a023f;

    /**
     * button_1, button_2 and button_3 are 0x7f0a0240, 0x7f0a0241 and 0x7f0a0242. With the current
     * order, button_1 + k equals the id of button number k + 1 for k from 0 to 2. A field inserted
     * between them would break that arithmetic, while code that names each constant stays correct
     * after recompiling.
     */
    public static final int button_1 = 0x7f0a0240;

    public static final int button_2 = 0x7f0a0241;

    public static final int button_3 = 0x7f0a0242;

    public static final int button_add_member = 0x7f0a0243;

    public static final int button_billing_expired = 0x7f0a0244;

    public static final int button_billing_expired_logout = 0x7f0a0245;

    public static final int button_cancel = 0x7f0a0246;

    public static final int button_create_portal = 0x7f0a0247;

    public static final int button_e_sign_decline = 0x7f0a0248;

    public static final int button_e_sign_to_sign = 0x7f0a0249;

    public static final int button_edit_groups = 0x7f0a024a;

    public static final int button_panel = 0x7f0a024b;

    public static final int button_result_empty = 0x7f0a024c;

    public static final int button_wait_for_agent = 0x7f0a024d;

    public static final int button_wrapper = 0x7f0a024e;

    /**
     * Every value keeps 0x7f in its top byte, so the sign bit is clear. No id here is zero or
     * negative, and none can collide with 0 or -1 used as a marker.
     */
    public static final int bv_updates = 0x7f0a024f;

    /**
     * Though named as keys, cache_bitmap_dirty_key, cache_bitmap_key and cache_measures are plain
     * int constants in the same sequence as the other ids, at 0x7f0a0250 to 0x7f0a0252.
     */
    public static final int cache_bitmap_dirty_key = 0x7f0a0250;

    public static final int cache_bitmap_key = 0x7f0a0251;

    public static final int cache_measures = 0x7f0a0252;

    public static final int calendar_layout = 0x7f0a0253;

    public static final int calendar_view = 0x7f0a0254;

    public static final int callMeasure = 0x7f0a0255;

    public static final int call_container = 0x7f0a0256;

    public static final int call_flipper = 0x7f0a0257;

    public static final int call_leave_message = 0x7f0a0258;

    public static final int camera = 0x7f0a0259;

    /**
     * cancel_action (0x7f0a025a) and cancel_button (0x7f0a025b) are neighbours with different
     * values, so handling one does not cover the other.
     */
    public static final int cancel_action = 0x7f0a025a;

    public static final int cancel_button = 0x7f0a025b;

    /**
     * cardView (0x7f0a025c) and card_view (0x7f0a0266) differ only in spelling style, yet they are
     * ten steps apart and never equal.
     */
    public static final int cardView = 0x7f0a025c;

    public static final int card_conversation_type = 0x7f0a025d;

    public static final int card_item = 0x7f0a025e;

    public static final int card_layout = 0x7f0a025f;

    public static final int card_member_type = 0x7f0a0260;

    public static final int card_mx_chat_header = 0x7f0a0261;

    public static final int card_send_invitation_layout = 0x7f0a0262;

    public static final int card_share_link_layout = 0x7f0a0263;

    public static final int card_share_qr_code = 0x7f0a0264;

    public static final int card_unread_conversation = 0x7f0a0265;

    public static final int card_view = 0x7f0a0266;

    public static final int card_view_help = 0x7f0a0267;

    public static final int carryVelocity = 0x7f0a0268;

    public static final int category_name = 0x7f0a0269;

    public static final int cb_add = 0x7f0a026a;

    public static final int cb_agree = 0x7f0a026b;

    public static final int cb_exclude_weekends = 0x7f0a026c;

    public static final int cb_role = 0x7f0a026d;

    public static final int cb_tab_card = 0x7f0a026e;

    public static final int cb_tab_close = 0x7f0a026f;

    public static final int cb_tab_icon = 0x7f0a0270;

    public static final int cb_tab_subtitle = 0x7f0a0271;

    public static final int cb_tab_title = 0x7f0a0272;

    public static final int cdl_view = 0x7f0a0273;

    public static final int cellContainer = 0x7f0a0274;

    /**
     * center, centerCrop, centerInside, center_horizontal and center_vertical hold 0x7f0a0275
     * through 0x7f0a0279 in a row. Each one is an ordinary int id here, whatever its name
     * suggests.
     */
    public static final int center = 0x7f0a0275;

    public static final int centerCrop = 0x7f0a0276;

    public static final int centerInside = 0x7f0a0277;

    public static final int center_horizontal = 0x7f0a0278;

    public static final int center_vertical = 0x7f0a0279;

    public static final int chain = 0x7f0a027a;

    public static final int chains = 0x7f0a027b;

    public static final int changePasswordBarLayout = 0x7f0a027c;

    public static final int changePasswordTextView = 0x7f0a027d;

    public static final int changePasswordTextView2 = 0x7f0a027e;

    public static final int changePasswordToolbar = 0x7f0a027f;

    public static final int changing = 0x7f0a0280;

    public static final int chatDivider = 0x7f0a0281;

    public static final int chatMemberBadge = 0x7f0a0282;

    public static final int chatMemberCount = 0x7f0a0283;

    public static final int chat_bottom_divider = 0x7f0a0284;

    public static final int chat_btn_container = 0x7f0a0285;

    public static final int chat_container = 0x7f0a0286;

    public static final int chat_enable_label = 0x7f0a0287;

    public static final int chat_enable_summary = 0x7f0a0288;

    public static final int chat_enable_top_divider = 0x7f0a0289;

    public static final int chat_enabled_switch = 0x7f0a028a;

    public static final int chat_input_container = 0x7f0a028b;

    public static final int chat_input_style_view = 0x7f0a028c;

    /**
     * check, checkbox, checkbox_bot and checked occupy 0x7f0a028d to 0x7f0a0290. check and checked
     * are three steps apart, not neighbours.
     */
    public static final int check = 0x7f0a028d;

    public static final int checkbox = 0x7f0a028e;

    public static final int checkbox_bot = 0x7f0a028f;

    public static final int checked = 0x7f0a0290;

    public static final int checked_bookmark = 0x7f0a0291;

    public static final int chip = 0x7f0a0292;

    public static final int chip_ai = 0x7f0a0293;

    public static final int chip_group = 0x7f0a0294;

    public static final int choice_name = 0x7f0a0295;

    public static final int choose_from_library = 0x7f0a0296;

    public static final int choose_picture = 0x7f0a0297;

    public static final int chronometer = 0x7f0a0298;

    public static final int cif_empty_layout = 0x7f0a0299;

    /**
     * circle (0x7f0a029a) and circle_center (0x7f0a029b) are adjacent but distinct ids.
     */
    public static final int circle = 0x7f0a029a;

    public static final int circle_center = 0x7f0a029b;

    public static final int civ_chat = 0x7f0a029c;

    public static final int cl_allow_decline_option = 0x7f0a029d;

    public static final int cl_crop_doc_root = 0x7f0a029e;

    public static final int cl_custom_folder = 0x7f0a029f;

    public static final int cl_custom_folder_name = 0x7f0a02a0;

    public static final int cl_expired_link_right = 0x7f0a02a1;

    public static final int cl_left_content = 0x7f0a02a2;

    public static final int cl_manage_doc_root = 0x7f0a02a3;

    public static final int cl_no_slots = 0x7f0a02a4;

    public static final int cl_pin_group = 0x7f0a02a5;

    public static final int cl_requesting_users = 0x7f0a02a6;

    public static final int cl_require_attachment_review = 0x7f0a02a7;

    public static final int cl_require_runtime_editing = 0x7f0a02a8;

    public static final int cl_role = 0x7f0a02a9;

    public static final int cl_roles = 0x7f0a02aa;

    public static final int cl_select = 0x7f0a02ab;

    public static final int cl_skip_sequential = 0x7f0a02ac;

    public static final int cl_square_logo = 0x7f0a02ad;

    public static final int cl_square_logo_name = 0x7f0a02ae;

    public static final int cl_timeline_chat_info = 0x7f0a02af;

    public static final int cl_timeline_item_mode_header = 0x7f0a02b0;

    public static final int cl_user = 0x7f0a02b1;

    public static final int cl_your_flow_group = 0x7f0a02b2;

    public static final int clear_text = 0x7f0a02b3;

    /**
     * clickRemove (0x7f0a02b4) and click_remove (0x7f0a02b5) are neighbours with different values,
     * so a lookup by one name never finds the view registered under the other.
     */
    public static final int clickRemove = 0x7f0a02b4;

    public static final int click_remove = 0x7f0a02b5;

    public static final int client_archived_recycler = 0x7f0a02b6;

    public static final int client_container = 0x7f0a02b7;

    public static final int client_group_view = 0x7f0a02b8;

    public static final int client_resources_empty_title = 0x7f0a02b9;

    public static final int clients_cover = 0x7f0a02ba;

    public static final int clipFrameLayout = 0x7f0a02bb;

    public static final int clip_annotation = 0x7f0a02bc;

    public static final int clip_big_view = 0x7f0a02bd;

    public static final int clip_camera_switcher = 0x7f0a02be;

    public static final int clip_discard_button = 0x7f0a02bf;

    public static final int clip_done = 0x7f0a02c0;

    public static final int clip_file_selector = 0x7f0a02c1;

    public static final int clip_horizontal = 0x7f0a02c2;

    public static final int clip_share_button = 0x7f0a02c3;

    public static final int clip_toggle = 0x7f0a02c4;

    public static final int clip_toggle_inner_image = 0x7f0a02c5;

    public static final int clip_vertical = 0x7f0a02c6;

    public static final int clip_video_toggle = 0x7f0a02c7;

    /**
     * clockwise is 0x7f0a02c8 and counterclockwise is 0x7f0a0341, which are far apart. Neither can
     * be derived from the other by negation or a small offset.
     */
    public static final int clockwise = 0x7f0a02c8;

    public static final int close_layout = 0x7f0a02c9;

    public static final int closest = 0x7f0a02ca;

    /**
     * The sixteen quarara_ fields take 0x7f0a02cb through 0x7f0a02da without a gap, placed after
     * closest and before coc_layout. Their order in this class, not their spelling, decides their
     * numbers.
     */
    public static final int quarara_bottom_divider = 0x7f0a02cb;

    public static final int quarara_content_group = 0x7f0a02cc;

    public static final int quarara_control_group = 0x7f0a02cd;

    public static final int quarara_ctrl_arrow = 0x7f0a02ce;

    public static final int quarara_ctrl_eraser = 0x7f0a02cf;

    public static final int quarara_ctrl_pen = 0x7f0a02d0;

    public static final int quarara_ctrl_tabs = 0x7f0a02d1;

    public static final int quarara_presenter_arrow = 0x7f0a02d2;

    public static final int quarara_presenter_dropdown = 0x7f0a02d3;

    public static final int quarara_presenter_presenter_group = 0x7f0a02d4;

    public static final int quarara_presenter_presenter_name = 0x7f0a02d5;

    public static final int quarara_tabs_recycler_view = 0x7f0a02d6;

    public static final int quarara_tabs_toolbar = 0x7f0a02d7;

    public static final int quarara_viewer_arrow = 0x7f0a02d8;

    public static final int quarara_viewer_presenter_group = 0x7f0a02d9;

    /**
     * quarara_viewer_presenter_name closes that block at 0x7f0a02da, fifteen above
     * quarara_bottom_divider.
     */
    public static final int quarara_viewer_presenter_name = 0x7f0a02da;

    public static final int coc_layout = 0x7f0a02db;

    public static final int coc_radio = 0x7f0a02dc;

    public static final int collapseActionView = 0x7f0a02dd;

    public static final int collapsing_bar = 0x7f0a02de;

    public static final int collapsing_toolbar_layout = 0x7f0a02df;

    public static final int color = 0x7f0a02e0;

    public static final int color_button_group = 0x7f0a02e1;

    /**
     * column and column_reverse are adjacent at 0x7f0a02e2 and 0x7f0a02e3.
     */
    public static final int column = 0x7f0a02e2;

    public static final int column_reverse = 0x7f0a02e3;

    public static final int comments_container = 0x7f0a02e4;

    public static final int company_logo = 0x7f0a02e5;

    public static final int company_name = 0x7f0a02e6;

    public static final int complete_control_hint = 0x7f0a02e7;

    public static final int completed_empty_textview = 0x7f0a02e8;

    public static final int compress = 0x7f0a02e9;

    public static final int confirm_button = 0x7f0a02ea;

    public static final int conflict_content_view = 0x7f0a02eb;

    public static final int constraint = 0x7f0a02ec;

    public static final int contact_container = 0x7f0a02ed;

    public static final int contact_filter = 0x7f0a02ee;

    public static final int contact_info_divider = 0x7f0a02ef;

    public static final int contact_info_title = 0x7f0a02f0;

    public static final int contact_list_layout = 0x7f0a02f1;

    public static final int contact_recycleview = 0x7f0a02f2;

    public static final int contact_root_view = 0x7f0a02f3;

    /**
     * container (0x7f0a02f4) and container_2 (0x7f0a02f5) are separate ids. The suffix carries no
     * numeric link beyond their present adjacency.
     */
    public static final int container = 0x7f0a02f4;

    public static final int container_2 = 0x7f0a02f5;

    public static final int container_added_cdl = 0x7f0a02f6;

    public static final int container_chat_member_list_item = 0x7f0a02f7;

    public static final int container_import = 0x7f0a02f8;

    public static final int container_no_viewers = 0x7f0a02f9;

    public static final int container_pending_request_list_item = 0x7f0a02fa;

    /**
     * content, contentPanel, content_area, content_container, content_fragment, content_layout and
     * content_wrapper fill 0x7f0a02fb to 0x7f0a0301. At content_layout, 0x7f0a0300, the low half
     * carries past 0x02ff.
     */
    public static final int content = 0x7f0a02fb;

    public static final int contentPanel = 0x7f0a02fc;

    public static final int content_area = 0x7f0a02fd;

    public static final int content_container = 0x7f0a02fe;

    public static final int content_fragment = 0x7f0a02ff;

    public static final int content_layout = 0x7f0a0300;

    public static final int content_wrapper = 0x7f0a0301;

    public static final int contiguous = 0x7f0a0302;

    public static final int continue_button = 0x7f0a0303;

    public static final int continuousVelocity = 0x7f0a0304;

    public static final int conversationMemberContainer = 0x7f0a0305;

    public static final int conversation_email_add_contact_group = 0x7f0a0306;

    public static final int conversation_email_add_contact_text = 0x7f0a0307;

    public static final int conversation_email_address = 0x7f0a0308;

    public static final int conversation_email_copy = 0x7f0a0309;

    public static final int conversation_email_copy_background = 0x7f0a030a;

    public static final int conversation_email_description = 0x7f0a030b;

    public static final int conversation_email_group = 0x7f0a030c;

    public static final int conversation_email_toolbar = 0x7f0a030d;

    public static final int conversation_member_avatar = 0x7f0a030e;

    public static final int conversation_member_badge = 0x7f0a030f;

    public static final int conversation_member_name = 0x7f0a0310;

    public static final int conversation_member_owner = 0x7f0a0311;

    public static final int conversation_member_status = 0x7f0a0312;

    public static final int conversation_member_title = 0x7f0a0313;

    public static final int conversation_members = 0x7f0a0314;

    public static final int conversation_members_add = 0x7f0a0315;

    public static final int conversation_members_toolbar = 0x7f0a0316;

    /**
     * The 33 conversation_settings_ fields run without a break from 0x7f0a0317 to 0x7f0a0337,
     * beginning with conversation_settings_abstract_group and ending with
     * conversation_settings_toolbar.
     */
    public static final int conversation_settings_abstract_group = 0x7f0a0317;

    public static final int conversation_settings_activate = 0x7f0a0318;

    public static final int conversation_settings_archive = 0x7f0a0319;

    public static final int conversation_settings_avatar = 0x7f0a031a;

    public static final int conversation_settings_bookmark_group = 0x7f0a031b;

    public static final int conversation_settings_bookmark_text = 0x7f0a031c;

    public static final int conversation_settings_bot_text = 0x7f0a031d;

    public static final int conversation_settings_bots = 0x7f0a031e;

    public static final int conversation_settings_buttons_divider = 0x7f0a031f;

    public static final int conversation_settings_cover = 0x7f0a0320;

    public static final int conversation_settings_delete = 0x7f0a0321;

    public static final int conversation_settings_duplicate = 0x7f0a0322;

    public static final int conversation_settings_email_group = 0x7f0a0323;

    public static final int conversation_settings_guest = 0x7f0a0324;

    public static final int conversation_settings_guest_count = 0x7f0a0325;

    public static final int conversation_settings_guest_group = 0x7f0a0326;

    public static final int conversation_settings_guest_more = 0x7f0a0327;

    public static final int conversation_settings_guest_wrapper = 0x7f0a0328;

    public static final int conversation_settings_leave = 0x7f0a0329;

    public static final int conversation_settings_member_badge = 0x7f0a032a;

    public static final int conversation_settings_member_badge_text = 0x7f0a032b;

    public static final int conversation_settings_member_count = 0x7f0a032c;

    public static final int conversation_settings_members = 0x7f0a032d;

    public static final int conversation_settings_members_divider = 0x7f0a032e;

    public static final int conversation_settings_members_group = 0x7f0a032f;

    public static final int conversation_settings_members_more = 0x7f0a0330;

    public static final int conversation_settings_members_more_group = 0x7f0a0331;

    public static final int conversation_settings_members_wrapper = 0x7f0a0332;

    public static final int conversation_settings_name = 0x7f0a0333;

    public static final int conversation_settings_notification_group = 0x7f0a0334;

    public static final int conversation_settings_report = 0x7f0a0335;

    public static final int conversation_settings_scroll = 0x7f0a0336;

    public static final int conversation_settings_toolbar = 0x7f0a0337;

    public static final int conversation_toolbar = 0x7f0a0338;

    public static final int conversation_toolbar_ai_assistant = 0x7f0a0339;

    public static final int conversation_toolbar_meet = 0x7f0a033a;

    public static final int conversation_toolbar_properties = 0x7f0a033b;

    public static final int conversation_toolbar_search = 0x7f0a033c;

    public static final int conversation_toolbar_settings = 0x7f0a033d;

    /**
     * coordinator (0x7f0a033e) and coordinator_layout (0x7f0a033f) are neighbours, each matched on
     * its own.
     */
    public static final int coordinator = 0x7f0a033e;

    public static final int coordinator_layout = 0x7f0a033f;

    public static final int cos = 0x7f0a0340;

    public static final int counterclockwise = 0x7f0a0341;

    /**
     * country_code_name, country_code_number_prefix and country_code_picker_list take 0x7f0a0342
     * to 0x7f0a0344 in a row.
     */
    public static final int country_code_name = 0x7f0a0342;

    public static final int country_code_number_prefix = 0x7f0a0343;

    public static final int country_code_picker_list = 0x7f0a0344;

    public static final int cover = 0x7f0a0345;

    public static final int cover_conversation_settings_toolbar = 0x7f0a0346;

    public static final int cover_scheduled_workspace_toolbar = 0x7f0a0347;

    public static final int coverview_backup_user_info_avatar = 0x7f0a0348;

    public static final int cp_cdl = 0x7f0a0349;

    public static final int cpi_progress = 0x7f0a034a;

    public static final int cpi_search_more = 0x7f0a034b;

    public static final int cr_empty_layout = 0x7f0a034c;

    public static final int cradle = 0x7f0a034d;

    public static final int create_by_card_layout = 0x7f0a034e;

    public static final int create_portal_layout = 0x7f0a034f;

    public static final int create_project_layout = 0x7f0a0350;

    public static final int create_social_layout = 0x7f0a0351;

    public static final int credential_stub = 0x7f0a0352;

    public static final int cropDocFragment = 0x7f0a0353;

    public static final int crop_doc_body = 0x7f0a0354;

    public static final int crop_image = 0x7f0a0355;

    public static final int currentState = 0x7f0a0356;

    public static final int custom = 0x7f0a0357;

    public static final int customPanel = 0x7f0a0358;

    public static final int custom_controller_bar = 0x7f0a0359;

    public static final int custom_layout = 0x7f0a035a;

    public static final int customer_layout = 0x7f0a035b;

    public static final int cut = 0x7f0a035c;

    /**
     * cv_avatar (0x7f0a035d) and cv_user_avatar (0x7f0a035e) are distinct ids one step apart.
     */
    public static final int cv_avatar = 0x7f0a035d;

    public static final int cv_user_avatar = 0x7f0a035e;

    /**
     * The cw_btn_ fields start at 0x7f0a035f with cw_btn_bg_color and rise by one each.
     */
    public static final int cw_btn_bg_color = 0x7f0a035f;

    public static final int cw_btn_bold = 0x7f0a0360;

    public static final int cw_btn_center_align = 0x7f0a0361;

    public static final int cw_btn_fg_color = 0x7f0a0362;

    public static final int cw_btn_full_align = 0x7f0a0363;

    /**
     * Last value in this class is 0x7f0a0364, which is 2131362660 in decimal and 438 steps after
     * btn_create_new_portal. Counting the first field, that gives 439 fields, all below 0x80000000
     * and so positive as a Java int.
     */
    public static final int cw_btn_h1 = 0x7f0a0364;

}
