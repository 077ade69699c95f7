/*
 * Holds one connection endpoint. Host, port and the optional path are fixed at construction, and
 * only the connected flag, false at first, changes later.
 */
package app.feed.model;

public class ConnectInfo {

    private String host;
    private int port;
    private String path;
    private boolean connected;

    public String getPath() {
        return path;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Leaves path null, so getPath returns null for endpoints built this way.
     */
    public ConnectInfo(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public ConnectInfo(String host, int port, String path) {
        this.host = host;
        this.port = port;
        this.path = path;
    }
}
