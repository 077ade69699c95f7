package audio;

import com.belrazo.audio.AudioRoster;
import com.belrazo.meetsdk.FlowLibraryViewModel;

import java.util.List;

/**
 * Audio side of a meeting, plus listener hooks for the end of audio and for roster changes.
 */
public interface AudioProvider extends FlowLibraryViewModel {
    interface AudioEndedListener {
        void onAudioEnded(FlowLibraryViewModel audioProvider);
    }

    interface RosterListener {
        void onRostersLeft(List<AudioRoster> roster);

        void onRostersUpdated(List<AudioRoster> roster);
    }

    /**
     * Join options. isMute makes the join start muted.
     */
    class JoinConfig {
        public boolean isMute;

        @Override
        public String toString() {
            return "isMute=" + isMute;
        }
    }
}
