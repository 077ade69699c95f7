package bus;

/**
 * The app's event bus (app.events2.EventBus) under the name some screens use: getDefault() /
 * getInstance() give the greenrobot bus, register/unregister subscribe an object.
 */
public final class AppEventBus extends app.events2.EventBus {

    private AppEventBus() {
    }
}
