/*
 * Presents a binder's pending member requests to an InviteListView. initWithBinder creates the
 * feed interactor for a board built from the binder's id, registers this as its feed listener and
 * joins the event bus. attachView then subscribes to pending invites and fills the view. Listener
 * callbacks forward created and deleted feeds to the view, and approve and deny set status 20 or
 * 30, only logging the result. initWithBinder must precede attachView, approve and deny; before
 * it, and after detachView, those calls do nothing.
 */
package com.belrazo.binder.ui.chat;

import app.binder.BinderFeedInteractor;
import app.binder.BinderFeedsInteractor;
import app.binder.ResultCallback2;

import app.events2.EventBus;
import app.events2.Payload;

import app.model.Board;
import app.model.BoardUserGroup;
import app.model.Feed2;
import app.model.UserBinder;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ChatInvitePresenter implements MemberRequestsPresenter, BinderFeedInteractor.FeedListener {
    private static final String TAG = "q1";
    private BinderFeedInteractor inviteService;
    private Board binder;
    private InviteListView view;

    @Override
    public void onFeedsDeleted(List<Feed2> requests) {
        if (view != null) {
            view.showRequests(requests);
        }
    }

    @Override
    public void onTooManyFeeds() {

    }

    @Override
    public void denyAll(List<Feed2> requests) {
        Log.i(TAG, "denyAllRequests()");
        if (null != requests) {
            for (Feed2 feed: requests) {
                deny(feed);
            }
        }
    }

    @Override
    public void onFeedsUpdated(List<Feed2> allRequests) {

    }

    @Override
    public void detachView() {
        Log.i(TAG, "cleanup()");
        if (inviteService != null) {
            inviteService.cleanup();
        }
        // Clearing the interactor makes later approve, deny and attachView calls do nothing.
        inviteService = null;
        EventBus.unregister(this);
    }

    @Override
    public void destroy() {
        // Drops only the view; the interactor and the bus subscription stay until detachView.
        // Callbacks arriving later skip the view through their null checks.
        view = null;
    }

    @Override
    public void deny(Feed2 feed) {
        if (inviteService != null && feed != null) {
            // Status 30 denies the request; the outcome is only logged and the view is not changed
            // here.
            inviteService.setFeedStatus(feed, 30, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void object) {
                    Log.i(TAG, "denyInviteRequest(), completed.");
                }

                @Override
                public void onError(int code, String message) {
                    Log.i(TAG, "denyInviteRequest(), errorCode={}, message={}", code, message);
                }
            });
        }
    }

    @Override
    public void approveAll(List<Feed2> requests) {
        Log.i(TAG, "approveAllRequests()");
        if (null != requests) {
            for (Feed2 feed : requests) {
                approve(feed);
            }
        }
    }

    @Override
    public Board getBinder() {
        return binder;
    }

    @Override
    public void approve(Feed2 feed) {
        if (inviteService != null && feed != null) {
            // Status 20 approves the request; as with deny, the view is only updated through the
            // listener callbacks.
            inviteService.setFeedStatus(feed, 20, new ResultCallback2<Void>() {
                @Override
                public void onResult(Void object) {
                    Log.i(TAG, "approveInviteRequest(), completed.");
                }

                @Override
                public void onError(int code, String message) {
                    Log.i(TAG, "approveInviteRequest(), errorCode={}, message={}", code, message);
                }
            });
        }
    }

    @Subscribe
    public void subscribeEvents(Payload payload) {
        // For type 153 the target is cast to BoardUserGroup, which throws if it is another type.
        // The view closes when the group is neither an owner delegate nor has inherited access.
        if (payload.getType() == 153) {
            BoardUserGroup group = (BoardUserGroup) payload.getTarget();
            if(group != null && !group.isOwnerDelegate() && !group.isInheritedAccess()) {
                if(this.view != null) {
                    this.view.close();
                }
            }
        }
    }

    @Override
    public void onFeedsCreated(List<Feed2> invites) {
        if (view != null) {
            view.addItems(invites);
        }
    }

    @Override
    public void initWithBinder(UserBinderVO userBinderVO) {
        inviteService = new BinderFeedsInteractor();
        UserBinder userBinder = userBinderVO.toUserBinder();
        // The board carries only the object id, and getBinder returns this same partial board.
        binder = new Board();
        binder.setObjectId(userBinder.getBoardId());
        inviteService.attach(binder, this);
        EventBus.register(this);
    }

    @Override
    public void attachView(InviteListView view) {
        this.view = view;
        if (inviteService != null) {
            inviteService.subscribePendingInvites(new ResultCallback2<Collection<Feed2>>() {
                @Override
                public void onResult(Collection<Feed2> pendingInvites) {
                    Log.i(TAG, "subscribePendingInvites(), completed");
                    // Reads the presenter's current view, so a view dropped by destroy before the
                    // result arrives is not touched; the collection is copied into a new list.
                    if (ChatInvitePresenter.this.view != null && pendingInvites != null) {
                        ChatInvitePresenter.this.view.setListItems(new ArrayList<Feed2>(pendingInvites));
                    }
                }

                @Override
                public void onError(int code, String s) {
                    Log.e(TAG, "subscribePendingInvites(), errorCode={}, message={}", code, s);
                }
            });
        }
    }

}
