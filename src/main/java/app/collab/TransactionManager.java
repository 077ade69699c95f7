/*
 * Specializes the synced list for the "transaction_boards" property. Each JSON item gives a board
 * id, which a UserBinder for this user turns into ActionSteps, and active steps last updated
 * before a cutoff are left out. On top of the cached items it answers two queries, each optionally
 * limited to active or inactive steps: the distinct values of an attribute, ranked by frequency,
 * and the steps whose values match a tag. A separate set of plain listeners is told onChange when
 * reset runs.
 */
package app.collab;

import app.util.StringUtils;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.model.ActionStep;
import app.model.UserBinder;
import indexGroup.CompactSet;
import api.json.JsonWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import api.Remote;

public final class TransactionManager extends SyncedListManager<ActionStep> {
    private static final String TAG = "TransactionManager";

    /**
     * Orders entries by count, highest first.
     */
    private final Comparator<CountedEntry> countComparator = (o1, o2) -> Integer.compare(o2.count, o1.count);
    private final Filter2 activeFilter = ActionStep::isActive;
    private final Filter2 inactiveFilter = t -> !t.isActive();
    /**
     * Computed once per instance: 30 × 86,400,000 ms = 2,592,000,000 ms, written with a long
     * literal because the product exceeds the int range; the cutoff stays fixed for the life of
     * the instance.
     */
    private final long cutoffTime = System.currentTimeMillis() - 30 * 86400000L; // 30 days ago.
    /**
     * Separate from the base class change listeners: these receive only onChange from reset and do
     * not start a subscription.
     */
    private final CompactSet<Listener> listeners2 = new CompactSet<>();

    TransactionManager(Remote.ApiClient session) {
        super(session, session.getUserId(), "transaction_boards");
    }

    /**
     * Each matching item with the key adds its value; entries are found by linear search with
     * TextUtils.equals. Example: values "x", "y", "x" give x:2 and y:1, so the result is ["x",
     * "y"]. Collections.sort is stable, so ties keep first-seen order.
     */
    private List<String> collectDistinctValues(Filter2 filter, String key) {
        final List<CountedEntry<String>> itemCounts = new ArrayList<>(items.size());

        // Count values that are extracted from items.
        for (final ActionStep item : items) {
            if (filter != null && !filter.matches(item)) {
                continue; // Ignore if does not satisfy filter criteria.
            }
            final Map<String, String> attributes = item.getAttributes();
            // Items with no attributes or without the key are skipped; a key that is present but
            // holds null is counted.
            if (attributes == null || !attributes.containsKey(key)) {
                continue;
            }
            final String value = attributes.get(key);
            CountedEntry<String> found = null;
            for (final CountedEntry<String> candidate : itemCounts) {
                // A null value that is stored under an existing key is counted like any other
                // value.
                if (TextUtils.equals(candidate.value, value)) {
                    found = candidate;
                    break;
                }
            }
            if (found == null) {
                found = new CountedEntry<>(value);
                itemCounts.add(found);
            } else {
                found.increment();
            }
        }

        // Sort by counting.
        Collections.sort(itemCounts, countComparator);
        final List<String> results = new ArrayList<>(itemCounts.size());
        for (final CountedEntry<String> item : itemCounts) {
            results.add(item.value);
        }
        return results;
    }

    private boolean isStale(ActionStep transaction) {
        // Only active steps can be stale; an inactive step is kept at any age.
        return transaction.isActive() && cutoffTime > transaction.getUpdatedTime();
    }

    private List<ActionStep> findByTag(Filter2 filter, String tag) {
        final List<ActionStep> selected = new ArrayList<>(items.size());
        for (final ActionStep element : items) {
            // Steps failing the filter or with an empty title are skipped; a step is added once,
            // at its first value that StringUtils.isMatch accepts against the tag.
            if ((filter != null && !filter.matches(element)) ||
                    TextUtils.isEmpty(element.getTitle())) {
                continue; // Ignore if does not satisfy criteria.
            }
            final String[] values = element.getValues();
            for (String value : values) {
                if (StringUtils.isMatch(value, tag)) {
                    selected.add(element);
                    break; // Added already, terminate loop.
                }
            }
        }
        return selected;
    }

