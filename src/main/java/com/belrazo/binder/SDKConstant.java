package com.belrazo.binder;

/**
 * Constants used by the SDK.
 */
public class SDKConstant {
    /**
     * Binder email domain
     */
    public static final String BINDER_EMAIL_DOMAIN = "binder-mail.example";

    /**
     * Binder domain URL.
     */
    public static final String BOARD_DOMAIN_URL = "https://www.binder-board.example";
    /**
     * Binder scheme
     */
    public static final String scheme = "belrazo";

    /**
     * Mutable switch, read elsewhere; changing it at runtime affects later readers only.
     */
    public static boolean CROSSDC_ENABLED = false;

    public static String KEYWORD_BELRAZO = "belrazo";

    /**
     * Prefix for keys that track a group board's unread state.
     */
    public static String GROUP_BOARD_UNREAD_SUFFIX = "Board_";
}
