/*
 * Finds one transaction inside a binder and hands it to the attached ChatView. findTransaction
 * goes through queryBinder, which loads the user binder and either searches that binder's own
 * transactions or falls back to fetchBinderTransactions on the BinderService held in the service
 * field. An ActionStep result is shown directly, while a Transaction result is first turned into
 * an Activity2 by loadTransactionDetail. Call attachView before findTransaction, because results
 * that arrive while the view is null are dropped. detachView disconnects and clears the shared
 * service so the next lookup builds a new one, and destroy releases the view.
 */
package app.process;

import app.mvp.Presenter;

import com.belrazo.util.Log;

import app.model.Activity2;
import app.model.ActionStep;
import app.model.Transaction;
import app.model.UserBinder;

import java.util.List;

import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.ResultCallback2;
import app.binder.UserBindersInteractorImpl;

public class ChatPresenter implements Presenter<ChatView, Void> {

    /**
     * Created lazily and shared by fetchBinderTransactions and loadTransactionDetail. The event
     * listener is attached only when fetchBinderTransactions is the one that creates it.
     */
    private BinderService service;

    /**
     * The presenter has no input data, so the Void argument is ignored.
     */
    public void setData(Void aVoid) {

    }

    /**
     * Null until attachView and again after destroy, so each use of it checks for null first.
     */
    private ChatView view;


    /**
     * Registers the event listener on a new service and fetches the binder; once it is up to
     * date its activities are searched and callback gets the match (null when none).
     */
    private void fetchBinderTransactions(String binderId,String transactionId,ResultCallback2<Object> callback) {
        // Narrows the fetched activity list to the entry whose sequence matches transactionId. A
        // list with no match passes null on to callback.
        ResultCallback2<List<Transaction>> transactionsCallback = new ResultCallback2<List<Transaction>>() {
            @Override
            public void onResult(List<Transaction> transactions) {
                Transaction transactionById = findTransactionById(transactionId, transactions);
                callback.onResult(transactionById);
            }

            @Override
            public void onError(int i, String s) {
                callback.onError(i, s);
            }
        };

        BinderService.BinderEventListener eventListener = new BinderService.BinderEventListener() {
            @Override
            public void onUpToDate(boolean result) {
                // If detachView cleared the service before the binder became up to date, nothing
                // is fetched and callback is never answered.
                if (service != null) {
                    service.fetchActivities(transactionsCallback);
                }
            }
            @Override
            public void onUpToDateFailed(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        };

        // The listener, and through it this call's callback, is attached only to a service created
        // here. A service that already exists keeps the listener it was given earlier.
        if (service == null) {
            service = new BinderInteractor();
            service.setBinderCallbacks(eventListener);
        }

        // This only starts the fetch. The result comes back through the listener's onUpToDate, or
        // through one of its error methods.
        service.fetchBinderById(binderId, null);
    }

    /**
     * Compares the decimal string of each sequence with transactionId and returns the first match,
     * or null for an empty list or no match. For example, sequence 42 matches "42" but not "042".
     */
    private Transaction findTransactionById(String transactionId,List<? extends Transaction> transactions)
    {
        for(Transaction transaction:transactions)
        {
            if(String.valueOf(transaction.getSequence()).equals(transactionId))
            {
                return transaction;
            }
        }
        return null;
    }

    private void loadTransactionDetail(Transaction transaction) {
        // This service gets no event listener. Only createBinder's own callback is used.
        if (service == null) {
            service = new BinderInteractor();
        }
        if (service != null) {
            // createBinder converts the transaction into an Activity2 for the view. A failure is
            // only logged, so the view shows nothing.
            service.createBinder(transaction, new ResultCallback2<Activity2>() {
                @Override
                public void onResult(Activity2 binder) {
                    if (view != null && binder != null) {
                        view.showTransaction(binder);
                    }
                }

                @Override
                public void onError(int errorCode, String msg) {
                    Log.e("ChatContract.Presenter","transaction errorCode={},message={}",errorCode,msg);
                }
            });
        }
    }

    public void findTransaction(String binderId,String transactionId) {
        // ActionStep is tested before Transaction, so an object matching both types goes to
        // showBinder. A null result is only logged.
        queryBinder(binderId,transactionId, new ResultCallback2<Object>() {
            @Override
            public void onResult(Object binder) {
                if (binder == null) {
                    Log.i("ChatContract.Presenter", "Can not find transaction. binderId = {} txId = {}", binderId, transactionId);
                } else if (binder instanceof ActionStep) {
                    if (view != null) {
                        view.showBinder((ActionStep)binder);
                    }
                } else if (binder instanceof Transaction) {
                    loadTransactionDetail((Transaction) binder);
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                Log.e("ChatContract.Presenter","findTransaction errorCode={},message={}",errorCode,msg);
            }
        });
    }

    public void attachView(ChatView view)
    {
        this.view = view;
    }

    public void queryBinder(String binderId,String transactionId,ResultCallback2<Object> callback)
    {
        // A new interactor is created on each call and is not kept by the presenter.
        UserBindersInteractorImpl interactor = new UserBindersInteractorImpl();
        interactor.fetchTransaction(binderId,new ResultCallback2<UserBinder>() {
            @Override
            public void onResult(UserBinder userBinder) {
                if (userBinder == null) {
                    callback.onResult(null);
                } else if(userBinder.isTransaction()) {
                    Transaction transaction = findTransactionById(transactionId, userBinder.retrieveTransactions());
                    callback.onResult(transaction);
                }else{
                    fetchBinderTransactions(binderId,transactionId,callback);
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                // Errors are logged and passed on to callback.
                Log.e("ChatContract.Presenter", "queryBinder errorCode={},message={}", errorCode, msg);
                callback.onError(errorCode, msg);
            }
        });
    }

    @Override
    public void detachView() {
        // Disconnecting and nulling the service makes the next fetch build a new service with a
        // fresh listener.
        if (service != null) {
            service.disconnect();
            service = null;
        }
    }

    @Override
    public void destroy() {
       // Only the view is released. The service is cleared by detachView.
       view = null;
    }
}
