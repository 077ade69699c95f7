package com.belrazo.binder.ui.chat;

import java.util.List;

import app.model.Board;
import app.model.Feed2;
import com.belrazo.binder.ui.vo.UserBinderVO;

/**
 * The requests to join a binder (feeds of pending join requests): lists them for the view and
 * approves or denies them.
 */
public interface MemberRequestsPresenter {
    /** Binds the presenter to the binder; runs before attachView. */
    void initWithBinder(UserBinderVO userBinderVO);

    /** Starts listing the pending requests into the view. */
    void attachView(InviteListView view);

    void detachView();

    void destroy();

    Board getBinder();

    void approve(Feed2 request);

    void deny(Feed2 request);

    void approveAll(List<Feed2> requests);

    void denyAll(List<Feed2> requests);
}
