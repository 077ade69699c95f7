/*
 * Groups fixed integer ID constants in a final class whose private constructor blocks
 * instantiation.
 */
package androidx.fragment;

public final class R$id {
    public static final int fragment_container_view_tag = 2131363167;
    public static final int special_effects_controller_view_tag = 2131364986;
    public static final int visible_removing_fragment_view_tag = 2131366092;
    private R$id() {}
}
