package standin.core;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the vendor's native core (mxisdkcore): the objects it keeps and their properties,
 * the way the app reads them with getProperty*Value(objectId, module, name). An object (a user, an
 * org, a workspace) is found by its id; inside it, the item "" holds the object's own properties
 * and every other item (a member, a feed, a file, a to-do...) is found by its item id and belongs
 * to one list ("members", "feeds", "files"...).
 */
public final class Store {

    /** One item of an object, with its properties. */
    public static final class Item {
        public final String id;
        public final String list;
        public final Map<String, Object> props = new LinkedHashMap<>();

        Item(String id, String list) {
            this.id = id;
            this.list = list;
        }

        public String str(String name) {
            Object v = props.get(name);
            return v == null ? null : String.valueOf(v);
        }

        public Item put(String name, Object value) {
            if (value == null || value == JSONObject.NULL) {
                props.remove(name);
            } else {
                props.put(name, value);
            }
            return this;
        }

        /** Copies every field of a request's data object, as the server stores what it is sent. */
        public Item putAll(JSONObject data, String... except) {
            if (data == null) {
                return this;
            }
            List<String> skip = java.util.Arrays.asList(except);
            for (java.util.Iterator<String> it = data.keys(); it.hasNext(); ) {
                String k = it.next();
                if (!skip.contains(k)) {
                    put(k, data.opt(k));
                }
            }
            return this;
        }
    }

    /** A top-level object: a user, an org (group) or a workspace (board). */
    public static final class Obj {
        public final String id;
        public final String type;
        final Map<String, Item> items = new LinkedHashMap<>();

        Obj(String id, String type) {
            this.id = id;
            this.type = type;
            items.put("", new Item("", ""));
        }

        public Item self() {
            return items.get("");
        }

        public Item item(String itemId) {
            return items.get(itemId == null ? "" : itemId);
        }

        public List<Item> list(String list) {
            List<Item> out = new ArrayList<>();
            for (Item i : items.values()) {
                if (list.equals(i.list)) {
                    out.add(i);
                }
            }
            return out;
        }
    }

    private final Map<String, Obj> objects = new LinkedHashMap<>();
    private long nextId = 1000;

    public synchronized String newId(String prefix) {
        return prefix + (nextId++);
    }

    public synchronized Obj create(String id, String type) {
        Obj o = new Obj(id, type);
        objects.put(id, o);
        return o;
    }

    public synchronized void remove(String id) {
        objects.remove(id);
    }

    public synchronized Obj obj(String id) {
        return id == null ? null : objects.get(id);
    }

    public synchronized Collection<Obj> all(String type) {
        List<Obj> out = new ArrayList<>();
        for (Obj o : objects.values()) {
            if (o.type.equals(type)) {
                out.add(o);
            }
        }
        return out;
    }

    public synchronized Item addItem(Obj o, String list, String itemId) {
        Item i = new Item(itemId, list);
        o.items.put(itemId, i);
        return i;
    }

    public synchronized void removeItem(Obj o, String itemId) {
        o.items.remove(itemId);
    }

    synchronized Object value(String objectId, String itemId, String name) {
        Obj o = obj(objectId);
        if (o == null) {
            return null;
        }
        Item i = o.item(itemId);
        return i == null ? null : i.props.get(name);
    }

    static String asString(Object v) {
        if (v == null) {
            return null;
        }
        return String.valueOf(v);
    }

    static long asLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        }
        if (v instanceof String) {
            try {
                return Long.parseLong((String) v);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    static boolean asBool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue() != 0;
        }
        return v instanceof String && "true".equalsIgnoreCase((String) v);
    }

    static String[] asArray(Object v) {
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            String[] out = new String[a.length()];
            for (int i = 0; i < a.length(); i++) {
                out[i] = a.optString(i);
            }
            return out;
        }
        if (v instanceof Collection) {
            List<String> out = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                out.add(String.valueOf(o));
            }
            return out.toArray(new String[0]);
        }
        return new String[0];
    }
}
