package app.binder;

public interface AppInteractor {
    /**
     * Update app statistics.
     *
     * @param appStats the app statistics
     * @param callback callbacks for the result
     */
    void updateAppStatistics2(String appStats, ResultCallback2<Boolean> callback);
}
