/*
 * Holds a block of named int constants, each a public static final value fixed at compile time, so
 * other code can refer to an identifier by name while the compiler copies the number into the
 * calling class. Nothing here runs, keeps changing state or needs calls in any particular order.
 * The 435 fields appear in the ASCII order of their names, and their values rise together from
 * 0x7f0a0365 to 0x7f0a0517. All values share the upper 16 bits 0x7f0a, so only the low half
 * changes from one field to the next.
 */
package com.belrazo.mepwl;

/**
 * The class is final, so nothing can extend it. It declares no constructor, so Java gives it a
 * public no-argument one. Every member is static, so callers read the fields through the class
 * name and never need an instance.
 */
public final class R$id {
  /**
   * Each field is public, static, final and set from a constant literal, which makes it a
   * compile-time constant. javac copies the number into any class that reads it, so a changed
   * value here reaches a caller only after that caller is also recompiled. This first value's low
   * 16 bits are 0x0365, which is 869.
   */
  public static final int cw_btn_h2 = 0x7f0a0365;

  public static final int cw_btn_hr = 0x7f0a0366;

  /**
   * Names sort by raw character code, so cw_btn_indent comes after cw_btn_hr because 'i' comes
   * after 'h'. The value grows with that order: 0x7f0a0366 for the previous field, then 0x7f0a0367
   * here.
   */
  public static final int cw_btn_indent = 0x7f0a0367;

  public static final int cw_btn_italic = 0x7f0a0368;

  public static final int cw_btn_left_align = 0x7f0a0369;

  public static final int cw_btn_link = 0x7f0a036a;

  public static final int cw_btn_ordered_list = 0x7f0a036b;

  public static final int cw_btn_outdent = 0x7f0a036c;

  public static final int cw_btn_right_align = 0x7f0a036d;

  public static final int cw_btn_strike_through = 0x7f0a036e;

  public static final int cw_btn_underline = 0x7f0a036f;

  public static final int cw_btn_unordered_list = 0x7f0a0370;

  public static final int cw_et_link_title = 0x7f0a0371;

  public static final int cw_et_link_url = 0x7f0a0372;

  public static final int cw_wv_editor = 0x7f0a0373;

  /**
   * Worked example of the one-per-field step: daily_container sits fifteen fields after cw_btn_h2,
   * so its value is 0x7f0a0365 + 15 = 0x7f0a0374. The same count from the first field gives the
   * value of any field in this run.
   */
  public static final int daily_container = 0x7f0a0374;

  public static final int dark = 0x7f0a0375;

  public static final int dashboard_intro_card = 0x7f0a0376;

  public static final int dashboard_intro_card_got = 0x7f0a0377;

  public static final int dashboard_intro_card_subtitle = 0x7f0a0378;

  public static final int dashboard_item_container = 0x7f0a0379;

  public static final int dashboard_item_team_layout = 0x7f0a037a;

  public static final int dashboard_welcome_team_layout = 0x7f0a037b;

  /**
   * dataBinding comes after dashboard_welcome_team_layout because the fourth characters differ,
   * and 's' (0x73) sorts before 't' (0x74). Mixed-case names keep their case, and the order
   * compares raw character codes rather than ignoring case.
   */
  public static final int dataBinding = 0x7f0a037c;

  public static final int date_picker = 0x7f0a037d;

  public static final int date_picker_actions = 0x7f0a037e;

  public static final int date_tv = 0x7f0a037f;

  public static final int day_divider = 0x7f0a0380;

  public static final int day_group = 0x7f0a0381;

  public static final int day_group_2 = 0x7f0a0382;

  public static final int day_header = 0x7f0a0383;

  public static final int day_tv = 0x7f0a0384;

  public static final int decelerate = 0x7f0a0385;

  /**
   * decelerateAndComplete follows decelerate because, when one name is a prefix of another, the
   * shorter name sorts first. The values follow suit: 0x7f0a0385, then 0x7f0a0386.
   */
  public static final int decelerateAndComplete = 0x7f0a0386;

  public static final int decline_holder = 0x7f0a0387;

  public static final int decline_or_accept_layout = 0x7f0a0388;

  public static final int decode = 0x7f0a0389;

