/*
 * Relays each MapSearchPresenter call unchanged to the attached MapSearchView. A call is dropped
 * while no view is attached, so the controller can call in before MapSearchFragment attaches
 * itself at the end of onViewCreated.
 */
package map.place;

import app.model.UserBinder;
import app.mvp.BasePresenter;

import java.util.ArrayList;

public class MapSearchPresenterImpl extends BasePresenter<MapSearchView, UserBinder> implements MapSearchPresenter {

    @Override
    public void setPoiListVisible(boolean visible) {
        if (view != null) {
            view.setPoiListVisible(visible);
        }
    }

    @Override
    public void setData(UserBinder data) {
    }

    @Override
    public void attachView(MapSearchView v) {
        super.attachView(v);
        // Assigns the inherited view field directly after super; every relay method below reads
        // and null-checks that field.
        this.view = v;
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    @Override
    public void ensureFloatView() {
        if (view != null) {
            view.ensureFloatView();
        }
    }

    @Override
    public void clearPlaces() {
        if (view != null) {
            view.clearPlaces();
        }
    }

    @Override
    public void hideFloatingView() {
        if (view != null) {
            view.hideFloatingView();
        }
    }

    @Override
    public void showPlaces(ArrayList<Place2> places) {
        if (view != null) {
            view.showPlaces(places);
        }
    }

    @Override
    public void setPlacePaths(String originalPath, String thumbnailPath) {
        if (view != null) {
            view.setPlacePaths(originalPath, thumbnailPath);
        }
    }

    @Override
    public void showSearchResults(ArrayList<Place2> places) {
        if (view != null) {
            view.showSearchResults(places);
        }
    }

    @Override
    public void setSelectedPlace(Place2 place, boolean updateLabel, boolean isCurrentLocation) {
        if (view != null) {
            view.setSelectedPlace(place, updateLabel, isCurrentLocation);
        }
    }

    @Override
    public void setSuggestionAdapter(PlaceAdapter adapter) {
        if (view != null) {
            view.setSuggestionAdapter(adapter);
        }
    }

    @Override
    public void onPlaceConfirmed() {
        if (view != null) {
            view.onPlaceConfirmed();
        }
    }

    @Override
    public void updateAddressLabel() {
        if (view != null) {
            view.updateAddressLabel();
        }
    }
}
