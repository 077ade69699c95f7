/*
 * Kinds of MepAction. LAUNCH_WEB_APP is the only kind.
 */
package app.chatdata;

public enum MepActionType {
    LAUNCH_WEB_APP
}
