/*
 * Callbacks a presenter uses to drive the steps screen: a header with step number and counts, the
 * step list, one of five mutually exclusive status displays, and closing the screen.
 */
package app.process;

import app.mvp.MxView;

import app.model.Transaction;

import java.util.Collection;

public interface StepsView extends MxView
{
    void close();
    void showStepHeader(int stepNumber, String groupName, int requiredCount, int assigneeCount);
    void showSteps(Collection<Transaction.Step> steps);

    void showInProgress(int approvedCount, int requiredCount);
    void showDeclined(boolean currentUserInvolved);
    void showCompleted(int requiredCount, boolean currentUserInvolved);
    void showWaiting(int requiredCount, boolean currentUserInvolved);
    void showCanceled(boolean currentUserInvolved);

}
