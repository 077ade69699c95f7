package app.core2;

/**
 * Makes the container that may show binder screens beside the main one (activity embedding);
 * the app sets its own through ApplicationDelegate.setBinderProvider.
 */
public interface BinderProvider {
    SecondaryContainer create();
}
