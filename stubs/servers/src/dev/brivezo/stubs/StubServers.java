// Local stand-in for Brivezo Commander's remote endpoints: signed plugin blacklist, analytics API, connectivity probe.
package dev.brivezo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP server on 127.0.0.1 with three endpoints:
 * <ul>
 * <li>{@code GET /blacklist}: the JSON file's bytes, signed in header {@code x-brivezo-signature}</li>
 * <li>{@code POST /analytics}: accepts an analytics batch with 202 and records it</li>
 * <li>{@code GET|HEAD /probe}: 204, for the connectivity monitor</li>
 * </ul>
 * System properties: {@code brivezo.stubs.blacklist} (JSON file), {@code brivezo.stubs.key}
 * (PKCS#8 PEM RSA private key), {@code brivezo.stubs.analyticsLog} (optional file that
 * analytics bodies are appended to). Default paths are relative to the project root.
 */
public final class StubServers implements AutoCloseable {

    public static final int DEFAULT_PORT = 18080;
    public static final Path DEFAULT_DIR = Path.of("stubs", "servers");
    /** Must equal the certificate's signature algorithm, which SignatureVerifier uses to verify. */
    public static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    private final Path blacklistFile;
    private final PrivateKey signingKey;
    private final String analyticsLog = System.getProperty("brivezo.stubs.analyticsLog");
    private final List<String> analyticsBodies = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /** Usage: {@code java StubServers.java [port] [blacklist.json]}; Ctrl+C to stop. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path blacklist = args.length > 1 ? Path.of(args[1]) : defaultPath("blacklist", "blacklist.json");
        var stubs = start(port, blacklist);
        System.out.printf("Stub servers on http://127.0.0.1:%d (/blacklist from %s, /analytics, /probe)%n",
                stubs.port(), blacklist.toAbsolutePath());
    }

    /** Starts the server; port 0 picks a free port (see {@link #port()}). The key comes from the defaults. */
    public static StubServers start(int port, Path blacklistFile) throws IOException {
        return start(port, blacklistFile, defaultPath("key", "blacklist-key.pem"));
    }

    public static StubServers start(int port, Path blacklistFile, Path keyFile) throws IOException {
        return new StubServers(port, blacklistFile, keyFile);
    }

    private static Path defaultPath(String property, String fileName) {
        String value = System.getProperty("brivezo.stubs." + property);
        return value != null ? Path.of(value) : DEFAULT_DIR.resolve(fileName);
    }

    private StubServers(int port, Path blacklistFile, Path keyFile) throws IOException {
        this.blacklistFile = blacklistFile;
        this.signingKey = readPrivateKey(keyFile);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/blacklist", exchange -> handle(exchange, "GET", this::blacklist));
        server.createContext("/analytics", exchange -> handle(exchange, "POST", this::analytics));
        server.createContext("/probe", exchange -> handle(exchange, "GET HEAD", ex -> ex.sendResponseHeaders(204, -1)));
        server.setExecutor(executor);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /** Bodies received by POST /analytics, oldest first. */
    public List<String> analyticsBodies() {
        return List.copyOf(analyticsBodies);
    }

    /** Every request received, as "METHOD /path", oldest first. */
    public List<String> requests() {
        return List.copyOf(requests);
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdown();
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private void handle(HttpExchange exchange, String methods, Handler handler) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        requests.add(method + " " + path);
        try {
            if (!path.equals(exchange.getHttpContext().getPath())) {
                exchange.sendResponseHeaders(404, -1);
            } else if (!List.of(methods.split(" ")).contains(method)) {
                exchange.getResponseHeaders().set("Allow", methods.replace(' ', ','));
                exchange.sendResponseHeaders(405, -1);
            } else {
                handler.handle(exchange);
            }
        } catch (Exception e) {
            System.err.println(method + " " + path + " failed: " + e);
            if (exchange.getResponseCode() == -1) {
                exchange.sendResponseHeaders(500, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private void blacklist(HttpExchange exchange) throws Exception {
        byte[] body = Files.readAllBytes(blacklistFile);
        Signature signer = Signature.getInstance(SIGNATURE_ALGORITHM);
        signer.initSign(signingKey);
        signer.update(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("x-brivezo-signature", Base64.getEncoder().encodeToString(signer.sign()));
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private void analytics(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!body.strip().startsWith("{")) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        analyticsBodies.add(body);
        System.out.println("analytics batch: " + body);
        if (analyticsLog != null) {
            Files.writeString(Path.of(analyticsLog), body + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        exchange.sendResponseHeaders(202, -1);
    }

    private static PrivateKey readPrivateKey(Path pemFile) throws IOException {
        String base64 = Files.readString(pemFile)
                .replaceAll("-----(BEGIN|END) PRIVATE KEY-----", "")
                .replaceAll("\\s", "");
        try {
            var spec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64));
            return KeyFactory.getInstance("RSA").generatePrivate(spec);
        } catch (Exception e) {
            throw new IOException("Cannot read PKCS#8 RSA private key " + pemFile + ": " + e, e);
        }
    }
}
