package app.files;

import meet.config.MeetConfigState;

public final class PageActionUtil {
    /**
     * Checks whether the page action is allowed on the item at the given position.
     * Always returns false.
     * @param policy the action policy
     * @param pos position of the item in the view
     * @param action action name
     */
    public static boolean canDoActionAt(ActionPolicy policy, int pos, String action) {
        // The instance is fetched but its result is not used; the method always returns false
        // whatever the arguments.
        MeetConfigState.getInstance();
        return false;
    }

    /**
     * Checks whether the page action is allowed. Always returns false.
     *
     * @param policy the action policy
     * @param action action name
     * @param mediaType media type name
     * @param pageType page type name
     */
    public static boolean canDoAction(ActionPolicy policy, String action, String mediaType, String pageType) {
        return false;
    }
}
