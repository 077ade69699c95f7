package com.belrazo.mxtp;

/**
 * One edge server of the media transport: where a client in the given availability zone can
 * reach the conference (UDP and TCP ports).
 */
public class EdgeServerInfo {
    public String avaiabilityZone;
    public String serverAddr;
    public int udpPort;
    public int tcpPort;

    @Override
    public String toString() {
        return "EdgeServerInfo{zone=" + avaiabilityZone + ", serverAddr=" + serverAddr + ", udpPort=" + udpPort + ", tcpPort=" + tcpPort + "}";
    }
}
