/*
 * Lets the user pick a place on a map screen and returns it to the calling activity as a result.
 * In onCreate it takes a PinPresenter from ApplicationDelegate's push provider, links it to a new
 * MapSearchPresenterImpl, and passes each lifecycle callback it overrides, and each user action,
 * on to that controller. The presenter answers through the MapSearchView methods here: it fills
 * the lists, sets the selection and confirms it. One ListView serves two modes by swapping its
 * adapter. Map mode shows the toolbar, the map layout and placeAdapter; search mode hides both and
 * shows searchResultAdapter. The labels, row taps and the final result all read the shared
 * selection in currentPlace.
 */
package map.place;

import app.core2.ApplicationDelegate;
import app.core2.DataSourceHolder;
import app.image.ImePadding;
import app.mvp.MxActivity;
import app.mvp.MxPresenterFragment;

import pin.presenter.PinPresenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.ArrayList;

/**
 * Implements MxActivity.BackPressHandler so that a back press can leave search mode before the
 * activity acts on it; see handleBackPress.
 */
public class MapSearchFragment extends MxPresenterFragment<MapSearchPresenter> implements MapSearchView, View.OnClickListener, MxActivity.BackPressHandler {
    private static final String TAG = "h";

    private Toolbar toolbar;
    private Drawable currentLocationIcon;
    public Drawable pinIcon;
    private PlaceListAdapter placeAdapter;
    private ImageButton myLocationButton;

    private PinPresenter placeSearchController;
    private RelativeLayout mapViewLayout;
    private ListView poiList;

    public TextView selectedAddressView;
    public AutoCompleteTextView searchInput;
    public PlaceListAdapter searchResultAdapter;
    public ProgressBar progressBar;

    /**
     * Starts as an empty Place2, so updateAddressLabel shows the this-location text until
     * something is chosen. setSelectedPlace can replace it with whatever the presenter passes,
     * which is why setPlacePaths and onPlaceConfirmed check it for null.
     */
    public Place2 currentPlace = new Place2();

    /**
     * Attached to searchInput's drop-down, so position indexes the adapter given to
     * setSuggestionAdapter, not poiList.
     */
    private AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> {
        onSuggestionClicked(parent, view, position, id);
    };

    private void onSuggestionClicked(AdapterView<?> parent, View view, int position, long id) {
        selectSuggestion(position);
    }

    private void onSaveMenuClicked(View v) {
        confirmSelection();
    }

