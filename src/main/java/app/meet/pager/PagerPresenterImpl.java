/*
 * Presenter of the meeting pager: it fills the pager view with the meeting's participants and
 * keeps the view focused on the page currently shared in the meeting. Initialization takes the
 * binder, folder and item from the arguments. If a meet session exists, it then registers as that
 * session's roster listener and switches focus to the session's current page. It also subscribes
 * once to the binder's sharing events. Attaching a view shows loading, then loads the list and
 * focus synchronously, and cleanup ends the event subscription.
 */
package app.meet.pager;

import app.binder.MeetSession;
import app.binder.ResultCallback2;
import app.binder.SessionEventSubscriber;
import app.model.BinderPage;
import app.model.EntityBase;
import app.model.File2;
import app.update.TracerManager;
import com.belrazo.binder.ui.pager.CorePagerPresenterImpl;
import com.belrazo.binder.ui.pager.PagerArguments;
import com.belrazo.binder.ui.pager.PagerView;
import com.belrazo.util.Log;
import meet.session.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class PagerPresenterImpl extends CorePagerPresenterImpl implements MeetSession.RosterListener
{
    static final String TAG = "MeetPagerPresenterImpl";
    //接收文档分享
    private SessionEventSubscriber sharingSession;
    private MeetSession pageSource2;

    @Override
    public void cleanup() {
        Log.d(TAG, "cleanup");
        super.cleanup();
        // Nulling the subscriber lets a later initialize build and subscribe a fresh one.
        if(sharingSession != null){
            sharingSession.cleanup();
            sharingSession = null;
        }
    }

    @Override
    public void initialize(PagerArguments value) {
        Log.d(TAG, "MeetPagerPresenterImpl->initialize value=" + value + " MeetPagerPresenterImpl");
        binder = value.getBinder();
        // A null binder or binder id stops initialization here, so folder, focus, roster
        // registration and the event subscription are all left unset.
        if(binder == null || binder.getObjectId() == null){
            Log.e(TAG, "MeetPagerPresenterImpl->initialize binderId is null!");
            return;
        }
        folder = value.getFolder();
        focusedItem = value.getItem();
        if (SessionManager.getInstance().getMeetSession() != null) {
            pageSource2 = SessionManager.getInstance().getMeetSession().getSession();
            pageSource2.addRosterListener(this);
            // The shared page replaces the item passed in the arguments whenever a meet session
            // exists.
            focusedItem = pageSource2.getCurrentPage();
        }
        // Created only once: repeated initialize calls reuse the existing subscription, which
        // keeps the binder id it was built with until cleanup nulls it.
        if(sharingSession == null){
            sharingSession = new SessionEventSubscriber(TracerManager.getTracer(), binder.getObjectId());
            sharingSession.setDocumentShareListener(new SessionEventSubscriber.PageSharingListener() {
                @Override
                public void onPageSharingSwitched() {
                    Log.d(TAG, "onPageSharingSwitched MeetPagerPresenterImpl");
                    // Without a meet session present during initialize there is no shared page to follow.
                    if (pageSource2 == null) {
                        return;
                    }
                    focusedItem = pageSource2.getCurrentPage();
                    // The view may not be attached yet, or the session may have no current page;
                    // either case skips the focus.
                    if (view != null && focusedItem != null) {
                        view.focusItem(focusedItem);
                    }
                }

                @Override
                public void onPageSharingStopped() {

                }

                @Override
                public void onLaserMoved(String uid, long pageId, long x) {

                }

                @Override
                public void onLaserCleared(String uid) {

                }

                @Override
                public void onVideoStatusUpdated(String uid, int status, long pageId) {

                }
            });
            sharingSession.subscribeEvents();
        }
    }

    @Override
    public void attachView(PagerView v) {
        Log.d(TAG, "onViewCreate");
        view = v;
        view.showLoading();
        reload3();
    }

    @Override
    public void pause() {
    }

    @Override
    public void reload2(final ResultCallback2<List<EntityBase>> callback) {
        Log.d(TAG, "reload");
        // With no meet session the callback receives an empty list.
        if (pageSource2 != null) {
            // The callback runs synchronously on the caller's thread, and this method never
            // reaches onError.
            callback.onResult(pageSource2.getParticipants());
        } else {
            callback.onResult(new ArrayList<EntityBase>());
        }
    }



    public void reload3() {
        reload2(new ResultCallback2<List<EntityBase>>() {
            @Override
            public void onResult(List<EntityBase> result) {
                // Uses view without a null check; from attachView this holds because the callback
                // runs synchronously after the view is assigned.
                view.setListItems(result);
                Log.d(TAG, "reload() mOpenedPage=" + focusedItem);
                view.focusItem(focusedItem);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "reload errorCode={},message={}", errorCode, errorMsg);
            }
        });
    }

    @Override
    public void onPagesLoaded(List<BinderPage> list) {
        // The received list is used only for its size in the log; the view is handed null rather
        // than the pages.
        Log.d(TAG, "onPageDeleted page=" + list.size());
        if (view != null) {
            view.showItems(null);
        }
    }

    @Override
    public void onPageSelected(File2 file2) {
        Log.d(TAG, "onFileCreated");
    }

    @Override
    public void onPageChanged(File2 file2) {

    }

    @Override
    public void onPageRemoved(File2 file2) {
        Log.d(TAG, "onFileUpdated");
    }

    @Override
    public void onPageAdded(File2 file2) {
        Log.d(TAG, "onFileDeleted");
    }

    @Override
    public void onPagesUpdated2(List<BinderPage> list) {
        Log.d(TAG, "onPageCreated page=" + list.size());
        if (view != null) {
            view.replaceItems(null);
        }
    }
}
