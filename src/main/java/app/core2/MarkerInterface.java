package app.core2;

/**
 * Marker interface without members.
 */
public interface MarkerInterface {
}
