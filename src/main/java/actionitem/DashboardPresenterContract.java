package actionitem;

import app.model.UserBinder;
import app.model.UserRelation;
import app.mvp.Presenter;

import com.belrazo.mepsdk.dashboard.DashboardView;

/**
 * What the dashboard screen asks of its presenter: start and stop live updates (the refresh timer
 * and the connection status), the meetings it shows, and retrying pending transactions.
 */
public interface DashboardPresenterContract extends Presenter<DashboardView, Void> {

    void startTimer();

    void stopTimer();

    void updateFeedGroups();

    void startScheduledMeet(UserBinder meet);

    void startAudioCall(UserBinder meet, UserRelation relation);

    void refreshOngoingMeets();

    void processPending();

    void registerConnectionStatus();

    void unregisterConnectionStatus();
}
