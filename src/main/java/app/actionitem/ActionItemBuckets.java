/*
 * Holds action steps sorted into to-do, sign, transaction, overdue and other lists, with counters
 * for four of those groups that start at zero.
 */
package app.actionitem;

import app.model.ActionStep;

import java.util.List;

public class ActionItemBuckets {
    public List<ActionStep> todoItems;
    public List<ActionStep> signItems;
    public List<ActionStep> transactionItems;
    public List<ActionStep> overdueItems;
    public List<ActionStep> otherItems;
    public int todoCount = 0;
    public int signCount = 0;
    public int transactionCount = 0;
    public int otherCount = 0;
}
