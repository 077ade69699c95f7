package com.belrazo.mxtp;

import java.util.ArrayList;
import java.util.List;

/**
 * How the media transport reaches a conference (audio, video, screen share): the meet, its
 * token, the server and its ports, the caller's roster and zone, and the edge servers to try.
 */
public class TPConfig {
    public String meetId;
    public String token;
    public String serverAddr;
    public String serverUrl;
    public String rosterId;
    public int udpPort;
    public int tcpPort;
    public String zone;
    public String fingerprint;
    public final List<EdgeServerInfo> edgeServers = new ArrayList<>();

    public void addEdgeServer(EdgeServerInfo server) {
        if (server != null) {
            edgeServers.add(server);
        }
    }

    @Override
    public String toString() {
        return "TPConfig{meetId=" + meetId + ", serverAddr=" + serverAddr + ", serverUrl=" + serverUrl + ", rosterId=" + rosterId
                + ", udpPort=" + udpPort + ", tcpPort=" + tcpPort + ", zone=" + zone + ", edgeServers=" + edgeServers + "}";
    }
}
