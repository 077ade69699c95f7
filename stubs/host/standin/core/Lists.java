package standin.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in core, part 2: the generic reads that models and interactors send for any object:
 * RETRIEVE_LIST (one list of an object, optionally kept open for its changes) and
 * RETRIEVE_PROPERTY. The lists of a workspace's content (files, folders, to-dos) answer
 * the ids alone, the way Folder, BinderTodoListInteractor and BinderFileFolderInteractorImpl read
 * them; every other list answers {list: [{id, properties...}]}, as the caches in app.collab read it.
 */
final class Lists {

    /**
     * The lists whose full read answers an array of item ids ("comments" answers rows: the meeting
     * chat reads them so, LiveSessionInteractorImpl / ChatProviderImpl).
     */
    static final List<String> ID_LISTS = Arrays.asList("files", "folders", "todos");

    private Lists() {
    }

    static void install(Core c) {
        c.handlers.put("RETRIEVE_LIST", r -> {
            Store.Obj o = c.store.obj(r.objectId);
            String property = r.str("property");
            if (o == null || property == null) {
                r.refuse(404, "object not found");
                return;
            }
            if (r.subscribe()) {
                c.subs.put(r.id, new Core.Sub(r.id, r.handle, "LIST", r.objectId, property, r.itemId));
            }
            r.now(read(o, property, r.itemId));
        });
        c.handlers.put("RETRIEVE_PROPERTY", r -> {
            Store.Obj o = c.store.obj(r.objectId);
            Store.Item i = o == null ? null : o.item(r.itemId);
            JSONArray names = r.data.optJSONArray("properties");
            if (i == null || names == null) {
                r.fail(404, "object not found");
                return;
            }
            Files.download(c, r, i, names);
            JSONObject props = new JSONObject();
            for (int k = 0; k < names.length(); k++) {
                props.putOpt(names.getString(k), i.props.get(names.getString(k)));
            }
            r.done(Core.obj("properties", props));
        });
    }

    /** The lists whose deleted items (is_deleted, kept for the feeds that name them) are no longer listed. */
    static final List<String> GONE_WHEN_DELETED = Arrays.asList("todos", "transactions", "signatures");

    /** The lists whose items nest (a folder holds folders and files): read level by level. */
    static final List<String> NESTED = Arrays.asList("files", "folders");

    /**
     * The items of one list of an object; with a parent item, those inside it (its files, its
     * pages...; a file feed's pages are its file's); without one, the top level of a nested list, or the whole list.
     */
    static List<Store.Item> items(Store.Obj o, String list, String parent) {
        List<Store.Item> out = new ArrayList<>();
        Store.Item feed = "pages".equals(list) && parent != null ? o.item(parent) : null;
        if (feed != null && "feeds".equals(feed.list) && feed.str("file") != null) {
            parent = feed.str("file"); // a file feed's pages are its file's pages (Feed2.getPages)
        }
        for (Store.Item i : o.list(list)) {
            if (GONE_WHEN_DELETED.contains(list) && Store.asBool(i.props.get("is_deleted"))) {
                continue;
            }
            String p = i.str("parent");
            if (parent != null && !parent.isEmpty() ? parent.equals(p) : p == null || !NESTED.contains(list)) {
                out.add(i);
            }
        }
        Store.Item signee = "elements".equals(list) && parent != null ? o.item(parent) : null;
        if (signee != null && "signee".equals(signee.list)) {
            // A signer's fields: those given to her (element_signature_signee), on whichever page.
            for (Store.Item i : o.list(list)) {
                if (parent.equals(i.str("element_signature_signee"))) {
                    out.add(i);
                }
            }
        }
        if ("signee".equals(list)) {
            // An e-sign file's signers come in their signing order (order_number, "1".."n").
            out.sort((a, b) -> Long.compare(Store.asLong(a.props.get("order_number")),
                    Store.asLong(b.props.get("order_number"))));
        }
        return out;
    }

    static Object read(Store.Obj o, String list, String parent) throws JSONException {
        List<Store.Item> items = items(o, list, parent);
        if (ID_LISTS.contains(list)) {
            return Core.ids(items);
        }
        JSONArray rows = new JSONArray();
        for (Store.Item i : items) {
            rows.put(row(i));
        }
        return new JSONObject().put(list, rows);
    }

    /** One item as a row: its id and its properties. */
    static JSONObject row(Store.Item i) throws JSONException {
        JSONObject row = new JSONObject();
        for (String k : i.props.keySet()) {
            row.put(k, i.props.get(k));
        }
        row.put("id", i.id);
        return row;
    }
}
