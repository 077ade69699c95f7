package app.video;

import com.belrazo.meetsdk.VideoComponent;
import com.belrazo.mxvideo.AVProvider;

/**
 * Video component that also exposes the AV engine it drives.
 */
public interface VideoProvider extends VideoComponent {
    AVProvider getAVProvider();

    public interface VideoProviderListener {
        void onStateChanged(VideoComponent provider);
    }
}
