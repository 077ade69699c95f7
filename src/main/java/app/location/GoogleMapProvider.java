/*
 * Lets the user pick a location on a Google map and returns it as a Place2 to the
 * MapSearchPresenter attached through attachPresenter. The fragment's lifecycle calls set the
 * provider up in order: onCreate stores the fragment and context, onViewCreated builds the map,
 * the location client and the autocomplete adapter, and onStart and onStop connect and disconnect
 * that client. The first location fix and every camera move write into the shared placeInfo, which
 * then drives reverse geocoding, nearby searches and the presenter's display. openPicker is a
 * separate path that uses no map view: it reads one fix, downloads a static map image and hands
 * both to a callback.
 */
package app.location;

import map.place.MapSearchFragment;
import map.place.MapSearchPresenter;
import map.place.Place2;
import map.place.PlaceAdapter;
import pin.presenter.PinPresenter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;

import androidx.fragment.app.Fragment;

import app.binder.ResultCallback2;
import app.image.BitmapLoader;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleMapProvider implements PinPresenter, OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnCameraChangeListener, LocationListener {

    private static final String TAG = "g";

    /**
     * Null until onMapReady stores it and again after onDestroy, so every map call checks it
     * first.
     */
    private GoogleMap googleMap;
    private GoogleApiClient apiClient;

    private PlacesClient placesClient;
    /**
     * Built in initMap and handed to the view in onResume; selectSuggestion reads picked items
     * from it by index.
     */
    public PlaceAdapter suggestionsAdapter;
    /**
     * Null when initMap builds the adapter; onConnected later sets it to a box around the first
     * fix and passes it to the adapter as a location bias.
     */
    private RectangularBounds searchBounds;

    private Context context;
    private Fragment fragment;
    /**
     * The one place being picked. Camera moves, reverse geocoding and fetched autocomplete details
     * all overwrite it, and the background search tasks read its coordinates.
     */
    Place2 placeInfo = new Place2();

    /**
     * Last known device position; requestCurrentLocation keeps the previous value when no new fix
     * is available.
     */
    private LatLng currentLatLng = null;
    /**
     * Set in onMapReady; onCameraChange draws a marker only once it exists.
     */
    private BitmapDescriptor markerIcon = null;

    /**
     * Marks that the next camera change comes from a location fix and needs a reverse geocode;
     * onCameraChange clears it after starting one.
     */
    private boolean locationReceived = false;
    /**
     * False means the next camera move was started by the code (a fix, a suggestion or refresh)
     * rather than by the user dragging; onCameraChange sets it back to true after each non-skipped
     * move.
     */
    public boolean cameraFollowing = true;
    /**
     * Raised by refresh; any value above 0 makes onCameraChange skip its next move, then reset the
     * count to 0.
     */
    public int pendingCameraMoves = 0;

    /**
     * Read from the manifest meta-data in initMap and added to the Places and web service URLs;
     * null when that entry is missing.
     */
    private String apiKey = "";

    /**
     * Updates every 5000 ms, as often as every 16 ms when available; 100 is the library's
     * high-accuracy priority value.
     */
    private static final LocationRequest LOCATION_REQUEST = LocationRequest.create()
            .setInterval(5000).setFastestInterval(16).setPriority(100);

    private MapSearchPresenter view;

    /**
     * Jumps the camera at once without animation.
     */
    private void moveCamera(final CameraUpdate update) {
        moveCameraWithCallback(update, null);
    }

    /**
     * Does nothing before onMapReady has stored the map or after onDestroy has cleared it.
     */
    private void moveCameraWithCallback(final CameraUpdate update,
            final GoogleMap.CancelableCallback callback) {
        if (googleMap != null) {
            googleMap.moveCamera(update);
        }
    }

    /**
     * Called from onViewCreated once the map layout is inflated. It needs context and fragment
     * from onCreate and must run before onStart, because it creates the apiClient that onStart
     * connects.
     */
    private void initMap(View root) {
        Log.d(TAG, "initMap");

        // A missing meta-data entry leaves apiKey null, which skips the Places setup below.
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            apiKey = bundle.getString("com.google.android.geo.API_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Reuses a map fragment the child manager already holds, for example one restored after
        // recreation, so a second copy is not added.
        SupportMapFragment f = (SupportMapFragment) fragment.getChildFragmentManager()
                .findFragmentById(R.id.map);
        if (f == null) {
            f = SupportMapFragment.newInstance();
            fragment.getChildFragmentManager().beginTransaction()
                    .replace(R.id.map, f).commit();
        }
        // onMapReady arrives later; until then googleMap stays null.
        f.getMapAsync(this);

        // Only built here; the connection is started by onStart.
        apiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

        // With no key, placesClient stays null, the adapter below gets a null client and
        // selectSuggestion fetches no details.
        if (apiKey != null) {
            Places.initializeWithNewPlacesApiEnabled(context.getApplicationContext(), apiKey);
            placesClient = Places.createClient(context);
        }

        // searchBounds is still null at this point; onConnected sets the bias once a fix arrives.
        suggestionsAdapter = new PlaceAutocompleteAdapter(context,
                android.R.layout.simple_list_item_1, placesClient, searchBounds);
    }

    /**
     * Listener body for update requests made only so the client produces a fresh last location;
     * the fixes themselves are discarded.
     */
    private static void ignoreLocation(Location location) {
    }

    /**
     * Reports any connection failure in openPicker as error code 0 with a fixed message;
     * connectionResult is not examined.
     */
    private static void reportLocationError(final ResultCallback2<Place2> result,
            ConnectionResult connectionResult) {
        result.onError(0, "Can not get current location.");
    };

    /**
     * Receives the map snapshot from savePlace, writes it as a full-quality PNG into the cache
     * directory plus a thumbnail, and gives both paths to the view before confirming the place.
     */
    private void saveSnapshot(Bitmap bitmap) {
        Log.d(TAG, "GoogleMap onMapScreenShot");
        String dir = context.getCacheDir().getPath();
        // The millisecond timestamp keeps each saved snapshot in its own file.
        String fileName = "Location_" + System.currentTimeMillis();
        File file = new File(dir, fileName + ".png");
        BitmapLoader.saveBitmapAsPng(bitmap, file, 100);
        String thumbPath = BitmapLoader.saveThumbnailWithRandomName(dir, bitmap);
        if (view != null) {
            view.setPlacePaths(file.getPath(), thumbPath);
            view.onPlaceConfirmed();
        }
    }

    /**
     * googleMap must be non-null; savePlace checks this before registering the callback that calls
     * this.
     */
    private void takeSnapshot(final GoogleMap.SnapshotReadyCallback callback) {
        googleMap.snapshot(callback);
    }

    /**
     * Zoom 15 is the same level requestCurrentLocation() uses when it returns to the current location.
     */
    private void focusOn(LatLng latLng) {
        // Unlike requestCurrentLocation, this jumps without animation, but still fires
        // onCameraChange.
        moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(latLng).zoom(15).build()));
    }

    /**
     * Clears the view's place list, shows progress and fetches places within 1000 m of the given
     * point; NearbyPlacesTask posts the results and hides the progress.
     */
    private void nearbySearch(double latitude, double longitude) {
        Log.d(TAG, "nearbySearch");
        if (view != null) {
            view.clearPlaces();
        }
        showProgress();
        new NearbyPlacesTask(context).execute(latitude, longitude);
    }

    /**
     * A failed request or unparsable reply gives null, which leaves the cleared list empty.
     */
    public void onNearbyResults(ArrayList<Place2> result) {
        if (result == null) {
            return;
        }
        if (view != null) {
            view.showPlaces(result);
        }
    }

    /**
     * Text search started by searchPlaces: looks for the keyword within 50000 m of placeInfo's
     * current coordinates, not of the device position.
     */
    class NearbySearchTask extends AsyncTask<String, Integer, ArrayList<Place2>> {

        private Context context;
        NearbySearchTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ArrayList<Place2> doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            try {
                // Only params[0] is used; String.valueOf turns a null query into the text "null"
                // before URL encoding.
                String url = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?"
                        + "location=" + placeInfo.getLatitude() + "," + placeInfo.getLongitude()
                        + "&radius=50000&keyword=" + URLEncoder.encode(String.valueOf(params[0]), "UTF-8")
                        + "&key=" + apiKey;
                URL urlObject = new URL(url);
                urlConnection = (HttpURLConnection) urlObject.openConnection();

                // readStream reads the whole body before the connection is closed in finally; a
                // non-success HTTP status throws IOException from getInputStream and ends in null.
                try (InputStream in = new BufferedInputStream(urlConnection.getInputStream())) {
                    String json = readStream(in);
                    return parseNearbyPlaces(json);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        /**
         * Runs on the main thread; progress is hidden even when the search failed.
         */
        @Override
        protected void onPostExecute(ArrayList<Place2> result) {
            if (result != null) {
                if (view != null) {
                    view.showSearchResults(result);
                }
            }
            onSearchFinished();
        }

    };

    /**
     * Returns the first result's formatted_address. Empty results, a missing field or bad JSON
     * give null, which ReverseGeocodeTask turns into an empty address.
     */
    private String parseGeocodeAddress(String json) {
        try {
            JSONObject jObjResponse = new JSONObject(json);
            JSONArray jArrayResults = jObjResponse.getJSONArray("results");
            if (jArrayResults.length() > 0) {
                JSONObject firstResult = (JSONObject) jArrayResults.get(0);
                return firstResult.getString("formatted_address");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Every result must have name, vicinity and geometry.location.lat and lng; one missing field
     * throws JSONException, and the whole list becomes null rather than partial.
     */
    private ArrayList<Place2> parseNearbyPlaces(String json) {
        try {
            ArrayList<Place2> places = new ArrayList<Place2>();
            JSONObject jObjResponse = new JSONObject(json);
            JSONArray jArrayResults = jObjResponse.getJSONArray("results");

            for (int i = 0; i < jArrayResults.length(); i++) {
                JSONObject fields = (JSONObject) jArrayResults.get(i);
                Place2 place = new Place2();
                place.setTitle(fields.getString("name"));
                place.setAddress(fields.getString("vicinity"));

                // geometry and location are read as strings and parsed again into objects.
                JSONObject jObjGeometry = new JSONObject(fields.getString("geometry"));
                JSONObject jObjLocation = new JSONObject(jObjGeometry.getString("location"));
                place.setLatitude(jObjLocation.getDouble("lat"));
                place.setLongitude(jObjLocation.getDouble("lng"));
                places.add(place);
            }
            return places;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The \A delimiter matches only at the input start, so the whole stream comes back as one
     * token; an empty stream gives "".
     */
    private String readStream(InputStream is) {
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }


    /**
     * Looks up a street address for placeInfo's coordinates on a background thread, then writes it
     * back on the main thread and re-sends the place to the view.
     */
    class ReverseGeocodeTask extends AsyncTask<Void, Integer, String> {

        private Context context;
        ReverseGeocodeTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            // The coordinates are read when the task runs, so a camera move in between changes
            // which point is looked up.
            String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng="
                    + placeInfo.getLatitude() + "," + placeInfo.getLongitude() + "&key=" + apiKey;
            HttpURLConnection urlConnection = null;
            try {
                URL urlObject = new URL(url);
                urlConnection = (HttpURLConnection) urlObject.openConnection();

                try (InputStream in = new BufferedInputStream(urlConnection.getInputStream())) {
                    String json = readStream(in);
                    return parseGeocodeAddress(json);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            // A null or empty result still overwrites any earlier address, so a stale address from
            // a previous point is never shown.
            if (!TextUtils.isEmpty(result)) {
                // display place address
                placeInfo.setAddress(result);
            } else {
                placeInfo.setAddress("");
            }
            // Title is cleared because a geocoded point has only an address, no place name.
            placeInfo.setTitle("");

            // display camera center coordinate
            dispatchLocation(false);
        }
    };

    /**
     * Background fetch behind nearbySearch; params[0] is latitude and params[1] longitude.
     */
    class NearbyPlacesTask extends AsyncTask<Double, Integer, ArrayList<Place2>> {

        private Context context;
        NearbyPlacesTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ArrayList<Place2> doInBackground(Double... params) {
            // No keyword is given, so every kind of place within 1000 m can be returned.
            String url = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?"
                    + "location=" + params[0] + "," + params[1]
                    + "&radius=1000" + "&key=" + apiKey;
            HttpURLConnection urlConnection = null;
            try {
                URL urlObject = new URL(url);
                urlConnection = (HttpURLConnection) urlObject.openConnection();

                try (InputStream in = new BufferedInputStream(urlConnection.getInputStream())) {
                    String json = readStream(in);
                    return parseNearbyPlaces(json);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        /**
         * Results go through onNearbyResults to the view's place list; progress is hidden on
         * success and on failure.
         */
        @Override
        protected void onPostExecute(ArrayList<Place2> result) {
            if (result != null) {
                onNearbyResults(result);
            }
            onSearchFinished();
        }

    };

    /**
     * The flag tells the view whether the place came from autocomplete; locationReceived is passed
     * at its current value, which onCameraChange may already have cleared.
     */
    private void dispatchLocation(boolean isAutocomplete) {
        if (view != null) {
            view.setSelectedPlace(placeInfo, isAutocomplete, locationReceived);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Pairs with showProgress; called from both search tasks when they finish.
     */
    public void onSearchFinished() {
        if (view != null) {
            view.hideFloatingView();
        }
    }

    /**
     * Every view call in this class checks for null, so the presenter may be attached at any
     * point.
     */
    @Override
    public void attachPresenter(MapSearchPresenter view) {
        this.view = view;
    }

    /**
     * Called once apiClient, connected in onStart, is ready. It moves the picker to the device's
     * last known position and narrows autocomplete to the area around it.
     */
    @Override
    public void onConnected(Bundle bundle) {

        Log.d(TAG, "onConnected");

        // Requests updates with this as the listener; onLocationChanged ignores them, so they only
        // keep the fused location fresh.
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, LOCATION_REQUEST, this);

        Location location = null;

        if (apiClient.isConnected()) {
            location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        } else {
            Log.w(TAG, "mGoogleApiClient is not connected");
            return;
        }

        // Without a last known fix the picker stays where the map camera is and no bias is set.
        if (location == null) {
            Log.e(TAG, "mGoogleApiClient location is null");
            return;
        }

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        placeInfo.setLatitude(latitude);
        placeInfo.setLongitude(longitude);
        currentLatLng = new LatLng(latitude, longitude);
        // Together with cameraFollowing=false, this makes the camera move caused by focusOn start
        // a reverse geocode instead of clearing the place.
        locationReceived = true;
        cameraFollowing = false;

        if (googleMap != null) {
            focusOn(currentLatLng);
        }
        Log.d(TAG, "latitude:" + latitude + "-longitude:" + longitude);

        dispatchLocation(true);


        // Example: a fix at 48.2, 16.3 gives bounds from 47.2, 15.3 to 49.2, 17.3, one degree each
        // way.
        searchBounds = RectangularBounds.newInstance(
                new LatLng(latitude - 1, longitude - 1),
                new LatLng(latitude + 1, longitude + 1)
        );
        ((PlaceAutocompleteAdapter)suggestionsAdapter).setLocationBias(searchBounds);
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onActivityResult(MapSearchFragment fragment,
            int requestCode, int resultCode, Intent intent) {

    }

    @Override
    public void onCreate(MapSearchFragment fragment, Bundle savedInstanceState) {
        // getActivity is read here, so context is the host activity; openPicker may later replace
        // it.
        this.fragment = fragment;
        this.context = fragment.getActivity();
    }

    /**
     * Drops map, client and adapter references; onStart, onStop, selectSuggestion and
     * requestCurrentLocation need onViewCreated to run again before use.
     */
    @Override
    public void onDestroy(MapSearchFragment fragment) {
        this.fragment = null;
        this.context = null;

        this.suggestionsAdapter = null;
        this.apiClient = null;
        this.placesClient = null;

        if (googleMap != null) {
            googleMap.clear();
            googleMap = null;
        }
    }

    /**
     * Re-sends the adapter on each resume; nothing is sent before initMap has built it.
     */
    @Override
    public void onResume(MapSearchFragment fragment) {
        if ((view != null) && (suggestionsAdapter != null)) {
            view.setSuggestionAdapter(suggestionsAdapter);
        }
    }

    @Override
    public void onViewCreated(MapSearchFragment fragment, View view, Bundle savedInstanceState) {
        // The layout must contain this stub; inflating it creates the container whose id the map
        // fragment is attached to.
        ViewStub stub = (ViewStub) view.findViewById(R.id.mx_map_view_stub);
        stub.setLayoutResource(R.layout.layout_google_map_view);

        initMap(stub.inflate());
    }

    public void showProgress() {
        if (view != null) {
            view.ensureFloatView();
        }
    }

    @Override
    public void selectSuggestion(int index) {
        // Marks the coming camera move as code-driven, so onCameraChange keeps the fetched title
        // and address and starts no reverse geocode.
        cameraFollowing = false;

        // The index must be within the adapter's current items; the adapter is null after
        // onDestroy.
        final PlaceAdapter.Suggestion suggestion = suggestionsAdapter.getItem(index);
        // The suggestion's primaryText is passed as the place ID for the details request.
        final String placeId = String.valueOf(suggestion.primaryText);

        Log.i(TAG, "Autocomplete item selected: " + suggestion.secondaryText);

        // Specify fields.
        final List<Place.Field> placeFields = Arrays.asList(
                        Place.Field.ID,
                        Place.Field.FORMATTED_ADDRESS,
                        Place.Field.DISPLAY_NAME,
                        Place.Field.LOCATION);

        // Construct a request object, passing the place ID and fields array.
        final FetchPlaceRequest request = FetchPlaceRequest.builder(placeId, placeFields)
                .build();

        // With no Places client the selection only changes cameraFollowing and logs.
        if (placesClient != null) {
            placesClient.fetchPlace(request).addOnCompleteListener(placeDetailsCallback);
        }

        Log.i(TAG, "Called getPlaceById to get Place details for " + suggestion.primaryText);
    }

    /**
     * Copies the fetched name, address and position into placeInfo, sends it to the view and then
     * moves the camera there.
     */
    private OnCompleteListener<FetchPlaceResponse> placeDetailsCallback =
            new OnCompleteListener<FetchPlaceResponse>() {
        @Override
        public void onComplete(Task<FetchPlaceResponse> task) {
            // A failed fetch only logs; placeInfo and the camera stay unchanged.
            if (task.isSuccessful()) {
                FetchPlaceResponse result = task.getResult();
                final Place place = result.getPlace();

                placeInfo.setTitle(place.getDisplayName().toString());
                placeInfo.setAddress(place.getFormattedAddress().toString());
                placeInfo.setLatitude(place.getLocation().latitude);
                placeInfo.setLongitude(place.getLocation().longitude);

                dispatchLocation(false);
                // The animated camera move from here reaches onCameraChange, which replaces the
                // coordinates with the camera target and starts a nearby search there.
                onPlaceSelected(placeInfo);

                if (view != null) {
                    view.updateAddressLabel();
                }

                Log.i(TAG, "Place details received: " + place.getDisplayName());
            } else {
                Log.e(TAG, "Place query did not complete. Error: " + String.valueOf(task.getException()));
            }
        }
    };

    /**
     * Gets a single current location without showing the map: connect, read the last fix, build a
     * static map image, then report through callback on the main thread. Errors go to
     * callback.onError with code 0.
     */
    @Override
    public void openPicker(Context context,
            final ResultCallback2<Place2> callback) {
        this.context = context;

        // Stored in the same apiClient field that onStart, onStop and requestCurrentLocation use,
        // so it replaces any client initMap built.
        apiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnected(Bundle connectionHint) {
                        Log.d(TAG, "onConnected");

                        // A listener is kept in a variable so the same instance can be removed
                        // below.
                        LocationListener updatesListener = location -> ignoreLocation(location);
                        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,
                                LOCATION_REQUEST, updatesListener);

                        Location location = null;
                        if (apiClient.isConnected()) {
                            location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                            // Updates are removed and the client is disconnected right after
                            // reading, since only one fix is needed.
                            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient,
                                    updatesListener);
                            apiClient.disconnect();
                        } else {
                            Log.w(TAG, "mGoogleApiClient is not connected");
                            callback.onError(0, "Can not get current location.");
                            return;
                        }

                        if (location == null) {
                            Log.e(TAG, "mGoogleApiClient location is null");
                            callback.onError(0, "Can not get current location.");
                            return;
                        }

                        final Place2 place = new Place2();
                        place.setLatitude(location.getLatitude());
                        place.setLongitude(location.getLongitude());

                        // Stays empty when the package lookup fails; the download then fails and
                        // the cover image fallback is used.
                        String url = "";

                        try {
                            ApplicationInfo ai = GoogleMapProvider.this.context.getPackageManager()
                                    .getApplicationInfo(GoogleMapProvider.this.context.getPackageName(),
                                            PackageManager.GET_META_DATA);
                            Bundle bundle = ai.metaData;
                            String key = bundle.getString("com.google.android.geo.API_KEY");
                            // The static map URL marks the fix in red at zoom 12, 600 by 400; %7C
                            // is the encoded pipe between marker style and position. The key read
                            // above is added to it.
                            url = String.format("https://maps.googleapis.com/maps/api/staticmap?" +
                                            "center=%s,%s&markers=color:red%s%s,%s&zoom=12&size=600x400&key=%s",
                                    place.getLatitude(), place.getLongitude(), "%7C",
                                    place.getLatitude(), place.getLongitude(), key);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        // Glide's future blocks, so the download runs off the main thread and
                        // onPostExecute hands the result back on it.
                        new AsyncTask<String, Void, String>() {
                            @Override
                            protected String doInBackground(String... params) {
                                String path = null;
                                // Downloads the image into Glide's cache at 600 by 400, matching
                                // the requested map size, and returns that file.
                                Future<File> futureTarget = Glide.with(GoogleMapProvider.this.context)
                                        .download(params[0]).submit(600, 400);
                                try {
                                    path = futureTarget.get().getPath();
                                } catch (InterruptedException e) {
                                    Log.e(TAG, "Interrupted!");
                                    Thread.currentThread().interrupt();
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                } finally {
                                    // Runs in finally, so an interrupt, a download error or a null
                                    // path all end with the cover image instead.
                                    if (TextUtils.isEmpty(path)) {
                                        // map load failed, fall back to the default cover image
                                        String dir = GoogleMapProvider.this.context.getCacheDir().getPath();
                                        File covFile = new File(dir, "Location_Cover" + ".png");
                                        // The cover file is written once and reused by later
                                        // calls.
                                        if (!covFile.exists()) {
                                            Bitmap location = BitmapFactory.decodeResource(
                                                GoogleMapProvider.this.context.getResources(),
                                                R.drawable.location_pin_2);
                                            BitmapLoader.saveBitmapAsPng(location, covFile, 100);
                                        }
                                        path = covFile.getPath();
                                    }
                                }
                                return path;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                place.setOriginalPath(result);
                                callback.onResult(place);
                            }
                        }.execute(url);
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {

                    }

                }).addOnConnectionFailedListener(
                        (ConnectionResult connectionResult) -> reportLocationError(callback, connectionResult))
                .build();

        // Connecting starts the chain above; nothing is reported until a connection callback runs.
        apiClient.connect();
    }

    @Override
    public void onPause(MapSearchFragment fragment) {

    }

    /**
     * Animates only the position and keeps the current zoom; the move fires onCameraChange.
     */
    @Override
    public void onPlaceSelected(Place2 place) {
        if ((googleMap != null) && (place != null)) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(
                    new LatLng(place.getLatitude(), place.getLongitude())),
                    null);
        }
    }

    /**
     * Makes the next camera change do nothing except redraw the marker, then re-enables following.
     */
    @Override
    public void refresh() {
        // Several refresh calls before a move still skip only one move, because onCameraChange
        // resets the count to 0.
        pendingCameraMoves++;
        cameraFollowing = false;
    }

    /**
     * Moves the map back to the device position at zoom 15 and arranges for that move to be
     * reverse geocoded. It does nothing before onMapReady.
     */
    @Override
    public void requestCurrentLocation() {
        if (googleMap != null) {
            // apiClient must not be null here; it is null after onDestroy.
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,
                        LOCATION_REQUEST, location -> ignoreLocation(location));
                // With no fresh fix, currentLatLng keeps its earlier value, so the camera goes
                // back to the last known spot.
                Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                if (location != null) {
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    currentLatLng = new LatLng(latitude, longitude);
                } else {
                    Log.e(TAG, "mGoogleApiClient location is null");
                }
            }
            // Set even when no position is known and no move happens; the next user drag is then
            // geocoded once.
            cameraFollowing = false;
            locationReceived = true;
            if (currentLatLng != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15), null);
            }
        }
    }

    /**
     * Shows progress and starts the keyword search around placeInfo's coordinates;
     * NearbySearchTask shows the results and hides the progress.
     */
    @Override
    public void searchPlaces(String query) {
        showProgress();
        new NearbySearchTask(context).execute(query);
    }

    /**
     * Pairs with onStart; apiClient must have been built by initMap.
     */
    @Override
    public void onStop(MapSearchFragment fragment) {
        apiClient.disconnect();
    }

    /**
     * Saving is deferred until the map tiles are loaded; the snapshot then goes through
     * saveSnapshot to the view. Without a map nothing happens.
     */
    @Override
    public void savePlace() {
        if (googleMap == null) {
            return;
        }

        final GoogleMapProvider picker = this;
        // Captures this provider so the callback can call its private saveSnapshot.
        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                picker.saveSnapshot(bitmap);
            }
        };

        // take the snapshot only once the map tiles are loaded
        googleMap.setOnMapLoadedCallback(() -> picker.takeSnapshot(callback));
    }

    /**
     * Connecting leads to onConnected, which reads the first fix; apiClient must have been built
     * by initMap.
     */
    @Override
    public void onStart(MapSearchFragment fragment) {
        apiClient.connect();
    }

    /**
     * Called once the map fragment from initMap is ready. It stores the map, and from then on
     * camera moves reach onCameraChange.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        Log.d(TAG, "onMapReady");

        if (view != null) {
            view.setPoiListVisible(true);
        }

        // Initialized before creating the marker icon below, which needs the maps library set up.
        MapsInitializer.initialize(context);

        markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.location_pin);
        // Shows the device position dot; this needs location permission already granted.
        googleMap.setMyLocationEnabled(true);
        googleMap.setOnCameraChangeListener(this);
        this.googleMap = googleMap;
        this.googleMap.getUiSettings().setZoomControlsEnabled(false);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    /**
     * Runs after every camera move, whether by the user or by code. It redraws the pin, updates
     * placeInfo and decides through cameraFollowing and locationReceived whether to clear the
     * place, geocode it, or keep details fetched earlier.
     */
    @Override
    public void onCameraChange(CameraPosition position) {

        Log.d(TAG, "onCameraChange");
        LatLng target = position.target;
        final double latitude = target.latitude;
        final double longitude = target.longitude;
        Log.d(TAG, "onCameraChange latitude:" + latitude + "-longitude:" + longitude);

        // The map starts at 0,0 before any move, so that first callback is ignored; any target
        // with either coordinate exactly 0 is skipped too.
        if ((latitude == 0) || (longitude == 0)) {
            return;
        }

        // Clearing first keeps exactly one pin on the map, at the camera centre.
        if ((googleMap != null) && (markerIcon != null)) {
            googleMap.clear();
            googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(latitude, longitude)).icon(markerIcon));
        }

        // camera moves triggered by the picker itself are skipped once
        if (pendingCameraMoves > 0) {
            // Reset to 0 rather than decremented, so all pending skips end after one move.
            pendingCameraMoves = 0;
            cameraFollowing = true;
            return;
        }

        placeInfo.setLatitude(latitude);
        placeInfo.setLongitude(longitude);

        // A user drag: the old name and address no longer fit the new point, so both are blanked
        // and sent before the geocode result arrives.
        if (cameraFollowing) {
            // unknown address
            placeInfo.setAddress("");
            placeInfo.setTitle("");
            dispatchLocation(true);
        }

        // Example: after onConnected, cameraFollowing is false and locationReceived true, so the
        // place is not blanked but is geocoded; after a suggestion both are false, so the fetched
        // details stay.
        if (locationReceived || cameraFollowing) {
            // follow current camera center
            new ReverseGeocodeTask(context).execute();
            locationReceived = false;
        }
        // The next move counts as a user move unless code sets this to false again first.
        cameraFollowing = true;

        // Every non-skipped move also refreshes the nearby list, so fast dragging starts one
        // request per move.
        nearbySearch(latitude, longitude);
    }

}
