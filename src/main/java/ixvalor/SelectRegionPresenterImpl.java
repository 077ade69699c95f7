/*
 * Feeds the region picker: on attach it passes LiveMeetManager's telephony numbers to the view
 * unfiltered. setData and detachView do nothing, and destroy only clears the view reference.
 */
package ixvalor;

import com.belrazo.binder.ui.meet.LiveMeetManager;

public class SelectRegionPresenterImpl implements SelectRegionPresenter {
    private SelectRegionView view;

    public SelectRegionPresenterImpl() {
    }

    @Override
    public void detachView() {

    }

    @Override
    public void destroy() {
        view = null;
    }

    @Override
    public void setData(Void aVoid) {

    }

    @Override
    public void attachView(SelectRegionView view) {
        this.view = view;

        this.view.setListItems(LiveMeetManager.getInstance().getTelephonyNumbers());
    }
}
