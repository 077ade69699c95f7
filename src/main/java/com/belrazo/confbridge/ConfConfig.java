/*
 * Holds the settings handed to ConfSession.start: a transport config, a dsId, extra info and two
 * start flags.
 */
package com.belrazo.confbridge;

import com.belrazo.mxtp.TPConfig;

public class ConfConfig {
    public TPConfig tpConfig = new TPConfig();
    public String dsId = "";
    public String extraInfo = "";
    public boolean startCb;
    public boolean newCb;

    @Override
    public String toString() {
        // extraInfo is left out of this string.
        return "MXCBConfConfig={tpConfig:" + tpConfig.toString() + "} {[dsId=" + dsId + "] [isStartCB="
                + startCb + "][isNewCB=" + newCb + "]}";
    }
}
