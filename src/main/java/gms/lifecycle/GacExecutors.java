/*
 * Holds one executor service, built once when the class initialises, with threads from a factory
 * named "GAC_Executor", and returns that same instance to every caller.
 */
package gms.lifecycle;

import java.util.concurrent.ExecutorService;

import gmsexecutors.ExecutorProvider;
import gmsthreads.NamedThreadFactory;

public final class GacExecutors {
    public static ExecutorService getExecutor() {
        return executor;
    }

    private static final ExecutorService executor = ExecutorProvider.getInstance().newExecutor(2, new NamedThreadFactory("GAC_Executor"), 2);
}
