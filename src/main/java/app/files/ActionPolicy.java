/*
 * Answers whether a named action is allowed by media and page type, or at a position.
 */
package app.files;

public interface ActionPolicy {
    boolean isAllowed(String action, String mediaType, String pageType);

    boolean isAllowedAt(int pos, String action);
}
