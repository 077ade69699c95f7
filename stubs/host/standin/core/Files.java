package standin.core;

import static standin.core.Boards.board;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in core, part 6: a workspace's folders and files (request types sent by
 * app.binder.BinderFileFolderInteractorImpl and FileImportInteractorImpl: create, rename, move and
 * copy them, within a board or to another one the user is in; a board's resource saved as a file,
 * BOARD_COPY_RESOURCE, or fetched, DOWNLOAD_RESOURCE; content library use counts; public links to
 * them, GET_PAGES_FILES_FOLDERS_PUBLIC_URL). Folders and files are
 * the board's "folders" and "files" items, nested through their "parent" folder; each file has its
 * pages ("pages" items inside it), and adding one tells the board's chat with a file feed (type
 * 200). The file's content stays where the app put it: its page points at that path. Files the server holds
 * say so (is_server_file); the app marks its own uploads in progress apart.
 * <p>
 * An upload (UPLOAD_ORIGINAL_FILE) is kept as the file's original resource (its content handed over as
 * content_path by RETRIEVE_PROPERTY, its public link by GET_PAGES_FILES_FOLDERS_PUBLIC_URL with
 * resources: a view token of its workspace on the server's domain); a PDF of several pages is a file of
 * a page per PDF page, whose page keeps the PDF as its vector (vector_path, with a progress report
 * first when report_progress is asked) and whose background is the server's picture of the page (two
 * pixels a point, drawn by PdfPages); a comment sent with original_file is that file's. A geo_location
 * file (CREATE_FILE) is a location page (type 90) whose request tags are kept as its page_tags. An
 * e-sign file's my_signee is the reader's own signer; a signer's fields, their drafts and pictures are
 * kept with the page, and submitting marks the signer is_submitted; the last signer's completes the file and the flow step
 * that runs it (Workflows.actionCompleted). The chat tells (feed 1200, naming the file as it stood) that it was sent
 * for signing, that a signer signed and that it is completed. An e-sign file is copied, reset,
 * re-signed and replaced from its edit copy (COPY_BOARD_SIGNATURE, RESET_SIGNATURE_STATUS,
 * BATCH_UPDATE_SIGNATURE_SIGNEES, REPLACE_BOARD_SIGNATURE), its signers can be reassigned
 * (TRANSFER_ACTIONS), a file of the workspace is attached to it (CREATE_SIGNATURE_REFERENCE), and a
 * deleted one leaves its feed in the chat (DELETE_BOARD_SIGNATURE).
 * <p>
 * A file's first page with a picture (a PDF's drawn page, an image) is its thumbnail_path when the
 * device sent none.
 */
final class Files {

    /** Feed type of a file added to a workspace (app.feed.model.DecoratedFeed). */
    static final int FEED_FILE = 200;
    /** Status of an e-sign file whose signing was stopped (a signer declined): SignatureFile.isStopped. */
    static final int STOPPED = 40;
    /** Status of an e-sign file every signer has submitted: SignatureFile.isCompleted. */
    static final int COMPLETED = 30;
    /** Feed type of an e-sign file sent for signing (app.feed.model.DecoratedFeed, ActivityTextFormatter). */
    static final int FEED_SIGNATURE = 1200;

    private Files() {
    }