  public static final int decode_failed = 0x7f0a038a;

  public static final int decode_succeeded = 0x7f0a038b;

  public static final int decor_content_parent = 0x7f0a038c;

  public static final int decorated_disabled = 0x7f0a038d;

  /**
   * defaultStrategy comes before default_activity_button because uppercase 'S' (0x53) sorts before
   * underscore (0x5F). Underscore in turn sorts before every lowercase letter (0x61 to 0x7A),
   * which fixes where mixed-style names land.
   */
  public static final int defaultStrategy = 0x7f0a038e;

  public static final int default_activity_button = 0x7f0a038f;

  public static final int defaults = 0x7f0a0390;

  public static final int delete_stamp = 0x7f0a0391;

  public static final int delete_warning_layout = 0x7f0a0392;

  public static final int deltaRelative = 0x7f0a0393;

  public static final int dependency_ordering = 0x7f0a0394;

  public static final int description_title = 0x7f0a0395;

  public static final int design_bottom_sheet = 0x7f0a0396;

  public static final int design_menu_item_action_area = 0x7f0a0397;

  public static final int design_menu_item_action_area_stub = 0x7f0a0398;

  public static final int design_menu_item_text = 0x7f0a0399;

  public static final int design_navigation_view = 0x7f0a039a;

  public static final int detail_fragment = 0x7f0a039b;

  public static final int detail_page_delete = 0x7f0a039c;

  public static final int detail_video_back = 0x7f0a039d;

  public static final int dial_in_password_layout = 0x7f0a039e;

  public static final int dialog_button = 0x7f0a039f;

  public static final int dialpad = 0x7f0a03a0;

  public static final int dialpad_floating_action_button = 0x7f0a03a1;

  public static final int dialpad_floating_action_button2 = 0x7f0a03a2;

  public static final int dialpad_floating_action_button_margin_bottom = 0x7f0a03a3;

  public static final int dialpad_key_number = 0x7f0a03a4;

  public static final int digits = 0x7f0a03a5;

  public static final int digits_container = 0x7f0a03a6;

  public static final int dimensions = 0x7f0a03a7;

  public static final int direct = 0x7f0a03a8;

  public static final int disableHome = 0x7f0a03a9;

  public static final int disableIntraAutoTransition = 0x7f0a03aa;

  public static final int disablePostScroll = 0x7f0a03ab;

  public static final int disableScroll = 0x7f0a03ac;

  /**
   * disabled comes after disableHome, disableIntraAutoTransition, disablePostScroll and
   * disableScroll because lowercase 'd' (0x64) sorts after the uppercase letters 'H', 'I', 'P' and
   * 'S' that continue the other names. Its value, 0x7f0a03ad, is one more than disableScroll's.
   */
  public static final int disabled = 0x7f0a03ad;

  public static final int disjoint = 0x7f0a03ae;

  public static final int divider = 0x7f0a03af;

  /**
   * Digits sort before underscore, '1' being 0x31 and '_' being 0x5F. So divider1, divider2 and
   * divider3 take 0x7f0a03b0 to 0x7f0a03b2, ahead of divider_1, divider_2 and divider_3 at
   * 0x7f0a03b3 to 0x7f0a03b5.
   */
  public static final int divider1 = 0x7f0a03b0;

  public static final int divider2 = 0x7f0a03b1;

  public static final int divider3 = 0x7f0a03b2;

  public static final int divider_1 = 0x7f0a03b3;

  public static final int divider_2 = 0x7f0a03b4;

  public static final int divider_3 = 0x7f0a03b5;

  public static final int divider_client_groups = 0x7f0a03b6;

  public static final int divider_layout = 0x7f0a03b7;

  public static final int divider_long = 0x7f0a03b8;

  public static final int divider_mxbanner = 0x7f0a03b9;

  public static final int divider_policies_single = 0x7f0a03ba;

  public static final int divider_shared_workspaces = 0x7f0a03bb;

  public static final int divider_short = 0x7f0a03bc;

  public static final int divider_sso = 0x7f0a03bd;

  public static final int divider_step_one = 0x7f0a03be;

  public static final int divider_step_two = 0x7f0a03bf;

  public static final int divider_teams = 0x7f0a03c0;

