package standin.shadows;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the Maps SDK's camera updates (made by Google Play services' renderer, which this host
 * lacks): each is the camera position it moves to, which the stand-in map ({@link ShadowGoogleMap}) takes.
 */
@Implements(value = CameraUpdateFactory.class, isInAndroidSdk = false)
public class ShadowCameraUpdateFactory {

    @Implementation
    protected static CameraUpdate newCameraPosition(CameraPosition position) {
        return ShadowGoogleMap.update(position);
    }

    @Implementation
    protected static CameraUpdate newLatLng(LatLng target) {
        return ShadowGoogleMap.update(new CameraPosition(target, 0, 0, 0));
    }

    @Implementation
    protected static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return ShadowGoogleMap.update(new CameraPosition(target, zoom, 0, 0));
    }
}
