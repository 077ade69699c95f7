/*
 * Holds Android resource identifiers for drawable resources as int constants, one field per name,
 * for callers that load or compare images by id rather than by literal number. Field names follow
 * the resource names in alphabetical order and the values ascend with them, from 2131230894 at the
 * first field to 2131232438 at the last, though with many gaps. Nothing here is computed at run
 * time: each field is a compile-time constant that Java inlines into the classes using it, so
 * those classes must be recompiled to see a changed value. The class shares no state and imposes
 * no call order.
 */
package com.belrazo.cards;

/**
 * Final and never instantiated, it acts purely as a namespace; lookups by these ids go through the
 * Android resource APIs, not through this class.
 */
public final class R$drawable {
    /**
     * Every value is positive and below Integer.MAX_VALUE (2147483647), so checks such as id != 0
     * or id > 0 hold for each field, and the whole range lies above R$bool's largest value
     * 2131034247, so a drawable id never equals a shown bool id.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230894;
    public static final int abc_action_bar_item_background_material = 2131230895;
    public static final int abc_btn_borderless_material = 2131230896;
    public static final int abc_btn_check_material = 2131230897;
    public static final int abc_btn_check_material_anim = 2131230898;
    /**
     * Names ending in a number, such as _000 and _015 here, are separate resources with their own
     * ids (2131230899 and 2131230900); the suffix is part of the name and is not an index that can
     * be added to an id.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230899;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230900;
    public static final int abc_btn_colored_material = 2131230901;
    public static final int abc_btn_default_mtrl_shape = 2131230902;
    public static final int abc_btn_radio_material = 2131230903;
    public static final int abc_btn_radio_material_anim = 2131230904;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230905;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230906;
    /**
     * The _00001 and _00012 fields are adjacent ids (2131230907, 2131230908) despite the eleven
     * between their suffixes, so the suffix carries no arithmetic meaning.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230907;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230908;
    public static final int abc_cab_background_internal_bg = 2131230909;
    public static final int abc_cab_background_top_material = 2131230910;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230911;
    public static final int abc_control_background_material = 2131230912;
    public static final int abc_dialog_material_background = 2131230913;
    public static final int abc_edit_text_material = 2131230914;
    public static final int abc_ic_ab_back_material = 2131230915;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230916;
    public static final int abc_ic_clear_material = 2131230917;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230918;
    public static final int abc_ic_go_search_api_material = 2131230919;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230920;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230921;
    public static final int abc_ic_menu_overflow_material = 2131230922;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230923;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230924;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230925;
    public static final int abc_ic_search_api_material = 2131230926;
    public static final int abc_ic_voice_search_api_material = 2131230927;
    public static final int abc_item_background_holo_dark = 2131230928;
    public static final int abc_item_background_holo_light = 2131230929;
    public static final int abc_list_divider_material = 2131230930;
    public static final int abc_list_divider_mtrl_alpha = 2131230931;
    public static final int abc_list_focused_holo = 2131230932;
    public static final int abc_list_longpressed_holo = 2131230933;
    public static final int abc_list_pressed_holo_dark = 2131230934;
    public static final int abc_list_pressed_holo_light = 2131230935;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230936;
    public static final int abc_list_selector_background_transition_holo_light = 2131230937;
    public static final int abc_list_selector_disabled_holo_dark = 2131230938;
    public static final int abc_list_selector_disabled_holo_light = 2131230939;
    public static final int abc_list_selector_holo_dark = 2131230940;
    public static final int abc_list_selector_holo_light = 2131230941;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230942;
    public static final int abc_popup_background_mtrl_mult = 2131230943;
    public static final int abc_ratingbar_indicator_material = 2131230944;
    public static final int abc_ratingbar_material = 2131230945;
    public static final int abc_ratingbar_small_material = 2131230946;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230947;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230948;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230949;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230950;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230951;
    public static final int abc_seekbar_thumb_material = 2131230952;
    public static final int abc_seekbar_tick_mark_material = 2131230953;
    public static final int abc_seekbar_track_material = 2131230954;
    public static final int abc_spinner_mtrl_am_alpha = 2131230955;
    public static final int abc_spinner_textfield_background_material = 2131230956;
    public static final int abc_star_black_48dp = 2131230957;
    public static final int abc_star_half_black_48dp = 2131230958;
    public static final int abc_switch_thumb_material = 2131230959;
    public static final int abc_switch_track_mtrl_alpha = 2131230960;
    public static final int abc_tab_indicator_material = 2131230961;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230962;
    public static final int abc_text_cursor_material = 2131230963;
    public static final int abc_text_select_handle_left_mtrl = 2131230964;
    public static final int abc_text_select_handle_middle_mtrl = 2131230965;
    public static final int abc_text_select_handle_right_mtrl = 2131230966;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230967;
    public static final int abc_textfield_default_mtrl_alpha = 2131230968;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230969;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230970;
    public static final int abc_textfield_search_material = 2131230971;
    /**
     * abc_vector_test ends the contiguous abc_ run that began at 2131230894; the next value,
     * 2131231018, is 46 higher, so code that walks ids by incrementing from here reaches numbers
     * that no field in this class names.
     */
    public static final int abc_vector_test = 2131230972;
    public static final int avd_hide_password = 2131231018;
    public static final int avd_show_password = 2131231019;
    /**
     * From avd_show_password (2131231019) the values jump to 2131231106 here; only the order of
     * values, not their spacing, follows the names.
     */
    public static final int btn_checkbox_checked_mtrl = 2131231106;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131231107;
    public static final int btn_checkbox_unchecked_mtrl = 2131231108;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131231109;
    /**
     * 2131231110 to 2131231112 are skipped between
     * btn_checkbox_unchecked_to_checked_mtrl_animation (2131231109) and this field, so the
     * btn_checkbox_ and btn_radio_ groups are not one run of consecutive ids.
     */
    public static final int btn_radio_off_mtrl = 2131231113;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131231114;
    public static final int btn_radio_on_mtrl = 2131231115;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131231116;
    /**
     * The design_ entries form a contiguous run from 2131231218 to 2131231222, starting 102 above
     * btn_radio_on_to_off_mtrl_animation at 2131231116.
     */
    public static final int design_fab_background = 2131231218;
    public static final int design_ic_visibility = 2131231219;
    public static final int design_ic_visibility_off = 2131231220;
    public static final int design_password_eye = 2131231221;
    public static final int design_snackbar_background = 2131231222;
    /**
     * ex_chat (2131231235) and ex_item_unread_bg (2131231239) share a prefix but are four apart,
     * so neighbours by name are not necessarily neighbours by value.
     */
    public static final int ex_chat = 2131231235;
    public static final int ex_item_unread_bg = 2131231239;
    /**
     * The ic_ group starts at 2131231477 and is sparse: ic_arrow_down is 2131231478 but
     * ic_arrow_up is 2131231482, and ic_sf_right reaches 2131231893.
     */
    public static final int ic_arrow_back_black_24 = 2131231477;
    public static final int ic_arrow_down = 2131231478;
    public static final int ic_arrow_up = 2131231482;
    public static final int ic_clear_black_24 = 2131231540;
    public static final int ic_clock_black_24dp = 2131231548;
    public static final int ic_keyboard_black_24dp = 2131231694;
    /**
     * The three ic_m3_chip_ fields are consecutive, 2131231707 to 2131231709, as are the four
     * ic_mtrl_ fields from 2131231770 to 2131231773.
     */
    public static final int ic_m3_chip_check = 2131231707;
    public static final int ic_m3_chip_checked_circle = 2131231708;
    public static final int ic_m3_chip_close = 2131231709;
    public static final int ic_mtrl_checked_circle = 2131231770;
    public static final int ic_mtrl_chip_checked_black = 2131231771;
    public static final int ic_mtrl_chip_checked_circle = 2131231772;
    public static final int ic_mtrl_chip_close_circle = 2131231773;
    public static final int ic_search_black_24 = 2131231874;
    public static final int ic_sf_right = 2131231893;
    /**
     * The m3_ fields run without a gap from 2131232041 to 2131232051; material_cursor_drawable
     * then starts at 2131232053, leaving 2131232052 unnamed here.
     */
    public static final int m3_appbar_background = 2131232041;
    public static final int m3_avd_hide_password = 2131232042;
    public static final int m3_avd_show_password = 2131232043;
    public static final int m3_password_eye = 2131232044;
    public static final int m3_popupmenu_background_overlay = 2131232045;
    public static final int m3_radiobutton_ripple = 2131232046;
    public static final int m3_selection_control_ripple = 2131232047;
    public static final int m3_tabs_background = 2131232048;
    public static final int m3_tabs_line_indicator = 2131232049;
    public static final int m3_tabs_rounded_line_indicator = 2131232050;
    public static final int m3_tabs_transparent_background = 2131232051;
    /**
     * The material_ group is contiguous from 2131232053 to 2131232062, ten ids for ten fields.
     */
    public static final int material_cursor_drawable = 2131232053;
    public static final int material_ic_calendar_black_24dp = 2131232054;
    public static final int material_ic_clear_black_24dp = 2131232055;
    public static final int material_ic_edit_black_24dp = 2131232056;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131232057;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 2131232058;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131232059;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131232060;
    public static final int material_ic_menu_arrow_down_black_24dp = 2131232061;
    public static final int material_ic_menu_arrow_up_black_24dp = 2131232062;
    /**
     * The mtrl_ block is fully contiguous, 2131232167 through 2131232203 across every field from
     * mtrl_bottomsheet_drag_handle to mtrl_tabs_default_indicator, so within this block alone the
     * value order exactly mirrors the name order.
     */
    public static final int mtrl_bottomsheet_drag_handle = 2131232167;
    /**
     * mtrl_checkbox_button, mtrl_checkbox_button_icon and their suffixed variants each have a
     * distinct id; a name such as _checked_unchecked and its reversed form _unchecked_checked
     * (2131232169 and 2131232177) are separate fields that must not be swapped.
     */
    public static final int mtrl_checkbox_button = 2131232168;
    public static final int mtrl_checkbox_button_checked_unchecked = 2131232169;
    public static final int mtrl_checkbox_button_icon = 2131232170;
    public static final int mtrl_checkbox_button_icon_checked_indeterminate = 2131232171;
    public static final int mtrl_checkbox_button_icon_checked_unchecked = 2131232172;
    public static final int mtrl_checkbox_button_icon_indeterminate_checked = 2131232173;
    public static final int mtrl_checkbox_button_icon_indeterminate_unchecked = 2131232174;
    public static final int mtrl_checkbox_button_icon_unchecked_checked = 2131232175;
    public static final int mtrl_checkbox_button_icon_unchecked_indeterminate = 2131232176;
    public static final int mtrl_checkbox_button_unchecked_checked = 2131232177;
    public static final int mtrl_dialog_background = 2131232178;
    public static final int mtrl_dropdown_arrow = 2131232179;
    public static final int mtrl_ic_arrow_drop_down = 2131232180;
    public static final int mtrl_ic_arrow_drop_up = 2131232181;
    public static final int mtrl_ic_cancel = 2131232182;
    public static final int mtrl_ic_check_mark = 2131232183;
    public static final int mtrl_ic_checkbox_checked = 2131232184;
    public static final int mtrl_ic_checkbox_unchecked = 2131232185;
    public static final int mtrl_ic_error = 2131232186;
    public static final int mtrl_ic_indeterminate = 2131232187;
    public static final int mtrl_navigation_bar_item_background = 2131232188;
    public static final int mtrl_popupmenu_background = 2131232189;
    public static final int mtrl_popupmenu_background_overlay = 2131232190;
    /**
     * Among the mtrl_switch_thumb_ fields the word order matters: _checked_pressed is 2131232193
     * while _pressed_checked is 2131232196, so picking by a substring match rather than the exact
     * name can return the wrong id.
     */
    public static final int mtrl_switch_thumb = 2131232191;
    public static final int mtrl_switch_thumb_checked = 2131232192;
    public static final int mtrl_switch_thumb_checked_pressed = 2131232193;
    public static final int mtrl_switch_thumb_checked_unchecked = 2131232194;
    public static final int mtrl_switch_thumb_pressed = 2131232195;
    public static final int mtrl_switch_thumb_pressed_checked = 2131232196;
    public static final int mtrl_switch_thumb_pressed_unchecked = 2131232197;
    public static final int mtrl_switch_thumb_unchecked = 2131232198;
    public static final int mtrl_switch_thumb_unchecked_checked = 2131232199;
    public static final int mtrl_switch_thumb_unchecked_pressed = 2131232200;
    public static final int mtrl_switch_track = 2131232201;
    public static final int mtrl_switch_track_decoration = 2131232202;
    public static final int mtrl_tabs_default_indicator = 2131232203;
    /**
     * The mx_ fields are sparse, 2131232206, 2131232209 and 2131232210, three apart at the first
     * step and one apart at the second.
     */
    public static final int mx_ic_arrow = 2131232206;
    public static final int mx_ic_flag = 2131232209;
    public static final int mx_ic_more = 2131232210;
    /**
     * navigation_empty_icon (2131232222) sits alone between the mx_ and notification_ groups.
     */
    public static final int navigation_empty_icon = 2131232222;
    /**
     * The notification_ fields run from 2131232228 to 2131232239 with one hole at 2131232236,
     * between notification_icon_background and notification_template_icon_bg;
     * notify_panel_notification_icon_bg follows at 2131232240 because notify_ sorts after
     * notification_.
     */
    public static final int notification_action_background = 2131232228;
    public static final int notification_bg = 2131232229;
    public static final int notification_bg_low = 2131232230;
    public static final int notification_bg_low_normal = 2131232231;
    public static final int notification_bg_low_pressed = 2131232232;
    public static final int notification_bg_normal = 2131232233;
    public static final int notification_bg_normal_pressed = 2131232234;
    public static final int notification_icon_background = 2131232235;
    public static final int notification_template_icon_bg = 2131232237;
    public static final int notification_template_icon_low_bg = 2131232238;
    public static final int notification_tile_bg = 2131232239;
    public static final int notify_panel_notification_icon_bg = 2131232240;
    /**
     * The three play_button fields are consecutive, 2131232282 to 2131232284; the plain name and
     * its _normal and _pressed variants are separate ids.
     */
    public static final int play_button = 2131232282;
    public static final int play_button_normal = 2131232283;
    public static final int play_button_pressed = 2131232284;
    /**
     * test_level_drawable at 2131232423 is followed 14 higher by the tooltip_frame_ pair.
     */
    public static final int test_level_drawable = 2131232423;
    public static final int tooltip_frame_dark = 2131232437;
    /**
     * tooltip_frame_light holds 2131232438, the largest value in the class, so a table indexed by
     * these ids must span 2131230894 to 2131232438, that is 1545 slots, not one per field.
     */
    public static final int tooltip_frame_light = 2131232438;

    /**
     * Private constructor keeps the class from being instantiated, so every use goes through the
     * static fields.
     */
    private R$drawable() {
    }
}
