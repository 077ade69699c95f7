package com.belrazo.mxds;

import com.belrazo.mxtp.TPConfig;

/**
 * Where and how a screen share (desktop share, "DS") conference is reached: the share's id and
 * the transport settings of its conference server (meet id, roster id, wss address, token, port).
 */
public class MXDSConfConfig {
    public TPConfig tpConfig = new TPConfig();
    /** The share's id (the meet's "desktop_share_id"); "" rather than null. */
    public String dsId = "";

    @Override
    public String toString() {
        return "MXDSConfConfig={tpConfig:" + tpConfig + "} {[dsId=" + dsId + "]}";
    }
}
