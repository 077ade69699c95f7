/*
 * Supplies the server endpoints the app layer uses, built either from one base domain or from a
 * pair of fallback https and wss URLs, all fixed at construction. Each constructor fills one
 * source and leaves the other null. The inner provider reads these final fields on every call and
 * prefers the base domain whenever e_2.d returns false for it. One provider is created per factory
 * and returned by every getProvider call.
 */
package com.belrazo.sdk.common;

import android.net.Uri;

import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.app.BizServerFactory;
import com.belrazo.binder.ui.app.BizServerInfo;

import com.belrazo.isdk.util.StringUtil;

import d.a.a.a.a.e_2;

public class SDKBizServerFactory implements BizServerFactory {
    private final String baseDomain;
    private final String fallbackUrl;
    private final String fallbackWssUrl;
    private BizServerInfo provider = new BizServerProvider();

    public SDKBizServerFactory(String baseDomain) {
        this.baseDomain = baseDomain;
        this.fallbackUrl = null;
        this.fallbackWssUrl = null;
    }

    public SDKBizServerFactory(String fallbackUrl, String fallbackWssUrl) {
        this.baseDomain = null;
        this.fallbackUrl = fallbackUrl;
        this.fallbackWssUrl = fallbackWssUrl;
    }

    @Override
    public BizServerInfo getProvider() {
        return provider;
    }

    private class BizServerProvider implements BizServerInfo {
        @Override
        public String getBaseUrl() {
            if (!e_2.d(baseDomain)) {
                return (baseDomain.startsWith("https://")) ? baseDomain : "https://" + baseDomain;
            } else {
                return fallbackUrl;
            }
        }

        @Override
        public String getAppName() {
            String appName = AppResources.getSettings().getAppName();
            // Falls back to the fixed name when the settings hold no app name.
            return StringUtil.isEmpty(appName) ? "Belrazo SDK" : appName;
        }

        @Override
        public String getHost() {

            if (!e_2.d(baseDomain)) {
                return (baseDomain.startsWith("https://")) ? baseDomain.substring("https://".length()) : baseDomain;
            }

            if (!e_2.d(fallbackUrl)) {
                Uri uri = Uri.parse(fallbackUrl);
                if (!e_2.d(uri.getHost())) {
                    return uri.getHost();
                }
            }
            // Used when neither the base domain nor the fallback URL yields a host.
            return "belrazo.me";
        }

        @Override
        public String getWssUrl() {
            if (!e_2.d(baseDomain)) {
                return (baseDomain.startsWith("https://")) ? baseDomain.replaceFirst("https://", "wss://") : "wss://" + baseDomain;
            } else {
                return fallbackWssUrl;
            }
        }

        @Override
        public int getVersion() {
            return 210907;
        }
    }
}
