/*
 * Stand-in network for runs and tests: one local HTTPS server that holds the assistant server's
 * replacement (Assistant) and the licence service's stand-in (Licence), plus a small HTTP CONNECT
 * proxy. The JVM settings https.proxyHost/https.proxyPort send the app's fixed hosts through that
 * proxy to the local server; javax.net.ssl.trustStore names the certificate made here with the
 * JDK's keytool. The server takes the default TLS provider, which is the one the app's client uses
 * under Robolectric. Other hosts are tunnelled unchanged.
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Servers {
    static final Set<String> HOSTS = Set.of("agent-proxy.example", "license.solvonex.example");
    static final char[] PASSWORD = "changeit".toCharArray();
    private static int tlsPort;

    /** Starts everything once per JVM. */
    public static synchronized void start() throws Exception {
        if (tlsPort != 0) return;
        File store = new File(System.getProperty("javax.net.ssl.trustStore", "target/stub-tls.p12"));
        if (!store.exists()) {
            store.getParentFile().mkdirs();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=agent-proxy.example", "-ext", "SAN=dns:" + String.join(",dns:", HOSTS),
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit")
                .inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { ks.load(in, PASSWORD); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v1/agent", Assistant::agent);
        server.createContext("/v1/report", Assistant::report);
        server.createContext("/v1/", Licence::handle);
        server.start();
        tlsPort = server.getAddress().getPort();
        ServerSocket proxy = new ServerSocket(Integer.getInteger("https.proxyPort", 18443));
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = proxy.accept();
                    new Thread(() -> tunnel(s), "stub-tunnel").start();
                } catch (Exception e) { return; }
            }
        }, "stub-proxy");
        t.setDaemon(true);
        t.start();
    }

    /** "CONNECT host:port": our hosts go to the local server, others where they asked. */
    static void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head.append((char) b);
            }
            String[] target = head.toString().split(" ")[1].split(":");
            try (Socket up = HOSTS.contains(target[0]) ? new Socket("127.0.0.1", tlsPort)
                    : new Socket(target[0], Integer.parseInt(target[1]))) {
                OutputStream out = c.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
                out.flush();
                Thread back = new Thread(() -> pipe(up, c), "stub-pipe");
                back.start();
                pipe(c, up);
                back.join();
            }
        } catch (Exception ignored) { /* the client went away */ }
    }

    static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (Exception ignored) { /* closed */ }
    }
}
