/*
 * Declares a fixed table of named int constants with no state and no methods, where each value
 * serves only as a distinct key. Every field is public static final and set from a literal, so
 * each is a compile-time constant that the Java compiler copies into any class that reads it.
 * Changing a value here therefore has no effect on those classes until they are recompiled too.
 * The values span 2132019695 to 2132020804, all fit in a positive int, and no two fields share a
 * value.
 */
package com.belrazo.cards;

/**
 * Being final and having only a private constructor, the class can be neither subclassed nor
 * instantiated from outside, so its fields are reached only through static access such as
 * R$string.app_name.
 */
public final class R$string {
    /**
     * The 27 fields from here through abc_toolbar_collapse_description hold consecutive values,
     * 2132019967 up to 2132019993, one step per field in declaration order. Any field added here
     * must take a value that no other field in the class already uses, so that every key stays
     * distinct.
     */
    public static final int abc_action_bar_home_description = 2132019967;
    public static final int abc_action_bar_up_description = 2132019968;
    public static final int abc_action_menu_overflow_description = 2132019969;
    public static final int abc_action_mode_done = 2132019970;
    public static final int abc_activity_chooser_view_see_all = 2132019971;
    public static final int abc_activitychooserview_choose_application = 2132019972;
    public static final int abc_capital_off = 2132019973;
    public static final int abc_capital_on = 2132019974;
    public static final int abc_menu_alt_shortcut_label = 2132019975;
    public static final int abc_menu_ctrl_shortcut_label = 2132019976;
    public static final int abc_menu_delete_shortcut_label = 2132019977;
    public static final int abc_menu_enter_shortcut_label = 2132019978;
    public static final int abc_menu_function_shortcut_label = 2132019979;
    public static final int abc_menu_meta_shortcut_label = 2132019980;
    public static final int abc_menu_shift_shortcut_label = 2132019981;
    public static final int abc_menu_space_shortcut_label = 2132019982;
    public static final int abc_menu_sym_shortcut_label = 2132019983;
    public static final int abc_prepend_shortcut_label = 2132019984;
    public static final int abc_search_hint = 2132019985;
    public static final int abc_searchview_description_clear = 2132019986;
    public static final int abc_searchview_description_query = 2132019987;
    public static final int abc_searchview_description_search = 2132019988;
    public static final int abc_searchview_description_submit = 2132019989;
    public static final int abc_searchview_description_voice = 2132019990;
    public static final int abc_shareactionprovider_share_with = 2132019991;
    public static final int abc_shareactionprovider_share_with_application = 2132019992;
    public static final int abc_toolbar_collapse_description = 2132019993;
    /**
     * The sequence jumps here: abc_toolbar_collapse_description ends at 2132019993 and app_name
     * starts at 2132020048, a gap of 55, so no field's value can be derived from another by adding
     * a fixed offset across the whole class.
     */
    public static final int app_name = 2132020048;
    public static final int appbar_scrolling_view_behavior = 2132020049;
    /**
     * A new run starts at 2132020071, 22 above appbar_scrolling_view_behavior, and climbs by one
     * through the six fields ending at bottomsheet_drag_handle_content_description with
     * 2132020076.
     */
    public static final int bottom_sheet_behavior = 2132020071;
    public static final int bottomsheet_action_collapse = 2132020072;
    public static final int bottomsheet_action_expand = 2132020073;
    public static final int bottomsheet_action_expand_halfway = 2132020074;
    public static final int bottomsheet_drag_handle_clicked = 2132020075;
    public static final int bottomsheet_drag_handle_content_description = 2132020076;
    /**
     * The three character_counter fields take 2132020095 to 2132020097, and
     * clear_text_end_icon_content_description follows at 2132020101, skipping three values.
     */
    public static final int character_counter_content_description = 2132020095;
    public static final int character_counter_overflowed_content_description = 2132020096;
    public static final int character_counter_pattern = 2132020097;
    public static final int clear_text_end_icon_content_description = 2132020101;
    /**
     * error_a11y_label and error_icon_content_description sit 7 apart, at 2132020253 and
     * 2132020260, although they are neighbours in the list, so declaration order alone does not
     * guarantee adjacent values.
     */
    public static final int error_a11y_label = 2132020253;
    public static final int error_icon_content_description = 2132020260;
    /**
     * From here to item_view_role_description the values are scattered (2132020326, 2132020329,
     * 2132020330, 2132020382, 2132020392, 2132020417) yet still rise in declaration order, as they
     * do for every field above this point.
     */
    public static final int exposed_dropdown_menu_content_description = 2132020326;
    public static final int fab_transformation_scrim_behavior = 2132020329;
    public static final int fab_transformation_sheet_behavior = 2132020330;
    public static final int hide_bottom_view_on_scroll_behavior = 2132020382;
    public static final int icon_content_description = 2132020392;
    public static final int item_view_role_description = 2132020417;
    /**
     * The 15 fields prefixed m3_ form one unbroken run from 2132020448 to 2132020462, and the
     * count checks out as 2132020462 - 2132020448 + 1 = 15.
     */
    public static final int m3_ref_typeface_brand_medium = 2132020448;
    public static final int m3_ref_typeface_brand_regular = 2132020449;
    public static final int m3_ref_typeface_plain_medium = 2132020450;
    public static final int m3_ref_typeface_plain_regular = 2132020451;
    public static final int m3_sys_motion_easing_emphasized = 2132020452;
    public static final int m3_sys_motion_easing_emphasized_accelerate = 2132020453;
    public static final int m3_sys_motion_easing_emphasized_decelerate = 2132020454;
    public static final int m3_sys_motion_easing_emphasized_path_data = 2132020455;
    public static final int m3_sys_motion_easing_legacy = 2132020456;
    public static final int m3_sys_motion_easing_legacy_accelerate = 2132020457;
    public static final int m3_sys_motion_easing_legacy_decelerate = 2132020458;
    public static final int m3_sys_motion_easing_linear = 2132020459;
    public static final int m3_sys_motion_easing_standard = 2132020460;
    public static final int m3_sys_motion_easing_standard_accelerate = 2132020461;
    public static final int m3_sys_motion_easing_standard_decelerate = 2132020462;
    /**
     * The 22 fields prefixed material_ run unbroken from 2132020467 to 2132020488, starting five
     * above the last m3_ value.
     */
    public static final int material_clock_display_divider = 2132020467;
    public static final int material_clock_toggle_content_description = 2132020468;
    public static final int material_hour_24h_suffix = 2132020469;
    public static final int material_hour_selection = 2132020470;
    public static final int material_hour_suffix = 2132020471;
    public static final int material_minute_selection = 2132020472;
    public static final int material_minute_suffix = 2132020473;
    public static final int material_motion_easing_accelerated = 2132020474;
    public static final int material_motion_easing_decelerated = 2132020475;
    public static final int material_motion_easing_emphasized = 2132020476;
    public static final int material_motion_easing_linear = 2132020477;
    public static final int material_motion_easing_standard = 2132020478;
    public static final int material_slider_range_end = 2132020479;
    public static final int material_slider_range_start = 2132020480;
    public static final int material_slider_value = 2132020481;
    public static final int material_timepicker_am = 2132020482;
    public static final int material_timepicker_clock_mode_description = 2132020483;
    public static final int material_timepicker_hour = 2132020484;
    public static final int material_timepicker_minute = 2132020485;
    public static final int material_timepicker_pm = 2132020486;
    public static final int material_timepicker_select_time = 2132020487;
    public static final int material_timepicker_text_input_mode_description = 2132020488;
    /**
     * This is the longest unbroken run in the class: 62 fields prefixed mtrl_, from 2132020581
     * here to mtrl_timepicker_confirm at 2132020642, each one above the field before it.
     */
    public static final int mtrl_badge_numberless_content_description = 2132020581;
    public static final int mtrl_checkbox_button_icon_path_checked = 2132020582;
    public static final int mtrl_checkbox_button_icon_path_group_name = 2132020583;
    public static final int mtrl_checkbox_button_icon_path_indeterminate = 2132020584;
    public static final int mtrl_checkbox_button_icon_path_name = 2132020585;
    public static final int mtrl_checkbox_button_path_checked = 2132020586;
    public static final int mtrl_checkbox_button_path_group_name = 2132020587;
    public static final int mtrl_checkbox_button_path_name = 2132020588;
    public static final int mtrl_checkbox_button_path_unchecked = 2132020589;
    public static final int mtrl_checkbox_state_description_checked = 2132020590;
    public static final int mtrl_checkbox_state_description_indeterminate = 2132020591;
    public static final int mtrl_checkbox_state_description_unchecked = 2132020592;
    public static final int mtrl_chip_close_icon_content_description = 2132020593;
    public static final int mtrl_exceed_max_badge_number_content_description = 2132020594;
    public static final int mtrl_exceed_max_badge_number_suffix = 2132020595;
    public static final int mtrl_picker_a11y_next_month = 2132020596;
    public static final int mtrl_picker_a11y_prev_month = 2132020597;
    public static final int mtrl_picker_announce_current_range_selection = 2132020598;
    public static final int mtrl_picker_announce_current_selection = 2132020599;
    public static final int mtrl_picker_announce_current_selection_none = 2132020600;
    public static final int mtrl_picker_cancel = 2132020601;
    public static final int mtrl_picker_confirm = 2132020602;
    public static final int mtrl_picker_date_header_selected = 2132020603;
    public static final int mtrl_picker_date_header_title = 2132020604;
    public static final int mtrl_picker_date_header_unselected = 2132020605;
    public static final int mtrl_picker_day_of_week_column_header = 2132020606;
    public static final int mtrl_picker_end_date_description = 2132020607;
    public static final int mtrl_picker_invalid_format = 2132020608;
    public static final int mtrl_picker_invalid_format_example = 2132020609;
    public static final int mtrl_picker_invalid_format_use = 2132020610;
    public static final int mtrl_picker_invalid_range = 2132020611;
    public static final int mtrl_picker_navigate_to_current_year_description = 2132020612;
    public static final int mtrl_picker_navigate_to_year_description = 2132020613;
    public static final int mtrl_picker_out_of_range = 2132020614;
    public static final int mtrl_picker_range_header_only_end_selected = 2132020615;
    public static final int mtrl_picker_range_header_only_start_selected = 2132020616;
    public static final int mtrl_picker_range_header_selected = 2132020617;
    public static final int mtrl_picker_range_header_title = 2132020618;
    public static final int mtrl_picker_range_header_unselected = 2132020619;
    public static final int mtrl_picker_save = 2132020620;
    public static final int mtrl_picker_start_date_description = 2132020621;
    public static final int mtrl_picker_text_input_date_hint = 2132020622;
    public static final int mtrl_picker_text_input_date_range_end_hint = 2132020623;
    public static final int mtrl_picker_text_input_date_range_start_hint = 2132020624;
    public static final int mtrl_picker_text_input_day_abbr = 2132020625;
    public static final int mtrl_picker_text_input_month_abbr = 2132020626;
    public static final int mtrl_picker_text_input_year_abbr = 2132020627;
    public static final int mtrl_picker_today_description = 2132020628;
    public static final int mtrl_picker_toggle_to_calendar_input_mode = 2132020629;
    public static final int mtrl_picker_toggle_to_day_selection = 2132020630;
    public static final int mtrl_picker_toggle_to_text_input_mode = 2132020631;
    public static final int mtrl_picker_toggle_to_year_selection = 2132020632;
    public static final int mtrl_switch_thumb_group_name = 2132020633;
    public static final int mtrl_switch_thumb_path_checked = 2132020634;
    public static final int mtrl_switch_thumb_path_morphing = 2132020635;
    public static final int mtrl_switch_thumb_path_name = 2132020636;
    public static final int mtrl_switch_thumb_path_pressed = 2132020637;
    public static final int mtrl_switch_thumb_path_unchecked = 2132020638;
    public static final int mtrl_switch_track_decoration_path = 2132020639;
    public static final int mtrl_switch_track_path = 2132020640;
    public static final int mtrl_timepicker_cancel = 2132020641;
    public static final int mtrl_timepicker_confirm = 2132020642;
    /**
     * password_toggle_content_description takes 2132020686 and the next field takes 2132020688, so
     * 2132020687 belongs to no field in this class. The four path_ fields after it run
     * consecutively to 2132020691.
     */
    public static final int password_toggle_content_description = 2132020686;
    public static final int path_password_eye = 2132020688;
    public static final int path_password_eye_mask_strike_through = 2132020689;
    public static final int path_password_eye_mask_visible = 2132020690;
    public static final int path_password_strike_through = 2132020691;
    /**
     * search_menu_title through searchview_navigation_content_description form a four-value run,
     * 2132020769 to 2132020772.
     */
    public static final int search_menu_title = 2132020769;
    public static final int searchbar_scrolling_view_behavior = 2132020770;
    public static final int searchview_clear_text_content_description = 2132020771;
    public static final int searchview_navigation_content_description = 2132020772;
    /**
     * The two side_sheet fields are consecutive at 2132020792 and 2132020793, and
     * status_bar_notification_info_overflow follows at 2132020804, the highest value in the class.
     */
    public static final int side_sheet_accessibility_pane_title = 2132020792;
    public static final int side_sheet_behavior = 2132020793;
    public static final int status_bar_notification_info_overflow = 2132020804;
    /**
     * Although declared last, View_more holds 2132019695, the lowest value in the class and 272
     * below abc_action_bar_home_description. The names are in alphabetical order when case is
     * ignored, and View_more fits that order, but it is the only field whose value breaks the rise
     * in declaration order. Code that takes the first and last declared fields as the bounds of
     * all values would get a wrong lower bound here.
     */
    public static final int View_more = 2132019695;

    /**
     * This empty private constructor is the only constructor, so no instance can be created from
     * outside the class, and nothing needs initializing because every field is static.
     */
    private R$string() {
    }
}
