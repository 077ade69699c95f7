package com.belrazo.isdk;

/**
 * The proxy the core connects through. isSuccessed and tryCounts carry the result of the last
 * connection attempt through the proxy.
 */
public class BinderSdkProxyConfig {
    public String proxy;
    public int port;
    public String name;
    public String pass;
    public boolean httpEnabled;
    public boolean httpsEnabled;
    public boolean socket5Enabled;
    public boolean authentication;
    public boolean isSuccessed;
    public int tryCounts;

    /**
     * The password is masked so it never appears in logs.
     */
    public String toString() {
        return "proxy=[" + this.proxy + "], port=[" + this.port + "], name=[" + this.name
                + "], pass=[*], httpEnabled=[" + this.httpEnabled + "], httpsEnabled=["
                + this.httpsEnabled + "], socket5Enabled=[" + this.socket5Enabled
                + "], authentication=[" + this.authentication + "], isSuccessed=["
                + this.isSuccessed + "], tryCounts=[" + this.tryCounts + "]";
    }
}
