/*
 * Keeps pending actions in a thread-safe first-in, first-out queue, shared through one static
 * instance. Enqueuing a UniqueAction first removes every UniqueAction already queued, so at most
 * one is ever pending, while ordinary actions simply pile up. Consumers take actions in insertion
 * order through poll.
 */
package app.image;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queue of pending {@link Action}s. Adding a {@link UniqueAction} replaces any queued
 * {@link UniqueAction}.
 */
public class ActionQueue {

    private static volatile ActionQueue INSTANCE = new ActionQueue();

    private ConcurrentLinkedQueue<Action> actions;

    public ActionQueue() {
        actions = new ConcurrentLinkedQueue<Action>();
    }
    
    public static ActionQueue getInstance() {
        return INSTANCE;
    }

    public void enqueue(Action action) {
        if (!actions.isEmpty()) {
        	Iterator<Action> it = actions.iterator();
            while (it.hasNext()) {
                Action existing = it.next();
                // Both sides must be unique, so adding an ordinary action removes nothing.
                if (action instanceof UniqueAction && existing instanceof UniqueAction) {
                	it.remove();
                }
            }
        }
        actions.add(action);
    }

    public Queue<Action> getQueue() {
        return actions;
    }

    public boolean hasPending() {
        return !actions.isEmpty();
    }

    public Action poll() {
        return actions.poll();
    }

}
