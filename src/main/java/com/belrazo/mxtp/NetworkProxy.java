package com.belrazo.mxtp;

/**
 * A network proxy setting handed to the core and the media engines: host, port, the protocols it
 * serves and, when authorization is on, its user name and password.
 */
public class NetworkProxy {
    public String proxy;
    public int port;
    public boolean authorization;
    public String name;
    public String pass;
    public boolean httpEnabled;
    public boolean httpsEnabled;
    public boolean socket5Enabled;

    /**
     * The password is masked so it never appears in logs.
     */
    @Override
    public String toString() {
        return "proxy=[" + proxy + "], port=[" + port + "], authorization=[" + authorization
                + "], name=[" + name + "], pass=[*], http=[" + httpEnabled + "], https=["
                + httpsEnabled + "], socks5=[" + socket5Enabled + "]";
    }
}
