/*
 * Three int constants naming boolean resources; the true or false value itself comes from a
 * resource lookup by id.
 */
package com.belrazo.cards;

public final class R$bool {
    public static final int abc_action_bar_embed_tabs = 2131034112;
    public static final int abc_config_actionMenuItemAllCaps = 2131034113;
    public static final int mtrl_btn_textappearance_all_caps = 2131034247;

    private R$bool() {
    }
}
