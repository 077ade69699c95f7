package standin.core;

import org.json.JSONArray;

/**
 * Stand-in core, part 16: the org-wide lists of the dashboard and the content library.
 * READ_CONTENT_LIBRARY_BOARDS (UserBindersInteractorImpl.retrieveContentLibraryBinders) answers
 * the org's content-library workspaces, the boards whose own is_content_library is set, as
 * {result: [{board_id, inner_board_id}]}; with parent_board_id, those filed under that board.
 * Nothing in the app makes a content library (the org's admins do, elsewhere), so a new org has none.
 */
final class Dashboard {

    private Dashboard() {
    }

    static void install(Core c) {
        c.handlers.put("READ_CONTENT_LIBRARY_BOARDS", r -> {
            String parent = r.str("parent_board_id");
            JSONArray rows = new JSONArray();
            for (Store.Obj b : c.store.all("board")) {
                Store.Item t = b.self();
                if (Store.asBool(t.props.get("is_content_library"))
                        && (parent == null || parent.equals(t.str("parent_board_id")))) {
                    rows.put(Core.obj("board_id", b.id, "inner_board_id", b.id));
                }
            }
            r.done(Core.obj("result", rows));
        });
    }
}
