package standin.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the org's web server, part 2: the HTTPS transport of {@link OrgWeb}. The app's
 * Retrofit clients (network.AccessTokenProvider: https://domain/, the domain the app set the core up
 * with) reach it as they would the org's server: the JVM's proxy selector routes https requests for
 * that domain to this server on the loopback interface (a CONNECT tunnel, as through a web proxy),
 * which speaks TLS with a certificate made for the domain when the server starts (the JDK's keytool),
 * trusted as the host's trust store. Other hosts go where they went before. HTTP/1.1 with
 * Content-Length bodies, JSON answers.
 * <p>
 * On Android, Retrofit hands its callbacks to the main thread (it tells Android by the VM's name);
 * this host's VM is not Dalvik, so {@link #start} lets Retrofit's platform see Android's name once,
 * as it loads, and the app's callbacks run on the main looper as on a device.
 */
public final class WebServer {

    private static final String PASSWORD = "standin";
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
            File dir = Files.createTempDirectory("standin-web").toFile();
            File store = new File(dir, "web.p12");
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                    "-keypass", PASSWORD, "-alias", "web", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=" + host, "-ext", "SAN=dns:" + host, "-validity", "2")
                    .redirectErrorStream(true).start();
            byte[] out = p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("keytool: " + new String(out, StandardCharsets.UTF_8));
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            System.setProperty("javax.net.ssl.trustStore", store.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

            ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            port = server.getLocalPort();
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        Socket s = server.accept();
                        Thread t = new Thread(() -> serve(s, tls), "standin-web-connection");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "standin-web");
            accept.setDaemon(true);
            accept.start();
        } catch (IOException | ReflectiveOperationException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        ProxySelector before = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String domain = host(Core.get().domain);
                if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && uri.getHost().equalsIgnoreCase(domain)) {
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

    /** One connection: the proxy's CONNECT, then TLS, then requests until the client closes it. */
    private static void serve(Socket raw, SSLContext tls) {
        try (Socket s = raw) {
            InputStream in = s.getInputStream();
            String[] connect = readLine(in).split(" ");
            readHeaders(in);
            OutputStream out = s.getOutputStream();
            if (!"CONNECT".equals(connect[0])) {
                write(out, new String[]{"405", "{}"});
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            String host = connect[1].split(":")[0];
            try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, host, s.getPort(), true)) {
                ssl.setUseClientMode(false);
                InputStream sin = ssl.getInputStream();
                OutputStream sout = ssl.getOutputStream();
                String line;
                while ((line = readLine(sin)) != null && !line.isEmpty()) {
                    String[] request = line.split(" ");
                    Map<String, String> headers = readHeaders(sin);
                    byte[] body = sin.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                    String path = URI.create(request[1]).getPath();
                    write(sout, OrgWeb.handle(request[0], path, headers, new String(body, StandardCharsets.UTF_8)));
                }
            }
        } catch (IOException | RuntimeException e) {
            // The client went away.
        }
    }

    private static void write(OutputStream out, String[] answer) throws IOException {
        byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + answer[0] + " " + ("200".equals(answer[0]) ? "OK" : "Error") + "\r\n"
                + "Content-Type: application/json; charset=utf-8\r\nContent-Length: " + body.length + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    /** A line without its CRLF; null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }
}
