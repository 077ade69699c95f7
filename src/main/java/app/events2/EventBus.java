package app.events2;

import org.greenrobot.eventbus.EventBusException;

/**
 * The app's event bus: the default greenrobot EventBus, with register and unregister that may be
 * called more than once for the same subscriber (a second register and an unregister of one that is
 * not registered do nothing).
 */
public class EventBus {

    protected EventBus() {
    }

    public static org.greenrobot.eventbus.EventBus getDefault() {
        return org.greenrobot.eventbus.EventBus.getDefault();
    }

    public static org.greenrobot.eventbus.EventBus getInstance() {
        return getDefault();
    }

    /**
     * Subscribes the object's @Subscribe methods; an object with none is left out.
     */
    public static void register(Object subscriber) {
        org.greenrobot.eventbus.EventBus bus = getDefault();
        if (subscriber == null || bus.isRegistered(subscriber)) {
            return;
        }
        try {
            bus.register(subscriber);
        } catch (EventBusException e) {
            com.belrazo.util.Log.w("EventBus", "register: {}", e.getMessage());
        }
    }

    public static void unregister(Object subscriber) {
        org.greenrobot.eventbus.EventBus bus = getDefault();
        if (subscriber != null && bus.isRegistered(subscriber)) {
            bus.unregister(subscriber);
        }
    }
}