  public static final int divider_text = 0x7f0a03c1;

  public static final int divider_view = 0x7f0a03c2;

  /**
   * Every value keeps the top bit clear, so all are positive ints. Worked numbers: 0x7f0a0000 is
   * 2,131,361,792, so this run covers 2,131,362,661 to 2,131,363,095, well under Integer.MAX_VALUE
   * of 2,147,483,647. Signed and unsigned comparisons therefore give the same order.
   */
  public static final int docList = 0x7f0a03c3;

  public static final int doc_scan_nav_graph = 0x7f0a03c4;

  public static final int docu_sign_title = 0x7f0a03c5;

  public static final int document_layout = 0x7f0a03c6;

  public static final int document_radio = 0x7f0a03c7;

  public static final int docusign_assignees_error = 0x7f0a03c8;

  public static final int docusign_no_templates = 0x7f0a03c9;

  public static final int docusign_reach_max_error = 0x7f0a03ca;

  public static final int docusign_templates_folder = 0x7f0a03cb;

  public static final int docusign_templates_recyclerview = 0x7f0a03cc;

  public static final int done_cancel_bar = 0x7f0a03cd;

  public static final int dot_image = 0x7f0a03ce;

  public static final int dot_presence = 0x7f0a03cf;

  public static final int dot_recyclerview = 0x7f0a03d0;

  public static final int dragAnticlockwise = 0x7f0a03d1;

  public static final int dragClockwise = 0x7f0a03d2;

  public static final int dragDown = 0x7f0a03d3;

  public static final int dragEnd = 0x7f0a03d4;

  public static final int dragLeft = 0x7f0a03d5;

  public static final int dragRight = 0x7f0a03d6;

  public static final int dragStart = 0x7f0a03d7;

  public static final int dragUp = 0x7f0a03d8;

  public static final int drag_handle = 0x7f0a03d9;

  public static final int drag_handle_container = 0x7f0a03da;

  public static final int drag_indicator = 0x7f0a03db;

  public static final int drag_signer_tips = 0x7f0a03dc;

  /**
   * No two fields share a value, so any set of these constants can serve as case labels in one
   * switch statement without a duplicate-label compile error. A switch on them can also be
   * compiled as a dense jump table, because the values are contiguous.
   */
  public static final int draggable = 0x7f0a03dd;

  public static final int drawer = 0x7f0a03de;

  public static final int dropdown_menu = 0x7f0a03df;

  public static final int dropdown_text = 0x7f0a03e0;

  public static final int ds_account_connect_layout = 0x7f0a03e1;

  public static final int ds_account_disconnect_layout = 0x7f0a03e2;

  public static final int ds_annotation_view = 0x7f0a03e3;

  public static final int ds_attendee_container = 0x7f0a03e4;

  public static final int ds_connect_button = 0x7f0a03e5;

  public static final int ds_connect_message = 0x7f0a03e6;

  public static final int ds_connect_title = 0x7f0a03e7;

  public static final int ds_member_reach_max = 0x7f0a03e8;

  public static final int ds_select_signer_title = 0x7f0a03e9;

  public static final int ds_select_signers_recyclerview = 0x7f0a03ea;

  public static final int due_time = 0x7f0a03eb;

  public static final int e_sign_badge = 0x7f0a03ec;

  public static final int e_sign_progress_divider = 0x7f0a03ed;

  public static final int e_sign_progress_space = 0x7f0a03ee;

  public static final int easeIn = 0x7f0a03ef;

  public static final int easeInOut = 0x7f0a03f0;

  public static final int easeOut = 0x7f0a03f1;

  public static final int east = 0x7f0a03f2;

  public static final int ed_end = 0x7f0a03f3;

  /**
   * ed_start follows ed_end because 's' sorts after 'e' at the fourth character. Both sit just
   * before edge, since the underscore in "ed_" (0x5F) sorts before 'g' (0x67).
   */
  public static final int ed_start = 0x7f0a03f4;

  public static final int edge = 0x7f0a03f5;

  public static final int editText = 0x7f0a03f6;

  public static final int edit_account_id_signup = 0x7f0a03f7;

  public static final int edit_amount_max = 0x7f0a03f8;

  public static final int edit_amount_min = 0x7f0a03f9;

