package app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.update.TracerManager;

/**
 * Keeps each user's sort orders (UserOrder) on the device, under the user's id, so a list opens
 * sorted as the user left it. The orders of a user go when the user is removed from the device.
 */
public final class SortOrderPersistentUtils {

    private static final String PREFS_NAME = "user_sort_orders";

    private SortOrderPersistentUtils() {
    }

    private static SharedPreferences prefs() {
        return TracerManager.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The orders kept for that user, or null if none.
     */
    @Nullable
    public static UserOrder getUserOrder(@Nullable String userKey) {
        if (TextUtils.isEmpty(userKey)) {
            return null;
        }
        String json = prefs().getString(userKey, null);
        return json == null ? null : UserOrder.fromJson(json);
    }

    @Nullable
    public static UserOrder load(@Nullable String userId) {
        return getUserOrder(userId);
    }

    /**
     * Keeps the order of a binder's list for that user.
     */
    public static void addUserOrder(@Nullable String userKey, @Nullable String binderId, UserOrder.ItemOrder order) {
        if (TextUtils.isEmpty(userKey) || order == null) {
            return;
        }
        UserOrder userOrder = getUserOrder(userKey);
        if (userOrder == null) {
            userOrder = new UserOrder();
        }
        userOrder.putFileOrder(binderId, order);
        prefs().edit().putString(userKey, userOrder.toJson()).apply();
    }

    public static void save(@Nullable String userId, @Nullable String binderId, UserOrder.SortSetting setting) {
        addUserOrder(userId, binderId, setting);
    }

    /**
     * Forgets every order kept for that user.
     */
    public static void removeUserOrder(@Nullable String userKey) {
        if (!TextUtils.isEmpty(userKey)) {
            prefs().edit().remove(userKey).apply();
        }
    }
}
