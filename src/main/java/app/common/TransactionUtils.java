package app.common;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.actionitem.ActionItemBuckets;
import app.model.ActionStep;
import app.model.BoardUserGroup;
import app.model.Transaction;
import app.process.TransactionDetailFragment;
import app.transaction.filter.TransactionFilterItem;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.util.Log;

/**
 * The transaction (action step) lists: filtering by the filter page's choices, splitting into the
 * groups the pages show, the step the user can act on, and opening one.
 *
 * <p>A step's list-view fields name its type ("sub_category"), beneficiary, currency and amount,
 * as TransactionManager.getValuesByKey offers them to the filter page.
 */
public final class TransactionUtils {

    private static final String TAG = "TransactionUtils";

    static final int FILTER_TYPE = 100;
    static final int FILTER_BENEFICIARY = 101;
    static final int FILTER_CREATED = 102;
    static final int FILTER_DUE = 103;
    static final int FILTER_AMOUNT = 104;
    static final int FILTER_CURRENCY = 105;

    /** Transaction status of a completed (approved) transaction. */
    static final int STATUS_COMPLETED = 30;

    private TransactionUtils() {
    }

    /**
     * Keeps in {@code items} only the steps that match the filters: choices of one kind (several
     * types, say) are alternatives, kinds must all match.
     */
    public static void filterItems(List<ActionStep> items, List<TransactionFilterItem> filters) {
        if (items == null || filters == null || filters.isEmpty()) {
            return;
        }
        Iterator<ActionStep> iterator = items.iterator();
        while (iterator.hasNext()) {
            if (!matches(iterator.next(), filters)) {
                iterator.remove();
            }
        }
    }

    public static void applyFilters(List<ActionStep> items, List<TransactionFilterItem> filters) {
        filterItems(items, filters);
    }