  public static final int edit_contact_support_details = 0x7f0a03fa;

  public static final int edit_contact_support_email = 0x7f0a03fb;

  public static final int edit_control_hint = 0x7f0a03fc;

  public static final int edit_controls_group = 0x7f0a03fd;

  public static final int edit_dialog = 0x7f0a03fe;

  public static final int edit_docu_sign_icon = 0x7f0a03ff;

  /**
   * This is where the low 16 bits cross from 0x03FF to 0x0400. edit_email sits 155 (0x9B) fields
   * after the first one, and 0x0365 + 0x9B = 0x0400, so the count continues with no gap across the
   * boundary.
   */
  public static final int edit_email = 0x7f0a0400;

  public static final int edit_email_login = 0x7f0a0401;

  public static final int edit_email_signup = 0x7f0a0402;

  public static final int edit_email_toolbar = 0x7f0a0403;

  public static final int edit_full_name_signup = 0x7f0a0404;

  public static final int edit_general_availability_list_item = 0x7f0a0405;

  public static final int edit_general_availability_time_period = 0x7f0a0406;

  public static final int edit_group_assignment_message = 0x7f0a0407;

  public static final int edit_invitation_msg_content = 0x7f0a0408;

  public static final int edit_invitation_msg_group = 0x7f0a0409;

  public static final int edit_invitation_msg_hint = 0x7f0a040a;

  public static final int edit_invitation_msg_toolbar = 0x7f0a040b;

  public static final int edit_job_title_signup = 0x7f0a040c;

  public static final int edit_layout_dialog = 0x7f0a040d;

  /**
   * Because callers hold copies of these numbers, renumbering this block would leave classes
   * compiled earlier with their old values. If a name were inserted mid-run and the later values
   * each moved up by one, a stale caller would end up holding the value of the neighbouring name.
   */
  public static final int edit_name = 0x7f0a040e;

  public static final int edit_ooo_active_items = 0x7f0a040f;

  public static final int edit_ooo_end_time_group = 0x7f0a0410;

  public static final int edit_ooo_end_time_lable = 0x7f0a0411;

  public static final int edit_ooo_end_time_text = 0x7f0a0412;

  public static final int edit_ooo_msg_add = 0x7f0a0413;

  public static final int edit_ooo_msg_content = 0x7f0a0414;

  public static final int edit_ooo_msg_content_group = 0x7f0a0415;

  public static final int edit_ooo_msg_content_hint = 0x7f0a0416;

  public static final int edit_ooo_msg_list = 0x7f0a0417;

  public static final int edit_ooo_msg_title = 0x7f0a0418;

  public static final int edit_ooo_msg_title_group = 0x7f0a0419;

  public static final int edit_ooo_msg_title_hint = 0x7f0a041a;

  public static final int edit_ooo_start_time_group = 0x7f0a041b;

  public static final int edit_ooo_start_time_lable = 0x7f0a041c;

  public static final int edit_ooo_start_time_text = 0x7f0a041d;

  public static final int edit_ooo_status_group = 0x7f0a041e;

  public static final int edit_ooo_status_switch = 0x7f0a041f;

  public static final int edit_password = 0x7f0a0420;

  public static final int edit_phone_num = 0x7f0a0421;

  public static final int edit_phone_number_view_forgot_password = 0x7f0a0422;

  public static final int edit_phone_signup = 0x7f0a0423;

  public static final int edit_presence_status_add = 0x7f0a0424;

  public static final int edit_presence_status_content = 0x7f0a0425;

  public static final int edit_presence_status_content_group = 0x7f0a0426;

  public static final int edit_presence_status_content_hint = 0x7f0a0427;

  public static final int edit_presence_status_disable_hint = 0x7f0a0428;

  public static final int edit_presence_status_icon_group = 0x7f0a0429;

  public static final int edit_presence_status_icon_hint = 0x7f0a042a;

  public static final int edit_presence_status_icon_spinner = 0x7f0a042b;

  public static final int edit_presence_status_icon_text = 0x7f0a042c;

  public static final int edit_presence_status_list = 0x7f0a042d;

  public static final int edit_presence_status_title = 0x7f0a042e;

