package app.common;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sort orders a user chose, per binder: for each binder id the order of its files list and
 * of its actions list. Kept as JSON by SortOrderPersistentUtils:
 * {"binder id": {"file_order": {"order_by": "name", "ascending": true}}}.
 */
public class UserOrder {

    private static final String KEY_FILE_ORDER = "file_order";
    private static final String KEY_ORDER_BY = "order_by";
    private static final String KEY_ASCENDING = "ascending";

    private final JSONObject json;

    public UserOrder() {
        this(new JSONObject());
    }

    UserOrder(JSONObject json) {
        this.json = json;
    }

    static UserOrder fromJson(String text) {
        try {
            return new UserOrder(new JSONObject(text));
        } catch (JSONException e) {
            return null;
        }
    }

    String toJson() {
        return json.toString();
    }

    /**
     * The orders kept for that binder (a null id stands for the lists outside any binder), or
     * null if none.
     */
    @Nullable
    public OrderSet getOrderSet(@Nullable String binderId) {
        JSONObject set = json.optJSONObject(String.valueOf(binderId));
        return set == null ? null : new OrderSet(set);
    }

    @Nullable
    public BinderOrder getBinderOrder(@Nullable String binderId) {
        return getOrderSet(binderId);
    }

    /**
     * Sets the order of a binder's list (it replaces the one kept before).
     */
    public void putFileOrder(@Nullable String binderId, ItemOrder order) {
        try {
            JSONObject set = json.optJSONObject(String.valueOf(binderId));
            if (set == null) {
                set = new JSONObject();
                json.put(String.valueOf(binderId), set);
            }
            set.put(KEY_FILE_ORDER, order.toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The orders of one binder.
     */
    public static class BinderOrder {
        final JSONObject json;

        BinderOrder(JSONObject json) {
            this.json = json;
        }

        @Nullable
        public ItemOrder getFileOrder() {
            JSONObject order = json.optJSONObject(KEY_FILE_ORDER);
            return order == null ? null : ItemOrder.fromJson(new ItemOrder(), order);
        }

        @Nullable
        public SortSetting getFileSort() {
            JSONObject order = json.optJSONObject(KEY_FILE_ORDER);
            return order == null ? null : ItemOrder.fromJson(new SortSetting(), order);
        }
    }

    public static class OrderSet extends BinderOrder {
        OrderSet(JSONObject json) {
            super(json);
        }
    }

    /**
     * One list's order: the field it is sorted by and the direction (ascending unless set).
     */
    public static class ItemOrder {
        private String orderBy;
        private boolean ascending = true;

        public String getOrderBy() {
            return orderBy;
        }

        public ItemOrder orderBy(String orderBy) {
            this.orderBy = orderBy;
            return this;
        }

        public String getField() {
            return orderBy;
        }

        public void setField(String field) {
            this.orderBy = field;
        }

        public boolean isAscending() {
            return ascending;
        }

        public void setAscending() {
            this.ascending = true;
        }

        public void setDescending() {
            this.ascending = false;
        }

        JSONObject toJson() throws JSONException {
            JSONObject order = new JSONObject();
            order.put(KEY_ORDER_BY, orderBy);
            order.put(KEY_ASCENDING, ascending);
            return order;
        }

        static <T extends ItemOrder> T fromJson(T order, JSONObject json) {
            ItemOrder target = order;
            target.orderBy = json.optString(KEY_ORDER_BY, null);
            target.ascending = json.optBoolean(KEY_ASCENDING, true);
            return order;
        }
    }

    /**
     * A files list's order (FilesFragment).
     */
    public static class SortSetting extends ItemOrder {
    }

    /**
     * An actions list's order (ActionsFragment).
     */
    public static class Order extends ItemOrder {
    }
}
