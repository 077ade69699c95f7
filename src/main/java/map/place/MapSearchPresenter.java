/*
 * Calls the place controller makes to drive the map search screen: listing places and results,
 * toggling progress, setting and labelling the selection, and confirming it.
 */
package map.place;

import app.model.UserBinder;
import app.mvp.Presenter;

import java.util.ArrayList;

public interface MapSearchPresenter extends Presenter<MapSearchView, UserBinder> {

    void ensureFloatView();

    void clearPlaces();

    void hideFloatingView();

    void showPlaces(ArrayList<Place2> places);

    void setPlacePaths(String originalPath, String thumbnailPath);

    void showSearchResults(ArrayList<Place2> places);

    void setSelectedPlace(Place2 place, boolean updateLabel, boolean isCurrentLocation);

    void setSuggestionAdapter(PlaceAdapter adapter);

    void setPoiListVisible(boolean visible);

    void onPlaceConfirmed();

    void updateAddressLabel();
}
