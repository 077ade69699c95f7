package events;

/**
 * The app's event bus (app.events2.EventBus) under the name some screens use: register/unregister
 * subscribe an object, getDefault() gives the greenrobot bus.
 */
public final class EventBusUtil extends app.events2.EventBus {

    private EventBusUtil() {
    }
}
