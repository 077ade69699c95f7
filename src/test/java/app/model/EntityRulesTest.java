/*
 * Checks the rules that model entities derive from core properties without a running core. Before
 * each test, a dynamic proxy for Remote.ApiClient is put into TracerManager's static tracer field,
 * and its property getters are answered from a map keyed by object id, item id and property name.
 * Tests fill the map with put and then read the entities' predicates, sometimes changing a value
 * and reading again. The After hook sets the field back to null.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import api.Remote;
import app.update.TracerManager;

/**
 * The entities' rules over the properties the core holds, read through a fake core (the
 * property getters of Remote.ApiClient answered from a map).
 */
@RunWith(RobolectricTestRunner.class)
public class EntityRulesTest {

    /**
     * Backing store for the fake, keyed "objectId/itemId/name"; JUnit makes a new instance per
     * test, so each test starts with an empty map.
     */
    private final Map<String, Object> props = new HashMap<>();

    @Before
    public void installFakeCore() {
        Remote.ApiClient fake = (Remote.ApiClient) Proxy.newProxyInstance(
                Remote.ApiClient.class.getClassLoader(), new Class<?>[]{Remote.ApiClient.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    // Only methods named get…Property with exactly three arguments are served from
                    // the map, and those three arguments form the key, e.g. ("B1", "T1", "status")
                    // looks up "B1/T1/status".
                    if (name.startsWith("get") && name.endsWith("Property") && args != null && args.length == 3) {
                        Object v = props.get(args[0] + "/" + args[1] + "/" + args[2]);
                        Class<?> t = method.getReturnType();
                        // A missing value becomes the primitive default 0, 0L or false, because a
                        // proxy handler returning null for a primitive return type throws
                        // NullPointerException; stored numbers go through Number, so an Integer
                        // can answer a long getter.
                        if (t == int.class) return v == null ? 0 : ((Number) v).intValue();
                        if (t == long.class) return v == null ? 0L : ((Number) v).longValue();
                        // A value stored for a boolean getter must be a Boolean, or the cast
                        // throws ClassCastException.
                        if (t == boolean.class) return v != null && (Boolean) v;
                        return v;
                    }
                    // hashCode and equals use identity, so the proxy works in hash-based
                    // collections and equals only itself.
                    if (name.equals("hashCode")) return System.identityHashCode(proxy);
                    if (name.equals("equals")) return proxy == args[0];
                    // Every other method returns its return type's default, or null for object
                    // types, so calls the tests do not care about have no effect.
                    Class<?> t = method.getReturnType();
                    if (t == boolean.class) return false;
                    if (t == int.class) return 0;
                    if (t == long.class) return 0L;
                    return null;
                });
        ReflectionHelpers.setStaticField(TracerManager.class, "tracer", fake);
    }

    @After
    public void removeFakeCore() {
        // Clearing the static field keeps the fake from carrying over into other tests run in the
        // same JVM.
        ReflectionHelpers.setStaticField(TracerManager.class, "tracer", null);
    }

    private void put(String objectId, String itemId, String name, Object value) {
        props.put(objectId + "/" + itemId + "/" + name, value);
    }

    @Test
    public void anActionCanBeDeletedUntilCompletedAndReopenedAfter() {
        Transaction open = new Transaction("B1", "T1");
        put("B1", "T1", "status", 20);
        assertTrue(open.isDeletable());
        assertTrue(open.canDelete());
        assertFalse(open.canReopen());
        assertFalse(open.isEditLocked());

        Transaction done = new Transaction("B1", "T2");
        put("B1", "T2", "status", 30);
        assertFalse(done.isDeletable());
        assertTrue(done.canReopen());
        assertTrue(done.isReopenable());
        assertTrue(done.isEditLocked());

        // Setting is_deleted on an action whose status is otherwise 20 makes it non-deletable and
        // edit-locked, so the deletion rule does not rest on status alone.
        Transaction deleted = new Transaction("B1", "T3");
        put("B1", "T3", "status", 20);
        put("B1", "T3", "is_deleted", true);
        assertFalse(deleted.isDeletable());
        assertTrue(deleted.isEditLocked());
    }

    @Test
    public void mediaPagesAreVideoAudioAndClips() {
        // Only the types listed in the two loops are checked: 30, 40 and 70 must count as media,
        // and the others listed must not.
        for (int type : new int[]{30, 40, 70}) {
            assertTrue("type " + type, pageOfType(type).hasMedia());
        }
        for (int type : new int[]{0, 10, 20, 50, 60, 80, 90}) {
            assertFalse("type " + type, pageOfType(type).hasMedia());
        }
    }

    /** A page reads its type once, so each type gets its own page. */
    private BinderPage pageOfType(int type) {
        BinderPage page = new BinderPage();
        page.setObjectId("B1");
        page.setId("P" + type);
        put("B1", "P" + type, "page_type", type);
        return page;
    }

    @Test
    public void aPageNotOnTheServerYetIsPending() {
        BinderPage page = new BinderPage();
        page.setObjectId("B1");
        page.setId("P2");
        // With no properties stored, is_server_page reads as false, and the asserts require such a
        // page to be pending and active; setting it true together with is_deleted flips both.
        assertTrue(page.isPending());
        assertTrue(page.isActive());
        put("B1", "P2", "is_server_page", true);
        put("B1", "P2", "is_deleted", true);
        assertFalse(page.isPending());
        assertFalse(page.isActive());
    }

    @Test
    public void workflowIsOpenUntilCompletedAndEmptyWithoutSteps() {
        Workflow flow = new Workflow("B1", "W1");
        put("B1", "W1", "status", 10);
        assertTrue(flow.isOpen());
        assertTrue(flow.isEmpty());
        // The fake returns the stored object as is, so the entity receives this exact list of two
        // step ids.
        put("B1", "W1", "steps", new ArrayList<>(Arrays.asList("S1", "S2")));
        assertFalse(flow.isEmpty());
        put("B1", "W1", "status", 20);
        assertFalse(flow.isOpen());
    }

    @Test
    public void boardPropertyKnowsItsOrgProperty() {
        // The org-level property must report its own sequence, 7, as its group sequence, while the
        // board-level one must report group_sequence, 7, rather than its own sequence, 3.
        BoardProperty fromOrg = new BoardProperty("O1", "P1");
        put("O1", "P1", "sequence", 7L);
        assertEquals(7L, fromOrg.getGroupSequence());
        BoardProperty onBoard = new BoardProperty("B1", "P9");
        put("B1", "P9", "sequence", 3L);
        put("B1", "P9", "group_sequence", 7L);
        assertEquals(7L, onBoard.getGroupSequence());
    }
}
