/*
 * Maps view and element names to fixed int identifiers. Each one is a public static final
 * compile-time constant that other code reads, for example as R$id.btn_cancel, and then passes on
 * or compares against. There are no methods, no mutable state and no required call order: the
 * class is only a table of numbers. In the shown file the values rise together with the names. The
 * names are sorted by character code, so uppercase names come before lowercase ones, and a
 * camel-case name comes before an underscore name that shares its prefix. Every value shown has
 * the same high half, 0x7f0a, and only the low sixteen bits change from one field to the next.
 */
package com.belrazo.qrscanner;

/**
 * Generated resource identifier constants for the view and element ids
 * used by the application.
 */
public final class R$id {
  /**
   * ALT holds the lowest value here, 0x7f0a0000, which is 2131361792 in decimal, with a low half
   * of zero. The top byte is 0x7f, so the sign bit of the int is clear. Every constant in the
   * table is therefore a positive int, and a check such as id > 0 holds for all of them.
   */
  public static final int ALT=0x7f0a0000;
  public static final int BG_VIEW_ID=0x7f0a0001;
  /**
   * These are constant variables in the Java sense, so javac copies their values into each class
   * that uses them. If a value here changes and a class that reads it is not recompiled, that
   * class keeps the old number and will no longer match the views that carry the new one.
   */
  public static final int BOTTOM_END=0x7f0a0002;
  public static final int BOTTOM_START=0x7f0a0003;
  /**
   * Because each field is a compile-time constant, it can serve as a case label in a switch over a
   * view id. Two labels with the same value would stop the switch from compiling. The values here
   * rise strictly, so no two fields in this table collide.
   */
  public static final int CANCEL_BUTTON_ID=0x7f0a0004;
  public static final int CTRL=0x7f0a0005;
  public static final int FUNCTION=0x7f0a0006;
  public static final int META=0x7f0a0007;
  public static final int MX_ActionPanel_Stub=0x7f0a0008;
  public static final int MX_DummyView=0x7f0a0009;
  public static final int MX_PageDetail_ActionPanel=0x7f0a000a;
  public static final int MX_PageDetail_Primary=0x7f0a000b;
  public static final int MX_PageDetail_Secondary1=0x7f0a000c;
  public static final int MX_PageDetail_Secondary2=0x7f0a000d;
  public static final int MX_PageDetail_Secondary3=0x7f0a000e;
  public static final int MX_PageDetail_Secondary4=0x7f0a000f;
  public static final int MX_RootView=0x7f0a0010;
  public static final int NO_DEBUG=0x7f0a0011;
  public static final int SHIFT=0x7f0a0012;
  public static final int SHOW_ALL=0x7f0a0013;
  public static final int SHOW_PATH=0x7f0a0014;
  public static final int SHOW_PROGRESS=0x7f0a0015;
  public static final int SYM=0x7f0a0016;
  public static final int TOP_END=0x7f0a0017;
  public static final int TOP_START=0x7f0a0018;
  /**
   * ViewPager sits after TOP_START and before ab_editText because 'V' is 0x56 and 'a' is 0x61.
   * Names are placed by the code of the first character that differs, not alphabetically with case
   * ignored. That is why every all-caps and capitalised name in the table is grouped ahead of the
   * lowercase ones.
   */
  public static final int ViewPager=0x7f0a0019;
  public static final int ab_editText=0x7f0a001a;
  public static final int ab_layout=0x7f0a001b;
  public static final int abl_conversation_settings=0x7f0a001c;
  /**
   * This value jumps from 0x7f0a001c on the line above to 0x7f0a001f, so no constant in the table
   * takes 0x7f0a001d or 0x7f0a001e. The numbers are not contiguous. Code must never work out one
   * id by adding an offset to another; it has to name the field it wants.
   */
  public static final int abl_scheduled_workspace=0x7f0a001f;
  public static final int accelerate=0x7f0a0020;
  public static final int accept_holder=0x7f0a0021;
  public static final int accept_signature=0x7f0a0022;
  public static final int accessibility_action_clickable_span=0x7f0a0023;
  /**
   * The numbered custom-action ids follow the text order of their names, not numeric order. After
   * _0 at 0x7f0a0024 and _1 at 0x25, the table runs _10 through _19 (0x26 to 0x2f), then _2 at
   * 0x30, _20 through _29, then _3 at 0x3b, and so on. So the id for index N is not 0x7f0a0024 +
   * N. For example, _2 is 0x24 + 12, and _9 is the last one at 0x43. Code that goes from an index
   * to an id needs an explicit table of these fields.
   */
  public static final int accessibility_custom_action_0=0x7f0a0024;
  public static final int accessibility_custom_action_1=0x7f0a0025;
  public static final int accessibility_custom_action_10=0x7f0a0026;
  public static final int accessibility_custom_action_11=0x7f0a0027;
  public static final int accessibility_custom_action_12=0x7f0a0028;
  public static final int accessibility_custom_action_13=0x7f0a0029;
  public static final int accessibility_custom_action_14=0x7f0a002a;
  public static final int accessibility_custom_action_15=0x7f0a002b;
  public static final int accessibility_custom_action_16=0x7f0a002c;
  public static final int accessibility_custom_action_17=0x7f0a002d;
  public static final int accessibility_custom_action_18=0x7f0a002e;
  public static final int accessibility_custom_action_19=0x7f0a002f;
  public static final int accessibility_custom_action_2=0x7f0a0030;
  public static final int accessibility_custom_action_20=0x7f0a0031;
  public static final int accessibility_custom_action_21=0x7f0a0032;
  public static final int accessibility_custom_action_22=0x7f0a0033;
  public static final int accessibility_custom_action_23=0x7f0a0034;
  public static final int accessibility_custom_action_24=0x7f0a0035;
  public static final int accessibility_custom_action_25=0x7f0a0036;
  public static final int accessibility_custom_action_26=0x7f0a0037;
  public static final int accessibility_custom_action_27=0x7f0a0038;
  public static final int accessibility_custom_action_28=0x7f0a0039;
  public static final int accessibility_custom_action_29=0x7f0a003a;
  public static final int accessibility_custom_action_3=0x7f0a003b;
  public static final int accessibility_custom_action_30=0x7f0a003c;
  public static final int accessibility_custom_action_31=0x7f0a003d;
  public static final int accessibility_custom_action_4=0x7f0a003e;
  public static final int accessibility_custom_action_5=0x7f0a003f;
  public static final int accessibility_custom_action_6=0x7f0a0040;
  public static final int accessibility_custom_action_7=0x7f0a0041;
  public static final int accessibility_custom_action_8=0x7f0a0042;
  public static final int accessibility_custom_action_9=0x7f0a0043;
  public static final int accessory=0x7f0a0044;
  public static final int account_container=0x7f0a0045;
  public static final int account_divider=0x7f0a0046;
  public static final int acd_channel_layout=0x7f0a0047;
  public static final int acd_icon=0x7f0a0048;
  public static final int acd_layout=0x7f0a0049;
  public static final int acd_start_button=0x7f0a004a;
  public static final int acd_status=0x7f0a004b;
  public static final int acd_status_button=0x7f0a004c;
  public static final int acd_status_button_2=0x7f0a004d;
  public static final int acd_status_button_barrier=0x7f0a004e;
  public static final int acd_status_content=0x7f0a004f;
  public static final int acd_status_icon=0x7f0a0050;
  public static final int acd_status_layout=0x7f0a0051;
  public static final int acd_status_msg=0x7f0a0052;
  public static final int acd_title=0x7f0a0053;
  public static final int act_anchor_offset_unit=0x7f0a0054;
  public static final int act_anchor_type=0x7f0a0055;
  /**
   * action0 comes before actionDown because '0' is 0x30 and 'D' is 0x44. actionDown, actionDownUp
   * and actionUp all come before action_archived... because uppercase letters are below '_'
   * (0x5f). In the same way, a name that is a prefix of another, such as actionDown before
   * actionDownUp, sorts first.
   */
  public static final int action0=0x7f0a0056;
  public static final int actionDown=0x7f0a0057;
  public static final int actionDownUp=0x7f0a0058;
  public static final int actionUp=0x7f0a0059;
  /**
   * Java sets no length limit on identifiers, so a long name like this one costs nothing at
   * runtime. Only the int value travels with the code that refers to it.
   */
  public static final int action_archivedConversationsFragment_to_unarchivedConversationsFragment=0x7f0a005a;
  public static final int action_assignees_add=0x7f0a005b;
  public static final int action_assignees_error=0x7f0a005c;
  public static final int action_assignees_header=0x7f0a005d;
  public static final int action_assignees_list=0x7f0a005e;
  public static final int action_assignees_option_description=0x7f0a005f;
  public static final int action_assignees_option_needed=0x7f0a0060;
  public static final int action_assignees_option_needed_divider=0x7f0a0061;
  public static final int action_assignees_option_needed_subtitle=0x7f0a0062;
  public static final int action_assignees_option_needed_title=0x7f0a0063;
  public static final int action_assignees_options=0x7f0a0064;
  public static final int action_assignees_options_title=0x7f0a0065;
  public static final int action_assignees_order_switch=0x7f0a0066;
  public static final int action_assignees_role_list=0x7f0a0067;
  public static final int action_assignees_title=0x7f0a0068;
  public static final int action_banner=0x7f0a0069;
  public static final int action_bar=0x7f0a006a;
  public static final int action_bar_activity_content=0x7f0a006b;
  public static final int action_bar_container=0x7f0a006c;
  public static final int action_bar_footer=0x7f0a006d;
  public static final int action_bar_header=0x7f0a006e;
  public static final int action_bar_root=0x7f0a006f;
  public static final int action_bar_spinner=0x7f0a0070;
  public static final int action_bar_subtitle=0x7f0a0071;
  public static final int action_bar_title=0x7f0a0072;
  public static final int action_container=0x7f0a0073;
  public static final int action_context_bar=0x7f0a0074;
  public static final int action_delete_anchor_tag=0x7f0a0075;
  public static final int action_divider=0x7f0a0076;
  public static final int action_docusign_edit_message_layout=0x7f0a0077;
  public static final int action_edit_anchor_tag=0x7f0a0078;
  public static final int action_edit_props=0x7f0a0079;
  public static final int action_edit_variables=0x7f0a007a;
  public static final int action_empty_subtitle=0x7f0a007b;
  public static final int action_empty_title=0x7f0a007c;
  public static final int action_entry_inbox=0x7f0a007d;
  public static final int action_entry_mentions=0x7f0a007e;
  public static final int action_image=0x7f0a007f;
  public static final int action_inbox_entry_search=0x7f0a0080;
  public static final int action_item_bell=0x7f0a0081;
  public static final int action_item_delete=0x7f0a0082;
  public static final int action_item_empty=0x7f0a0083;
  public static final int action_item_flow_image=0x7f0a0084;
  public static final int action_item_image=0x7f0a0085;
  public static final int action_item_recyclerview=0x7f0a0086;
  public static final int action_items_cover=0x7f0a0087;
  public static final int action_manageDocFragment_to_cropDocFragment=0x7f0a0088;
  public static final int action_manageDocFragment_to_scanDocFragment=0x7f0a0089;
  public static final int action_menu_divider=0x7f0a008a;
  public static final int action_menu_presenter=0x7f0a008b;
  public static final int action_mode_bar=0x7f0a008c;
  public static final int action_mode_bar_stub=0x7f0a008d;
  public static final int action_mode_close_button=0x7f0a008e;
  public static final int action_preview_attachment_title=0x7f0a008f;
  /**
   * action_remove is 0x7f0a0091, directly after action_preview_attachment_title at 0x8f, so 0x90
   * is not used by any field here. Two lines down, action_view_add at 0x95 likewise skips 0x94.
   * These small gaps are more proof that neighbouring names do not differ by exactly one.
   */
  public static final int action_remove=0x7f0a0091;
  public static final int action_select_assignee_warning_msg=0x7f0a0092;
  public static final int action_text=0x7f0a0093;
  public static final int action_view_add=0x7f0a0095;
  public static final int action_view_completed=0x7f0a0096;
  public static final int action_view_holder=0x7f0a0097;
  public static final int action_view_profile=0x7f0a0098;
  public static final int actions=0x7f0a0099;
  public static final int actions_sort_by=0x7f0a009a;
  public static final int actions_sort_type_checked=0x7f0a009b;
  public static final int active_view=0x7f0a009c;
  public static final int activity_chooser_view_content=0x7f0a009d;
  public static final int adapter_layout_list_holder=0x7f0a009e;
  public static final int adapter_layout_list_position=0x7f0a009f;
  public static final int adapter_layout_list_view_type=0x7f0a00a0;
  /**
   * The short name add (0x7f0a00a1) comes before every add_... name because a name that is a
   * prefix of a longer one sorts first. After it come add_anchor_tags_message, add_file_container
   * and the rest, ordered by the first character after the shared prefix.
   */
  public static final int add=0x7f0a00a1;
  public static final int add_anchor_tags_message=0x7f0a00a2;
  public static final int add_file_container=0x7f0a00a3;
  public static final int add_file_divider=0x7f0a00a4;
  public static final int add_file_group=0x7f0a00a5;
  public static final int add_file_recyclerView=0x7f0a00a6;
  public static final int add_page_container=0x7f0a00a7;
  public static final int add_stamp_msg=0x7f0a00a8;
  public static final int add_viewers_layout=0x7f0a00a9;
  public static final int additional_options=0x7f0a00aa;
  public static final int adjacent=0x7f0a00ab;
  public static final int adjust_height=0x7f0a00ac;
  public static final int adjust_width=0x7f0a00ad;
  public static final int agent_close=0x7f0a00ae;
  public static final int agent_close_line=0x7f0a00af;
  public static final int aggregated=0x7f0a00b0;
  public static final int ai_chat_switch=0x7f0a00b1;
  public static final int ai_empty_layout=0x7f0a00b2;
  public static final int alertTitle=0x7f0a00b3;
  public static final int aligned=0x7f0a00b4;
  public static final int all=0x7f0a00b5;
  public static final int allStates=0x7f0a00b6;
  public static final int all_video_switch=0x7f0a00b7;
  public static final int allow_decline_option_switch=0x7f0a00b8;
  public static final int always=0x7f0a00b9;
  public static final int alwaysAllow=0x7f0a00ba;
  public static final int alwaysDisallow=0x7f0a00bb;
  public static final int alwaysScroll=0x7f0a00bc;
  public static final int ambilwarna_alphaCheckered=0x7f0a00bd;
  public static final int ambilwarna_alphaCursor=0x7f0a00be;
  public static final int ambilwarna_cursor=0x7f0a00bf;
  public static final int ambilwarna_dialogView=0x7f0a00c0;
  public static final int ambilwarna_newColor=0x7f0a00c1;
  public static final int ambilwarna_oldColor=0x7f0a00c2;
  public static final int ambilwarna_overlay=0x7f0a00c3;
  public static final int ambilwarna_pref_widget_box=0x7f0a00c4;
  public static final int ambilwarna_state=0x7f0a00c5;
  public static final int ambilwarna_target=0x7f0a00c6;
  public static final int ambilwarna_viewContainer=0x7f0a00c7;
  public static final int ambilwarna_viewHue=0x7f0a00c8;
  public static final int ambilwarna_viewSatBri=0x7f0a00c9;
  public static final int anchor=0x7f0a00ca;
  public static final int anchor_signer_layout=0x7f0a00cb;
  public static final int anchor_tag_title=0x7f0a00cc;
  public static final int anchor_tag_toolbar=0x7f0a00cd;
  public static final int anchor_view=0x7f0a00ce;
  public static final int androidx_window_activity_scope=0x7f0a00cf;
  public static final int animateToEnd=0x7f0a00d0;
  public static final int animateToStart=0x7f0a00d1;
  public static final int annotation_arrow=0x7f0a00d2;
  public static final int annotation_bubble=0x7f0a00d3;
  public static final int annotation_button_group=0x7f0a00d4;
  public static final int annotation_buttons=0x7f0a00d5;
  public static final int annotation_draw=0x7f0a00d6;
  public static final int annotation_eraser=0x7f0a00d7;
  public static final int annotation_highlight=0x7f0a00d8;
  public static final int annotation_indicator=0x7f0a00d9;
  public static final int annotation_line=0x7f0a00da;
  public static final int annotation_more=0x7f0a00db;
  public static final int annotation_oval=0x7f0a00dc;
  public static final int annotation_picture=0x7f0a00dd;
  public static final int annotation_rectangle=0x7f0a00de;
  public static final int annotation_selecttool=0x7f0a00df;
  public static final int annotation_text=0x7f0a00e0;
  public static final int annotation_view=0x7f0a00e1;
  public static final int antiClockwise=0x7f0a00e2;
  public static final int anticipate=0x7f0a00e3;
  /**
   * appBar (0x7f0a00e4) and appBarLayout (0x7f0a00e5) come before app_bar (0x7f0a00e6) because 'B'
   * (0x42) is below '_' (0x5f). Names that look alike to a reader, such as appBar, app_bar and
   * appbar_layout, are separate fields with different values. Code must use the exact field that
   * matches the element it looks up.
   */
  public static final int appBar=0x7f0a00e4;
  public static final int appBarLayout=0x7f0a00e5;
  public static final int app_bar=0x7f0a00e6;
  public static final int app_bar_content=0x7f0a00e7;
  /**
   * This field's value falls between 0x7f0a00e7 and 0x7f0a00e9 to keep the ascending order.
   */
  public static final int app_bar_layout=0x7f0a00e8;
  /**
   * appbar_layout follows app_bar_layout because at the fourth character '_' (0x5f) is below 'b'
   * (0x62). The two differ only in that underscore, yet they hold 0x7f0a00e8 and 0x7f0a00e9.
   * Swapping one for the other would point a lookup at a different element.
   */
  public static final int appbar_layout=0x7f0a00e9;
  public static final int arc=0x7f0a00ea;
  public static final int archive_bottom_divider=0x7f0a00eb;
  public static final int archive_switch=0x7f0a00ec;
  public static final int archive_top_divider=0x7f0a00ed;
  public static final int archivedConversationsFragment=0x7f0a00ee;
  public static final int archived_binders_empty=0x7f0a00ef;
  public static final int archived_binders_list=0x7f0a00f0;
  public static final int archived_binders_progress=0x7f0a00f1;
  public static final int archived_binders_toolbar=0x7f0a00f2;
  public static final int archived_empty_subtitle=0x7f0a00f3;
  public static final int archived_empty_title=0x7f0a00f4;
  public static final int archived_nav_graph=0x7f0a00f5;
  public static final int archived_workspace_title=0x7f0a00f6;
  public static final int archived_workspace_view_more=0x7f0a00f7;
  public static final int arrow=0x7f0a00f8;
  public static final int asConfigured=0x7f0a00f9;
  public static final int assign_fields_layout=0x7f0a00fa;
  public static final int assigned_to_card_layout=0x7f0a00fb;
  public static final int assignee_avatar=0x7f0a00fc;
  public static final int assignee_handle=0x7f0a00fd;
  public static final int assignee_info=0x7f0a00fe;
  public static final int assignee_item_color_indicator=0x7f0a00ff;
  public static final int assignee_name=0x7f0a0100;
  public static final int assignee_order=0x7f0a0101;
  public static final int assignees_order_tv=0x7f0a0102;
  public static final int assignees_title_tv=0x7f0a0103;
  public static final int async=0x7f0a0104;
  public static final int attachment_divider=0x7f0a0105;
  public static final int attachment_name=0x7f0a0106;
  public static final int attachment_space=0x7f0a0107;
  public static final int attachment_title=0x7f0a0108;
  public static final int audio_call_avatar_bg=0x7f0a0109;
  public static final int auto=0x7f0a010a;
  public static final int autoComplete=0x7f0a010b;
  public static final int autoCompleteToEnd=0x7f0a010c;
  public static final int autoCompleteToStart=0x7f0a010d;
  /**
   * Its sorted position lies between 0x7f0a010d and 0x7f0a010f.
   */
  public static final int auto_focus=0x7f0a010e;
  public static final int auto_record_cloud=0x7f0a010f;
  public static final int auto_record_group=0x7f0a0110;
  public static final int auto_record_local=0x7f0a0111;
  public static final int auto_save_text_id=0x7f0a0112;
  public static final int available=0x7f0a0113;
  public static final int avatar=0x7f0a0114;
  /**
   * avatar1 through avatar4 take 0x7f0a0115 to 0x7f0a0118, directly after avatar. They come before
   * avatar_bots_list because '1' (0x31) is below '_'. The digit suffixes here are one character
   * long, so unlike the custom-action ids, these four do run in numeric order.
   */
  public static final int avatar1=0x7f0a0115;
  public static final int avatar2=0x7f0a0116;
  public static final int avatar3=0x7f0a0117;
  public static final int avatar4=0x7f0a0118;
  public static final int avatar_bots_list=0x7f0a0119;
  public static final int avatar_conversation_settings_toolbar=0x7f0a011a;
  public static final int avatar_layout=0x7f0a011b;
  public static final int avatar_mentions_list=0x7f0a011c;
  public static final int avatar_placeholder=0x7f0a011d;
  public static final int avatar_view=0x7f0a011e;
  public static final int b_action_title_layout=0x7f0a011f;
  public static final int b_timeline_cover_end=0x7f0a0120;
  public static final int back=0x7f0a0121;
  public static final int back_card_view=0x7f0a0122;
  public static final int background=0x7f0a0123;
  public static final int backgroundContainer=0x7f0a0124;
  public static final int background_dateShapeItem=0x7f0a0125;
  public static final int backup_user_view=0x7f0a0126;
  public static final int backup_user_view_edit_ooo_msg=0x7f0a0127;
  public static final int backup_user_view_profile_detail=0x7f0a0128;
  public static final int badge=0x7f0a0129;
  public static final int badge_layout=0x7f0a012a;
  public static final int banner=0x7f0a012b;
  public static final int banner_mask_view=0x7f0a012c;
  public static final int banner_waiting_room=0x7f0a012d;
  public static final int barrier=0x7f0a012e;
  /**
   * barrier1 to barrier4 sit between barrier and barrier_avatar for the same reason: digits sort
   * below the underscore. Their values rise by one each, from 0x7f0a012f to 0x7f0a0132.
   */
  public static final int barrier1=0x7f0a012f;
  public static final int barrier2=0x7f0a0130;
  public static final int barrier3=0x7f0a0131;
  public static final int barrier4=0x7f0a0132;
  public static final int barrier_avatar=0x7f0a0133;
  public static final int barrier_bottom=0x7f0a0134;
  /**
   * barrier_right is 0x7f0a0137, while barrier_bottom on the line above is 0x7f0a0134. No field
   * here takes 0x135 or 0x136. A little further on, baseline at 0x139 and beginning at 0x13b skip
   * 0x13a as well.
   */
  public static final int barrier_right=0x7f0a0137;
  public static final int barrier_title_end=0x7f0a0138;
  public static final int baseline=0x7f0a0139;
  public static final int beginning=0x7f0a013b;
  public static final int bestChoice=0x7f0a013c;
  public static final int bg_flow_cover_scrim=0x7f0a013d;
  public static final int binder=0x7f0a013e;
  public static final int binder_archive_banner_layout=0x7f0a013f;
  public static final int binder_archive_tips=0x7f0a0140;
  public static final int binder_cover=0x7f0a0141;
  public static final int blank_space=0x7f0a0142;
  public static final int blocking=0x7f0a0143;
  public static final int bot_avatar=0x7f0a0144;
  public static final int bots_more_button=0x7f0a0145;
  public static final int bottom=0x7f0a0146;
  public static final int bottomToTop=0x7f0a0147;
  public static final int bottom_app_bar=0x7f0a0148;
  public static final int bottom_bar=0x7f0a0149;
  public static final int bottom_bar_add_file=0x7f0a014a;
  public static final int bottom_bar_submit=0x7f0a014b;
  public static final int bottom_barrier=0x7f0a014c;
  public static final int bottom_buttons_layout=0x7f0a014d;
  public static final int bottom_container=0x7f0a014e;
  public static final int bottom_divide_line=0x7f0a014f;
  public static final int bottom_divider=0x7f0a0150;
  public static final int bottom_drawer=0x7f0a0151;
  public static final int bottom_layout=0x7f0a0152;
  public static final int bottom_offset_unit_divider=0x7f0a0153;
  public static final int bottom_panel=0x7f0a0154;
  public static final int bottom_sheet_container=0x7f0a0155;
  public static final int bottom_space_layout=0x7f0a0157;
  public static final int bottom_tabs=0x7f0a0158;
  public static final int bounce=0x7f0a0159;
  /**
   * browser jumps to 0x7f0a015d from bounce at 0x159, leaving 0x15a to 0x15c unused in this table.
   * A loop over a numeric range of ids would run into values that no field here names.
   */
  public static final int browser=0x7f0a015d;
  public static final int browser_actions_header_text=0x7f0a015e;
  public static final int browser_actions_menu_item_icon=0x7f0a015f;
  public static final int browser_actions_menu_item_text=0x7f0a0160;
  public static final int browser_actions_menu_items=0x7f0a0161;
  public static final int browser_actions_menu_view=0x7f0a0162;
  /**
   * The camel-case btn names, from btnBack (0x7f0a0163) to btnSnapPage (0x7f0a0171), all come
   * before btn_accept (0x7f0a0172) because every uppercase letter is below '_'. Within that block
   * they sort by the letter after btn, so btnCancel comes before btnClip and btnDelete.
   */
  public static final int btnBack=0x7f0a0163;
  public static final int btnBookmark=0x7f0a0164;
  public static final int btnBringToFront=0x7f0a0165;
  public static final int btnBringToFrontSplit=0x7f0a0166;
  public static final int btnCancel=0x7f0a0167;
  public static final int btnClip=0x7f0a0168;
  public static final int btnDelete=0x7f0a0169;
  public static final int btnDeleteSplit=0x7f0a016a;
  public static final int btnDone=0x7f0a016b;
  public static final int btnEdit=0x7f0a016c;
  public static final int btnEditSplit=0x7f0a016d;
  public static final int btnForward=0x7f0a016e;
  public static final int btnRefresh=0x7f0a016f;
  public static final int btnSnapArea=0x7f0a0170;
  public static final int btnSnapPage=0x7f0a0171;
  public static final int btn_accept=0x7f0a0172;
  public static final int btn_account_item_delete=0x7f0a0173;
  public static final int btn_account_item_option=0x7f0a0174;
  public static final int btn_account_settings=0x7f0a0175;
  public static final int btn_action=0x7f0a0176;
  public static final int btn_action_1=0x7f0a0177;
  public static final int btn_action_2=0x7f0a0178;
  public static final int btn_action_more=0x7f0a0179;
  public static final int btn_add=0x7f0a017a;
  public static final int btn_add_actions=0x7f0a017b;
  public static final int btn_add_anchor_tags=0x7f0a017c;
  public static final int btn_add_btn=0x7f0a017d;
  public static final int btn_add_ep=0x7f0a017e;
  public static final int btn_add_extension=0x7f0a017f;
  public static final int btn_add_file=0x7f0a0180;
  public static final int btn_add_layout=0x7f0a0181;
  public static final int btn_add_meet=0x7f0a0182;
  public static final int btn_add_role=0x7f0a0183;
  public static final int btn_add_step=0x7f0a0184;
  public static final int btn_add_viewers=0x7f0a0185;
  public static final int btn_admit=0x7f0a0186;
  public static final int btn_ai_previous_interactions=0x7f0a0187;
  public static final int btn_ai_stop=0x7f0a0188;
  /**
   * btn_apply is 0x7f0a018a and btn_ai_stop above it is 0x188, so 0x189 is skipped. In the same
   * stretch, btn_close at 0x19a skips 0x199 after btn_clear at 0x198.
   */
  public static final int btn_apply=0x7f0a018a;
  public static final int btn_apply_layout=0x7f0a018b;
  public static final int btn_approve=0x7f0a018c;
  public static final int btn_archive=0x7f0a018d;
  public static final int btn_back=0x7f0a018e;
  public static final int btn_back_to_parent=0x7f0a018f;
  public static final int btn_backup_user_info_add=0x7f0a0190;
  public static final int btn_backward=0x7f0a0191;
  public static final int btn_bots_empty_add=0x7f0a0192;
  public static final int btn_bottom_add_here=0x7f0a0193;
  public static final int btn_cancel=0x7f0a0194;
  public static final int btn_chevron=0x7f0a0195;
  public static final int btn_cif_start=0x7f0a0196;
  public static final int btn_cif_start_empty=0x7f0a0197;
  public static final int btn_clear=0x7f0a0198;
  public static final int btn_close=0x7f0a019a;
  public static final int btn_close_add_file=0x7f0a019b;
  public static final int btn_close_and_decline_to_sign=0x7f0a019c;
  public static final int btn_close_and_sign_later=0x7f0a019d;
  public static final int btn_close_clip=0x7f0a019e;
  public static final int btn_close_notification=0x7f0a019f;
  public static final int btn_close_panel=0x7f0a01a0;
  public static final int btn_close_record_alert=0x7f0a01a1;
  public static final int btn_close_thumbnails=0x7f0a01a2;
  public static final int btn_closed_transactions=0x7f0a01a3;
  public static final int btn_confirm=0x7f0a01a4;
  public static final int btn_connect=0x7f0a01a5;
  /**
   * btn_copy_invitation is 0x7f0a01a9, three steps past btn_connect at 0x1a5, so 0x1a6 to 0x1a8 go
   * unused. btn_create_new_folder at 0x1ad and btn_create_workspace at 0x1af each skip one more
   * value after the field before them.
   */
  public static final int btn_copy_invitation=0x7f0a01a9;
  public static final int btn_copy_link=0x7f0a01aa;
  public static final int btn_copy_summary=0x7f0a01ab;
  public static final int btn_create_new_folder=0x7f0a01ad;
  public static final int btn_create_workspace=0x7f0a01af;
  public static final int btn_day=0x7f0a01b0;
  public static final int btn_decline=0x7f0a01b1;
  public static final int btn_delete_account_continue=0x7f0a01b2;
  public static final int btn_delete_account_delete=0x7f0a01b3;
  public static final int btn_delete_meet=0x7f0a01b4;
  public static final int btn_deny=0x7f0a01b5;
  public static final int btn_details=0x7f0a01b6;
  public static final int btn_disconnect=0x7f0a01b7;
  public static final int btn_done=0x7f0a01b8;
  public static final int btn_edit_email_continue=0x7f0a01b9;
  public static final int btn_edit_label=0x7f0a01ba;
  public static final int btn_edit_props=0x7f0a01bb;
  /**
   * btn_end_meet at 0x7f0a01bd skips 0x1bc after btn_edit_props. Further down, btn_folder_name at
   * 0x1c7 skips 0x1c6 after btn_file_share. These are the last gaps in the table.
   */
  public static final int btn_end_meet=0x7f0a01bd;
  public static final int btn_enter_pwd=0x7f0a01be;
  public static final int btn_entry_inbox=0x7f0a01bf;
  public static final int btn_entry_inbox_indicator=0x7f0a01c0;
  public static final int btn_entry_mentions=0x7f0a01c1;
  public static final int btn_expand_content=0x7f0a01c2;
  public static final int btn_file_delete=0x7f0a01c3;
  public static final int btn_file_move=0x7f0a01c4;
  public static final int btn_file_share=0x7f0a01c5;
  public static final int btn_folder_name=0x7f0a01c7;
  public static final int btn_font=0x7f0a01c8;
  public static final int btn_font_big=0x7f0a01c9;
  public static final int btn_font_bold=0x7f0a01ca;
  public static final int btn_font_done=0x7f0a01cb;
  /**
   * btn_font_italic holds the highest value in the table, 0x7f0a01cc, whose low half is 460. So
   * every low half shown lies between 0 and 460 with the gaps noted above. The btn_font_... names
   * sort by their suffix, which puts big, bold and done ahead of italic.
   */
  public static final int btn_font_italic=0x7f0a01cc;
}
