package hooks;

import android.content.Context;

import androidx.emoji2.text.EmojiCompat;

/**
 * Installed by the host app (MEPClientInternal.setTracker): supplies the emoji font configuration
 * the SDK initializes EmojiCompat with.
 */
public interface Tracker {

    EmojiCompat.Config create(Context context);
}
