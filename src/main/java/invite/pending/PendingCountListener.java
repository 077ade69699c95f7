/*
 * Single-method callback that receives an integer count of pending items.
 */
package invite.pending;

public interface PendingCountListener {
    void onCountChanged(int count);
}
