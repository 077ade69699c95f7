package hooks;

import android.content.Context;

import androidx.emoji2.text.DefaultEmojiCompatConfig;
import androidx.emoji2.text.EmojiCompat;

import com.belrazo.util.AppExecutors;

import emoji.BuildWorkspaceTemplatePreviewFragment;

/**
 * The emoji setup the app uses unless an embedding app installs its own (MEPClientInternal
 * .setTracker): the system's downloadable emoji font, when the device has a provider for it; else the
 * app's own font request, which stays unloaded so that the system emoji are shown (EmojiCompat needs a config).
 */
public class DefaultTracker implements Tracker {

    @Override
    public EmojiCompat.Config create(Context context) {
        EmojiCompat.Config config = DefaultEmojiCompatConfig.create(context);
        return config != null ? config : new BuildWorkspaceTemplatePreviewFragment(context, AppExecutors.networkIO());
    }
}
