package app.endpoint;

/**
 * A controller the app registers in app.core.KeyedCache for a host to reach (MeetControls,
 * RingController): no members are called through this type.
 */
public interface Endpoint {
}
