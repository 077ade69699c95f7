package app.events3;

import android.view.View;

import java.util.EventListener;

/**
 * Item click callback
 */
public interface EventCallback<T> extends EventListener
{

    /**
     * Callback when an item was clicked
     *
     * @param item The item which was clicked
     */
    void onItemClick(View view, T item);

    /*
     * The host hooks a ChatController hands out are invoked under these names too; each is the
     * same callback.
     */
    default void onEvent(View view, T item) {
        onItemClick(view, item);
    }

    default void verify(View view, T item) {
        onItemClick(view, item);
    }

    default void invoke(View view, T item) {
        onItemClick(view, item);
    }

    default void check(View view, T item) {
        onItemClick(view, item);
    }

    default void onClick(View view, T item) {
        onItemClick(view, item);
    }

    default void onAction(View view, T item) {
        onItemClick(view, item);
    }

    default void onSelected(View view, T item) {
        onItemClick(view, item);
    }

    default void accept(View view, T item) {
        onItemClick(view, item);
    }

    default void call(T item) {
        onItemClick(null, item);
    }
}
