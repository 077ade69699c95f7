package pin.presenter;

import map.place.MapSearchFragment;
import map.place.MapSearchPresenter;
import map.place.Place2;

import app.mvp.FragmentLifecycle;

import app.binder.ResultCallback2;

import android.content.Context;

/**
 * Presenter for pinning map search results; its lifecycle is bound to a MapSearchPresenter and
 * MapSearchFragment pair.
 */
public interface PinPresenter extends FragmentLifecycle<MapSearchPresenter, MapSearchFragment> {
    void setUnreadCount(int count);

    void openPicker(Context ctx, ResultCallback2<Place2> result);

    void onPinRemoved(Place2 place);

    void refresh();

    void pin(MapSearchFragment fg);

    void reset();

    void clear();

    void unpin(MapSearchFragment fg);

    void bookmark(MapSearchFragment fg);

    void setBinderId(String id);
}
