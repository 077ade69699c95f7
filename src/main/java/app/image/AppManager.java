/*
 * Keeps a process-wide stack of the app's activities, holding each one through a weak reference so
 * it can still be garbage-collected. Activities are pushed in order, so iteration runs from the
 * oldest at the bottom to the newest at the top. The lookup and finish helpers walk this stack,
 * and most of them drop entries whose activity has been collected as they go. getTopActivity
 * prunes those entries first and then returns the newest live activity. The single instance is
 * created eagerly, and all state lives in the static stack.
 */
package app.image;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;

import com.belrazo.binder.ui.freemium.ClientProjectActivity;
import com.belrazo.binder.ui.freemium.InternalProjectActivity;
import com.belrazo.mepsdk.chat.FlowWelcomeActivity;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.util.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Stack;

/**
 * Stack of weakly referenced activities
 */
public class AppManager {
    /**
     * Static, so every caller shares the same stack. Index 0 holds the oldest activity.
     */
    private static Stack<WeakReference<Activity>> activityStack = new Stack<>();
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static volatile AppManager instance = new AppManager();

    private AppManager() {
    }

    /**
     * Singleton
     *
     * @return AppManager
     */
    public static AppManager getInstance() {
        return instance;
    }

    /**
     * Put to the stack
     */
    public void push(Activity activity) {
        // There is no duplicate check: pushing the same activity twice adds two entries.
        // finishActivity and removeActivity remove every matching entry.
        activityStack.add(new WeakReference<>(activity));
    }

    /**
     * Remove the WeakReferences whose activities have been released
     */
    public void removeFinishedActivities() {
        Iterator<WeakReference<Activity>> iter = activityStack.iterator();
        while (iter.hasNext()) {
            Activity a = iter.next().get();
            if (a == null) {
                iter.remove();
            }
        }
    }

    /**
     * Removes every entry for the activity and prunes cleared references on the way. It then
     * finishes the activity even if it was not on the stack. A null activity does nothing.
     */
    public void finishActivity(Activity activity) {
        if (activity != null) {
            Iterator<WeakReference<Activity>> iter = activityStack.iterator();
            while (iter.hasNext()) {
                Activity a = iter.next().get();
                if (a == null) {
                    iter.remove();
                    continue;
                }
                if (a == activity) {
                    iter.remove();
                }
            }
            activity.finish();
        }
    }

    /**
     * Matches only the exact runtime class, so subclasses of clazz are left alone. Each matching
     * activity is removed and finished.
     */
    public void finishActivitiesOf(Class<?> clazz) {
        Iterator<WeakReference<Activity>> iter = activityStack.iterator();
        while (iter.hasNext()) {
            Activity a = iter.next().get();
            if (a == null) {
                iter.remove();
                continue;
            } else if (a.getClass().equals(clazz)) {
                iter.remove();
                a.finish();
            }
        }
    }

    /**
     * Removes and finishes every live activity whose exact class differs from clazz. Activities of
     * clazz stay on the stack.
     */
    public void finishActivitiesExcept(Class<?> clazz) {
        Iterator<WeakReference<Activity>> iter = activityStack.iterator();
        while (iter.hasNext()) {
            Activity a = iter.next().get();
            if (a == null) {
                iter.remove();
                continue;
            } else if (a.getClass().equals(clazz)) {
               continue;
            }
            iter.remove();
            a.finish();
        }
    }

    public void finishAllExcept(Class<?> clazz) {
        finishActivitiesExcept(clazz);
    }

    /**
     * Returns the oldest live instance of exactly clazz, because iteration starts at the bottom.
     * Cleared references are skipped here but not removed.
     */
    public Activity findActivity(Class<?> clazz) {
        Iterator<WeakReference<Activity>> iter = activityStack.iterator();
        while (iter.hasNext()) {
            Activity a = iter.next().get();
            if (a == null) {
                continue;
            } else if (a.getClass().equals(clazz)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Works like findActivity but compares the fully qualified class name string.
     */
    public Activity findActivityByName(String clazz) {
        Iterator<WeakReference<Activity>> iter = activityStack.iterator();
        while (iter.hasNext()) {
            Activity a = iter.next().get();
            if (a == null) {
                continue;
            } else if (a.getClass().getName().equals(clazz)) {
                return a;
            }
        }
        return null;
    }

    public Activity getTopActivity() {
        removeFinishedActivities();

        if (activityStack.empty()) {
            return null;
        } else {
            return activityStack.lastElement().get();
        }
    }

    /**
     * An intent for the chat activity counts as related when a project or flow-welcome activity is
     * live on the stack. An intent for one of those screens counts as related when a chat activity
     * is live. The intent must name an explicit component.
     */
    public boolean isChatRelatedIntent(Intent intent) {
        ComponentName c = intent.getComponent();
        if (TextUtils.equals(c.getClassName(), OpenChat.ChatActivity.class.getName())) {
            Iterator<WeakReference<Activity>> iter = activityStack.iterator();
            while (iter.hasNext()) {
                Activity a = iter.next().get();
                if ((a instanceof InternalProjectActivity || a instanceof ClientProjectActivity || a instanceof FlowWelcomeActivity) && a != null) {
                    return true;
                }
            }
        } else if (TextUtils.equals(c.getClassName(), InternalProjectActivity.class.getName()) || TextUtils.equals(c.getClassName(), ClientProjectActivity.class.getName()) || TextUtils.equals(c.getClassName(), FlowWelcomeActivity.class.getName())) {
            Iterator<WeakReference<Activity>> iter = activityStack.iterator();
            while (iter.hasNext()) {
                Activity a = iter.next().get();
                if (a instanceof OpenChat.ChatActivity && a != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pops and finishes activities from the top until keptActivity is on top, leaving it and
     * everything below it. If keptActivity is not on the stack, every entry is popped. With a null
     * argument, popping stops at the first cleared reference, because its get() also returns null.
     */
    public void popActivitiesExcept(Activity keptActivity) {
        while (!activityStack.isEmpty() && activityStack.peek().get() != keptActivity) {
            Activity activity = activityStack.pop().get();
            if (activity != null) {
                Log.d("AppManager", "popActivitiesExcept: finishing activity={}...", activity);
                activity.finish();
            }
        }
    }

    /**
     * Works like finishActivity, except the activity is only forgotten and is not finished.
     */
    public void removeActivity(Activity activity) {
        if (activity != null) {
            Iterator<WeakReference<Activity>> iter = activityStack.iterator();
            while (iter.hasNext()) {
                Activity a = iter.next().get();
                if (a == null) {
                    iter.remove();
                    continue;
                }
                if (a == activity) {
                    iter.remove();
                }
            }
        }
    }
}
