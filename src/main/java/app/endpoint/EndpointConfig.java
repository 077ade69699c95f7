/*
 * Supplies endpoint settings through getConfig, built either from one base address or from a
 * separate host and socket address. The inner EndpointInfo derives the HTTPS domain, the WebSocket
 * domain and a bare domain from whichever fields are set, and prefers the base address whenever it
 * is non-empty.
 */
package app.endpoint;

import app.core2.AppConfig;
import app.core2.ApplicationDelegate;
import app.core2.ConfigHolder;

import android.net.Uri;
import android.text.TextUtils;

public class EndpointConfig implements ConfigHolder {

    private final String baseUrl;
    private final String hostUrl;
    private final String socketUrl;

    /**
     * Base-address mode: hostUrl and socketUrl stay null, and every getter derives its value from
     * baseUrl.
     */
    public EndpointConfig(String baseUrl) {
        this.baseUrl = baseUrl;
        this.hostUrl = null;
        this.socketUrl = null;
    }

    /**
     * Host mode: baseUrl stays null, so the URL getters return hostUrl and socketUrl unchanged,
     * and getDomainEmail uses the host part of hostUrl.
     */
    public EndpointConfig(String hostUrl, String socketUrl) {
        this.baseUrl = null;
        this.hostUrl = hostUrl;
        this.socketUrl = socketUrl;
    }

    @Override
    public AppConfig getConfig() {
        return infoProvider;
    }

    /**
     * Created during field initialization, before the constructor body assigns the fields;
     * EndpointInfo reads them only when a getter runs, so it sees the assigned values.
     */
    private final AppConfig infoProvider = new EndpointInfo();

    private class EndpointInfo implements AppConfig {

        @Override
        public int getClientVersion() {
            return 260212;
        }

        @Override
        public String getDomainUrl() {
            if (!TextUtils.isEmpty(baseUrl)) {
                return baseUrl.startsWith("https://") ? baseUrl : "https://" + baseUrl;
            }
            return hostUrl;
        }

        @Override
        public String getClientName() {
            String project = ApplicationDelegate.getInstance().getFolderPath();
            if (TextUtils.isEmpty(project)) {
                project = "Sample Client";
            }
            return project;
        }

        @Override
        public String getDomainEmail() {
            if (!TextUtils.isEmpty(baseUrl)) {
                return baseUrl;
            }
            if (!TextUtils.isEmpty(hostUrl)) {
                Uri hostUri = Uri.parse(hostUrl);
                String host = hostUri.getHost();
                if (!TextUtils.isEmpty(host)) {
                    return host;
                }
            }
            return "service.example";
        }

        @Override
        public String getDomainWss() {
            if (!TextUtils.isEmpty(baseUrl)) {
                return baseUrl.startsWith("https://") ? baseUrl.replaceFirst("https://", "wss://") : ("wss://" + baseUrl);
            }

            return socketUrl;
        }
    }
}
