package standin.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for Google's map (Maps SDK's GoogleMap, drawn by Google Play services' renderer, which this host
 * lacks): it keeps its camera, moves it as asked (and tells the camera listener, as the map does when it
 * has moved), is loaded at once, and its snapshot is a plain picture of the map's ground with a pin at the
 * camera's centre. Markers and the map type are not drawn. The camera updates come from {@link
 * ShadowCameraUpdateFactory}.
 */
@Implements(value = GoogleMap.class, isInAndroidSdk = false)
public class ShadowGoogleMap {

    private CameraPosition camera = new CameraPosition.Builder().target(new com.google.android.gms.maps.model.LatLng(0, 0)).zoom(2).build();
    private GoogleMap.OnCameraChangeListener cameraListener;

    /** A map over a renderer that answers nothing: every call the app makes is this shadow's. */
    static GoogleMap newMap() {
        return new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(GoogleMap.class.getClassLoader(),
                new Class<?>[] {IGoogleMapDelegate.class}, (proxy, method, args) -> null));
    }

    /** A camera update that moves the camera to that position. */
    static CameraUpdate update(CameraPosition position) {
        try {
            Constructor<CameraUpdate> c = CameraUpdate.class.getDeclaredConstructor(IObjectWrapper.class);
            c.setAccessible(true);
            return c.newInstance(ObjectWrapper.wrap(position));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected final CameraPosition getCameraPosition() {
        return camera;
    }

    @Implementation
    protected final void moveCamera(CameraUpdate update) {
        CameraPosition to = (CameraPosition) ObjectWrapper.unwrap(update.zza());
        camera = new CameraPosition.Builder(camera).target(to.target).zoom(to.zoom > 0 ? to.zoom : camera.zoom).build();
        CameraPosition moved = camera;
        GoogleMap.OnCameraChangeListener listener = cameraListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onCameraChange(moved));
        }
    }

    @Implementation
    protected final void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    @Implementation
    protected final void animateCamera(CameraUpdate update, GoogleMap.CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(callback::onFinish);
        }
    }

    @Implementation
    protected final void animateCamera(CameraUpdate update, int durationMs, GoogleMap.CancelableCallback callback) {
        animateCamera(update, callback);
    }

    @Implementation
    protected final void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    @Implementation
    protected void setOnMapLoadedCallback(GoogleMap.OnMapLoadedCallback callback) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(callback::onMapLoaded);
        }
    }

    @Implementation
    protected final void snapshot(GoogleMap.SnapshotReadyCallback callback) {
        Bitmap picture = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(ShadowSupportMapFragment.GROUND);
        Paint pin = new Paint(Paint.ANTI_ALIAS_FLAG);
        pin.setColor(Color.RED);
        new Canvas(picture).drawCircle(300, 200, 12, pin);
        callback.onSnapshotReady(picture);
    }

    @Implementation
    protected final UiSettings getUiSettings() {
        try {
            Constructor<UiSettings> c = UiSettings.class.getDeclaredConstructor(IUiSettingsDelegate.class);
            c.setAccessible(true);
            return c.newInstance((IUiSettingsDelegate) Proxy.newProxyInstance(UiSettings.class.getClassLoader(),
                    new Class<?>[] {IUiSettingsDelegate.class}, (proxy, method, args) ->
                            method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected final Marker addMarker(MarkerOptions options) {
        return null;
    }

    @Implementation
    protected final void clear() {
    }

    @Implementation
    protected final void setMapType(int type) {
    }

    @Implementation
    protected final void setMyLocationEnabled(boolean enabled) {
    }
}
