package standin.core;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in core, part 8: the signed-in user's own profile (request types sent by
 * app.binder.MyProfileInteractorImpl): the password (checked and changed in this core's memory; the
 * settings file is never written), the profile picture, the signature and initials the user signs
 * with, the user's tags (the user's "tags" items, {key, value}), the meeting availability
 * (UPDATE_ME_BUSY_TIME), capabilities (GET_USER_CAP) and signature stamps (UPLOAD_/REMOVE_SIGNATURE_STAMP).
 * Changes reach the user's subscribers as USER_LOCAL_UPDATED, and the tags' list subscribers as
 * ADD/UPDATE/DELETE. Changing
 * the email or phone number needs a code sent by email or SMS, which this core cannot send: those
 * requests stay unanswered as unsupported.
 */
final class Profile {

    private Profile() {
    }

    static void install(Core c) {
        c.handlers.put("VERIFY_PASSWORD", r -> {
            if (me(c, r) != null && password(c, r, r.str("password"))) {
                r.done(null);
            }
        });
        c.handlers.put("CHANGE_PASSWORD", r -> {
            String next = r.str("new_password");
            if (me(c, r) == null || !password(c, r, r.str("old_password"))) {
                return;
            }
            if (next == null || next.isEmpty()) {
                r.fail(400, "new password required");
                return;
            }
            c.account.setProperty(Session.key(c, c.userId) + "password", next);
            r.done(null);
        });
        c.handlers.put("UPDATE_ME_UPDATE_THUMBNAIL", r -> {
            Store.Obj me = me(c, r);
            if (me != null) {
                Store.Item u = me.self();
                u.put("picture", r.str("thumbnail_path")).put("picture2x", r.str("thumbnail2x_path"))
                        .put("picture4x", r.str("thumbnail4x_path")).put("has_picture", r.str("thumbnail_path") != null)
                        .put("picture_sequence", Store.asLong(u.props.get("picture_sequence")) + 1);
                updated(c, r);
            }
        });
        c.handlers.put("UPDATE_ME_UPDATE_SIGNATURE", r -> {
            Store.Obj me = me(c, r);
            if (me != null) {
                me.self().put("signature", r.str("signature")).put("signature_style", r.opt("signature_style"));
                updated(c, r);
            }
        });
        c.handlers.put("UPDATE_ME_UPDATE_INITIALS", r -> {
            Store.Obj me = me(c, r);
            if (me != null) {
                me.self().putAll(r.data);
                updated(c, r);
            }
        });
        Core.Handler clearSignature = r -> {
            Store.Obj me = me(c, r);
            if (me != null) {
                me.self().put("signature", null).put("signature_style", null);
                updated(c, r);
            }
        };
        c.handlers.put("UPDATE_ME_CLEAR_SIGNATURE", clearSignature);
        c.handlers.put("USER_DELETE_SINGATURE", clearSignature);
        // The user's signature stamps (app.collab.UserSignatureStampManager): an uploaded picture is
        // kept by the server (a copy: the app deletes its file once the upload is done) as an item of
        // the user's "signature_stamps" list {name, sequence, resource_path}; removing names them by
        // sequence. The list's subscribers (UserStampRepository) hear ADD/DELETE.
        c.handlers.put("UPLOAD_SIGNATURE_STAMP", r -> {
            Store.Obj me = me(c, r);
            if (me == null) {
                return;
            }
            java.io.File copy;
            try {
                copy = java.io.File.createTempFile("stamp", ".png");
                java.nio.file.Files.copy(java.nio.file.Paths.get(r.str("resource_path")), copy.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (java.io.IOException | RuntimeException e) {
                r.fail(400, "no picture to upload");
                return;
            }
            long sequence = 0;
            for (Store.Item s : me.list("signature_stamps")) {
                sequence = Math.max(sequence, Store.asLong(s.props.get("sequence")));
            }
            Store.Item stamp = c.store.addItem(me, "signature_stamps", c.store.newId("ST"))
                    .put("name", r.str("name")).put("sequence", sequence + 1).put("resource_path", copy.getPath())
                    .put("created_time", System.currentTimeMillis());
            c.changed(me, stamp, "ADD");
            r.done(null);
        });
        c.handlers.put("REMOVE_SIGNATURE_STAMP", r -> {
            Store.Obj me = me(c, r);
            JSONArray sequences = r.data.optJSONArray("resource_sequences");
            if (me == null) {
                return;
            }
            for (Store.Item s : new java.util.ArrayList<>(me.list("signature_stamps"))) {
                for (int k = 0; sequences != null && k < sequences.length(); k++) {
                    if (sequences.getLong(k) == Store.asLong(s.props.get("sequence"))) {
                        c.store.removeItem(me, s.id);
                        c.changed(me, s, "DELETE");
                    }
                }
            }
            r.done(null);
        });
        // The user's meeting availability (MyProfileInteractorImpl.saveMeetAvailability): the data sent
        // ({timezone, buffer_time, weekdays, special_days}) is kept whole as the user's "busy_time",
        // the JSON string that UserEntity.getBusyTime() hands to the availability screens.
        c.handlers.put("UPDATE_ME_BUSY_TIME", r -> {
            Store.Obj me = me(c, r);
            if (me != null) {
                me.self().put("busy_time", r.data.toString());
                updated(c, r);
            }
        });
        c.handlers.put("UPDATE_ME_CLEAR_INITIALS", r -> {
            Store.Obj me = me(c, r);
            if (me != null) {
                me.self().put("initials", null).put("initials_text", null);
                updated(c, r);
            }
        });
        c.handlers.put("USER_CREATE_TAG", r -> {
            Store.Obj me = me(c, r);
            JSONArray tags = r.data.optJSONArray("tags");
            if (me == null) {
                return;
            }
            for (int k = 0; tags != null && k < tags.length(); k++) {
                JSONObject t = tags.getJSONObject(k);
                Store.Item tag = tag(me, t.optString("key"));
                String op = tag == null ? "ADD" : "UPDATE";
                if (tag == null) {
                    tag = c.store.addItem(me, "tags", c.store.newId("TG")).put("key", t.optString("key"));
                }
                tag.put("value", t.opt("value")).put("updated_time", System.currentTimeMillis());
                c.changed(me, tag, op);
            }
            r.done(null);
        });
        c.handlers.put("USER_UPDATE_TAG", r -> {
            Store.Obj me = me(c, r);
            Store.Item tag = me == null ? null : me.item(r.itemId);
            if (me == null) {
                return;
            }
            if (tag == null || !"tags".equals(tag.list)) {
                r.fail(404, "tag not found");
                return;
            }
            tag.put("key", r.str("key")).put("value", r.opt("value")).put("updated_time", System.currentTimeMillis());
            c.changed(me, tag, "UPDATE");
            r.done(null);
        });
        c.handlers.put("USER_DELETE_TAG", r -> {
            Store.Obj me = me(c, r);
            Store.Item tag = me == null ? null : me.item(r.str("usertag_id"));
            if (me == null) {
                return;
            }
            if (tag == null || !"tags".equals(tag.list)) {
                r.fail(404, "tag not found");
                return;
            }
            c.store.removeItem(me, tag.id);
            c.changed(me, tag, "DELETE");
            r.done(null);
        });
        // The user's action-item marks: on one of the user's boards (item_id: enabled_time, a
        // reminder) or on the user (action_accessed_time).
        c.handlers.put("UPDATE_ACTION_ITEM", r -> {
            Store.Obj me = me(c, r);
            if (me == null) {
                return;
            }
            Store.Item target = r.str("item_id") == null ? me.self() : me.item(r.str("item_id"));
            if (target == null) {
                r.fail(404, "item not found");
                return;
            }
            target.putAll(r.data, "item_id");
            if (target == me.self()) {
                updated(c, r);
            } else {
                c.changed(me, target, "UPDATE");
                r.done(null);
            }
        });
        // The capabilities an org admin set for a user (upload size...): {} when none were set, so
        // the app's own defaults apply.
        c.handlers.put("GET_USER_CAP", r -> {
            Store.Obj me = me(c, r);
            if (me != null) {
                r.done(Core.obj("user_cap", caps(me)));
            }
        });
        c.handlers.put("GET_MEET_OWNER_USER_CAP", r -> {
            Store.Obj b = Sessions.byKey(c, r.str("session_key"));
            Store.Obj owner = b == null ? null : c.store.obj(b.self().str("owner"));
            if (owner == null) {
                r.fail(404, "meet not found");
                return;
            }
            r.done(Core.obj("user_cap", caps(owner)));
        });
        // The org's password rule, as far as the org has set one ({} when it has none).
        c.handlers.put("GET_PASSWORD_RULE", r -> {
            Object rule = c.orgId == null ? null : Session.org(c).props.get("password_rule");
            r.done(Core.obj("rule", rule == null ? new JSONObject() : rule));
        });
    }

    /** The signed-in user, whom the request is about; else answers 401. */
    private static Store.Obj me(Core c, Core.Req r) {
        Store.Obj me = c.store.obj(c.userId);
        if (me == null) {
            r.fail(401, "not signed in");
        }
        return me;
    }

    /** Whether the password is the signed-in user's; else answers the error. */
    private static boolean password(Core c, Core.Req r, String password) {
        if (Session.key(c, c.userId) == null || !c.account.getProperty(Session.key(c, c.userId) + "password").equals(password)) {
            r.fail(400, "invalid password");
            return false;
        }
        return true;
    }

    private static Object caps(Store.Obj user) {
        Object caps = user.self().props.get("user_cap");
        return caps == null ? new JSONObject() : caps;
    }

    private static Store.Item tag(Store.Obj me, String key) {
        for (Store.Item t : me.list("tags")) {
            if (key.equals(t.str("key"))) {
                return t;
            }
        }
        return null;
    }

    private static void updated(Core c, Core.Req r) {
        Session.userUpdated(c);
        r.done(null);
    }
}
