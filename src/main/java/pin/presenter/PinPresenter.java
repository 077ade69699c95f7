/*
 * Lifecycle-bound contract between MapSearchPresenter and MapSearchFragment for place search. It
 * covers searching, choosing a suggestion by index or through a picker callback, requesting the
 * current location and saving a place. The fragment is passed to its start, pause and stop hooks.
 */
package pin.presenter;

import map.place.MapSearchFragment;
import map.place.MapSearchPresenter;
import map.place.Place2;

import app.mvp.FragmentLifecycle;

import app.binder.ResultCallback2;

import android.content.Context;

public interface PinPresenter extends FragmentLifecycle<MapSearchPresenter, MapSearchFragment> {
    void selectSuggestion(int index);

    void openPicker(Context ctx, ResultCallback2<Place2> result);

    void onPlaceSelected(Place2 place);

    void refresh();

    void onPause(MapSearchFragment fg);

    void savePlace();

    void requestCurrentLocation();

    void onStop(MapSearchFragment fg);

    void onStart(MapSearchFragment fg);

    void searchPlaces(String query);
}
