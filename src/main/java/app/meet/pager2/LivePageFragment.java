/*
 * Shows one page of the meeting pager. For page type 80 it builds a container view and hands it to
 * the meeting session's screen-share provider; every other type comes from the shared page view
 * factory. The provider gets its view in createPageView and loses it in onDestroyView, which also
 * clears the container and drops both references. Position comments are switched off as soon as
 * the view exists.
 */
package app.meet.pager2;

import android.os.Bundle;
import android.view.View;

import app.model.BinderPage;
import app.model.EntityBase;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.PageView;
import com.belrazo.binder.ui.page.PageViewFactoryHolder;
import com.belrazo.binder.ui.pager.PageEntityParcel;
import com.belrazo.meetsdk.screenshare.PageContainerView;
import com.belrazo.meetsdk.screenshare.ScreenShareProvider;
import com.belrazo.util.Log;
import meet.session.SessionManager;

public class LivePageFragment extends PageFragment {

    private final static String TAG13 = "LivePageFragment";
    private PageContainerView screenShareView;
    private ScreenShareProvider screenShareProvider;

    /**
     * The position is always stored under "position", but an "entity" parcel with id and object id
     * is added only for a BinderPage, so any other EntityBase yields a fragment with no "entity"
     * argument.
     */
    public static LivePageFragment newInstance2(EntityBase page, int page2) {
        LivePageFragment pageFragment = new LivePageFragment();
        Bundle args = new Bundle();
        args.putInt("position", page2);

        if (page instanceof BinderPage) {
            PageEntityParcel entity = new PageEntityParcel();
            entity.setId(page.getId());
            entity.setObjectId(page.getObjectId());
            args.putParcelable("entity", entity);
        }
        pageFragment.setArguments(args);
        return pageFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resumeScreenShare();
        setPositionCommentEnable(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG13, "onDestroyView mScreenShareProvider=" + screenShareProvider);
        // The provider's view is set to null before the reference is dropped, so the provider
        // stops pointing at a container that belonged to the destroyed view.
        if (screenShareProvider != null) {
            screenShareProvider.setView(null);
            screenShareProvider = null;
        }

        if (screenShareView != null) {
            screenShareView.clearAttendeeView();
            screenShareView = null;
        }

    }


    private void resumeScreenShare() {
        // Does nothing unless the fragment is visible to the user and a container view is held.
        if (!getUserVisibleHint() || screenShareView == null) return;
        screenShareView.undo();
    }

    @Override
    public void setPositionCommentEnable(boolean enable) {
        // The argument is ignored and false is always passed on, so position comments stay off
        // whatever the caller asks for.
        if (pageContainer != null) pageContainer.setPositionCommentEnable(false);
    }


    @Override
    protected PageView createPageView(int type) {
        // Type 80 is the screen-share page; every other type comes from the shared factory
        if (type != 80) {
            return PageViewFactoryHolder.getFactory().createPageView(getContext(), type);
        } else {
            PageContainerView containerView = new PageContainerView(getContext());
            // The container is attached only when a meet session exists and it returns a provider;
            // otherwise the container is returned with no provider holding it.
            if (SessionManager.getInstance().getMeetSession() != null) {
                screenShareProvider = SessionManager.getInstance().getMeetSession().getScreenShareProvider();
                if (screenShareProvider != null) {
                    screenShareProvider.setView(containerView);
                }
            }
            return containerView;
        }
    }

}
