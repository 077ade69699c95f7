package app.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import app.core2.ApplicationDelegate;
import app.events3.EventCallback;
import app.sdk.TransactionCallbackInfo;
import ssl.SslConfig;

/**
 * The server the app is set up for (setupDomain): either one server domain, or an https domain and
 * a wss domain. The domains are kept across launches, so a change of server can be detected; the
 * SSL configuration and the session id live for the process.
 */
public final class SessionHolder {

    private static final String PREFS = "session_holder";
    private static final String KEY_SERVER_DOMAIN = "server_domain";
    private static final String KEY_HTTPS_DOMAIN = "https_domain";
    private static final String KEY_WSS_DOMAIN = "wss_domain";

    private static final SessionHolder INSTANCE = new SessionHolder();

    private String sessionId;
    private SslConfig sslConfig;
    private EventCallback<TransactionCallbackInfo> transactionCallback;

    private SessionHolder() {
    }

    public static SessionHolder getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        return ApplicationDelegate.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getServerDomain() {
        return prefs().getString(KEY_SERVER_DOMAIN, null);
    }

    /**
     * One domain for every endpoint; it replaces an https/wss pair.
     */
    public void setServerDomain(String serverDomain) {
        prefs().edit().putString(KEY_SERVER_DOMAIN, serverDomain)
                .remove(KEY_HTTPS_DOMAIN).remove(KEY_WSS_DOMAIN).apply();
    }

    public String getHttpsDomain() {
        return prefs().getString(KEY_HTTPS_DOMAIN, null);
    }

    public String getWssDomain() {
        return prefs().getString(KEY_WSS_DOMAIN, null);
    }

    /**
     * Separate https and wss domains; they replace a server domain.
     */
    public void setDomains(String httpsDomain, String wssDomain) {
        prefs().edit().putString(KEY_HTTPS_DOMAIN, httpsDomain).putString(KEY_WSS_DOMAIN, wssDomain)
                .remove(KEY_SERVER_DOMAIN).apply();
    }

    /**
     * The domain web links and requests go to: the server domain, else the https domain.
     */
    public String getDomain() {
        String server = getServerDomain();
        return !TextUtils.isEmpty(server) ? server : getHttpsDomain();
    }

    public void setDomain(String domain) {
        setServerDomain(domain);
    }

    public String getBaseDomain() {
        return getDomain();
    }

    /**
     * The host name of the domain (a domain given with a scheme or a port is reduced to it).
     */
    public String getHost() {
        String domain = getDomain();
        if (TextUtils.isEmpty(domain)) {
            return domain;
        }
        String host = Uri.parse(domain.contains("://") ? domain : "https://" + domain).getHost();
        return host != null ? host : domain;
    }

    /**
     * The key under which the session of this server is timed out (AccountManager).
     */
    public String getSessionToken() {
        return getDomain();
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public SslConfig getSslConfig() {
        return sslConfig;
    }

    public void setSslConfig(SslConfig sslConfig) {
        this.sslConfig = sslConfig;
    }

    /**
     * The host app's hook for transaction (integration) callbacks; null when it set none.
     */
    public EventCallback<TransactionCallbackInfo> getTransactionCallback() {
        return transactionCallback;
    }

    public void setTransactionCallback(EventCallback<TransactionCallbackInfo> transactionCallback) {
        this.transactionCallback = transactionCallback;
    }

    /**
     * The current session: its id and the server host; null while no server is set up.
     */
    public static Session getSession() {
        String host = INSTANCE.getHost();
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        return new Session(INSTANCE.sessionId, host);
    }

    public static final class Session {
        private final String id;
        private final String host;

        Session(String id, String host) {
            this.id = id;
            this.host = host;
        }

        public String getId() {
            return id;
        }

        public String getHost() {
            return host;
        }
    }
}
