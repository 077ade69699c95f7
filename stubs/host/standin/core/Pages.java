package standin.core;

import static standin.core.Boards.board;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stand-in core, part 11: what is drawn on a page (request types sent by
 * app.binder.PageProfileInteractor). A page's annotations are the board's "elements" items inside
 * the page (svg_tag, svg_tag_type = the type sent, resource_path = the first resource, creator as
 * a member id), read with RETRIEVE_LIST "elements" (item_id = the page) and pushed to its
 * subscribers as ADD/UPDATE/DELETE. Page changes (UPDATE_PAGE: rotate or new_name;
 * UPDATE_PAGE_EDITOR_TYPE; UPDATE_PAGE_VECTOR: the page's vector file) reach SUBSCRIBE_BOARD_PAGE
 * subscribers as {event: [{name: PAGE_UPDATED | PAGE_VECTOR_UPDATED}]}. A comment pinned at a point of a
 * page (CREATE_PAGE_COMMENT with index_x/index_y) is one of the board's "page_position_comments" items
 * inside the page, with a page comment feed; a reply to it (original_comment) one of its "page_comments".
 */
final class Pages {

    private Pages() {
    }

    static void install(Core c) {
        c.handlers.put("CREATE_PAGE_ELEMENT", r -> {
            Store.Obj b = board(c, r);
            Store.Item page = b == null ? null : page(b, r.itemId, r);
            if (page == null) {
                return;
            }
            long now = System.currentTimeMillis();
            Store.Item e = c.store.addItem(b, "elements", c.store.newId("E"));
            e.put("parent", page.id).put("page", page.id).put("svg_tag", r.str("svg_tag"))
                    .put("svg_tag_type", r.opt("type")).put("creator", Boards.member(b, c.userId).id)
                    .put("created_time", now).put("updated_time", now);
            resources(e, r);
            c.changed(b, e, "ADD");
            r.done(Core.obj("item_id", e.id));
        });
        c.handlers.put("UPDATE_PAGE_ELEMENT", r -> {
            Store.Obj b = board(c, r);
            Store.Item e = b == null ? null : b.item(r.itemId);
            if (b == null) {
                return;
            }
            if (e == null || !"elements".equals(e.list)) {
                r.fail(404, "element not found");
                return;
            }
            e.put("svg_tag", r.str("svg_tag")).put("updated_time", System.currentTimeMillis());
            resources(e, r);
            c.changed(b, e, "UPDATE");
            r.done(null);
        });
        c.handlers.put("DELETE_PAGE_ELEMENT", r -> {
            Store.Obj b = board(c, r);
            Store.Item page = b == null ? null : page(b, r.itemId, r);
            if (page == null) {
                return;
            }
            JSONArray ids = r.data.optJSONArray("elements");
            for (int k = 0; ids != null && k < ids.length(); k++) {
                Store.Item e = b.item(ids.getString(k));
                if (e != null && "elements".equals(e.list) && page.id.equals(e.str("parent"))) {
                    c.store.removeItem(b, e.id);
                    c.changed(b, e, "DELETE");
                }
            }
            r.done(null);
        });
        // A comment pinned at a point of a page (PageProfileInteractor.createPositionComment: text,
        // index_x/index_y in page coordinates): one of the page's "page_position_comments" (read with
        // RETRIEVE_LIST item_id = the page), numbered on the page, and a page comment feed (260).
        c.handlers.put("CREATE_PAGE_COMMENT", r -> {
            Store.Obj b = board(c, r);
            Store.Item page = b == null ? null : page(b, r.itemId, r);
            if (page == null) {
                return;
            }
            long now = System.currentTimeMillis();
            if (r.data.has("original_comment")) {
                // A reply to a pinned comment (PositionCommentPresenter.sendMessage): one of the page's
                // "page_comments", in that comment's thread (a feed 260 about it, is_position_comment_reply).
                Store.Item original = b.item(r.str("original_comment"));
                if (original == null || !"page_position_comments".equals(original.list) || !page.id.equals(original.str("page"))) {
                    r.fail(404, "comment not found");
                    return;
                }
                Store.Item e = c.store.addItem(b, "page_comments", c.store.newId("PR"));
                e.put("parent", page.id).put("page", page.id).put("text", r.str("text")).put("rich_text", r.str("rich_text"))
                        .put("original_comment", original.id).put("actor", Boards.member(b, c.userId).id)
                        .put("created_time", now).put("updated_time", now);
                Store.Item feed = Boards.addFeed(c, b, c.userId, 260, "page_comment", e.id, "page_position_comment", original.id,
                        "is_position_comment_reply", true, "file", page.str("parent"));
                Mentions.mentioned(c, b, feed, r.data.optJSONArray("mentioned_user_ids"));
                r.done(Core.obj("item_id", e.id, "feed_id", feed.id));
                return;
            }
            if (!r.data.has("index_x") || !r.data.has("index_y")) {
                r.fail(400, "no position on the page");
                return;
            }
            int index = Lists.items(b, "page_position_comments", page.id).size() + 1;
            Store.Item e = c.store.addItem(b, "page_position_comments", c.store.newId("PC"));
            e.put("parent", page.id).put("page", page.id).put("text", r.str("text")).put("rich_text", r.str("rich_text"))
                    .put("x", r.opt("index_x")).put("y", r.opt("index_y")).put("position_comment_index", index)
                    .put("actor", Boards.member(b, c.userId).id).put("created_time", now).put("updated_time", now);
            page.put("position_comments_count", index);
            c.changed(b, e, "ADD");
            Store.Item feed = Boards.addFeed(c, b, c.userId, 260, "page_comment", e.id, "page_position_comment", e.id,
                    "is_position_comment", true, "file", page.str("parent"));
            Mentions.mentioned(c, b, feed, r.data.optJSONArray("mentioned_user_ids"));
            r.done(Core.obj("comment_id", e.id, "feed_id", feed.id));
        });
        c.handlers.put("UPDATE_PAGE", r -> {
            Store.Obj b = board(c, r);
            Store.Item page = b == null ? null : page(b, r.itemId, r);
            if (page == null) {
                return;
            }
            if (r.data.has("rotate")) {
                page.put("rotate", r.opt("rotate"));
            }
            if (r.data.has("new_name")) {
                page.put("name", r.str("new_name"));
            }
            changed(c, b, page, "PAGE_UPDATED");
            r.done(null);
        });
        c.handlers.put("UPDATE_PAGE_EDITOR_TYPE", r -> {
            Store.Obj b = board(c, r);
            Store.Item page = b == null ? null : page(b, r.itemId, r);
            if (page != null) {
                page.put("editor_type", r.opt("editor_type"));
                changed(c, b, page, "PAGE_UPDATED");
                r.done(null);
            }
        });
        c.handlers.put("UPDATE_PAGE_VECTOR", r -> {
            Store.Obj b = board(c, r);
            Store.Item page = b == null ? null : page(b, r.itemId, r);
            if (page != null) {
                page.put("vector", r.str("file_path")).put("has_vector", true);
                changed(c, b, page, "PAGE_VECTOR_UPDATED");
                r.done(null);
            }
        });
        c.handlers.put("SUBSCRIBE_BOARD_PAGE", r -> {
            Store.Obj b = board(c, r);
            if (b != null && page(b, r.itemId, r) != null) {
                r.keep("PAGE", b.id, null, r.itemId);
            }
        });
        c.handlers.put("UNSUBSCRIBE_BOARD_PAGE", r -> {
            c.subs.values().removeIf(s -> s.handle == r.handle && "PAGE".equals(s.kind)
                    && s.objectId.equals(r.objectId) && s.itemId.equals(r.itemId));
            r.done(null);
        });
    }

    private static void resources(Store.Item e, Core.Req r) {
        JSONArray paths = r.data.optJSONArray("resource_paths");
        if (paths != null && paths.length() > 0) {
            e.put("resource_path", paths.optString(0)).put("resource_paths", paths);
        }
        if (r.data.has("resource_names")) {
            e.put("resource_names", r.opt("resource_names"));
        }
    }

    private static void changed(Core c, Store.Obj b, Store.Item page, String event) throws JSONException {
        page.put("updated_time", System.currentTimeMillis());
        c.changed(b, page, "UPDATE");
        for (Core.Sub s : c.subs("PAGE")) {
            if (b.id.equals(s.objectId) && page.id.equals(s.itemId)) {
                c.push(s, Core.obj("event", new JSONArray().put(Core.obj("name", event))));
            }
        }
    }

    private static Store.Item page(Store.Obj b, String id, Core.Req r) {
        Store.Item p = id == null ? null : b.item(id);
        if (p == null || !"pages".equals(p.list)) {
            r.fail(404, "page not found");
            return null;
        }
        return p;
    }
}
