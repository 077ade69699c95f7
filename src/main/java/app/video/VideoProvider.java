/*
 * Extends MeetVideo with access to the underlying AVProvider and a state-change listener.
 */
package app.video;

import com.belrazo.meetsdk.MeetVideo;
import com.belrazo.mxvideo.AVProvider;

public interface VideoProvider extends MeetVideo {
    AVProvider getAVProvider();

    public interface VideoProviderListener {
        void onStateChanged(MeetVideo provider);
    }
}
