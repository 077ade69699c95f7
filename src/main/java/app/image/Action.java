package app.image;

import android.app.Activity;
import android.content.Intent;

/**
 * Represents an action that runs against an activity.
 */
public abstract class Action {

    /**
     * Null when built with the no-argument constructor; subclasses must allow for that.
     */
    protected final Intent intent;

    public Action() {
        this(null);
    }

    public Action(Intent intent) {
        this.intent = intent;
    }

    /**
     * Run the action.
     *
     * @param instance The activity to run the action in.
     */
    public abstract void run(Activity instance);

    /**
     * Whether allow to perform this action in the current activity.
     */
    public boolean canStart(Activity instance) {
        // Defaults to allowing the action in any activity; subclasses override to restrict it.
        return true;
    }

}
