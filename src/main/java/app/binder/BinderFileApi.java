/*
 * Declares two binder listing operations, one for pages and one for files. Neither returns a
 * value. Each hands its result to the ResultCallback2 listener passed as its last argument: a
 * Transaction for pages and a BinderReference list for files.
 */
package app.binder;

import app.model.Board;
import app.model.File2;
import app.model.Transaction;
import app.model.User;

import java.util.List;
import java.util.Map;

import app.model.BinderReference;

public interface BinderFileApi {
     void listPages(Transaction binder,
                          Board board,
                          List<User> users,
                          boolean removeDeleted,
                          long filterDate,
                          boolean subscribe,
                          Map<Long, String> unknownIds,
                          List<Transaction.ActionAgent> updateActions,
                          ResultCallback2<Transaction> listener);

     void listFiles(Board binder,
                          Transaction folder,
                          File2 file,
                          int mode,
                          String serverToken,
                          ResultCallback2<List<BinderReference>> listener);
}
