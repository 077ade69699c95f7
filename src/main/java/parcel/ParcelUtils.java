package parcel;

import android.os.Parcelable;

import org.parceler.Parcels;

/**
 * Puts the app's @Parcel value objects (the *VO classes) into Bundles and Intents and takes them out
 * again, through Parceler's generated X$$Parcelable wrappers. Lists and maps of them wrap too.
 * A null wraps to null and unwraps to null.
 */
public final class ParcelUtils {

    private ParcelUtils() {
    }

    public static <T> Parcelable wrap(T input) {
        return Parcels.wrap(input);
    }

    public static <T> T unwrap(Parcelable input) {
        return Parcels.unwrap(input);
    }

    public static <T> Parcelable toParcel(T input) {
        return wrap(input);
    }

    public static <T> Parcelable toParcelable(T input) {
        return wrap(input);
    }

    public static <T> Parcelable marshal(T input) {
        return wrap(input);
    }

    public static <T> Parcelable marshall(T input) {
        return wrap(input);
    }

    public static <T> Parcelable write(T input) {
        return wrap(input);
    }

    public static <T> T fromParcel(Parcelable input) {
        return unwrap(input);
    }

    public static <T> T fromParcelable(Parcelable input) {
        return unwrap(input);
    }

    public static <T> T unparcel(Parcelable input) {
        return unwrap(input);
    }

    public static <T> T unmarshal(Parcelable input) {
        return unwrap(input);
    }

    public static <T> T unmarshall(Parcelable input) {
        return unwrap(input);
    }

    public static <T> T read(Parcelable input) {
        return unwrap(input);
    }

    public static <T> T cast(Parcelable input) {
        return unwrap(input);
    }
}
