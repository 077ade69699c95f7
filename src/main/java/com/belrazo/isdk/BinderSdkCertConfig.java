/*
 * Carries certificate settings as public fields; toString masks every value with an asterisk, so
 * printing a BinderSdkConfig shows none of them.
 */
package com.belrazo.isdk;

public class BinderSdkCertConfig {
    public String certOrgnization;
    public String sslPemstring;
    public boolean ignorBadCert;

    public String toString() {
        return "certOrgnization=[*], sslPemstring=[*], IgnorBadCert=[*]";
    }
}
