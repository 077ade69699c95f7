/*
 * The two button kinds a MepAction carries: launch or complete.
 */
package app.chatdata;

public enum MepButtonType {
    ACTION_TYPE_LAUNCH, ACTION_TYPE_COMPLETE
}
