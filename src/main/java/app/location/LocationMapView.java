/*
 * Shows one page's stored location on a Google map with a single pin, and can render the map view
 * to a bitmap for previews. The map view is built in the constructor. Each time this page is
 * attached, the map view is inserted as the bottom child, the page is read from the view tag, and
 * the map is requested asynchronously. When the map is ready, onMapReady sets the map, its
 * settings and the pin icon. Then getLocation parses the page's geo_location tag and drives
 * moveCamera and addMarker. Several page callbacks are forwarded to MapView lifecycle methods.
 */
package app.location;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belrazo.binder.ui.page.location.LocationPage;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.image.JsonUtils;
import app.model.BinderPage;
import app.model.File2;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationMapView extends LocationPage implements OnMapReadyCallback{
    private static final String TAG = "a";

    /**
     * Null until onMapReady; moveCamera and addMarker do nothing while it is null.
     */
    private GoogleMap googleMap;
    private UiSettings uiSettings;
    private MapView mapView;
    /**
     * Set in onMapReady before getLocation runs; addMarker adds no pin while it is null.
     */
    private BitmapDescriptor pinIcon = null;
    /**
     * The last pin added; the marker click listener always toggles this one's info window.
     */
    private Marker marker;


    public LocationMapView(Context context) {
        super(context);
        // The map view is created here and never reassigned, so mapView is non-null in every later
        // callback.
        initGestures();
    }



    private void initGestures() {
        mapView = new MapView(getContext());
        // Every touch on the map is passed to detectGesture; returning false leaves the event
        // unconsumed, so the map still pans and zooms.
        mapView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                detectGesture(event);
                return false;
            }
        });
    }

    /**
     * Expects the geo_location tag to hold JSON whose location entry is an object with lat and
     * lng, plus optional title and address strings. If any step fails, the method ends with
     * nothing drawn: no page, no tags, an empty tag, JSON that does not parse to a map, or a
     * location that is not an object.
     */
    private void getLocation() {
        String geoLocation = null;
        LatLng latLng;
        if (page != null) {
            Map<String, String> tagsMap = page.getPageTags();
            if (tagsMap != null) {
                String GEO_LOCATION_TAG = "geo_location";
                String PLACE_LOCATION_TAG = "location";
                String PLACE_ADDRESS_TAG = "address";
                String PLACE_TITLE_TAG = "title";
                geoLocation = tagsMap.get(GEO_LOCATION_TAG);
                if (TextUtils.isEmpty(geoLocation)) {
                    Log.e(TAG, "getLocation() geoLocation null ");
                    return;
                }

                Map<String, Object> map = JsonUtils.parseJsonToMap(geoLocation);
                if (map == null) {
                    Log.e(TAG,"getLocation() map null ");
                    return;
                }


                String title =  (String) map.get(PLACE_TITLE_TAG);
                String address = (String) map.get(PLACE_ADDRESS_TAG);
                Object place = map.get(PLACE_LOCATION_TAG);
                if (place instanceof JSONObject) {
                    // If lat or lng is missing, the parse error is printed and no camera move or
                    // pin follows.
                    double lat = 0, lng = 0;
                    try {
                        lat = ((JSONObject) place).getDouble("lat");
                        lng = ((JSONObject) place).getDouble("lng");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    latLng  = new LatLng(lat, lng);

                    moveCamera(latLng);

                    addMarker(latLng, title, address);
                } else {
                    Log.e(TAG,"getLocation() ! location instanceof JSONObject ");
                }
            }
        }
    }

    /**
     * Title and address fill in for each other when only one is set: an empty title with address
     * "5 Main St" gives both as "5 Main St". With both empty, the pin gets no title or snippet.
     */
    private void addMarker(LatLng latLng, String pinTitle, String pinAddress) {

        if (googleMap != null && latLng != null && pinIcon!= null) {
            MarkerOptions marker;
            if (TextUtils.isEmpty(pinTitle) && !TextUtils.isEmpty(pinAddress)) {
                pinTitle = pinAddress;
            }else if (!TextUtils.isEmpty(pinTitle) && TextUtils.isEmpty(pinAddress)) {
                pinAddress = pinTitle;
            }

            if (TextUtils.isEmpty(pinTitle) && TextUtils.isEmpty(pinAddress)) {
                marker = new MarkerOptions().position(latLng).icon(pinIcon);
            } else {
                marker = new MarkerOptions().title(pinTitle).snippet(pinAddress).position(latLng).icon(pinIcon);
            }
            // Keeps the new marker for the click listener; each call adds another marker and
            // replaces the listener.
            this.marker = googleMap.addMarker(marker);
            this.marker.showInfoWindow();

            // Toggles the info window of the last added pin, whichever marker was tapped.
            // Returning true replaces the default marker handling.
            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    if (LocationMapView.this.marker.isInfoWindowShown()) {
                        LocationMapView.this.marker.hideInfoWindow();
                    } else {
                        LocationMapView.this.marker.showInfoWindow();
                    }
                    mapView.invalidate();
                    return true;
                }
            });
        }
    }

    /**
     * A BinderPage tag is used as the page, a File2 tag gives its first page, and any other tag
     * leaves page as it was. getMapAsync then calls onMapReady once the map is available.
     */
    private void loadMapAsync() {
        Object tag = super.getTag();
        if (tag instanceof BinderPage) {
            this.page = (BinderPage)tag;
        } else if (tag instanceof File2) {
            File2 file = (File2)tag;
            this.page = file.getFirstPage();
        }
        if (mapView != null) {
            mapView.getMapAsync(this);
        }
    }

    private void moveCamera(LatLng latLng) {
        if (googleMap != null && latLng != null) {
            // Move the camera instantly to the location with a zoom of 15.
            CameraPosition cameraPos = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(15).build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPos));
        }
    }


    @Override
    public void restoreState(Bundle bundle) {
        super.restoreState(bundle);
        if (mapView != null) {
            mapView.onCreate(bundle);
        }
    }


    @Override
    public void onPageLoaded() {
        super.onPageLoaded();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onPageVisible() {
        super.onPageVisible();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onPageScrolled() {
        super.onPageScrolled();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    /**
     * Renders the map view through its drawing cache, with caching forced on and a transparent
     * cache background. Both settings are restored on the success path and on the null-cache path.
     * Any exception is logged and null is returned.
     */
    @Override
    public Bitmap getPreviewBitmap() {
        Bitmap bmp = null;
        try {
            mapView.clearFocus();
            mapView.setPressed(false);

            boolean willNotCache = mapView.willNotCacheDrawing();
            mapView.setWillNotCacheDrawing(false);

            // Reset the drawing cache background color to fully transparent
            // for the duration of this operation
            int color = mapView.getDrawingCacheBackgroundColor();
            mapView.setDrawingCacheBackgroundColor(0);

            // A cache built with the old non-zero background is dropped, so the rebuild uses the
            // transparent one.
            if (color != 0) {
                mapView.destroyDrawingCache();
            }
            mapView.buildDrawingCache();
            // Returns null if the view cannot build a cache.
            bmp = mapView.getDrawingCache();
            if (bmp == null) {
                mapView.setWillNotCacheDrawing(willNotCache);
                mapView.setDrawingCacheBackgroundColor(color);
                return null;
            }

            // The snapshot is made before destroyDrawingCache releases the cached bitmap.
            Bitmap snapshot = Bitmap.createBitmap(bmp);
            mapView.destroyDrawingCache();

            // Restore the view
            mapView.setWillNotCacheDrawing(willNotCache);
            mapView.setDrawingCacheBackgroundColor(color);

            return snapshot;
        } catch (Exception e) {
            Log.e(TAG,"create map error="+e.getMessage());
        }
        return null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The map is inserted at child index 0 so it sits beneath any page overlays. Attaching
        // again keeps the existing child.
        FrameLayout.LayoutParams frameLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        mapView.setLayoutParams(frameLp);
        if (mapView.getParent() == null) {
            super.addView(mapView, 0);
        }
        // Runs on every attach, so each attach requests the map again and onMapReady repeats the
        // camera move and the pin.
        loadMapAsync();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The detector's result is only logged; the event always goes on to the default
        // interception.
        if (gestureDetector.onTouchEvent(event)) {
            Log.d(TAG,"onInterceptTouchEvent gesture is detected");
        }
        return super.onInterceptTouchEvent(event);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Initializes the Maps SDK before BitmapDescriptorFactory is used below.
        MapsInitializer.initialize(getContext());

        this.googleMap = googleMap;
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        uiSettings = this.googleMap.getUiSettings();
        uiSettings.setAllGesturesEnabled(true);

        // The icon must be set before getLocation, since addMarker skips the pin while it is null.
        pinIcon = BitmapDescriptorFactory.fromResource(R.drawable.location_pin);
        getLocation();
    }


}
