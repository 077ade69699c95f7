/*
 * Declares the presenter for a DashboardView: loading, empty, error and no-permission states,
 * refreshing and removing boards, dismissing, and showing a member's role.
 */
package app.actionitem;

import app.mvp.Presenter;
import app.model.UserBinder;
import app.model.UserRelation;

import com.belrazo.mepsdk.dashboard.DashboardView;

public interface DashboardPresenter extends Presenter<DashboardView, Void> {
    void showLoading();

    void hideLoading();

    void showEmpty();

    void showError();

    void refreshBoards();

    void onBoardRemoved(UserBinder userBinder);

    void dismiss();

    void showMemberRole(UserBinder userBinder, UserRelation userRelation);

    void showNoPermission();
}
