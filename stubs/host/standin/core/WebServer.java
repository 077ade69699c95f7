package standin.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

import okhttp3.Headers;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for the org's web server, part 2: the HTTPS transport of {@link OrgWeb}. The app's
 * Retrofit clients (network.AccessTokenProvider: https://domain/, the domain the app set the core up
 * with) reach it as they would the org's server: the JVM's proxy selector routes https requests for
 * that domain to this server on the loopback interface (OkHttp's MockWebServer, taking the CONNECT
 * tunnel as a web proxy would), which speaks TLS with a certificate made for the domain when the
 * server starts (okhttp-tls's HeldCertificate), trusted by the host beside the platform's own
 * certificates (a trust provider ahead of the JDK's). Google's map services (maps.googleapis.com, the
 * place picker's) come the same way and are answered by {@link GooglePlaces}. Other hosts go where
 * they went before.
 * HTTP/1.1, JSON answers.
 * <p>
 * On Android, Retrofit hands its callbacks to the main thread (it tells Android by the VM's name);
 * this host's VM is not Dalvik, so {@link #start} lets Retrofit's platform see Android's name once,
 * as it loads, and the app's callbacks run on the main looper as on a device.
 */
public final class WebServer {

    private static final String TRUST = "StandinWebTrust";
    private static int port;

    private WebServer() {
    }

    /** Starts the server once per JVM, for the domain the app set the core up with. */
    public static synchronized void start() {
        if (port != 0) {
            return;
        }
        String host = host(Core.get().domain);
        if (host == null) {
            System.err.println("[standin] web server not started: the app has set up no server domain yet");
            return;
        }
        try {
            androidCallbacks();
            HeldCertificate certificate = new HeldCertificate.Builder().commonName(host)
                    .addSubjectAlternativeName(host).addSubjectAlternativeName(GooglePlaces.HOST).build();
            HandshakeCertificates trust = new HandshakeCertificates.Builder()
                    .addTrustedCertificate(certificate.certificate()).addPlatformTrustedCertificates().build();
            trust(trust.trustManager());

            MockWebServer server = new MockWebServer();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    if ("CONNECT".equals(request.getMethod())) {
                        return peek();
                    }
                    Map<String, String> headers = new HashMap<>();
                    Headers all = request.getHeaders();
                    for (int i = 0; i < all.size(); i++) {
                        headers.put(all.name(i).toLowerCase(Locale.ROOT), all.value(i));
                    }
                    URI uri = URI.create(request.getPath());
                    if (String.valueOf(headers.get("host")).startsWith(GooglePlaces.HOST)) { // Google's map services
                        String[] answer = GooglePlaces.handle(uri.getPath(), uri.getRawQuery());
                        return new MockResponse().setResponseCode(Integer.parseInt(answer[0]))
                                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(answer[1]);
                    }
                    MockResponse download = VirtualBackgrounds.serve(uri.getPath());
                    if (download != null) {
                        return download;
                    }
                    String[] answer = OrgWeb.handle(request.getMethod(), uri.getPath(), uri.getRawQuery(),
                            headers, request.getBody().readUtf8());
                    if (answer.length > 2) { // a file: its bytes (base64) and their type
                        return new MockResponse().setResponseCode(Integer.parseInt(answer[0])).setHeader("Content-Type", answer[2])
                                .setBody(new okio.Buffer().write(java.util.Base64.getDecoder().decode(answer[1])));
                    }
                    return new MockResponse().setResponseCode(Integer.parseInt(answer[0]))
                            .setHeader("Content-Type", "application/json; charset=utf-8").setBody(answer[1]);
                }

                /** The answer to the proxy's CONNECT: TLS follows on the tunnel. */
                @Override
                public MockResponse peek() {
                    return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
                }
            });
            server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
            server.setProtocolNegotiationEnabled(false);
            server.start(InetAddress.getLoopbackAddress(), 0);
            port = server.getPort();
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ProxySelector before = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String domain = host(Core.get().domain);
                if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                        && (uri.getHost().equalsIgnoreCase(domain) || uri.getHost().equalsIgnoreCase(GooglePlaces.HOST))) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                            new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
                }
                return before != null ? before.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
                if (before != null) {
                    before.connectFailed(uri, sa, e);
                }
            }
        });
    }

    private static String host(String domain) {
        return domain == null || domain.isEmpty() ? null : URI.create("https://" + domain).getHost();
    }

    /**
     * Installs the host's trust: a provider just ahead of the JDK's (SunJSSE) offers the trust factory
     * PKIX, which the default trust (an init without a key store: OkHttp's platform trust, directly or
     * through Conscrypt, which Robolectric puts first and which copies the first other provider's PKIX
     * trust) gets as the given trust manager; an init with a key store gets the JDK's own.
     */
    private static void trust(X509TrustManager trust) {
        Provider jsse = Security.getProvider("SunJSSE");
        Provider provider = new Provider(TRUST, "1", "the host's trust: the platform's and the web stand-in's certificates") {
            {
                putService(new Service(this, "TrustManagerFactory", "PKIX", TrustManagerFactorySpi.class.getName(), null, null) {
                    @Override
                    public Object newInstance(Object parameter) {
                        return new TrustManagerFactorySpi() {
                            private TrustManager[] managers = {trust};

                            @Override
                            protected void engineInit(KeyStore ks) throws java.security.KeyStoreException {
                                if (ks != null) {
                                    managers = jsse(factory -> factory.init(ks));
                                }
                            }

                            @Override
                            protected void engineInit(ManagerFactoryParameters spec) {
                                managers = jsse(factory -> factory.init(spec));
                            }

                            @Override
                            protected TrustManager[] engineGetTrustManagers() {
                                return managers;
                            }

                            private TrustManager[] jsse(Init init) {
                                try {
                                    TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX", jsse);
                                    init.apply(factory);
                                    return factory.getTrustManagers();
                                } catch (GeneralSecurityException e) {
                                    throw new IllegalStateException(e);
                                }
                            }
                        };
                    }
                });
            }
        };
        Security.removeProvider(TRUST);
        Provider[] all = Security.getProviders();
        for (int i = 0; i < all.length; i++) {
            if (all[i] == jsse) {
                Security.insertProviderAt(provider, i + 1);
                break;
            }
        }
    }

    private interface Init {
        void apply(TrustManagerFactory factory) throws GeneralSecurityException;
    }

    private static void androidCallbacks() throws ReflectiveOperationException {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            java.lang.reflect.Field executor = Class.forName("retrofit2.Platform", true, WebServer.class.getClassLoader())
                    .getDeclaredField("callbackExecutor");
            executor.setAccessible(true);
            if (executor.get(null) == null) {
                System.err.println("[standin] Retrofit was loaded before the host: its callbacks run off the main thread");
            }
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }
}