    static void install(Core c) {
        c.handlers.put("CREATE_FOLDER", r -> {
            Store.Obj b = board(c, r);
            if (b == null) {
                return;
            }
            Store.Item f = c.store.addItem(b, "folders", c.store.newId("D"));
            long now = System.currentTimeMillis();
            f.put("name", r.str("name")).put("parent", parent(b, r.itemId)).put("folder_type", 0)
                    .put("created_time", now).put("updated_time", now).put("sequence", sequence(b))
                    .put("files_count", 0);
            c.changed(b, f, "ADD");
            r.done(Core.obj("folder_id", f.id));
        });
        c.handlers.put("UPDATE_FOLDER", r -> {
            Store.Obj b = board(c, r);
            Store.Item f = b == null ? null : b.item(r.itemId);
            if (b == null) {
                return;
            }
            if (f == null || !"folders".equals(f.list)) {
                r.fail(404, "folder not found");
                return;
            }
            f.put("name", r.str("name")).put("updated_time", System.currentTimeMillis());
            c.changed(b, f, "UPDATE");
            r.done(null);
        });
        c.handlers.put("DELETE_FOLDER", r -> {
            Store.Obj b = board(c, r);
            Store.Item f = b == null ? null : b.item(r.str("folder_id"));
            if (b == null) {
                return;
            }
            if (f == null || !"folders".equals(f.list)) {
                r.fail(404, "folder not found");
                return;
            }
            delete(c, b, f);
            r.done(null);
        });
        c.handlers.put("DELETE_FILE", r -> {
            Store.Obj b = board(c, r);
            if (b == null) {
                return;
            }
            JSONArray ids = r.data.optJSONArray("files");
            for (int k = 0; ids != null && k < ids.length(); k++) {
                Store.Item f = b.item(ids.getString(k));
                if (f != null && "files".equals(f.list)) {
                    delete(c, b, f);
                }
            }
            r.done(null);
        });
        // The ids an upload will use, handed out at once (FileImportInteractorImpl reads them from
        // the call's own result).
        c.handlers.put("GET_UPLOAD_FEED_ID", r -> {
            if (c.store.obj(r.objectId) == null) {
                r.refuse(404, "board not found");
                return;
            }
            r.now(Core.obj("upload_feed_id", c.store.newId("F"), "upload_file_id", c.store.newId("I")));
        });
        // A public link to files, pages or folders of a board: a "view_tokens" item of the board that
        // names them, and its links on the server's domain (view, its first page's picture, download).
        c.handlers.put("GET_PAGES_FILES_FOLDERS_PUBLIC_URL", r -> {
            Store.Obj b = board(c, r);
            if (b == null) {
                return;
            }
            JSONArray shared = new JSONArray();
            for (String list : new String[]{"files", "pages", "folders", "resources"}) {
                JSONArray ids = r.data.optJSONArray(list);
                for (int k = 0; ids != null && k < ids.length(); k++) {
                    Store.Item i = b.item(ids.getString(k));
                    if (i == null || !list.equals(i.list)) {
                        r.fail(404, "not found: " + ids.getString(k));
                        return;
                    }
                    shared.put(i.id);
                }
            }
            Store.Item t = c.store.addItem(b, "view_tokens", c.store.newId("VT"));
            String url = "https://" + c.domain + "/view/" + b.id + "-" + t.id;
            t.put("token", b.id + "-" + t.id).put("items", shared).put("url", url)
                    .put("creator", Boards.member(b, c.userId).id).put("created_time", System.currentTimeMillis());
            c.changed(b, t, "ADD");
            // the download link carries the token as its t parameter (FilesPresenter.shareFilesAsLink reads it)
            r.done(Core.obj("url", url, "picture_url", url + "/picture", "download_url",
                    url + "/download?type=original&t=" + t.str("token")));
        });
        c.handlers.put("UPLOAD_ORIGINAL_FILE", r -> {
            Store.Obj b = board(c, r);
            if (b != null) {
                String id = r.str("upload_file_id") != null ? r.str("upload_file_id") : c.store.newId("I");
                // The server makes a PDF's pages PDF pages (type 50), a video's a video page (30), an audio
                // file's an audio page (40), any other upload an image page.
                String name = String.valueOf(r.str("name") != null ? r.str("name") : r.str("path")).toLowerCase();
                Store.Item f = addFile(c, b, id, r, name.endsWith(".pdf") ? 50
                        : name.matches(".*\\.(mp4|mov|m4v|3gp|webm)") ? 30 : name.matches(".*\\.(mp3|m4a|aac|wav|ogg)") ? 40 : 10, true);
                r.done(Core.obj("file_id", f.id));
            }
        });
        c.handlers.put("CREATE_FILE", r -> {
            Store.Obj b = board(c, r);
            if (b == null) {
                return;
            }
            String type = String.valueOf(r.str("type"));
            int pageType = "whiteboard".equals(type) ? 0 : "url".equals(type) ? 60
                    : "web".equals(type) ? 20 : "note".equals(type) ? 70 : "geo_location".equals(type) ? 90 : 10;
            Store.Item f = addFile(c, b, c.store.newId("I"), r, pageType, false);
            JSONArray tags = r.data.optJSONArray("tags");
            if (tags != null) { // the page's tags ([{name, string_value}]: a location's geo_location), read back as page_tags
                JSONObject pageTags = new JSONObject();
                for (int k = 0; k < tags.length(); k++) {
                    pageTags.put(tags.getJSONObject(k).getString("name"), tags.getJSONObject(k).optString("string_value"));
                }
                b.item(f.str("first_page")).put("page_tags", pageTags.toString());
            }
            // file_id as a list of the files made ([{item_id}]): FileImportInteractorImpl takes its
            // first entry, and the meeting whiteboard (FilePresentingProviderImpl) parses it so.
            r.done(Core.obj("file_id", new JSONArray().put(Core.obj("item_id", f.id))));
        });
        // Renames a file (BinderFileFolderInteractorImpl.renameFile: new_name).
        c.handlers.put("FILE_PAGE", r -> {
            Store.Obj b = board(c, r);
            Store.Item f = b == null ? null : b.item(r.itemId);
            if (b == null) {
                return;
            }
            if (f == null || !"files".equals(f.list)) {
                r.fail(404, "file not found");
                return;
            }
            f.put("name", r.str("new_name")).put("display_name", r.str("new_name"))
                    .put("updated_time", System.currentTimeMillis());
            c.changed(b, f, "UPDATE");
            r.done(null);
        });
        c.handlers.put("IS_FILE_EXIST", r -> {
            Store.Obj b = board(c, r);
            if (b == null) {
                return;
            }
            boolean exists = false;
            for (Store.Item f : Lists.items(b, "files", r.str("parent_folder_id"))) {
                exists |= f.str("name") != null && f.str("name").equals(r.str("name"));
            }
            r.done(Core.obj("is_exist", exists));
        });
        // Moves files into a folder of the same board or of another board the user is in.
        c.handlers.put("BOARD_MOVE_FILE", r -> {
            Store.Obj b = board(c, r);
            Store.Obj to = b == null ? null : target(c, r);
            if (to == null) {
                return;
            }
            JSONArray ids = r.data.optJSONArray("files");
            JSONArray names = r.data.optJSONArray("file_names");
            for (int k = 0; ids != null && k < ids.length(); k++) {
                Store.Item f = b.item(ids.getString(k));
                if (f == null || !"files".equals(f.list)) {
                    continue;
                }
                String name = names != null && k < names.length() ? names.getString(k) : f.str("name");
                Store.Item old = f.str("parent") == null ? null : b.item(f.str("parent"));
                if (to == b) {
                    c.changed(b, f, "DELETE"); // the folder it leaves lists it no more, the one it enters gains it
                    f.put("parent", parent(b, r.str("to_folder_id"))).put("name", name).put("display_name", name)
                            .put("updated_time", System.currentTimeMillis());
                    c.changed(b, f, "ADD");
                    recount(c, b, old);
                    recount(c, b, f.str("parent") == null ? null : b.item(f.str("parent")));
                } else {
                    copy(c, b, f, to, r.str("to_folder_id"), name);
                    delete(c, b, f);
                    recount(c, b, old);
                }
            }
            r.done(null);
        });
        c.handlers.put("BOARD_COPY_FILE", r -> {
            Store.Obj b = board(c, r);
            Store.Obj to = b == null ? null : target(c, r);
            if (to == null) {
                return;
            }
            JSONArray ids = r.data.optJSONArray("files");
            JSONArray names = r.data.optJSONArray("file_names");
            JSONArray copies = new JSONArray();
            for (int k = 0; ids != null && k < ids.length(); k++) {
                Store.Item f = b.item(ids.getString(k));
                if (f == null || !"files".equals(f.list)) {
                    continue;
                }
                String name = names != null && k < names.length() ? names.getString(k) : f.str("name");
                Store.Item copy = copy(c, b, f, to, r.str("to_folder_id"), name);
                copies.put(Core.obj("id", copy.id));
                if (!r.options.optBoolean("supress_feed")) {
                    Boards.addFeed(c, to, c.userId, FEED_FILE, "file", copy.id, "files_count", 1,
                            "first_page", copy.str("first_page"));
                }
            }
            r.done(Core.obj("files", copies));
        });
        // A resource of a board (a meeting's recording, a feed's attachment: a "resources" item,
        // named by resource_id or as the "resource" of the feed feed_id) saved as a file into a
        // folder of a board the user is in: its file when it has one (resource_file), else a new
        // file with one page showing the resource's content.
        c.handlers.put("BOARD_COPY_RESOURCE", r -> {
            Store.Obj b = board(c, r);
            Store.Obj to = b == null ? null : target(c, r);
            if (to == null) {
                return;
            }
            Store.Item feed = r.str("feed_id") == null ? null : b.item(r.str("feed_id"));
            String resourceId = r.str("resource_id") != null ? r.str("resource_id")
                    : feed == null ? null : feed.str("resource");
            Store.Item res = resourceId == null ? null : b.item(resourceId);
            if (res == null || !"resources".equals(res.list)) {
                r.fail(404, "resource not found");
                return;
            }
            String name = r.str("new_file_name") != null ? r.str("new_file_name") : res.str("name");
            Store.Item file = res.str("resource_file") == null ? null : b.item(res.str("resource_file"));
            Store.Item copy;
            if (file != null && "files".equals(file.list)) {
                copy = copy(c, b, file, to, r.str("to_folder_id"), name);
            } else {
                long now = System.currentTimeMillis();
                Store.Item creator = Boards.member(to, c.userId);
                copy = c.store.addItem(to, "files", c.store.newId("I"));
                copy.put("name", name).put("display_name", name).put("parent", parent(to, r.str("to_folder_id")))
                        .put("board_id", to.id).put("creator", creator.id).put("created_time", now)
                        .put("updated_time", now).put("sequence", sequence(to)).put("page_count", 1)
                        .put("content_type", res.str("content_type")).put("content_length", res.props.get("content_length"))
                        .put("is_server_file", true);
                Store.Item page = c.store.addItem(to, "pages", c.store.newId("P"));
                page.put("parent", copy.id).put("file", copy.id).put("name", name)
                        .put("page_type", res.props.get("page_type")).put("url", res.str("url"))
                        .put("background_path", res.str("content_path")).put("creator", creator.id)
                        .put("created_time", now).put("updated_time", now).put("sequence", 1);
                copy.put("first_page", page.id);
                c.changed(to, page, "ADD");
                c.changed(to, copy, "ADD");
                recount(c, to, copy.str("parent") == null ? null : to.item(copy.str("parent")));
            }
            if (!r.options.optBoolean("supress_feed")) {
                Boards.addFeed(c, to, c.userId, FEED_FILE, "file", copy.id, "files_count", 1,
                        "first_page", copy.str("first_page"));
            }
            r.done(Core.obj("files", new JSONArray().put(Core.obj("id", copy.id))));
        });
        // A resource of a board or of the org (an icon, a logo: its "resources" item with that
        // sequence) fetched for showing: the answer is where its content is, as the core's
        // download path ({properties: {resource: path}}).
        c.handlers.put("DOWNLOAD_RESOURCE", r -> {
            Store.Obj o = c.store.obj(r.objectId);
            Store.Item res = null;
            for (Store.Item i : o == null ? java.util.List.<Store.Item>of() : o.list("resources")) {
                if (r.data.has("sequence") && Store.asLong(i.props.get("sequence")) == r.data.optLong("sequence")) {
                    res = i;
                }
            }
            if (res == null || res.str("content_path") == null) {
                r.fail(404, "resource not found");
                return;
            }
            r.done(Core.obj("properties", Core.obj("resource", res.str("content_path"))));
        });
        // An item of the content library used once more (type file/signature/transaction/todo and
        // its sequence): its used_count goes up by one.
        c.handlers.put("INCREASE_CONTENT_LIBRARY_USED_COUNT", r -> {
            Store.Obj b = board(c, r);
            if (b == null) {
                return;
            }
            String list = "signature".equals(r.str("type")) ? "signatures" : "transaction".equals(r.str("type"))
                    ? "transactions" : "todo".equals(r.str("type")) ? "todos" : "files";
            for (Store.Item i : b.list(list)) {
                if (Store.asLong(i.props.get("sequence")) == r.data.optLong("sequence", -1)) {
                    i.put("used_count", Store.asLong(i.props.get("used_count")) + 1);
                    c.changed(b, i, "UPDATE");
                    r.done(null);
                    return;
                }
            }
            r.fail(404, "item not found");
        });
    }

