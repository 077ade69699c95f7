/*
 * Waits for the tracer's connection state to become CONNECTED by polling it every 200 ms on a
 * background thread, then reports the outcome and runs the caller's work only when connected.
 * waitForConnection wraps the poll in an AsyncTask that calls the constructor's listener with
 * onStart, then either onResult or onCancel; cancel() stops the most recent task.
 * checkConnectionWithProxy, and checkConnection with proxy waiting off, run a similar poll through
 * ThreadHelper, which can wait without using up tries while proxy authentication is pending.
 */
package app.helper;

import app.core2.ApplicationDelegate;
import app.update.TracerManager;

import android.os.AsyncTask;

import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import chat.session.CallbackTask;

import api.Remote.ApiClient.ConnectionState;

public class BizConnectionHelper {

    private int maxTries;
    private ConnectionCallback listener;

    /**
     * Holds only the latest task: each waitForConnection call replaces it, so cancel() cannot
     * reach earlier ones.
     */
    private AsyncTask<Void, Void, Void> task;

    public BizConnectionHelper(ConnectionCallback listener, int maxTries) {
        this.listener = listener;
        this.maxTries = maxTries;
    }

    /**
     * Clearing the field after cancelling makes a second cancel() a no-op; a cancelled AsyncTask
     * calls onCancelled instead of onPostExecute.
     */
    public void cancel() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    public interface ConnectionCallback {
        void onStart();

        void onResult(boolean isConnected);

        void onCancel();
    }


    public <T, K> void waitForConnection(CallbackTask<T, K> callback, T param) {
        task = new AsyncTask<Void, Void, Void>() {
            private int tryCount;

            @Override
            protected void onPreExecute() {
                Log.d("BizConnectionHelper", "onPreExecute: ");
                tryCount = 0;
                if (listener != null)
                    listener.onStart();
            }

            @Override
            protected Void doInBackground(Void... params) {
                Log.d("BizConnectionHelper", "doInBackground: ");
                while (true) {
                    // The first check happens at once, and each later one waits 200 ms first.
                    if (tryCount > 0) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            Log.e("BizConnectionHelper", "Interrupted");
                            // Restores the interrupt flag and stops polling so the interrupt is
                            // not lost. This is also how cancel(true) reaches a sleeping worker.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }

                    if (TracerManager.getTracer().getConnectionState() == ConnectionState.CONNECTED) {
                        Log.i("BizConnectionHelper", "doTry: success after tried {} times", tryCount);
                        break;
                    }

                    // Counts a failed check and stops at maxTries, so maxTries 3 checks the state
                    // three times over about 400 ms. With maxTries of zero or less the count would
                    // have to wrap around the int range first, so polling in effect goes on until
                    // connected or interrupted.
                    if (++tryCount == maxTries) {
                        Log.i("BizConnectionHelper", "doTry: reach to the max {} times", maxTries);
                        break;
                    }

                    Log.i("BizConnectionHelper", "doTry: already tried {} times", tryCount);

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                Log.d("BizConnectionHelper", "onPostExecute: ");
                // Reads the state again instead of using the loop's outcome, so a connection made
                // or lost after the last poll decides the result.
                if (TracerManager.getTracer().getConnectionState() != ConnectionState.CONNECTED) {
                    Log.d("BizConnectionHelper", "onPostExecute: connection disconnected");
                    if (listener != null)
                        listener.onResult(false);

                } else {
                    Log.d("BizConnectionHelper", "onPostExecute: connected");
                    // The callback runs before the listener hears true, so the listener is told
                    // only after that work has run.
                    if (callback != null) {
                        callback.run(param);
                    }
                    if (listener != null)
                        listener.onResult(true);
                }
            }


            @Override
            protected void onCancelled() {
                Log.d("BizConnectionHelper", "onCancelled: ");
                if (listener != null)
                    listener.onCancel();
            }
        };
        // Uses the shared thread pool, so this poll is not queued behind other AsyncTasks on the
        // default serial executor. The three nulls fill the unused Void parameters.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    public static void checkConnection(final Runnable runnable,
                                       final ConnectionCallback callback, final int maxTries) {
        checkConnectionWithProxy(false, runnable, callback, maxTries);
    }

    public static void checkConnectionWithProxy(final boolean isProxyEnabled,
                                                final Runnable runnable,
                                                final ConnectionCallback callback, final int maxTries) {
        ThreadHelper.executeBySingle(new ThreadHelper.Task<Boolean>() {

            // Starts at 1, so the condition tryCount <= maxTries allows exactly maxTries counted
            // checks, and still one check when maxTries is below 1.
            private int tryCount = 1;

            @Override
            public Boolean doInBackground() throws Throwable {
                //try up to maxTries times, waiting 200ms between tries,
                //and quit once connected; a try spent while the proxy
                //is being processed is not counted
                boolean isConnected;
                do {
                    if (tryCount > 1) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            Log.e("BizConnectionHelper", "Interrupted !");
                            // The flag stays set and the loop goes on, so every later sleep throws
                            // at once and the remaining tries run without the 200 ms wait.
                            Thread.currentThread().interrupt();
                        }
                    }

                    isConnected = TracerManager.getTracer().getConnectionState() == ConnectionState.CONNECTED;
                    Log.v("BizConnectionHelper", "isConnected={}, isProxyEnabled={}",
                            isConnected, isProxyEnabled);
                    if (!isConnected && isProxyEnabled) {
                        boolean isProcessingProxy = ApplicationDelegate.getInstance().isProxyAuthNeeded();
                        Log.v("BizConnectionHelper", "isProcessingProxy={}", isProcessingProxy);
                        if (isProcessingProxy) {
                            Log.v("BizConnectionHelper", "try count={}", tryCount);
                            // In a do-while, continue jumps straight to the condition. tryCount is
                            // unchanged and isConnected is false, so the loop repeats, with no
                            // limit while proxy authentication stays pending.
                            continue;
                        }
                    }
                    Log.v("BizConnectionHelper", "try count={}", tryCount);
                    ++tryCount;
                } while (!isConnected && tryCount <= maxTries);
                return isConnected;
            }

            @Override
            public void onSuccess(Boolean isConnected) {
                Log.d("BizConnectionHelper", "onSuccess() isConnected={}", isConnected);
                // A false result goes only to the callback. When connected, the runnable runs and
                // then the callback gets true, both inside the runnable null check.
                if (!isConnected) {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                } else {
                    if (runnable != null) {
                        runnable.run();
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    }
                }
            }

            @Override
            public void onFail(Throwable tr) {
                Log.e("BizConnectionHelper", "onFail");
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        }, 5);
    }
}
