/*
 * Watches the system auto-rotate setting and calls onRotationChanged each time it changes. The
 * callbacks run on the Handler given to the constructor. Callbacks arrive only after register, and
 * unregister stops them.
 */
package app.image;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

/**
 * Observes changes to the system auto-rotation setting.
 */
public class RotationObserver extends ContentObserver {
    public RotationObserver(Handler handler) {
        super(handler);
    }

    public void register(ContentResolver resolver) {
        // false means only this exact settings Uri is watched, not its descendants.
        resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                false, this);
    }
    public void unregister(ContentResolver resolver) {
        resolver.unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        onRotationChanged();
    }

    // Subclasses override this to react to the change.
    public void onRotationChanged() {
    }
}