  public static final int edit_presence_status_title_group = 0x7f0a042f;

  public static final int edit_presence_status_title_hint = 0x7f0a0430;

  public static final int edit_profile_avatar = 0x7f0a0431;

  public static final int edit_profile_company = 0x7f0a0432;

  public static final int edit_profile_company_group = 0x7f0a0433;

  public static final int edit_profile_email = 0x7f0a0434;

  public static final int edit_profile_email_group = 0x7f0a0435;

  public static final int edit_profile_name = 0x7f0a0436;

  public static final int edit_profile_name_group = 0x7f0a0437;

  public static final int edit_profile_phone_num = 0x7f0a0438;

  public static final int edit_profile_title = 0x7f0a0439;

  public static final int edit_profile_title_group = 0x7f0a043a;

  public static final int edit_profile_toolbar = 0x7f0a043b;

  public static final int edit_properties = 0x7f0a043c;

  public static final int edit_query = 0x7f0a043d;

  public static final int edit_text_id = 0x7f0a043e;

  public static final int edit_variables = 0x7f0a043f;

  /**
   * edt_password and edt_user_name come after every edit_ name because their third characters
   * differ, and 't' (0x74) sorts after 'i' (0x69). They take 0x7f0a0440 and 0x7f0a0441.
   */
  public static final int edt_password = 0x7f0a0440;

  public static final int edt_user_name = 0x7f0a0441;

  public static final int eight = 0x7f0a0442;

  public static final int elastic = 0x7f0a0443;

  public static final int email_content_view = 0x7f0a0444;

  public static final int email_indicator = 0x7f0a0445;

  public static final int email_login_group = 0x7f0a0446;

  public static final int email_phone_number_switch_forgot_password = 0x7f0a0447;

  public static final int email_phone_number_switch_icon = 0x7f0a0448;

  public static final int email_phone_number_switch_retrieve_portal_url = 0x7f0a0449;

  public static final int email_phone_number_switch_text = 0x7f0a044a;

  public static final int email_switch = 0x7f0a044b;

  public static final int embed = 0x7f0a044c;

  public static final int emoji_picker = 0x7f0a044d;

  public static final int emoji_picker_body = 0x7f0a044e;

  public static final int emoji_picker_empty_category_view = 0x7f0a044f;

  public static final int emoji_picker_header = 0x7f0a0450;

  public static final int emoji_picker_header_icon = 0x7f0a0451;

  public static final int emoji_picker_header_underline = 0x7f0a0452;

  public static final int emoji_picker_popup_bidirectional_icon = 0x7f0a0453;

  public static final int emoji_picker_popup_emoji_view = 0x7f0a0454;

  public static final int emoji_picker_popup_emoji_view_wrapper = 0x7f0a0455;

  public static final int emoji_picker_popup_image_view = 0x7f0a0456;

  /**
   * The short name empty shares one flat namespace with every longer name such as empty_hint. Java
   * forbids two fields with the same name in a class, so each identifier here, however short, maps
   * to exactly one value.
   */
  public static final int empty = 0x7f0a0457;

  public static final int empty_hint = 0x7f0a0458;

  public static final int empty_icon = 0x7f0a0459;

  public static final int empty_invite = 0x7f0a045a;

  public static final int empty_space = 0x7f0a045b;

  public static final int empty_title = 0x7f0a045c;

  public static final int empty_view = 0x7f0a045d;

  public static final int empty_view_for_internal = 0x7f0a045e;

  public static final int empty_view_for_meets = 0x7f0a045f;

  public static final int empty_view_stub = 0x7f0a0460;

  public static final int empty_views_group = 0x7f0a0461;

  public static final int enable_ai_chat_divider = 0x7f0a0462;

  public static final int enable_ai_chat_layout = 0x7f0a0463;

  public static final int enable_ai_chat_title = 0x7f0a0464;

  public static final int enable_service_text = 0x7f0a0465;

  public static final int encode_failed = 0x7f0a0466;

  public static final int encode_succeeded = 0x7f0a0467;

  /**
   * end is 0x7f0a0468: 259 fields after the first, and 0x0365 + 259 = 0x0468. endToStart follows
   * at 0x7f0a0469 because uppercase 'T' (0x54) sorts before underscore, which then places
   * end_barrier and end_padder after it.
   */
  public static final int end = 0x7f0a0468;

