package com.belrazo.audio;

import com.belrazo.mxtp.TPConfig;

/**
 * What AudioController.joinAudio joins: the transport settings of the audio conference and
 * whether to join muted.
 */
public class AudioConfig {
    public TPConfig tpConfig = new TPConfig();
    public boolean bJoinMuted;
}
