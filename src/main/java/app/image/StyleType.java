package app.image;

/**
 * Type of Style.
 */
public enum StyleType {
    /**
     * Constant with no comment; only BOLD carries a description.
     */
    BRANDING_BACKGROUND,

    /**
     * Set type style bold-face.
     */
    BOLD
}
