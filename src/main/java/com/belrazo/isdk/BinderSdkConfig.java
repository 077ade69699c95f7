/*
 * Holds native SDK startup settings as public fields, which init passes straight to native code;
 * only enableAnonymous is given an explicit initial value.
 */
package com.belrazo.isdk;

public class BinderSdkConfig {
    public String appName;
    public String cachePath;
    public String nativeLibraryDir;
    public String domainWss;
    public String domainUrl;
    public String domainEmail;
    public String language;
    public boolean enableMultipleAccountSupport;
    public boolean hasProxy;
    public BinderSdkProxyConfig proxyConfig;
    public BinderSdkCertConfig certConfig;
    public boolean enableAnonymous = false;

    public String toString() {
        // Null proxy and cert configs print as n/a, cert values stay masked by their own toString,
        // and language is left out of the string.
        return "appName=[" + this.appName + "], cachePath=[" + this.cachePath
                + "], nativeLibraryDir=[" + this.nativeLibraryDir + "], domainWss=["
                + this.domainWss + "], domainUrl=[" + this.domainUrl
                + "], enableMultipleAccountSupport=[" + this.enableMultipleAccountSupport
                + "], domainEmail=[" + this.domainEmail + "], hasProxy=["
                + this.hasProxy + "], proxyConfig=["
                + (this.proxyConfig == null ? "n/a" : this.proxyConfig.toString())
                + "], certConfig=["
                + (this.certConfig == null ? "n/a" : this.certConfig.toString())
                + "], enableAnonymous=[" + this.enableAnonymous + "]";
    }
}