    /**
     * E-sign files (BinderInteractor / BinderFileFolderInteractorImpl): a board's "signatures"
     * item made from one of its files, with copies of that file's pages (and, when asked, what is
     * drawn on them), named and described by the app; deleting one marks it deleted. Its signers
     * (PageProfileInteractor) are "signee" items inside it, one per board member.
     */
    static void installSignatures(Core c) {
        c.handlers.put("CREATE_BOARD_SIGNATURE", r -> {
            Store.Obj b = board(c, r);
            Store.Item f = b == null ? null : b.item(r.str("file_id"));
            if (b == null) {
                return;
            }
            if (f == null || !"files".equals(f.list)) {
                r.fail(404, "file not found");
                return;
            }
            long now = System.currentTimeMillis();
            Store.Item sig = c.store.addItem(b, "signatures", c.store.newId("SG"));
            String name = r.str("name") != null ? r.str("name") : f.str("name");
            sig.put("name", name).put("original_file_name", f.str("name")).put("creator", Boards.member(b, c.userId).id)
                    .put("status", 0).put("created_time", now).put("updated_time", now)
                    .put("order_number", b.list("signatures").size()).put("sequence", b.list("signatures").size());
            for (Store.Item p : Lists.items(b, "pages", f.id)) {
                Store.Item page = c.store.addItem(b, "pages", c.store.newId("P"));
                page.props.putAll(p.props);
                page.put("parent", sig.id).put("file", sig.id);
                for (Store.Item e : r.data.optBoolean("with_annotation") ? Lists.items(b, "elements", p.id)
                        : java.util.List.<Store.Item>of()) {
                    Store.Item element = c.store.addItem(b, "elements", c.store.newId("E"));
                    element.props.putAll(e.props);
                    element.put("parent", page.id).put("page", page.id);
                }
            }
            c.changed(b, sig, "ADD");
            r.done(Core.obj("signature_id", sig.id, "item_id", sig.id));
        });
        // A signer of an e-sign file: a "signee" item inside it (actor = the board member signing).
        c.handlers.put("CREATE_SIGNATURE_SIGNEE", r -> {
            Store.Obj b = board(c, r);
            Store.Item sig = b == null ? null : signature(b, r.itemId, r);
            Store.Item m = sig == null ? null : signer(c, b, r);
            if (m == null) {
                return;
            }
            Store.Item signee = signeeOf(b, sig, m);
            if (signee == null) {
                long now = System.currentTimeMillis();
                signee = c.store.addItem(b, "signee", c.store.newId("SN"));
                signee.put("parent", sig.id).put("current_signature", sig.id).put("actor", m.id).put("status", 0).put("is_submitted", false)
                        .put("order_number", String.valueOf(Lists.items(b, "signee", sig.id).size()))
                        .put("sequence", Lists.items(b, "signee", sig.id).size()).put("elements_count", 0)
                        .put("submitted_elements_count", 0).put("created_time", now).put("updated_time", now);
                c.changed(b, signee, "ADD");
                c.changed(b, sig, "UPDATE");
            }
            r.done(Core.obj("signee_id", signee.id));
        });
        c.handlers.put("GET_SIGNEE", r -> {
            Store.Obj b = board(c, r);
            Store.Item sig = b == null ? null : signature(b, r.itemId, r);
            Store.Item m = sig == null ? null : signer(c, b, r);
            Store.Item signee = m == null ? null : signeeOf(b, sig, m);
            if (m == null) {
                return;
            }
            if (signee == null) {
                r.fail(404, "not a signer of this file");
                return;
            }
            r.done(Core.obj("signee_id", signee.id));
        });
        c.handlers.put("UPDATE_BOARD_SIGNATURE", r -> {
            Store.Obj b = board(c, r);
            Store.Item sig = b == null ? null : b.item(r.itemId);
            if (b == null) {
                return;
            }
            if (sig == null || !"signatures".equals(sig.list)) {
                r.fail(404, "signature file not found");
                return;
            }
            JSONArray signees = r.data.optJSONArray("signees");
            List<Store.Item> changed = new ArrayList<>();
            for (int k = 0; signees != null && k < signees.length(); k++) {
                JSONObject s = signees.getJSONObject(k);
                Store.Item signee = signeeBySequence(b, sig, s.optLong("sequence", -1));
                if (signee == null) {
                    r.fail(404, "signee not found");
                    return;
                }
                changed.add(signee);
            }
            long now = System.currentTimeMillis();
            for (int k = 0; k < changed.size(); k++) {
                JSONObject s = signees.getJSONObject(k);
                Store.Item signee = changed.get(k);
                if (s.optBoolean("is_declined")) {
                    // A signer who declines has submitted nothing: the file stops (40) for all.
                    signee.put("is_submitted", true).put("submitted_elements_count", 0)
                            .put("msg", s.optString("msg"));
                    sig.put("status", STOPPED);
                }
                if (s.optBoolean("is_submitted") && !Boolean.TRUE.equals(signee.props.get("is_submitted"))) {
                    // A signer submits: her fields are signed as she filled them; the last signer completes the file.
                    int count = 0;
                    for (Store.Item p : Lists.items(b, "pages", sig.id)) {
                        for (Store.Item f : Lists.items(b, "elements", p.id)) {
                            if (signee.id.equals(f.str("element_signature_signee"))) {
                                f.put("is_signed", true).put("updated_time", now);
                                c.changed(b, f, "UPDATE");
                                count++;
                            }
                        }
                    }
                    signee.put("is_submitted", true).put("submitted_elements_count", count).put("submitted_time", now);
                    // The chat tells that she signed (the file told of with no status, her signee signed).
                    signatureFeed(c, b, sig, 0, "feed_signature_signee", signee.id);
                    boolean all = true;
                    for (Store.Item other : Lists.items(b, "signee", sig.id)) {
                        all &= other == signee || Boolean.TRUE.equals(other.props.get("is_submitted"));
                    }
                    if (all) {
                        sig.put("status", COMPLETED);
                        signatureFeed(c, b, sig, COMPLETED); // and that the file is completed
                        Workflows.actionCompleted(c, b, sig);
                    }
                }
                if (s.has("order_number")) {
                    signee.put("order_number", s.optString("order_number"));
                }
                signee.put("updated_time", now);
                c.changed(b, signee, "UPDATE");
            }
            boolean started = r.data.optInt("status", -1) == 20 && sig.props.get("status") != null
                    && Store.asLong(sig.props.get("status")) != 20;
            sig.putAll(r.data, "signees").put("updated_time", now);
            c.changed(b, sig, "UPDATE");
            if (started) {
                // Sent for signing: the board's chat tells of the e-sign file (feed 1200).
                signatureFeed(c, b, sig, 20);
            }
            if (r.data.optBoolean("is_prepare_ready") && !started) {
                // Its preparer is done: a file whose flow step is under way goes to its signers now.
                for (Store.Item step : b.list("steps")) {
                    if (sig.id.equals(step.str("base_object")) && Store.asLong(step.props.get("status")) == Workflows.IN_PROGRESS
                            && Store.asLong(sig.props.get("status")) == 0) {
                        stepStarted(c, b, step);
                    }
                }
            }
            r.done(null);
        });
        // A copy of an e-sign file in another board of the user's (to_board_id; a temp board where a sent file is
        // edited): its signers become members there, its pages and fields come along, not started.
        c.handlers.put("COPY_BOARD_SIGNATURE", r -> {
            Store.Obj b = board(c, r);
            Store.Item src = b == null ? null : signature(b, r.str("signature_id"), r);
            Store.Obj to = src == null ? null : target(c, r);
            if (to == null) {
                return;
            }
            Store.Item sig = copySignature(c, b, src, to, null, signersIn(c, b, src, to));
            r.done(Core.obj("signature_id", sig.id));
        });
        // The signers of an e-sign file changed at once (BinderPresenter, the signers picked while editing one): DELETE
        // [{signee_id}] (their fields are no one's), ADD [{user_id, order_number, elements}] (a user not in the board
        // joins it), UPDATE [{signee_id, elements or clear_signee_elements, user_id, order_number}].
        c.handlers.put("BATCH_UPDATE_SIGNATURE_SIGNEES", r -> {
            Store.Obj b = board(c, r);
            Store.Item sig = b == null ? null : signature(b, r.itemId, r);
            if (sig == null) {
                return;
            }
            long now = System.currentTimeMillis();
            JSONArray del = r.data.optJSONArray("DELETE");
            for (int k = 0; del != null && k < del.length(); k++) {
                Store.Item s = signeeIn(b, sig, del.getJSONObject(k).optString("signee_id"), r);
                if (s == null) {
                    return;
                }
                giveFields(c, b, sig, s.id, null);
                c.store.removeItem(b, s.id);
                c.changed(b, s, "DELETE");
            }
            JSONArray add = r.data.optJSONArray("ADD");
            for (int k = 0; add != null && k < add.length(); k++) {
                JSONObject a = add.getJSONObject(k);
                Store.Obj u = c.store.obj(a.optString("user_id"));
                if (u == null || !"user".equals(u.type)) {
                    r.fail(404, "user not found");
                    return;
                }
                Store.Item m = Boards.member(b, u.id) != null ? Boards.member(b, u.id) : Boards.addMember(c, b, u, Boards.EDITOR);
                long seq = 0;
                for (Store.Item s : Lists.items(b, "signee", sig.id)) {
                    seq = Math.max(seq, Store.asLong(s.props.get("sequence")) + 1);
                }
                Store.Item signee = c.store.addItem(b, "signee", c.store.newId("SN")).put("parent", sig.id)
                        .put("current_signature", sig.id).put("actor", m.id).put("status", 0).put("is_submitted", false)
                        .put("order_number", a.optString("order_number", String.valueOf(Lists.items(b, "signee", sig.id).size())))
                        .put("sequence", seq).put("elements_count", 0).put("submitted_elements_count", 0)
                        .put("created_time", now).put("updated_time", now);
                giveFields(c, b, sig, null, a.optJSONArray("elements"), signee.id);
                c.changed(b, signee, "ADD");
            }
            JSONArray upd = r.data.optJSONArray("UPDATE");
            for (int k = 0; upd != null && k < upd.length(); k++) {
                JSONObject u = upd.getJSONObject(k);
                Store.Item s = signeeIn(b, sig, u.optString("signee_id"), r);
                if (s == null) {
                    return;
                }
                if (u.has("user_id")) {
                    Store.Item m = Boards.member(b, u.optString("user_id"));
                    if (m == null) {
                        r.fail(404, "not a member of this board");
                        return;
                    }
                    s.put("actor", m.id);
                }
                if (u.has("order_number")) {
                    s.put("order_number", u.optString("order_number"));
                }
                if (u.has("elements") || u.optBoolean("clear_signee_elements")) {
                    giveFields(c, b, sig, s.id, null);
                    giveFields(c, b, sig, null, u.optJSONArray("elements"), s.id);
                }
                s.put("updated_time", now);
                c.changed(b, s, "UPDATE");
            }
            sig.put("updated_time", now);
            c.changed(b, sig, "UPDATE");
            r.done(null);
        });
        // Signing starts over: no signer has submitted, no field is signed; a file that was sent is in progress (20).
        c.handlers.put("RESET_SIGNATURE_STATUS", r -> {
            Store.Obj b = board(c, r);
            Store.Item sig = b == null ? null : signature(b, r.itemId, r);
            if (sig == null) {
                return;
            }
            long now = System.currentTimeMillis();
            for (Store.Item s : Lists.items(b, "signee", sig.id)) {
                s.put("is_submitted", false).put("submitted_elements_count", 0).put("msg", null).put("updated_time", now);
                c.changed(b, s, "UPDATE");
            }
            for (Store.Item p : Lists.items(b, "pages", sig.id)) {
                for (Store.Item e : Lists.items(b, "elements", p.id)) {
                    e.put("is_signed", false).put("draft_value", null).put("updated_time", now);
                    c.changed(b, e, "UPDATE");
                }
            }
            if (Store.asLong(sig.props.get("status")) > 20) {
                sig.put("status", 20);
            }
            sig.put("updated_time", now);
            c.changed(b, sig, "UPDATE");
            r.done(null);
        });
        // The file of to_signature_sequence takes the signers, pages and fields of the file of from_signature_sequence
        // in board from_board_id (its edited copy): what it had goes; its status stays.
        c.handlers.put("REPLACE_BOARD_SIGNATURE", r -> {
            Store.Obj b = board(c, r);
            Store.Obj from = c.store.obj(r.str("from_board_id"));
            Store.Item sig = b == null ? null : signatureBySequence(b, r.data.optLong("to_signature_sequence", -1));
            Store.Item src = from == null || Boards.member(from, c.userId) == null ? null
                    : signatureBySequence(from, r.data.optLong("from_signature_sequence", -1));
            if (b == null) {
                return;
            }
            if (sig == null || src == null) {
                r.fail(404, "signature file not found");
                return;
            }
            List<Store.Item> old = new ArrayList<>(Lists.items(b, "signee", sig.id));
            for (Store.Item p : Lists.items(b, "pages", sig.id)) {
                old.addAll(Lists.items(b, "elements", p.id));
                old.add(p);
            }
            for (Store.Item i : old) {
                c.store.removeItem(b, i.id);
                c.changed(b, i, "DELETE");
            }
            copyContent(c, from, src, b, sig, signersIn(c, from, src, b));
            for (Store.Item i : Lists.items(b, "signee", sig.id)) {
                c.changed(b, i, "ADD");
            }
            for (Store.Item p : Lists.items(b, "pages", sig.id)) {
                c.changed(b, p, "ADD");
                for (Store.Item e : Lists.items(b, "elements", p.id)) {
                    c.changed(b, e, "ADD");
                }
            }
            sig.put("updated_time", System.currentTimeMillis());
            c.changed(b, sig, "UPDATE");
            r.done(null);
        });
        c.handlers.put("DELETE_BOARD_SIGNATURE", r -> {
            Store.Obj b = board(c, r);
            Store.Item sig = b == null ? null : b.item(r.itemId);
            if (b == null) {
                return;
            }
            if (sig == null || !"signatures".equals(sig.list)) {
                r.fail(404, "signature file not found");
                return;
            }
            sig.put("is_deleted", true).put("updated_time", System.currentTimeMillis());
            c.changed(b, sig, "DELETE");
            // The chat tells who deleted it (feed 1201, naming the file as it was).
            Boards.addFeed(c, b, c.userId, 1201, "feed_original_signature_file", sig.id, "signature_name", sig.str("name"));
            r.done(null);
        });
        // A file of the workspace attached from the e-sign file's details page (SignatureInteractorImpl
        // .createReplyReferences: file_id): a "signature_references" item inside it naming the file (RETRIEVE_LIST
        // reference_files answers it), and the feed that tells of it (1206, its signature_reference), which the page lists.
        c.handlers.put("CREATE_SIGNATURE_REFERENCE", r -> {
            Store.Obj b = board(c, r);
            Store.Item sig = b == null ? null : signature(b, r.itemId, r);
            Store.Item f = sig == null ? null : b.item(r.str("file_id"));
            if (sig == null) {
                return;
            } else if (f == null || !"files".equals(f.list)) {
                r.fail(404, "file not found");
                return;
            }
            Store.Item ref = Todos.reference(c, b, "signature_references", "SR", sig, f.id, "FILE");
            sig.put("updated_time", System.currentTimeMillis());
            c.changed(b, sig, "UPDATE");
            Boards.addFeed(c, b, c.userId, 1206, "feed_original_signature_file", sig.id, "signature_reference", ref.id);
            r.done(null);
        });
        // A field to fill on a page of an e-sign file (item_id = the page): an "elements" item inside
        // the page, like an annotation, that is no one's until it is assigned to a signer.
        c.handlers.put("CREATE_PAGE_SIGNATURE_ELEMENT", r -> {
            Store.Obj b = board(c, r);
            Store.Item page = b == null ? null : signaturePage(b, r);
            if (page == null) {
                return;
            }
            long now = System.currentTimeMillis();
            Store.Item e = c.store.addItem(b, "elements", c.store.newId("E"));
            e.put("parent", page.id).put("page", page.id).put("svg_tag", r.str("svg_tag"))
                    .put("svg_tag_type", r.opt("type")).put("is_signed", false)
                    .put("creator", Boards.member(b, c.userId).id).put("created_time", now).put("updated_time", now);
            c.changed(b, e, "ADD");
            r.done(Core.obj("element_id", e.id));
        });
        // Gives a field to a signer (signee_id) or takes it back; each signer counts the fields given.
        c.handlers.put("ASSIGN_PAGE_SIGNATURE_ELEMENT", r -> assignElement(c, r, r.str("signee_id")));
        c.handlers.put("UNASSIGN_PAGE_SIGNATURE_ELEMENT", r -> assignElement(c, r, null));
        // A signer's own signature image and initials for one e-sign file (item_id = the signee):
        // only the member the signee names may upload them; kept on the signee as sent.
        c.handlers.put("BOARD_REQUEST_UPLOAD_SIGNEE_SIGNATURE", r -> {
            Store.Obj b = board(c, r);
            Store.Item signee = b == null ? null : b.item(r.itemId);
            if (b == null) {
                return;
            }
            if (signee == null || !"signee".equals(signee.list)) {
                r.fail(404, "signee not found");
                return;
            }
            if (!Boards.member(b, c.userId).id.equals(signee.str("actor"))) {
                r.fail(403, "not this signer");
                return;
            }
            signee.putAll(r.data).put("updated_time", System.currentTimeMillis());
            c.changed(b, signee, "UPDATE");
            r.done(null);
        });
        // A signer fills a field of hers (PageProfileInteractor while signing): first the picture it
        // takes (UPLOAD_PAGE_SIGNATURE_ELEMENT_RESOURCE, item_id = the page: her signature or initials,
        // kept with the page by name), then the field as it now shows (svg_tag naming that picture;
        // LOCAL_UPDATE_/UPDATE_PAGE_SIGNATURE_ELEMENT, item_id = the field) or a typed value
        // (SUBMIT_SIGNATURE_ELEMENT_DRAFT: draft_value). Only the field's signer may, before she submits.
        c.handlers.put("UPLOAD_PAGE_SIGNATURE_ELEMENT_RESOURCE", r -> {
            Store.Obj b = board(c, r);
            Store.Item page = b == null ? null : signaturePage(b, r);
            if (page == null) {
                return;
            }
            Object held = page.props.get("element_resources");
            JSONObject resources = held instanceof JSONObject ? (JSONObject) held : new JSONObject();
            resources.put(r.str("resource_name"), r.str("resource_path"));
            page.put("element_resources", resources).put("updated_time", System.currentTimeMillis());
            r.done(null);
        });
        // Where a field's picture is kept (BinderElement.fetchResourcePath: item_id = the field, resource_name).
        c.handlers.put("GET_RESOURCE_PATH", r -> {
            Store.Obj b = board(c, r);
            Store.Item e = b == null ? null : b.item(r.itemId);
            if (b == null) {
                return;
            }
            Store.Item page = e == null ? null : b.item(e.str("parent"));
            Object held = page == null ? null : page.props.get("element_resources");
            String path = held instanceof JSONObject ? ((JSONObject) held).optString(String.valueOf(r.str("resource_name")), null) : null;
            if (path == null) {
                r.fail(404, "resource not found");
                return;
            }
            r.done(Core.obj("properties", Core.obj("resource_path", path)));
        });
        c.handlers.put("LOCAL_UPDATE_SIGNATURE_ELEMENT", r -> fillElement(c, r));
        c.handlers.put("UPDATE_PAGE_SIGNATURE_ELEMENT", r -> fillElement(c, r));
        c.handlers.put("SUBMIT_SIGNATURE_ELEMENT_DRAFT", r -> fillElement(c, r));
    }

