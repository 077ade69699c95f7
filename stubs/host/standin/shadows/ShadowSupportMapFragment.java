package standin.shadows;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for Google's map (Maps SDK's SupportMapFragment, whose renderer comes from Google Play services,
 * which this host lacks): a plain surface of the map's ground colour, and a map ready at once ({@link
 * ShadowGoogleMap}: its camera, markers, load and snapshot). No tiles, streets or places are drawn.
 */
@Implements(value = SupportMapFragment.class, isInAndroidSdk = false)
public class ShadowSupportMapFragment {

    /** The map's ground colour, as the stand-in map draws it. */
    static final int GROUND = 0xFFE8E4DA;

    @Implementation
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View surface = new View(inflater.getContext());
        surface.setBackgroundColor(GROUND);
        return surface;
    }

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(ShadowGoogleMap.newMap()));
    }
}
