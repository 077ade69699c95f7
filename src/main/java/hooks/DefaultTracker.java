package hooks;

import android.content.Context;

import androidx.emoji2.text.DefaultEmojiCompatConfig;
import androidx.emoji2.text.EmojiCompat;

/**
 * The emoji setup the app uses unless an embedding app installs its own (MEPClientInternal
 * .setTracker): the system's downloadable emoji font, when the device has a provider for it.
 */
public class DefaultTracker implements Tracker {

    @Override
    public EmojiCompat.Config create(Context context) {
        return DefaultEmojiCompatConfig.create(context);
    }
}
