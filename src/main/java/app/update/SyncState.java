/*
 * Plain set of four sync states with no fields or methods.
 */
package app.update;

public enum SyncState {
    NONE,
    READY,
    UPTODATE,
    MEET_UPTODATE
}
