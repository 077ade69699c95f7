/*
 * Holds the HTTP proxy for one server URL together with any stored login. refresh clears the
 * settings and asks the default ProxySelector about the URL given to setUrl. It keeps the first
 * HTTP proxy with a socket address, then loads the saved user and password for that host:port
 * through PreferenceSetting. setCredentials saves a user name and an AES-encrypted password under
 * keys built from the same host:port, along with the IV and random key. getProxy returns what the
 * last refresh built, or null.
 */
package app.proxy;

import android.text.TextUtils;
import android.util.Base64;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.util.Log;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.List;

public class ProxyInfoUtil {
    private static final String TAG = "MXProxyInfoUtil";
    private static ProxyInfoUtil instance = null;
    private NetworkProxy proxySettings;
    private String url;

    private ProxyInfoUtil() {
        // private access
    }

    /**
     * Preference keys are the server string plus a suffix; for example host:8080 gives
     * host:8080_user: here.
     */
    private static String userKeyName(String server) {
        return server + "_user:";
    }

    private static String passKeyName(String server) {
        return server + "_pass:";
    }

    private static String ivKeyName(String server) {
        return server + "_iv:";
    }

    private static String secretKeyName(String server) {
        return server + "_key:";
    }

    private void loadSystemProxy() {
        try {
            // Without a URL nothing is selected, so proxySettings stays null and loadCredentials
            // does nothing.
            if (TextUtils.isEmpty(this.url)) {
                return;
            }
            // A malformed URL throws URISyntaxException, which the catch below logs.
            List<java.net.Proxy> proxyLst = ProxySelector.getDefault().select(new URI(this.url));
            for (int i = 0; proxyLst != null && i < proxyLst.size(); i++) {
                java.net.Proxy proxy = proxyLst.get(i);
                // SOCKS and DIRECT entries are skipped; the first HTTP entry with a socket address
                // wins and ends the loop.
                if (proxy.type() == java.net.Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
                    this.proxySettings = new NetworkProxy();
                    final InetSocketAddress socketAddress = (InetSocketAddress) proxy.address();
                    this.proxySettings.proxy = socketAddress.getHostName();
                    this.proxySettings.port = socketAddress.getPort();
                    // Authorization starts off and is switched on only when stored credentials are
                    // found.
                    this.proxySettings.authorization = false;

                    proxySettings.httpEnabled = true;
                    proxySettings.httpsEnabled = false;
                    proxySettings.socket5Enabled = false;

                    break;
                }
            }
        } catch (URISyntaxException e) {
            Log.i(TAG, "read from proxy error", e);
        }
    }

    private void loadCredentials() {
        if (this.proxySettings == null) {
            return;
        }
        // This host:port string, for example host:8080, must match the one used when storing, or
        // no credentials are found.
        final String server = this.proxySettings.proxy + ":" + this.proxySettings.port;
        final String user = PreferenceSetting.getInstance().getString(userKeyName(server), null);
        final String cipher = PreferenceSetting.getInstance().getString(passKeyName(server), null);
        // Both user and password entries must exist; with only a user stored, authorization stays
        // off.
        if (user != null && cipher != null) {
            this.proxySettings.name = user;
            this.proxySettings.authorization = true;
            String pass;
            // An empty password is stored unencrypted by storeCredentials, so it is used as read.
            if (cipher.isEmpty()) {
                pass = cipher;
            } else {
                // A missing IV or key reads as an empty string; decrypting then fails and the
                // catch below clears the login.
                final String iv = PreferenceSetting.getInstance().getString(ivKeyName(server), "");
                final String secret = PreferenceSetting.getInstance().getString(secretKeyName(server), "");
                try {
                    AesCipher aesCipher = new AesCipher(Base64.decode(secret, Base64.DEFAULT));
                    pass = aesCipher.decrypt(cipher, iv);
                } catch (Exception e) {
                    Log.i(TAG, "read error", e);
                    // On any failure the whole login is dropped rather than left half set.
                    this.proxySettings.name = null;
                    this.proxySettings.pass = null;
                    this.proxySettings.authorization = false;
                    return;
                }
            }
            this.proxySettings.pass = pass;
        }
    }

    private byte[] generateSecretKey() {
        SecureRandom random = new SecureRandom();
        // 16 random bytes form a 128-bit AES key.
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return bytes;
    }

    private void storeCredentials(String userName, String password) {
        // Nothing is saved until refresh has found a proxy to attach the login to.
        if (userName == null || password == null || this.proxySettings == null) {
            return;
        }
        String server = this.proxySettings.proxy + ":" + this.proxySettings.port;
        PreferenceSetting.getInstance().putString(userKeyName(server), userName);
        // The in-memory settings take the plain password before encryption, so they hold it even
        // if saving the ciphertext fails.
        this.proxySettings.name = userName;
        this.proxySettings.pass = password;
        this.proxySettings.authorization = true;
        String cipher = "";
        try {
            // An empty password is written as is, and no IV or key is written for it.
            if (password.isEmpty()) {
                cipher = password;
                PreferenceSetting.getInstance().putString(passKeyName(server), cipher);
            } else {
                // Each save makes a new key and IV. Ciphertext, IV and key are all written so that
                // loadCredentials can decrypt.
                byte[] secretKey = generateSecretKey();
                AesCipher aesCipher = new AesCipher(secretKey);
                StringBuilder iv = new StringBuilder();
                cipher = aesCipher.encrypt(this.proxySettings.pass, iv);
                PreferenceSetting.getInstance().putString(passKeyName(server), cipher);
                PreferenceSetting.getInstance().putString(ivKeyName(server), iv.toString());
                PreferenceSetting.getInstance().putString(secretKeyName(server), Base64.encodeToString(secretKey, Base64.DEFAULT));
            }
        } catch (Exception e) {
            Log.i(TAG, "write error", e);
        }
    }

    /**
     * One lazily created instance holds the proxy state shared by all callers.
     */
    public static ProxyInfoUtil getInstance() {
        if (instance == null) {
            instance = new ProxyInfoUtil();
        }
        return instance;
    }

    public NetworkProxy getProxy() {
        return this.proxySettings;
    }

    public void setUrl(String server) {
        this.url = server;
    }

    /**
     * Call after setUrl, and after PreferenceSetting.setContext so credentials can be read. Old
     * settings are cleared first, so a failed lookup leaves getProxy returning null.
     */
    public void refresh() {
        this.proxySettings = null;
        loadSystemProxy();
        loadCredentials();
    }

    /**
     * Null arguments are ignored here before storeCredentials repeats the same check.
     */
    public void setCredentials(String userName, String password) {
        if (userName == null || password == null) {
            return;
        }
        storeCredentials(userName, password);
    }
}
