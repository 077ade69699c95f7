package standin.shadows;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for Google Play services' fused location (LocationServices.FusedLocationApi, served by Play
 * services, which this host lacks): the last location is the device's own last GPS fix (the platform's
 * LocationManager, where a test puts one with Robolectric's location shadow). No updates follow.
 */
@Implements(className = "com.google.android.gms.internal.location.zzbb", isInAndroidSdk = false)
public class ShadowFusedLocationApi {

    @Implementation
    protected Location getLastLocation(GoogleApiClient client) {
        LocationManager device = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        return device.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    @Implementation
    protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        return null;
    }
}
