package app.item;

import android.os.Parcelable;

/**
 * A to-do (task or flow step) of a chat as the host app sees it.
 */
public interface TodoItem extends Parcelable {
}
