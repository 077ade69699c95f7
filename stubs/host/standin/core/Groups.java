package standin.core;

import org.json.JSONArray;

/**
 * Stand-in core, part: the org's client groups (group type 20; request types sent by
 * app.binder.UserTeamsInteractorImpl). A client group is a "group" object whose clients are its
 * "group_users" and whose managers are its "group_manager_users" (SEARCH_ORG_MEMBER answers both);
 * each of them has the group among their "groups" (its managers among their "managed_teams" too), and the
 * org lists it in "org_public_teams"
 * (Core.addClientGroup: the admin console makes one). GROUP_ADD_MEMBER / GROUP_REMOVE_MEMBER and
 * GROUP_ADD_MANAGER / GROUP_REMOVE_MANAGER add users to and take them off those lists; only the
 * org's admin or a manager of the group may change it.
 */
final class Groups {

    static final String CLIENTS = "group_users";
    static final String MANAGERS = "group_manager_users";

    private Groups() {
    }

    static void install(Core c) {
        c.handlers.put("GROUP_ADD_MEMBER", r -> change(c, r, CLIENTS, true));
        c.handlers.put("GROUP_REMOVE_MEMBER", r -> change(c, r, CLIENTS, false));
        c.handlers.put("GROUP_ADD_MANAGER", r -> change(c, r, MANAGERS, true));
        c.handlers.put("GROUP_REMOVE_MANAGER", r -> change(c, r, MANAGERS, false));
    }

    private static void change(Core c, Core.Req r, String list, boolean add) {
        Store.Obj group = c.store.obj(r.objectId);
        Store.Obj me = c.store.obj(c.userId);
        if (group == null || !"group".equals(group.type) || group.id.equals(c.orgId)) {
            r.fail(404, "group not found");
            return;
        }
        if (me == null || !(Boolean.TRUE.equals(me.self().props.get("is_org_admin")) || find(group, MANAGERS, me.id) != null)) {
            r.fail(403, "not a manager of the group");
            return;
        }
        JSONArray ids = r.data.optJSONArray("user_ids");
        if (ids == null) {
            ids = new JSONArray().put(r.str("user_id"));
        }
        for (int k = 0; k < ids.length(); k++) {
            Store.Obj u = c.store.obj(ids.optString(k));
            if (u == null) {
                r.fail(404, "user not found");
                return;
            }
            if (add) {
                add(c, group, list, u);
            } else {
                remove(c, group, list, u);
            }
        }
        counted(c, group);
        r.done(null);
    }

    /** Makes a client group of that name; the admin console's part. */
    static Store.Obj create(Core c, String name) {
        Store.Obj group = c.store.create(c.store.newId("G"), "group");
        group.self().put("id", group.id).put("group_id", group.id).put("name", name).put("group_name", name).put("group_type", 20)
                .put("type", 20).put("group_members_count", 0);
        Store.Item listed = c.store.addItem(c.store.obj(c.orgId), "org_public_teams", c.store.newId("OT"));
        listed.put("group_id", group.id).put("group_name", name).put("group_type", 20).put("group_members_count", 0);
        c.changed(c.store.obj(c.orgId), listed, "ADD");
        return group;
    }

    /** The user joins one of the group's lists (clients or managers), and has the group among their groups. */
    static void add(Core c, Store.Obj group, String list, Store.Obj u) {
        if (find(group, list, u.id) != null) {
            return;
        }
        Store.Item member = c.store.addItem(group, list, c.store.newId("GU"));
        for (String k : new String[]{"name", "first_name", "last_name", "email", "user_type", "org_id"}) {
            member.put(k, u.self().props.get(k));
        }
        member.put("user_id", u.id).put("status", 30).put("created_time", System.currentTimeMillis());
        c.changed(group, member, "ADD");
        if (mine(u, group.id) == null) {
            Store.Item g = c.store.addItem(u, "groups", c.store.newId("UG"));
            g.put("group_id", group.id).put("group_name", group.self().str("name")).put("group_type", 20);
            c.changed(u, g, "ADD");
        }
        if (MANAGERS.equals(list)) {
            Store.Item g = c.store.addItem(u, "managed_teams", c.store.newId("MT"));
            g.put("group_id", group.id).put("group_name", group.self().str("name")).put("group_type", 20);
            c.changed(u, g, "ADD");
        }
    }

    private static void remove(Core c, Store.Obj group, String list, Store.Obj u) {
        Store.Item member = find(group, list, u.id);
        if (member == null) {
            return;
        }
        c.store.removeItem(group, member.id);
        c.changed(group, member, "DELETE");
        for (Store.Item t : u.list("managed_teams")) {
            if (MANAGERS.equals(list) && group.id.equals(t.str("group_id"))) {
                c.store.removeItem(u, t.id);
                c.changed(u, t, "DELETE");
            }
        }
        Store.Item g = mine(u, group.id);
        if (g != null && find(group, CLIENTS, u.id) == null && find(group, MANAGERS, u.id) == null) {
            c.store.removeItem(u, g.id);
            c.changed(u, g, "DELETE");
        }
    }

    /** The group's count of clients, as the group, its org listing and its members' groups show it. */
    static void counted(Core c, Store.Obj group) {
        int count = group.list(CLIENTS).size();
        group.self().put("group_members_count", count);
        for (Store.Item listed : c.store.obj(c.orgId).list("org_public_teams")) {
            if (group.id.equals(listed.str("group_id"))) {
                listed.put("group_members_count", count);
                c.changed(c.store.obj(c.orgId), listed, "UPDATE");
            }
        }
        for (String list : new String[]{CLIENTS, MANAGERS}) {
            for (Store.Item m : group.list(list)) {
                Store.Obj u = c.store.obj(m.str("user_id"));
                for (Store.Item g : u == null ? new java.util.ArrayList<Store.Item>() : u.list("groups")) {
                    if (group.id.equals(g.str("group_id"))) {
                        g.put("group_members_count", count);
                    }
                }
                for (Store.Item g : u == null ? new java.util.ArrayList<Store.Item>() : u.list("managed_teams")) {
                    if (group.id.equals(g.str("group_id"))) {
                        g.put("group_members_count", count);
                    }
                }
            }
        }
    }

    private static Store.Item find(Store.Obj group, String list, String userId) {
        for (Store.Item m : group.list(list)) {
            if (userId.equals(m.str("user_id"))) {
                return m;
            }
        }
        return null;
    }

    private static Store.Item mine(Store.Obj u, String groupId) {
        for (Store.Item g : u.list("groups")) {
            if (groupId.equals(g.str("group_id"))) {
                return g;
            }
        }
        return null;
    }
}