  public static final int endToStart = 0x7f0a0469;

  public static final int end_barrier = 0x7f0a046a;

  public static final int end_padder = 0x7f0a046b;

  public static final int enterAlways = 0x7f0a046c;

  public static final int enterAlwaysCollapsed = 0x7f0a046d;

  public static final int epnv_country_group = 0x7f0a046e;

  public static final int epnv_country_number_prefix = 0x7f0a046f;

  public static final int epnv_error = 0x7f0a0470;

  public static final int epnv_input_ext_user = 0x7f0a0471;

  public static final int epnv_phone_group = 0x7f0a0472;

  public static final int epnv_phone_number = 0x7f0a0473;

  public static final int epnv_retrieve_portal_url = 0x7f0a0474;

  public static final int epnv_social_channel_item = 0x7f0a0475;

  public static final int error_banner_icon = 0x7f0a0476;

  public static final int error_banner_layout = 0x7f0a0477;

  public static final int error_layout = 0x7f0a0478;

  public static final int esign_progress_count = 0x7f0a0479;

  public static final int esign_step_container = 0x7f0a047a;

  public static final int esign_transaction_progress = 0x7f0a047b;

  public static final int esign_tv_process_info = 0x7f0a047c;

  public static final int et_action_description = 0x7f0a047d;

  public static final int et_action_due_date = 0x7f0a047e;

  public static final int et_action_name = 0x7f0a047f;

  public static final int et_anchor_string = 0x7f0a0480;

  public static final int et_automatically_archive = 0x7f0a0481;

  public static final int et_client_groups = 0x7f0a0482;

  public static final int et_comments = 0x7f0a0483;

  public static final int et_contact_us_email = 0x7f0a0484;

  public static final int et_contact_us_message = 0x7f0a0485;

  public static final int et_contact_us_name = 0x7f0a0486;

  public static final int et_conversation_topic = 0x7f0a0487;

  public static final int et_decision_action = 0x7f0a0488;

  public static final int et_description = 0x7f0a0489;

  public static final int et_due_before_workspace_end = 0x7f0a048a;

  public static final int et_due_specific_date = 0x7f0a048b;

  public static final int et_due_start_date = 0x7f0a048c;

  public static final int et_email = 0x7f0a048d;

  /**
   * et_fn is 0x7f0a048e. The low 16 bits go (value & 0xFFFF) = 0x048E = 1166, and the shift (value
   * >>> 16) gives 0x7f0a, as it does for every field in this class.
   */
  public static final int et_fn = 0x7f0a048e;

  public static final int et_folder_name = 0x7f0a048f;

  public static final int et_forgot_password_email = 0x7f0a0490;

  public static final int et_full_name = 0x7f0a0491;

  public static final int et_input = 0x7f0a0492;

  public static final int et_input_position = 0x7f0a0493;

  public static final int et_map_search = 0x7f0a0494;

  public static final int et_meet_agenda = 0x7f0a0495;

  public static final int et_meet_number = 0x7f0a0496;

  public static final int et_meet_title = 0x7f0a0497;

  public static final int et_message_desc = 0x7f0a0498;

  public static final int et_message_email = 0x7f0a0499;

  public static final int et_message_name = 0x7f0a049a;

  public static final int et_message_topic = 0x7f0a049b;

  public static final int et_msg = 0x7f0a049c;

  public static final int et_msg_input = 0x7f0a049d;

  public static final int et_name = 0x7f0a049e;

  public static final int et_offline_location = 0x7f0a049f;

  public static final int et_org_url = 0x7f0a04a0;

  public static final int et_password = 0x7f0a04a1;

  public static final int et_reason = 0x7f0a04a2;

  public static final int et_remind_me = 0x7f0a04a3;

  public static final int et_retrieve_portal_url_email = 0x7f0a04a4;

  public static final int et_role_name = 0x7f0a04a5;

  public static final int et_search = 0x7f0a04a6;

  public static final int et_selected_value = 0x7f0a04a7;

  public static final int et_sr_desc = 0x7f0a04a8;

  public static final int et_sr_title = 0x7f0a04a9;

