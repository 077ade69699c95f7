package parcel;

import android.os.Parcelable;

/**
 * ParcelUtils under the name some screens use: wraps @Parcel value objects for Bundles and Intents
 * and unwraps them.
 */
public final class ParcelHelper {

    private ParcelHelper() {
    }

    public static <T> Parcelable wrap(T input) {
        return ParcelUtils.wrap(input);
    }

    public static <T> T unwrap(Parcelable input) {
        return ParcelUtils.unwrap(input);
    }

    public static <T> T read(Parcelable input) {
        return ParcelUtils.unwrap(input);
    }

    /**
     * The same wrapping, under the name ParcelHelper.ParcelUtils.
     */
    public static final class ParcelUtils {
        private ParcelUtils() {
        }

        public static <T> Parcelable wrap(T input) {
            return parcel.ParcelUtils.wrap(input);
        }

        public static <T> T unwrap(Parcelable input) {
            return parcel.ParcelUtils.unwrap(input);
        }
    }
}
