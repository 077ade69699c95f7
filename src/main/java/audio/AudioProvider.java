/*
 * Declares the audio provider contract on top of MeetAudio: listeners for audio ending and for
 * roster changes, plus the options used when joining.
 */
package audio;

import com.belrazo.audio.AudioRoster;
import com.belrazo.meetsdk.MeetAudio;

import java.util.List;

public interface AudioProvider extends MeetAudio {
    interface AudioEndedListener {
        void onAudioEnded(MeetAudio audioProvider);
    }

    interface RosterListener {
        void onRostersLeft(List<AudioRoster> roster);

        void onRostersUpdated(List<AudioRoster> roster);
    }

    /**
     * Options for a join; isMute makes the join start muted.
     */
    class JoinConfig {
        public boolean isMute;

        @Override
        public String toString() {
            return "isMute=" + isMute;
        }
    }
}