    /** The page item_id names, if it is a page of an e-sign file; else the request fails (404) and this is null. */
    private static Store.Item signaturePage(Store.Obj b, Core.Req r) {
        Store.Item page = b.item(r.itemId);
        Store.Item sig = page == null || !"pages".equals(page.list) ? null : b.item(page.str("parent"));
        if (sig == null || !"signatures".equals(sig.list)) {
            r.fail(404, "page of a signature file not found");
            return null;
        }
        return page;
    }

    /** A field filled by its signer: what it shows (svg_tag), a typed value (draft_value), is_signed as sent. */
    private static void fillElement(Core c, Core.Req r) {
        Store.Obj b = board(c, r);
        Store.Item e = b == null ? null : b.item(r.itemId);
        if (b == null) {
            return;
        }
        Store.Item signee = e == null || !"elements".equals(e.list) ? null : b.item(e.str("element_signature_signee"));
        if (signee == null || !"signee".equals(signee.list)) {
            r.fail(404, "field of a signer not found");
            return;
        }
        if (!Boards.member(b, c.userId).id.equals(signee.str("actor")) || Boolean.TRUE.equals(signee.props.get("is_submitted"))) {
            r.fail(403, "not this signer's field to fill");
            return;
        }
        for (String name : new String[]{"svg_tag", "draft_value", "is_signed"}) {
            if (r.data.has(name)) {
                e.put(name, r.opt(name));
            }
        }
        // A field that now shows a picture uploaded for its page (her signature or initials) is signed.
        Store.Item page = b.item(e.str("parent"));
        Object held = page == null ? null : page.props.get("element_resources");
        String svg = String.valueOf(e.str("svg_tag"));
        for (java.util.Iterator<String> names = held instanceof JSONObject ? ((JSONObject) held).keys()
                : java.util.Collections.<String>emptyIterator(); names.hasNext(); ) {
            if (svg.contains("\"" + names.next() + "\"")) {
                e.put("is_signed", true);
            }
        }
        // So is a text field that now holds her text.
        if (svg.matches("(?s).*>\\s*[^<\\s][^<]*</text(Area|area)?>.*")) {
            e.put("is_signed", true);
        }
        e.put("updated_time", System.currentTimeMillis());
        c.changed(b, e, "UPDATE");
        r.done(null);
    }