  public static final int et_sr_types = 0x7f0a04aa;

  public static final int et_stamp_name = 0x7f0a04ab;

  public static final int et_string_value = 0x7f0a04ac;

  /**
   * et_ti_cdl is 0x7f0a04ad. et_title comes next at 0x7f0a04ae because, after the shared "et_ti",
   * underscore (0x5F) sorts before 't' (0x74).
   */
  public static final int et_ti_cdl = 0x7f0a04ad;

  public static final int et_title = 0x7f0a04ae;

  public static final int et_topic = 0x7f0a04af;

  public static final int et_user_id = 0x7f0a04b0;

  public static final int et_website_url = 0x7f0a04b1;

  public static final int et_welcome_msg = 0x7f0a04b2;

  public static final int et_workspace_due_date = 0x7f0a04b3;

  public static final int et_x_offset = 0x7f0a04b4;

  public static final int et_y_offset = 0x7f0a04b5;

  public static final int ex_action_item_layout = 0x7f0a04b6;

  public static final int ex_meet_layout = 0x7f0a04b7;

  public static final int existed_content_view = 0x7f0a04b8;

  public static final int exitUntilCollapsed = 0x7f0a04b9;

  /**
   * The exo_ names sort after existed_content_view and exitUntilCollapsed, because 'o' (0x6F)
   * comes after 'i' (0x69) as the third character. The exo_ run starts here at 0x7f0a04ba.
   */
  public static final int exo_ad_overlay = 0x7f0a04ba;

  public static final int exo_artwork = 0x7f0a04bb;

  public static final int exo_audio_track = 0x7f0a04bc;

  public static final int exo_basic_controls = 0x7f0a04bd;

  public static final int exo_bottom_bar = 0x7f0a04be;

  public static final int exo_buffering = 0x7f0a04bf;

  public static final int exo_center_controls = 0x7f0a04c0;

  public static final int exo_check = 0x7f0a04c1;

  public static final int exo_content_frame = 0x7f0a04c2;

  public static final int exo_controller = 0x7f0a04c3;

  public static final int exo_controller_placeholder = 0x7f0a04c4;

  public static final int exo_controls_background = 0x7f0a04c5;

  public static final int exo_duration = 0x7f0a04c6;

  public static final int exo_error_message = 0x7f0a04c7;

  public static final int exo_extra_controls = 0x7f0a04c8;

  public static final int exo_extra_controls_scroll_view = 0x7f0a04c9;

  public static final int exo_ffwd = 0x7f0a04ca;

  public static final int exo_ffwd_with_amount = 0x7f0a04cb;

  public static final int exo_fullscreen = 0x7f0a04cc;

  public static final int exo_icon = 0x7f0a04cd;

  public static final int exo_main_text = 0x7f0a04ce;

  public static final int exo_minimal_controls = 0x7f0a04cf;

  public static final int exo_minimal_fullscreen = 0x7f0a04d0;

  /**
   * exo_next is 0x7f0a04d1, 23 fields into the exo_ run that starts at 0x7f0a04ba: 0x04ba + 23 =
   * 0x04d1.
   */
  public static final int exo_next = 0x7f0a04d1;

  public static final int exo_overflow_hide = 0x7f0a04d2;

  public static final int exo_overflow_show = 0x7f0a04d3;

  public static final int exo_overlay = 0x7f0a04d4;

  public static final int exo_pause = 0x7f0a04d5;

  public static final int exo_play = 0x7f0a04d6;

  public static final int exo_play_pause = 0x7f0a04d7;

  public static final int exo_playback_speed = 0x7f0a04d8;

  public static final int exo_position = 0x7f0a04d9;

  public static final int exo_prev = 0x7f0a04da;

  public static final int exo_progress = 0x7f0a04db;

  public static final int exo_progress_placeholder = 0x7f0a04dc;

  public static final int exo_repeat_toggle = 0x7f0a04dd;

  public static final int exo_rew = 0x7f0a04de;

  public static final int exo_rew_with_amount = 0x7f0a04df;

  public static final int exo_settings = 0x7f0a04e0;

  public static final int exo_settings_listview = 0x7f0a04e1;

  public static final int exo_shuffle = 0x7f0a04e2;