    private void onNavigateUpClicked(View v) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Consumes only the IME search action. A non-empty query is sent to the controller, and an
     * empty one just hides the loading indicator. Other actions return false and fall through to
     * the editor's default handling.
     */
    private boolean onSearchAction(TextView view, int actionId, KeyEvent event) {
        boolean handled = false;

        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String query = searchInput.getText().toString();
            if (!TextUtils.isEmpty(query)) {
                searchPlaces(query);
            } else {
                progressBar.setVisibility(View.GONE);
            }
            handled = true;
        }
        return handled;
    }

    private void onPoiItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "onItemClick position:" + position);

        if (placeSearchController != null) {
            placeSearchController.refresh();
        }

        // Toolbar visibility serves as the mode flag, because setSearchMode hides the toolbar
        // exactly when poiList holds searchResultAdapter. The tapped position is therefore looked
        // up in whichever adapter is on screen.
        if (this.toolbar.isShown()) {
            placeAdapter.selectedPosition = position;
            placeAdapter.notifyDataSetChanged();
            currentPlace = placeAdapter.getItem(position);
            notifyPlaceSelected(currentPlace);
            updateAddressLabel();
        } else {
            currentPlace = searchResultAdapter.getItem(position);
            // A search result with no address keeps it missing.
            if (currentPlace.getAddress() != null) {
                currentPlace.setAddress(currentPlace.getAddress().trim());
            }
            notifyPlaceSelected(currentPlace);
            updateAddressLabel();
            // Must come after currentPlace is read from searchResultAdapter, because leaving
            // search mode clears that adapter.
            setSearchMode(false);
        }
    }

    private void onMyLocationClicked(View v) {
        // The label switches to the current-location text and icon before the controller is asked
        // for the location.
        selectedAddressView.setText(getString(R.string.current_location));
        selectedAddressView.setCompoundDrawables(currentLocationIcon,
                null, null, null);
        requestCurrentLocation();
    }

    private void confirmSelection() {
        savePlace();
    }

    @Override
    public void setPoiListVisible(boolean visible) {
        if (visible) {
            poiList.setVisibility(View.VISIBLE);
            myLocationButton.setVisibility(View.VISIBLE);
        } else {
            poiList.setVisibility(View.GONE);
            myLocationButton.setVisibility(View.GONE);
        }
    }

    public void searchPlaces(String query) {
        if (placeSearchController != null) {
            placeSearchController.searchPlaces(query);
        }
    }

    public void showCurrentLocationLabel() {
        if (selectedAddressView != null) {
            selectedAddressView.setText(getString(R.string.current_location));
            selectedAddressView.setCompoundDrawables(currentLocationIcon, null, null, null);
        }
    }

    /**
     * Requires onViewCreated to have run, since poiList, searchInput, searchResultAdapter and
     * progressBar are used without checks. Leaving search mode also empties the query, hides the
     * keyboard and clears old results, so the next search starts blank.
     */
    public void setSearchMode(boolean searchMode) {
        if (searchMode) {
            if (toolbar != null) {
                toolbar.setVisibility(View.GONE);
            }
            if (mapViewLayout != null) {
                mapViewLayout.setVisibility(View.GONE);
            }
            poiList.setAdapter(searchResultAdapter);
            progressBar.setVisibility(View.GONE);
        } else {
            if (toolbar != null) {
                toolbar.setVisibility(View.VISIBLE);
            }
            if (mapViewLayout != null) {
                mapViewLayout.setVisibility(View.VISIBLE);
            }
            poiList.setAdapter(placeAdapter);
            searchInput.setText("");
            AndroidUtils.hideSoftKeyboard2(getActivity(), searchInput);
            searchResultAdapter.clear();
            progressBar.setVisibility(View.GONE);
        }
    }

    public void showSelectedLocationLabel() {
        if (selectedAddressView != null) {
            selectedAddressView.setText(getString(R.string.this_location));
            selectedAddressView.setCompoundDrawables(pinIcon, null, null, null);
        }
    }

    /**
     * Shows the loading indicator; hideFloatingView hides it. Both ignore calls that arrive before
     * progressBar has been looked up.
     */
    @Override
    public void ensureFloatView() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void clearPlaces() {
        if (placeAdapter == null) {
            return;
        }
        placeAdapter.selectedPosition = 0;
        placeAdapter.clear();
    }

    @Override
    public void hideFloatingView() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the nearby places rather than appending, and resets the highlighted row to the
     * first. Calls are ignored before onViewCreated creates placeAdapter.
     */
    @Override
    public void showPlaces(ArrayList<Place2> places) {
        if (placeAdapter == null) {
            return;
        }
        placeAdapter.selectedPosition = 0;
        placeAdapter.clear();
        placeAdapter.addAll(places);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (placeSearchController != null) {
            placeSearchController.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.et_map_search) {
            setSearchMode(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter exists before any view, so the controller can receive it in its own
        // onCreate; the view is attached to it later, in onViewCreated. If getPushProvider returns
        // null, placeSearchController stays null and every method that forwards to it does
        // nothing.
        presenter = new MapSearchPresenterImpl();
        presenter.setData(null);
        DataSourceHolder holder = ApplicationDelegate.getInstance().getPushProvider();
        if (holder != null) {
            placeSearchController = holder.getDataSource();
            placeSearchController.attachPresenter(presenter);
            placeSearchController.onCreate(this, savedInstanceState);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Save is a button inside the menu item's action view, so its click listener starts the
        // save, not onOptionsItemSelected. The menu is created only after setHasOptionsMenu(true),
        // which onViewCreated calls only when a support action bar exists.
        inflater.inflate(R.menu.menu_filled_button, menu);
        MenuItem item = menu.findItem(R.id.menu_item_btn);
        View v = item.getActionView();
        Button btn = v.findViewById(R.id.btn_menu);
        btn.setText(R.string.Save);
        btn.setOnClickListener((view) -> {
            onSaveMenuClicked(view);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in the inherited rootView field, which onViewCreated reads to add IME padding.
        rootView = inflater.inflate(R.layout.fragment_map, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (placeSearchController != null) {
            placeSearchController.onDestroy(this);
        }

        super.onDestroy();
    }

    /**
     * Pause, stop, destroy and resume reach the controller before the fragment's super call; start
     * reaches it after super.
     */
    @Override
    public void onPause() {
        if (placeSearchController != null) {
            placeSearchController.onPause(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (placeSearchController != null) {
            placeSearchController.onResume(this);
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (placeSearchController != null) {
            placeSearchController.onStart(this);
        }
    }

    @Override
    public void onStop() {
        if (placeSearchController != null) {
            placeSearchController.onStop(this);
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImePadding.padTopForIme(rootView.findViewById(R.id.app_bar_layout));
        ImePadding.padBottomForIme(rootView);

        // With no activity the toolbar stays null, and setSearchMode checks for that.
        AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
        if (parentActivity != null) {
            toolbar = view.findViewById(R.id.toolbar_map);

            parentActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = parentActivity.getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }

            toolbar.setNavigationOnClickListener((v) -> {
                onNavigateUpClicked(v);
            });

        }

        if (placeSearchController != null) {
            placeSearchController.onViewCreated(this, view, savedInstanceState);
        }

        // setCompoundDrawables draws each icon at its own bounds, so both icons are given their
        // minimum size here. Without bounds they would not appear in the label.
        currentLocationIcon = getResources().getDrawable(R.drawable.location_current_position);
        currentLocationIcon.setBounds(0, 0, currentLocationIcon.getMinimumWidth(),
                currentLocationIcon.getMinimumHeight());
        pinIcon = getResources().getDrawable(R.drawable.location_pin_2);
        pinIcon.setBounds(0, 0, pinIcon.getMinimumWidth(),
                pinIcon.getMinimumHeight());

        selectedAddressView = view
                .findViewById(R.id.tv_map_select_address);
        selectedAddressView.setText(getString(R.string.current_location));

        mapViewLayout = view.findViewById(R.id.rl_map_view_layout);
        searchInput = view.findViewById(R.id.et_map_search);
        // Tapping the field enters search mode through onClick.
        searchInput.setOnClickListener(this);
        searchInput
                .setOnEditorActionListener((v, actionId, event) -> {
                    return onSearchAction(v, actionId, event);
                });
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the query, including the setText("") in setSearchMode, hides the
                // loading indicator.
                if (s.toString().length() == 0) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        });
        searchInput.setOnItemClickListener(itemClickListener);
        // Created now but attached to poiList only in search mode.
        searchResultAdapter = new PlaceListAdapter(getActivity());

        poiList = view.findViewById(R.id.map_poi_list);
        progressBar = view.findViewById(R.id.map_progress_loading);

        placeAdapter = new PlaceListAdapter(getActivity());
        poiList.setAdapter(placeAdapter);
        poiList.setOnItemClickListener((parent, view1, position, id) -> {
            onPoiItemClick(parent, view1, position, id);
        });

        myLocationButton = view.findViewById(R.id.mx_my_location);
        myLocationButton.setOnClickListener((v) -> {
            onMyLocationClicked(v);
        });

        // Attached last, so every widget field is already set when MapSearchPresenterImpl starts
        // relaying calls to this view.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    public void notifyPlaceSelected(Place2 place) {
        if (placeSearchController != null) {
            placeSearchController.onPlaceSelected(place);
        }
    }

    public void requestCurrentLocation() {
        if (placeSearchController != null) {
            placeSearchController.requestCurrentLocation();
        }
    }

    /**
     * Place2 is Serializable, so the whole selection travels under the "place" key, including any
     * image paths from setPlacePaths.
     */
    public void returnPlaceResult(Place2 place) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("place", place);
        intent.putExtras(bundle);
        UIDeviceHelper.finishWithResultNoTransition(getActivity(), Activity.RESULT_OK, intent);
    }

    /**
     * Picks the first non-blank of title and address. A title of only spaces with address "5 Elm
     * St" shows "5 Elm St"; if both are blank or null, the this-location text is shown. The pin
     * icon is always set.
     */
    @Override
    public void updateAddressLabel() {
        selectedAddressView.setCompoundDrawables(pinIcon, null, null, null);
        if (!TextUtils.isEmpty(currentPlace.getTitle()) && !TextUtils.isEmpty(currentPlace.getTitle().trim())) {
            selectedAddressView.setText(currentPlace.getTitle());
        } else if (!TextUtils.isEmpty(currentPlace.getAddress()) && !TextUtils.isEmpty(currentPlace.getAddress().trim())) {
            selectedAddressView.setText(currentPlace.getAddress());
        } else {
            selectedAddressView.setText(getString(R.string.this_location));
        }
    }

    /**
     * The paths are stored on the object held in currentPlace right now. If currentPlace is later
     * replaced, the new object carries only its own paths.
     */
    @Override
    public void setPlacePaths(String originalPath, String thumbnailPath) {
        if (currentPlace != null) {
            currentPlace.setOriginalPath(originalPath);
            currentPlace.setThumbnailPath(thumbnailPath);
        }
    }

    /**
     * A null list leaves the current results in place; otherwise the results are replaced, not
     * appended.
     */
    @Override
    public void showSearchResults(ArrayList<Place2> places) {
        if (searchResultAdapter != null && places != null) {
            searchResultAdapter.clear();
            searchResultAdapter.addAll(places);
        }
    }

    /**
     * With updateLabel false the selection changes without touching the label. Otherwise the label
     * shows either the current-location text and icon or the this-location text and pin, never the
     * place's title.
     */
    @Override
    public void setSelectedPlace(Place2 place, boolean updateLabel, boolean isCurrentLocation) {
        this.currentPlace = place;
        if (updateLabel) {
            if (isCurrentLocation) {
                showCurrentLocationLabel();
            } else {
                showSelectedLocationLabel();
            }
        }
    }

    @Override
    public boolean handleBackPress() {
        // The map layout is hidden only in search mode. Back then restores map mode and returns
        // true to consume the press; returning false leaves back to the activity.
        if (!mapViewLayout.isShown()) {
            setSearchMode(false);
            return true;
        }
        return false;
    }

    public void savePlace() {
        if (placeSearchController != null) {
            placeSearchController.savePlace();
        }
    }

    @Override
    public void setSuggestionAdapter(PlaceAdapter adapter) {
        if (searchInput != null && adapter != null) {
            searchInput.setAdapter(adapter);
        }
    }

    /**
     * The label is read from currentPlace after the controller has handled the position, so it
     * reflects any selection the controller set during that call.
     */
    public void selectSuggestion(int position) {
        if (placeSearchController != null) {
            placeSearchController.selectSuggestion(position);
        }
        updateAddressLabel();
        setSearchMode(false);
    }

    /**
     * Reached through the presenter. When a place is selected, it ends the screen with that place
     * as the result.
     */
    @Override
    public void onPlaceConfirmed() {
        if (currentPlace != null) {
            returnPlaceResult(currentPlace);
        }
    }

}
