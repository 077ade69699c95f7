package app.core2;

import android.app.Activity;
import android.content.Context;

/**
 * A container shown beside the main screen.
 */
public interface SecondaryContainer {
    /**
     * Whether the activity about to start is shown in this container instead.
     */
    boolean shouldIntercept(Activity activity);

    void onTabTypeSet(Class<?> tabType);

    void clearSecondaryContainer(Context context);
}