    private static void assignElement(Core c, Core.Req r, String signeeId) {
        Store.Obj b = board(c, r);
        Store.Item e = b == null ? null : b.item(r.itemId);
        if (b == null) {
            return;
        }
        Store.Item page = e == null || !"elements".equals(e.list) ? null : b.item(e.str("parent"));
        Store.Item sig = page == null ? null : b.item(page.str("parent"));
        if (sig == null || !"signatures".equals(sig.list)) {
            r.fail(404, "field of a signature file not found");
            return;
        }
        Store.Item signee = signeeId == null ? null : b.item(signeeId);
        if (signeeId != null && (signee == null || !"signee".equals(signee.list) || !sig.id.equals(signee.str("parent")))) {
            r.fail(404, "signee not found");
            return;
        }
        String before = e.str("element_signature_signee");
        e.put("element_signature_signee", signeeId).put("updated_time", System.currentTimeMillis());
        c.changed(b, e, "UPDATE");
        for (String id : new String[]{before, signeeId}) {
            Store.Item s = id == null ? null : b.item(id);
            if (s != null) {
                int count = 0;
                for (Store.Item p : Lists.items(b, "pages", sig.id)) {
                    for (Store.Item f : Lists.items(b, "elements", p.id)) {
                        count += id.equals(f.str("element_signature_signee")) ? 1 : 0;
                    }
                }
                s.put("elements_count", count);
                c.changed(b, s, "UPDATE");
            }
        }
        r.done(null);
    }