  public static final int exo_shutter = 0x7f0a04e3;

  public static final int exo_sub_text = 0x7f0a04e4;

  public static final int exo_subtitle = 0x7f0a04e5;

  public static final int exo_subtitles = 0x7f0a04e6;

  public static final int exo_text = 0x7f0a04e7;

  public static final int exo_time = 0x7f0a04e8;

  public static final int exo_track_selection_view = 0x7f0a04e9;

  public static final int exo_vr = 0x7f0a04ea;

  /**
   * expand follows exo_vr because 'p' (0x70) sorts after 'o' (0x6F) at the third character. The
   * exo_ run therefore ends at 0x7f0a04ea, and expand takes the next value, 0x7f0a04eb.
   */
  public static final int expand = 0x7f0a04eb;

  public static final int expand_activities_button = 0x7f0a04ec;

  public static final int expanded_menu = 0x7f0a04ed;

  public static final int ext_archived_conversation = 0x7f0a04ee;

  public static final int ext_profile_avatar = 0x7f0a04ef;

  public static final int ext_profile_contact_info = 0x7f0a04f0;

  public static final int ext_profile_contact_support = 0x7f0a04f1;

  public static final int ext_profile_detail_presence_group = 0x7f0a04f2;

  public static final int ext_profile_detail_presence_status = 0x7f0a04f3;

  public static final int ext_profile_edit = 0x7f0a04f4;

  public static final int ext_profile_email = 0x7f0a04f5;

  public static final int ext_profile_help_center = 0x7f0a04f6;

  public static final int ext_profile_name = 0x7f0a04f7;

  public static final int ext_profile_phone = 0x7f0a04f8;

  public static final int ext_profile_policies = 0x7f0a04f9;

  public static final int ext_profile_scan = 0x7f0a04fa;

  public static final int ext_profile_title = 0x7f0a04fb;

  public static final int ext_profile_toolbar = 0x7f0a04fc;

  public static final int ext_profile_user_id = 0x7f0a04fd;

  public static final int ext_your_team = 0x7f0a04fe;

  public static final int extended_fab = 0x7f0a04ff;

  /**
   * external_badge follows extended_fab because, after the shared "exte", 'r' sorts after 'n'.
   * Their values are 0x7f0a0500 and 0x7f0a04ff, so the low 16 bits cross from 0x04FF to 0x0500
   * here.
   */
  public static final int external_badge = 0x7f0a0500;

  public static final int external_indicator = 0x7f0a0501;

  public static final int extra = 0x7f0a0502;

  public static final int extra_counts = 0x7f0a0503;

  /**
   * fab_home is the first name starting with 'f' and follows extra_counts directly, at 0x7f0a0504.
   * Names do not group by meaning; the ASCII order of the whole name alone decides where each
   * field sits.
   */
  public static final int fab_home = 0x7f0a0504;

  public static final int fab_invite_client = 0x7f0a0505;

  public static final int fab_invite_internal = 0x7f0a0506;

  public static final int fab_menu_bg = 0x7f0a0507;

  public static final int fab_new_conversation = 0x7f0a0508;

  public static final int fab_new_flow_conversation = 0x7f0a0509;

  public static final int fab_schedule_meeting = 0x7f0a050a;

  public static final int fab_start_meeting = 0x7f0a050b;

  public static final int fade = 0x7f0a050c;

  public static final int feed_container = 0x7f0a050d;

  public static final int file_banner_close = 0x7f0a050e;

  public static final int file_banner_illustration = 0x7f0a050f;

  public static final int file_banner_subtitle = 0x7f0a0510;

  public static final int file_banner_title = 0x7f0a0511;

  public static final int file_description_layout = 0x7f0a0512;

  public static final int file_header_layout = 0x7f0a0513;

  public static final int file_info_container = 0x7f0a0514;

  public static final int file_layout = 0x7f0a0515;

  public static final int file_list_item_layout = 0x7f0a0516;

  /**
   * The last value here is 0x7f0a0517. Worked count: 0x0517 - 0x0365 = 0x01B2 = 434 steps, which
   * gives 435 fields with one value each and no gaps or repeats from the first field to this one.
   */
  public static final int file_page_nums = 0x7f0a0517;
}
