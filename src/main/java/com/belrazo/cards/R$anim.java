/*
 * Holds Android resource identifiers for animation resources as int constants, one per name, so
 * callers can pass R$anim fields to resource lookups instead of literal numbers. The class has no
 * state or behaviour; each field is a compile-time constant that Java inlines into the classes
 * using it, so those classes must be recompiled to see a changed value.
 */
package com.belrazo.cards;

public final class R$anim {
    /**
     * Values ascend with the names from 2130771968 here to 2130772011 at
     * mtrl_card_lowers_interpolator, and this range does not overlap the shown R$animator, R$bool
     * or R$drawable ranges, so an anim id never equals one of theirs.
     */
    public static final int abc_fade_in = 2130771968;
    public static final int abc_fade_out = 2130771969;
    public static final int abc_grow_fade_in_from_bottom = 2130771970;
    public static final int abc_popup_enter = 2130771971;
    public static final int abc_popup_exit = 2130771972;
    public static final int abc_shrink_fade_out_from_bottom = 2130771973;
    public static final int abc_slide_in_bottom = 2130771974;
    public static final int abc_slide_in_top = 2130771975;
    public static final int abc_slide_out_bottom = 2130771976;
    public static final int abc_slide_out_top = 2130771977;
    public static final int abc_tooltip_enter = 2130771978;
    public static final int abc_tooltip_exit = 2130771979;
    /**
     * 2130771980 is skipped between abc_tooltip_exit (2130771979) and this field, so adding one to
     * an id does not always give the id of the next name.
     */
    public static final int btn_checkbox_to_checked_box_inner_merged_animation = 2130771981;
    public static final int btn_checkbox_to_checked_box_outer_merged_animation = 2130771982;
    public static final int btn_checkbox_to_checked_icon_null_animation = 2130771983;
    public static final int btn_checkbox_to_unchecked_box_inner_merged_animation = 2130771984;
    public static final int btn_checkbox_to_unchecked_check_path_merged_animation = 2130771985;
    public static final int btn_checkbox_to_unchecked_icon_null_animation = 2130771986;
    public static final int btn_radio_to_off_mtrl_dot_group_animation = 2130771987;
    public static final int btn_radio_to_off_mtrl_ring_outer_animation = 2130771988;
    public static final int btn_radio_to_off_mtrl_ring_outer_path_animation = 2130771989;
    public static final int btn_radio_to_on_mtrl_dot_group_animation = 2130771990;
    public static final int btn_radio_to_on_mtrl_ring_outer_animation = 2130771991;
    public static final int btn_radio_to_on_mtrl_ring_outer_path_animation = 2130771992;
    /**
     * Another hole sits here: btn_radio_to_on_mtrl_ring_outer_path_animation is 2130771992 and
     * this field is 2130771994.
     */
    public static final int design_bottom_sheet_slide_in = 2130771994;
    public static final int design_bottom_sheet_slide_out = 2130771995;
    public static final int design_snackbar_in = 2130771996;
    public static final int design_snackbar_out = 2130771997;
    public static final int fragment_fast_out_extra_slow_in = 2130771998;
    public static final int linear_indeterminate_line1_head_interpolator = 2130771999;
    public static final int linear_indeterminate_line1_tail_interpolator = 2130772000;
    public static final int linear_indeterminate_line2_head_interpolator = 2130772001;
    public static final int linear_indeterminate_line2_tail_interpolator = 2130772002;
    public static final int m3_bottom_sheet_slide_in = 2130772003;
    public static final int m3_bottom_sheet_slide_out = 2130772004;
    public static final int m3_motion_fade_enter = 2130772005;
    public static final int m3_motion_fade_exit = 2130772006;
    public static final int m3_side_sheet_slide_in = 2130772007;
    public static final int m3_side_sheet_slide_out = 2130772008;
    public static final int mtrl_bottom_sheet_slide_in = 2130772009;
    public static final int mtrl_bottom_sheet_slide_out = 2130772010;
    public static final int mtrl_card_lowers_interpolator = 2130772011;

    /**
     * Private constructor prevents instantiation; the fields are reached statically.
     */
    private R$anim() {
    }
}
