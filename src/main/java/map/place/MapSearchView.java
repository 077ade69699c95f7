/*
 * Callbacks MapSearchFragment implements so the presenter can fill lists and suggestions, set and
 * label the selection, store image paths and confirm.
 */
package map.place;

import app.mvp.MxView;

import java.util.ArrayList;

public interface MapSearchView extends MxView {
    void setPlacePaths(String originalPath, String thumbnailPath);

    void setSuggestionAdapter(PlaceAdapter adapter);

    void setSelectedPlace(Place2 place, boolean updateLabel, boolean isCurrentLocation);

    void showSearchResults(ArrayList<Place2> places);

    void showPlaces(ArrayList<Place2> places);

    void clearPlaces();

    void setPoiListVisible(boolean visible);

    void updateAddressLabel();

    void onPlaceConfirmed();
}