    private static Store.Item signature(Store.Obj b, String id, Core.Req r) {
        Store.Item sig = id == null ? null : b.item(id);
        if (sig == null || !"signatures".equals(sig.list)) {
            r.fail(404, "signature file not found");
            return null;
        }
        return sig;
    }

    /**
     * A copy in board to of the e-sign file src of board from (a flow step's file, from its template):
     * not started (status 0), its signers the members given by sequence (the template's signer of that
     * sequence hands them its fields), its pages with their fields.
     */
    static Store.Item copySignature(Core c, Store.Obj from, Store.Item src, Store.Obj to, String name,
            java.util.Map<Long, Store.Item> signers) {
        long now = System.currentTimeMillis();
        Store.Item sig = c.store.addItem(to, "signatures", c.store.newId("SG"));
        sig.props.putAll(src.props);
        Store.Item creator = Boards.member(to, c.userId);
        sig.put("name", name != null ? name : src.str("name")).put("creator", creator == null ? null : creator.id)
                .put("status", 0).put("created_time", now).put("updated_time", now)
                .put("order_number", to.list("signatures").size()).put("sequence", to.list("signatures").size());
        copyContent(c, from, src, to, sig, signers);
        c.changed(to, sig, "ADD");
        return sig;
    }

    /** Into the e-sign file sig of board to: signees for the members given by sequence, and src's pages with their fields. */
    private static void copyContent(Core c, Store.Obj from, Store.Item src, Store.Obj to, Store.Item sig,
            java.util.Map<Long, Store.Item> signers) {
        long now = System.currentTimeMillis();
        java.util.Map<String, Store.Item> signees = new java.util.HashMap<>();
        for (java.util.Map.Entry<Long, Store.Item> m : signers.entrySet()) {
            Store.Item signee = c.store.addItem(to, "signee", c.store.newId("SN")).put("parent", sig.id)
                    .put("current_signature", sig.id).put("actor", m.getValue().id).put("status", 0).put("is_submitted", false)
                    .put("order_number", String.valueOf(m.getKey())).put("sequence", m.getKey()).put("elements_count", 0)
                    .put("submitted_elements_count", 0).put("created_time", now).put("updated_time", now);
            for (Store.Item t : Lists.items(from, "signee", src.id)) {
                if (Store.asLong(t.props.get("sequence")) == m.getKey()) {
                    signees.put(t.id, signee);
                }
            }
        }
        for (Store.Item p : Lists.items(from, "pages", src.id)) {
            Store.Item page = c.store.addItem(to, "pages", c.store.newId("P"));
            page.props.putAll(p.props);
            page.put("parent", sig.id).put("file", sig.id);
            for (Store.Item e : Lists.items(from, "elements", p.id)) {
                Store.Item element = c.store.addItem(to, "elements", c.store.newId("E"));
                element.props.putAll(e.props);
                Store.Item signee = signees.get(e.str("element_signature_signee"));
                element.put("parent", page.id).put("page", page.id).put("element_signature_signee", signee == null ? null : signee.id);
                if (signee != null) {
                    signee.put("elements_count", Store.asLong(signee.props.get("elements_count")) + 1);
                }
            }
        }
    }

    /** The members of board to who are the signers of src (a file of board from), by sequence; added to to if not in it. */
    private static java.util.Map<Long, Store.Item> signersIn(Core c, Store.Obj from, Store.Item src, Store.Obj to) {
        java.util.Map<Long, Store.Item> signers = new java.util.TreeMap<>();
        for (Store.Item s : Lists.items(from, "signee", src.id)) {
            Store.Item m = from.item(s.str("actor"));
            Store.Obj u = m == null || m.str("user_id") == null ? null : c.store.obj(m.str("user_id"));
            if (u != null) {
                Store.Item member = Boards.member(to, u.id);
                signers.put(Store.asLong(s.props.get("sequence")), member != null ? member : Boards.addMember(c, to, u, Boards.EDITOR));
            }
        }
        return signers;
    }

    /** The signee id names, if it is a signer of sig; else the request fails (404) and this is null. */
    private static Store.Item signeeIn(Store.Obj b, Store.Item sig, String id, Core.Req r) {
        Store.Item s = id == null ? null : b.item(id);
        if (s == null || !"signee".equals(s.list) || !sig.id.equals(s.str("parent"))) {
            r.fail(404, "signee not found");
            return null;
        }
        return s;
    }

    /** The fields of sig that are from's (null: the ones named in ids) become to's (null: no one's); the counts follow. */
    private static void giveFields(Core c, Store.Obj b, Store.Item sig, String from, JSONArray ids, String... to) {
        String signee = to.length == 0 ? null : to[0];
        List<String> named = new ArrayList<>();
        for (int k = 0; ids != null && k < ids.length(); k++) {
            named.add(ids.optString(k));
        }
        for (Store.Item p : Lists.items(b, "pages", sig.id)) {
            for (Store.Item e : Lists.items(b, "elements", p.id)) {
                if (from != null ? from.equals(e.str("element_signature_signee")) : named.contains(e.id)) {
                    e.put("element_signature_signee", signee).put("updated_time", System.currentTimeMillis());
                    c.changed(b, e, "UPDATE");
                }
            }
        }
        for (Store.Item s : Lists.items(b, "signee", sig.id)) {
            int count = 0;
            for (Store.Item p : Lists.items(b, "pages", sig.id)) {
                for (Store.Item e : Lists.items(b, "elements", p.id)) {
                    count += s.id.equals(e.str("element_signature_signee")) ? 1 : 0;
                }
            }
            s.put("elements_count", count);
        }
    }

    /** The e-sign file of board b with the given sequence, or null. */
    private static Store.Item signatureBySequence(Store.Obj b, long sequence) {
        for (Store.Item sig : Lists.items(b, "signatures", null)) {
            if (Store.asLong(sig.props.get("sequence")) == sequence) {
                return sig;
            }
        }
        return null;
    }

