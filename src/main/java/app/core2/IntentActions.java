/*
 * Builds the intent action names by filling each name into one pattern, so every constant ends
 * with a dot, e.g. "VIEW_MEET" gives "belrazo.intent.action.VIEW_MEET.".
 */
package app.core2;

public class IntentActions {
	public static final String VIEW_MEET_ACTION = String.format("belrazo.intent.action.%s.", "VIEW_MEET");

	public static final String MISS_CALL_ACTION = String.format("belrazo.intent.action.%s.", "MISS_CALL");
	public static final String OPEN_CHAT_ACTION = String.format("belrazo.intent.action.%s.", "OPEN_CHAT");
	public static final String OPEN_BINDER_ACTION = String.format("belrazo.intent.action.%s.", "OPEN_BINDER");
	public static final String OPEN_NOTIFICATION_ACTION = String.format("belrazo.intent.action.%s.", "OPEN_NOTIFICATION");
	public static final String SHOW_USER_PROFILE_ACTION = String.format("belrazo.intent.action.%s.", "SHOW_USER_PROFILE");
	public static final String OPEN_FOLDER_ACTION = String.format("belrazo.intent.action.%s.", "OPEN_FOLDER");
}
