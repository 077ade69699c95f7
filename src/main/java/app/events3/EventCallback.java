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
}