    /**
     * A flow step started (Workflows): the e-sign file it runs is sent for signing (20, the chat
     * tells of it), unless it waits for its preparer (enable_preparation and not is_prepare_ready).
     */
    static void stepStarted(Core c, Store.Obj b, Store.Item step) {
        Store.Item sig = step.str("base_object") == null ? null : b.item(step.str("base_object"));
        if (sig == null || !"signatures".equals(sig.list)
                || Store.asBool(sig.props.get("enable_preparation")) && !Store.asBool(sig.props.get("is_prepare_ready"))) {
            return;
        }
        sig.put("status", 20).put("updated_time", System.currentTimeMillis());
        c.changed(b, sig, "UPDATE");
        signatureFeed(c, b, sig, 20);
    }

    /**
     * The chat tells of an e-sign file (feed 1200, by the user), as ActivityTextFormatter words it by the status of
     * the file the feed names (feed_signature_file): a copy kept apart ("signature_states", with copies of its
     * signers), in that status, which later changes leave as it was; the file itself is feed_original_signature_file.
     */
    private static void signatureFeed(Core c, Store.Obj b, Store.Item sig, int status, Object... more) {
        Store.Item was = c.store.addItem(b, "signature_states", c.store.newId("SG"));
        was.props.putAll(sig.props);
        was.put("status", status);
        for (Store.Item s : Lists.items(b, "signee", sig.id)) {
            Store.Item copy = c.store.addItem(b, "signee", c.store.newId("SN"));
            copy.props.putAll(s.props);
            copy.put("parent", was.id);
        }
        Object[] props = new Object[more.length + 4];
        props[0] = "feed_signature_file";
        props[1] = was.id;
        props[2] = "feed_original_signature_file";
        props[3] = sig.id;
        System.arraycopy(more, 0, props, 4, more.length);
        Boards.addFeed(c, b, c.userId, FEED_SIGNATURE, props);
    }

    /**
     * TRANSFER_ACTIONS for e-sign files (SignatureInteractorImpl.setSigner2): the signers named in
     * esigns [{item_id, signees: [signee ids]}] are now the member to_user; the file and its chat
     * hear the change.
     */
    static void transferSignees(Core c, Store.Obj b, Core.Req r) {
        Store.Item to = r.str("to_user") == null ? null : Boards.member(b, r.str("to_user"));
        if (to == null) {
            r.fail(404, "no such member");
            return;
        }
        JSONArray sent = r.data.optJSONArray("esigns");
        long now = System.currentTimeMillis();
        for (int k = 0; k < sent.length(); k++) {
            JSONObject one = sent.optJSONObject(k);
            Store.Item sig = signature(b, one == null ? null : one.optString("item_id", null), r);
            if (sig == null) {
                return;
            }
            JSONArray signees = one.optJSONArray("signees");
            for (int n = 0; signees != null && n < signees.length(); n++) {
                Store.Item signee = b.item(signees.optString(n));
                if (signee == null || !"signee".equals(signee.list) || !sig.id.equals(signee.str("parent"))) {
                    r.fail(404, "signee not found");
                    return;
                }
                signee.put("actor", to.id).put("updated_time", now);
                c.changed(b, signee, "UPDATE");
            }
            sig.put("updated_time", now);
            c.changed(b, sig, "UPDATE");
        }
        r.done(null);
    }

    /** The board member a signee request names by user_id or email; else answers 404. */
    private static Store.Item signer(Core c, Store.Obj b, Core.Req r) {
        for (Store.Item m : b.list("users")) {
            if (r.str("user_id") != null ? r.str("user_id").equals(m.str("user_id"))
                    : r.str("email") != null && r.str("email").equalsIgnoreCase(m.str("email"))) {
                return m;
            }
        }
        r.fail(404, "not a member of this board");
        return null;
    }

    /** The signee of an e-sign file with the given sequence (how the app names it in updates). */
    private static Store.Item signeeBySequence(Store.Obj b, Store.Item sig, long sequence) {
        for (Store.Item s : Lists.items(b, "signee", sig.id)) {
            if (Store.asLong(s.props.get("sequence")) == sequence) {
                return s;
            }
        }
        return null;
    }

    /**
     * An e-sign file's "my_signee" as the reading user sees it: the signee whose actor is that user's
     * member of the board (each signer reads their own; null for one who is no signer).
     */
    static Object mySignee(Core c, Store.Obj o, Store.Item i, String name) {
        if (!"my_signee".equals(name) || o == null || i == null || !"signatures".equals(i.list)) {
            return null;
        }
        Store.Item member = Boards.member(o, c.userId);
        Store.Item signee = member == null ? null : signeeOf(o, i, member);
        return signee == null ? null : signee.id;
    }

    private static Store.Item signeeOf(Store.Obj b, Store.Item sig, Store.Item member) {
        for (Store.Item s : Lists.items(b, "signee", sig.id)) {
            if (member.id.equals(s.str("actor"))) {
                return s;
            }
        }
        return null;
    }

    /** The board files go to (to_board_id, default the request's own), when the user is in it. */
    private static Store.Obj target(Core c, Core.Req r) {
        String id = r.str("to_board_id") != null ? r.str("to_board_id") : r.objectId;
        Store.Obj to = c.store.obj(id);
        if (to == null || !"board".equals(to.type) || Boards.member(to, c.userId) == null) {
            r.fail(404, "board not found");
            return null;
        }
        return to;
    }

    /** A copy of a file with its pages (and what is drawn on them) in a folder of a board. */
    static Store.Item copy(Core c, Store.Obj from, Store.Item f, Store.Obj to, String folderId, String name) {
        long now = System.currentTimeMillis();
        Store.Item copy = c.store.addItem(to, "files", c.store.newId("I"));
        copy.props.putAll(f.props);
        copy.put("name", name).put("display_name", name).put("parent", parent(to, folderId)).put("board_id", to.id)
                .put("creator", Boards.member(to, c.userId).id).put("created_time", now).put("updated_time", now)
                .put("sequence", sequence(to));
        for (Store.Item p : Lists.items(from, "pages", f.id)) {
            Store.Item page = c.store.addItem(to, "pages", c.store.newId("P"));
            page.props.putAll(p.props);
            page.put("parent", copy.id).put("file", copy.id).put("creator", copy.str("creator"));
            if (p.id.equals(f.str("first_page"))) {
                copy.put("first_page", page.id);
            }
            if (p.id.equals(f.str("first_page")) && from.item(f.str("original_resource")) != null) {
                Store.Item res = c.store.addItem(to, "resources", c.store.newId("R")); // the copy's own original
                res.props.putAll(from.item(f.str("original_resource")).props);
                res.put("resource_file", copy.id).put("sequence", to.list("resources").size());
                copy.put("original_resource", res.id);
            }
            for (Store.Item e : Lists.items(from, "elements", p.id)) {
                Store.Item element = c.store.addItem(to, "elements", c.store.newId("E"));
                element.props.putAll(e.props);
                element.put("parent", page.id).put("page", page.id);
            }
        }
        c.changed(to, copy, "ADD");
        recount(c, to, copy.str("parent") == null ? null : to.item(copy.str("parent")));
        return copy;
    }

    private static void recount(Core c, Store.Obj b, Store.Item folder) {
        if (folder != null) {
            folder.put("files_count", Lists.items(b, "files", folder.id).size());
            c.changed(b, folder, "UPDATE");
        }
    }

    private static String parent(Store.Obj b, String folderId) {
        Store.Item p = folderId == null ? null : b.item(folderId);
        return p != null && "folders".equals(p.list) ? p.id : null;
    }

    private static int sequence(Store.Obj b) {
        return b.list("folders").size() + b.list("files").size() + 1;
    }