    static boolean matches(ActionStep item, List<TransactionFilterItem> filters) {
        Map<String, String> attributes = item.getAttributes();
        for (int kind = FILTER_TYPE; kind <= FILTER_CURRENCY; kind++) {
            boolean present = false;
            boolean matched = false;
            for (TransactionFilterItem filter : filters) {
                if (filter.getType() != kind) {
                    continue;
                }
                present = true;
                if (matches(item, attributes, filter)) {
                    matched = true;
                    break;
                }
            }
            if (present && !matched) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(ActionStep item, Map<String, String> attributes, TransactionFilterItem filter) {
        switch (filter.getType()) {
            case FILTER_TYPE:
                return equalsAttribute(attributes, "sub_category", filter.getLabel());
            case FILTER_BENEFICIARY:
                return equalsAttribute(attributes, "beneficiary", filter.getLabel());
            case FILTER_CURRENCY:
                return equalsAttribute(attributes, "currency", filter.getLabel());
            case FILTER_CREATED:
                return inRange(item.getCreatedTime(), filter.getStartTime(), filter.getEndTime());
            case FILTER_DUE:
                return inRange(item.getExpirationDate(), filter.getStartTime(), filter.getEndTime());
            case FILTER_AMOUNT: {
                Double amount = parseAmount(attributes == null ? null : attributes.get("amount"));
                return amount != null && amount >= filter.getMinAmountValue()
                        && amount <= filter.getMaxAmountValue();
            }
            default:
                return true;
        }
    }

    private static boolean equalsAttribute(Map<String, String> attributes, String key, String value) {
        return attributes != null && value != null && value.equals(attributes.get(key));
    }

    private static boolean inRange(long time, long start, long end) {
        return time > 0 && time >= start && time <= end;
    }

    /** "1,200.50 USD" gives 1200.5; no number gives null. */
    static Double parseAmount(String text) {
        if (text == null) {
            return null;
        }
        String digits = text.replaceAll("[^0-9.\\-]", "");
        if (digits.isEmpty()) {
            return null;
        }
        try {
            return Double.valueOf(digits);
        } catch (NumberFormatException e) {
            Log.w(TAG, "parseAmount: not a number {}", text);
            return null;
        }
    }

    /**
     * Splits closed steps: {@code closed} gets every step that is no longer active, and of those
     * {@code approved} the completed ones, {@code rejected} the others (declined, canceled,
     * expired). Active steps are left out.
     */
    public static void groupItems(List<ActionStep> items, List<ActionStep> approved,
                                  List<ActionStep> rejected, List<ActionStep> closed) {
        for (ActionStep item : items) {
            if (item.isActive()) {
                continue;
            }
            closed.add(item);
            if (item.getStatus() == STATUS_COMPLETED) {
                approved.add(item);
            } else {
                rejected.add(item);
            }
        }
    }

    /**
     * Splits active steps: {@code pending} those waiting for the current user (getApprovalStep
     * finds a step for them), {@code other} the rest; {@code pendingOwn} the pending ones the user
     * created. Closed steps are left out.
     */
    public static void splitByStatus(List<ActionStep> items, List<ActionStep> pending,
                                     List<ActionStep> other, List<ActionStep> pendingOwn) {
        for (ActionStep item : items) {
            if (!item.isActive()) {
                continue;
            }
            if (getApprovalStep(item) != null) {
                pending.add(item);
                BoardUserGroup creator = item.getCreator();
                if (creator != null && creator.isMyself()) {
                    pendingOwn.add(item);
                }
            } else {
                other.add(item);
            }
        }
    }

    /** Open steps seen since they changed, open steps not seen yet (ActionStep.isStale), closed steps. */
    public static void categorize(List<ActionStep> items, List<ActionStep> active,
                                  List<ActionStep> inactive, List<ActionStep> stale) {
        for (ActionStep item : items) {
            if (!item.isActive()) {
                inactive.add(item);
            } else if (item.isStale()) {
                stale.add(item);
            } else {
                active.add(item);
            }
        }
    }

    /**
     * The dashboard's action items: todoItems = every open step; signItems = those waiting for
     * the user, transactionItems = the other open ones; overdueItems = open steps past their due
     * date; otherItems = closed steps. transactionCount / otherCount = steps not opened since they
     * changed among signItems / transactionItems, todoCount / signCount = their unread feeds.
     */
    public static ActionItemBuckets toActionItemBuckets(List<ActionStep> items) {
        ActionItemBuckets buckets = new ActionItemBuckets();
        buckets.todoItems = new ArrayList<>();
        buckets.signItems = new ArrayList<>();
        buckets.transactionItems = new ArrayList<>();
        buckets.overdueItems = new ArrayList<>();
        buckets.otherItems = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (ActionStep item : items) {
            if (!item.isActive()) {
                buckets.otherItems.add(item);
                continue;
            }
            buckets.todoItems.add(item);
            long due = item.getExpirationDate();
            if (due > 0 && due < now) {
                buckets.overdueItems.add(item);
            }
            if (getApprovalStep(item) != null) {
                buckets.signItems.add(item);
                if (item.isStale()) {
                    buckets.transactionCount++;
                }
                buckets.todoCount += item.getItemCount();
            } else {
                buckets.transactionItems.add(item);
                if (item.isStale()) {
                    buckets.otherCount++;
                }
                buckets.signCount += item.getItemCount();
            }
        }
        return buckets;
    }

    /**
     * The step of an open transaction that the current user can act on: in the earliest group of
     * unfinished steps, the first one assigned to the user or to a role (as
     * Transaction.canComplete decides); null when there is none.
     */
    public static Transaction.Step getApprovalStep(ActionStep item) {
        if (item == null || !item.canComplete()) {
            return null;
        }
        Integer order = null;
        for (Transaction.Step step : item.getVisibleSteps()) {
            if (step.isTerminal()) {
                continue;
            }
            if (order == null) {
                order = step.getOrderNumber();
            } else if (step.getOrderNumber() > order) {
                break;
            }
            BoardUserGroup assignee = step.getAssignee();
            if (assignee != null && (assignee.isUserType() && assignee.isMyself() || assignee.isRoleType())) {
                return step;
            }
        }
        return null;
    }

    /** The step a bulk action on {@code item} would submit (see {@link #getApprovalStep}). */
    public static Transaction.Step getTransaction(ActionStep item) {
        return getApprovalStep(item);
    }

    /** Opens the transaction's detail page. */
    public static void openTransaction(Context context, ActionStep item) {
        if (context == null || item == null) {
            return;
        }
        Bundle args = TransactionDetailFragment.createForTransaction(item, true).getArguments();
        UIDeviceHelper.startStackActivity(context, Navigator.getActivityClass(8),
                TransactionDetailFragment.class.getName(), args);
    }
}
