package emoji;

import android.content.Context;

import androidx.core.provider.FontRequest;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;

import java.util.Collections;
import java.util.concurrent.Executor;

/**
 * The EmojiCompat configuration that the application hands to EmojiCompat (through the tracker):
 * the emoji font is asked from the system's downloadable-fonts provider and loaded on the given
 * executor. Where no provider serves it, EmojiCompat stays unloaded and the system emoji are shown.
 */
public class BuildWorkspaceTemplatePreviewFragment extends FontRequestEmojiCompatConfig {

    public BuildWorkspaceTemplatePreviewFragment(Context context, Executor executor) {
        super(context, new FontRequest("com.google.android.gms.fonts", "com.google.android.gms",
                "Noto Color Emoji Compat", Collections.emptyList()));
        setLoadingExecutor(executor);
    }
}