    /**
     * The upload as it came, kept as the file's original resource (a "resources" item naming the file as its
     * resource_file): what Download and Open in hand on. Its content reaches a device that asks for its
     * content_path (download()).
     */
    private static void original(Core c, Store.Obj b, Store.Item f, String path) {
        if (path == null) {
            return;
        }
        String type = java.net.URLConnection.guessContentTypeFromName(f.str("name"));
        Store.Item res = c.store.addItem(b, "resources", c.store.newId("R"));
        res.put("name", f.str("name")).put("content_type", type != null ? type : "application/octet-stream")
                .put("content_length", new java.io.File(path).length()).put("sequence", b.list("resources").size())
                .put("server_content", path).put("resource_file", f.id).put("created_time", System.currentTimeMillis());
        f.put("original_resource", res.id);
    }

    /**
     * A file with one page (a PDF: a page per PDF page), inside the request's folder, and the feed that tells
     * the chat; an upload (keepOriginal) is kept as the file's original resource.
     */
    private static Store.Item addFile(Core c, Store.Obj b, String id, Core.Req r, int pageType, boolean keepOriginal) {
        long now = System.currentTimeMillis();
        String name = r.str("name") == null || r.str("name").isEmpty() ? r.str("url") : r.str("name");
        Store.Item creator = Boards.member(b, c.userId);
        Store.Item f = c.store.addItem(b, "files", id);
        f.put("name", name).put("display_name", name).put("parent", parent(b, r.itemId)).put("created_time", now)
                .put("updated_time", now).put("sequence", sequence(b)).put("creator", creator.id)
                .put("page_count", 1).put("custom_info", r.str("custom_info")).put("board_id", b.id)
                .put("is_server_file", true);
        Store.Item page = c.store.addItem(b, "pages", c.store.newId("P"));
        page.put("parent", f.id).put("file", f.id).put("page_type", pageType).put("name", name)
                .put("width", r.opt("width")).put("height", r.opt("height")).put("url", r.str("url"))
                .put("background_path", content(r)).put("thumbnail_path", r.str("thumbnail_path"))
                .put("has_thumbnail", r.str("thumbnail_path") != null || r.str("path") != null)
                .put("creator", creator.id).put("created_time", now).put("updated_time", now).put("sequence", 1);
        f.put("first_page", page.id);
        String upload = page.str("background_path");
        if (keepOriginal) {
            original(c, b, f, upload);
        }
        PdfPages pdf = pageType == 50 ? readPdf(upload) : null;
        if (pageType == 50) {
            // a PDF page: the server keeps the PDF (its vector, which the device downloads as its vector_path)
            page.put("server_vector", upload);
        }
        for (int k = 1; pdf != null && k < pdf.count(); k++) { // a page per further PDF page, each its own PDF
            Store.Item more = c.store.addItem(b, "pages", c.store.newId("P"));
            more.props.putAll(page.props);
            more.put("sequence", k + 1).put("server_vector", pdfPagePdf(pdf, k)).put("background_path", pdfPagePicture(pdf, k));
            imageSize(more);
            c.changed(b, more, "ADD");
            f.put("page_count", k + 1);
        }
        if (pdf != null && pdf.count() > 1) {
            page.put("server_vector", pdfPagePdf(pdf, 0));
        }
        if (pdf != null) { // and shows a picture of the page (its background), when it can read the PDF
            page.put("background_path", pdfPagePicture(pdf, 0));
        }
        if (page.str("thumbnail_path") == null && (pdf != null || pageType == 10)) {
            page.put("thumbnail_path", page.str("background_path")); // the file's thumbnail: its first page's picture
        }
        imageSize(page);
        if (pageType == 30 || pageType == 40 || pageType == 70) { // a media page's link to play it from (vector_url); 70 a clip
            page.put("vector_url", android.net.Uri.fromFile(new java.io.File(page.str("background_path"))).toString())
                    .put("vector_resource_name", name);
        }
        c.changed(b, page, "ADD");
        Store.Item folder = f.str("parent") == null ? null : b.item(f.str("parent"));
        if (folder != null) {
            folder.put("files_count", Lists.items(b, "files", folder.id).size());
            c.changed(b, folder, "UPDATE");
        }
        c.changed(b, f, "ADD");
        if (!r.options.optBoolean("supress_feed")) {
            // an upload's feed names its resource, the uploaded original (e.g. a contact's card the chat shows)
            Boards.addFeed(c, b, c.userId, FEED_FILE, "file", f.id, "files_count", 1, "first_page", page.id,
                    "resource", f.str("original_resource"));
        }
        return f;
    }

    /**
     * A device's download of a page's PDF (its server_vector), asked for as the page's vector_path, or of a
     * resource's content (server_content) asked for as its content_path: the device's copy becomes that
     * property; a download asked with report_progress hears how much
     * has come (here all of it) before its answer.
     */
    static void download(Core c, Core.Req r, Store.Item page, JSONArray names) throws org.json.JSONException {
        boolean content = names.toString().contains("\"content_path\"") && page.str("server_content") != null;
        String vector = content ? page.str("server_content") : page.str("server_vector");
        if (vector == null || !content && !names.toString().contains("\"vector_path\"")) {
            return;
        }
        page.put(content ? "content_path" : "vector_path", vector);
        if (r.options.optBoolean("report_progress")) {
            long size = new java.io.File(vector).length();
            c.post(r.handle, r.id, new JSONObject().put("code", "RESPONSE_PENDING").put("request_id", r.id)
                    .put("data", Core.obj("bytes", size, "total_bytes", size)));
        }
    }

    /** An uploaded PDF as the server reads it, or null when it cannot. */
    private static PdfPages readPdf(String path) {
        try {
            return PdfPages.read(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)));
        } catch (java.io.IOException | RuntimeException e) {
            return null;
        }
    }

    /** The server's picture of a PDF's page (a PNG, two pixels a point), for the page's background. */
    private static String pdfPagePicture(PdfPages pdf, int page) {
        try {
            java.io.File picture = java.io.File.createTempFile("pdf-page", ".png");
            try (java.io.OutputStream out = new java.io.FileOutputStream(picture)) {
                pdf.picture(page).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
            return picture.getPath();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** A PDF page as a PDF of its own (the page's vector). */
    private static String pdfPagePdf(PdfPages pdf, int page) {
        try {
            java.io.File one = java.io.File.createTempFile("pdf-page", ".pdf");
            java.nio.file.Files.write(one.toPath(), pdf.pagePdf(page));
            return one.getPath();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** An uploaded picture's page is as large as the picture (the server reads its size when none is sent). */
    private static void imageSize(Store.Item page) {
        String path = page.str("background_path");
        if (page.props.get("width") != null || path == null) {
            return;
        }
        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(path, o);
        if (o.outWidth > 0 && o.outHeight > 0) {
            page.put("width", o.outWidth).put("height", o.outHeight);
        }
    }

    /**
     * Where the uploaded content is kept: the request's path, or, for a uri the core opens through a
     * file descriptor (use_file_descriptor: a picked document), the file it names (file:) or a copy
     * of what the app's content resolver gives for it (content:), as the core reads it for upload.
     */
    private static String content(Core.Req r) {
        String path = r.str("path");
        if (path == null || !r.options.optBoolean("use_file_descriptor")) {
            return path;
        }
        android.net.Uri uri = android.net.Uri.parse(path);
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (java.io.InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                .openInputStream(uri)) {
            java.io.File copy = java.io.File.createTempFile("upload", "-" + uri.getLastPathSegment());
            java.nio.file.Files.copy(in, copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return copy.getPath();
        } catch (java.io.IOException | RuntimeException e) {
            return path;
        }
    }

    /** Deletes a file (with its pages) or a folder (with everything in it). */
    private static void delete(Core c, Store.Obj b, Store.Item item) {
        List<Store.Item> inside = new ArrayList<>();
        for (String list : new String[]{"folders", "files", "pages", "elements"}) {
            inside.addAll(Lists.items(b, list, item.id));
        }
        for (Store.Item i : inside) {
            delete(c, b, i);
        }
        c.store.removeItem(b, item.id);
        c.changed(b, item, "DELETE");
    }
}
