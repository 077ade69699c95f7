package gms.lifecycle;

import com.google.android.gms.common.api.Status;

import gmstasks.TaskCompletionSource;
import gmsutil.ApiExceptionUtil;

/**
 * Helper class for setting result or exception on {@link TaskCompletionSource} based on {@link Status}.
 */
public class TaskCompletionHelper {

    /**
     * Completes the source exactly once: with the result when the status check passes, otherwise
     * with an exception built from the status.
     */
    public static <ResultT> void setResultOrException(Status status,
                                                      ResultT result,
                                                      TaskCompletionSource<ResultT> completionSource) {
        // When this check fails, result is ignored, so it may be null.
        if (status.o()) {
            completionSource.setResult(result);
        } else {
            completionSource.setException(ApiExceptionUtil.fromStatus(status));
        }
    }
}