    @Override
    protected void reset() {
        // Every listener gets onChange from a snapshot, since a listener may remove itself during
        // the call, and then the set is emptied.
        for (final Listener listener : new ArrayList<>(listeners2)) {  // a listener may remove itself (TransactionProcessor)
            listener.onChange();
        }
        listeners2.clear();
    }

    @Override
    protected Collection<ActionStep> parseItems(Collection<JsonWrapper> jsonItems) {
        final Collection<ActionStep> collection = new ArrayList<>();
        for (final JsonWrapper item : jsonItems) {
            final String id = item.getString("id");
            final UserBinder boardBinder = new UserBinder(userId, id);
            // A count other than one is only logged; every non-stale step returned for the board
            // is kept.
            final Collection<ActionStep> transactions = boardBinder.retrieveTransactions();
            if (transactions.size() != 1) { // Should never happens.
                Log.w(TAG, "Unexpected transaction count={}", transactions.size());
            }
            for (final ActionStep transaction : transactions) {
                if (!isStale(transaction)) {
                    collection.add(transaction);
                }
            }
        }
        return collection;
    }

    @Override
    protected void applyChanges(Collection<JsonWrapper> jsonChanges, Collection<ActionStep> created,
                                Collection<ActionStep> updated, Collection<ActionStep> deleted) {
        for (final JsonWrapper item : jsonChanges) {
            final String id = item.getString("id");
            final UserBinder boardBinder = new UserBinder(userId, id);
            final String action = item.getString("operation");
            // ADD and UPDATE are handled alike: a step already cached (by equals) is reported as
            // updated and the cached instance stays in items; a new non-stale step is cached and
            // reported created; a new stale step is dropped.
            if ("ADD".equals(action) || "UPDATE".equals(action)) {
                final Collection<ActionStep> transactions = boardBinder.retrieveTransactions();
                for (final ActionStep transaction : transactions) {
                    if (items.contains(transaction)) {
                        updated.add(transaction);
                        continue;
                    }
                    if (!isStale(transaction)) {
                        items.add(transaction);
                        created.add(transaction);
                    }
                }
            } else if ("DELETE".equals(action)) {
                // DELETE removes every cached step whose parent equals a binder built for the
                // deleted id, using the iterator so removal is allowed during the scan; other
                // operations are ignored.
                final Iterator<ActionStep> iterator = items.iterator();
                while (iterator.hasNext()) {
                    final ActionStep transaction = iterator.next();
                    if (boardBinder.equals(transaction.getParent())) {
                        iterator.remove();
                        deleted.add(transaction);
                    }
                }
            }
        }
    }

    /**
     * Overload that takes the plain Listener type and only stores it; the base addListener for
     * change listeners is the one that subscribes.
     */
    public void addListener(Listener listener) {
        listeners2.add(listener);
    }

    public List<String> getValuesByKey(Boolean isActive, String key) {
        // null means no filter, true keeps active steps only, false keeps inactive steps only;
        // getItemsByKey reads its flag the same way.
        if (isActive == null) {
            return collectDistinctValues(null, key);
        }
        return collectDistinctValues(isActive ? activeFilter : inactiveFilter, key);
    }

    public List<ActionStep> getItemsByKey(Boolean isActive, String value) {
        if (isActive == null) {
            return findByTag(null, value);
        }
        return findByTag(isActive ? activeFilter : inactiveFilter, value);
    }

    public void removeListener(Listener listener) {
        listeners2.remove(listener);
    }

    public interface Listener {
        void onChange();
    }

    private interface Filter2 {
        boolean matches(ActionStep object);
    }

    /**
     * The constructor increments, so a new entry starts at count 1 for the value that created it.
     */
    private static class CountedEntry<T> {
        int count = 0;
        T value;

        CountedEntry(T value) {
            this.value = value;
            increment();
        }

        void increment() {
            ++count;
        }
    }

    /** The action steps (= getItems()). */
    public List<ActionStep> getActionSteps() {
        return getItems();
    }
}
