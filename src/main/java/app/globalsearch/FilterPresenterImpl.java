/*
 * Relays contact selections from the event bus to the attached FilterView. attachView stores the
 * view and registers for events. destroy clears the view and unregisters. detachView does nothing,
 * so events keep reaching the view until destroy is called.
 */
package app.globalsearch;

import com.belrazo.binder.ui.meet.EventBusHelper;
import app.events2.Payload;

import app.feed.model.ContactInfo;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class FilterPresenterImpl implements FilterPresenter {
    private FilterView view;

    @Override
    public void setData(Void v) {
    }

    @Override
    public void attachView(FilterView view) {
        this.view = view;
        EventBusHelper.register(this);
    }

    @Override
    public void detachView() {
    }

    @Override
    public void destroy() {
        view = null;
        EventBusHelper.unregister(this);
    }

    @Subscribe
    public void onSubscribeEvent(Payload payload) {
        switch (payload.getType()) {
            // events carrying the contacts picked for the shared-by filter
            case 207:
            case 208:
                // The cast is unchecked, so the payload data for these types must be a List of
                // ContactInfo; the view is null after destroy.
                List<ContactInfo> sharedByList = (List<ContactInfo>) payload.getData();
                if (view != null) {
                    view.onSharedByUsersChanged(sharedByList);
                }
                break;
        }
    }
}
