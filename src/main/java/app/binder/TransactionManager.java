package app.binder;

import app.model.Board;
import app.model.UserBinder;
import flow.Invitees;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Asynchronous operations on transactions held as UserBinder objects. Results arrive through the
 * callbacks.
 */
public interface TransactionManager {

    void addListener(ListCallback callback);

    void refresh(ResultCallback2<Void> callback);

    void loadTransactionList(ResultCallback2<UserBinder> callback);

    void listTransactions(boolean templatesOnly, ResultCallback2<Collection<UserBinder>> callback);

    void loadTransactionById(String transactionId, ResultCallback2<UserBinder> callback);

    void loadTransactionsFor(Invitees invitees, ResultCallback2<List<UserBinder>> callback);

    void findTransaction(String name, String type, ResultCallback2<UserBinder> callback);

    void searchBoardMembers(String query, String name, boolean searchTeams, boolean searchGuestOnly, boolean includeSelf, ResultCallback2<List<Board>> callback);

    void createTransactionWithSettings(String type, String name, long dueDate, boolean excludeWeekends, boolean isTemporary, String cardItem, String ext, Map<String, String> jsonArray, List<Variables> step_task_variables, ResultCallback2<UserBinder> callback);

    void startTransaction(UserBinder userBinder, ResultCallback2<Void> callback);

    void cancelTransaction(UserBinder userBinder, ResultCallback2<Void> callback);

    void setStatus(UserBinder userBinder, int newStatus, ResultCallback2<Void> callback);

    void setShared(UserBinder userBinder, boolean isShared, ResultCallback2<Void> callback);

    void archiveTransaction(UserBinder userBinder, ResultCallback2<Void> callback);

    void loadDetails(String sequence, ResultCallback2<UserBinder> callback);

    void release();

    void setTemplateFlag(UserBinder userBinder, boolean isTemplate, ResultCallback2<Void> callback);

    void renameTransaction(UserBinder userBinder, String name, ResultCallback2<UserBinder> callback);

    void updateTransaction(String transactionId, String name, String description, boolean updatePastDueFeeds, ResultCallback2<UserBinder> callback);

    void removeTransactionById(String transactionId, ResultCallback2<Void> callback);

    void checkReferences(List<String> references, boolean skipTask, boolean skipCurrentTransaction, boolean firstOnlyError, ResultCallback2<List<String>> callback);

    void addStep(UserBinder userBinder, Invitees invitees, int position, String description, boolean updatePastDueFeeds, boolean suppressUserActivity, ResultCallback2<Void> callback);

    void loadTemplate(String sequence, String obj, ResultCallback2<UserBinder> callback);

    void completeTransaction(UserBinder userBinder, ResultCallback2<Void> callback);

    void loadBoard(Invitees invitees, boolean detail, ResultCallback2<UserBinder> callback);

    void setReminder(UserBinder userBinder, long reminder, ResultCallback2<Void> callback);

    void createFromTemplate(String template, String boardId, String name, String description, boolean keepMembers, ResultCallback2<UserBinder> callback);

    void loadAll(ResultCallback2<UserBinder> callback);

    void createTransactionInBoard(String name, String title, String description, ResultCallback2<UserBinder> callback);

    void fetchTransaction(String sequence, ResultCallback2<UserBinder> callback);

    /**
     * Receives list changes from the manager after registration through addListener.
     */
    interface ListCallback {
        void onTransactionsLoaded(List<UserBinder> userBinderList);

        void onTransactionsUpdated(List<UserBinder> userBinderList);

        void onTransactionsRemoved(List<UserBinder> userBinderList);
    }
}
