// Stand-in for the servers the app talks to (endpoint manifest, boot report, update info, the
// short-drama API and media host, VIP/account/payment, source repositories): one small HTTP
// server on 127.0.0.1 that answers only from the data its caller hands it and records every
// request. Tests and the README's example start it; a setting points the app's origins here.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer implements AutoCloseable {
    /**
     * Only a single range written as bytes=start- or bytes=start-end is honoured; suffix ranges
     * such as bytes=-500 and lists of ranges, which HTTP allows, do not match this pattern, so
     * such requests get the whole body with the route's own status instead of a 206.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer server;
    private final File trustStore;
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    /** A plain HTTP server on 127.0.0.1 with a free port. */
    public StubServer() throws IOException {
        this(0, null);
    }

    /**
     * With hostNames, an HTTPS server whose self-signed certificate (made here with the JDK's
     * keytool) names 127.0.0.1 and those hosts; trustStore() holds it for the test to trust.
     */
    public StubServer(int port, String... hostNames) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (hostNames == null) {
            server = HttpServer.create(address, 0);
            trustStore = null;
        } else {
            File dir = Files.createTempDirectory("stub-tls").toFile();
            File keyStore = new File(dir, "key.p12");
            File cert = new File(dir, "stub.pem");
            trustStore = new File(dir, "trust.p12");
            StringBuilder names = new StringBuilder("ip:127.0.0.1");
            for (String name : hostNames) {
                names.append(",dns:").append(name);
            }
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=" + names, "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(), "-keystore", trustStore.getPath(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD);
            HttpsServer https = HttpsServer.create(address, 0);
            try (FileInputStream in = new FileInputStream(keyStore)) {
                KeyStore keys = KeyStore.getInstance("PKCS12");
                keys.load(in, PASSWORD.toCharArray());
                KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                factory.init(keys, PASSWORD.toCharArray());
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(factory.getKeyManagers(), null, null);
                https.setHttpsConfigurator(new HttpsConfigurator(context));
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            server = https;
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public static final String PASSWORD = "changeit";

    /** http://127.0.0.1:port, or https:// for a TLS server. */
    public String url() {
        return (trustStore != null ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The PKCS12 trust store (password PASSWORD) that holds this server's certificate. */
    public File trustStore() {
        return trustStore;
    }

    private static void keytool(String... args) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/keytool");
        command.addAll(java.util.Arrays.asList(args));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("keytool: " + output);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Answers requests for path (and, when query is not null, whose query holds it) with body. */
    public StubServer serve(String path, String query, int status, String contentType, byte[] body) {
        routes.add(0, new Route(path, query, status, contentType, body, null));
        return this;
    }

    public StubServer serveJson(String path, String query, String json) {
        return serve(path, query, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves a file, with byte ranges as media players and downloaders ask for them. */
    public StubServer serveFile(String path, String contentType, File file) {
        routes.add(0, new Route(path, null, 200, contentType, null, file));
        return this;
    }

    /** Every request received so far, in order. */
    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] requestBody = readAll(exchange.getRequestBody());
        requests.add(new Request(exchange.getRequestMethod(), path, query, exchange.getRequestHeaders(), requestBody));
        Route route = null;
        for (Route candidate : routes) {
            if (candidate.path.equals(path) && (candidate.query == null || (query != null && query.contains(candidate.query)))) {
                route = candidate;
                break;
            }
        }
        try (OutputStream out = exchange.getResponseBody()) {
            if (route == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = route.file != null ? Files.readAllBytes(route.file.toPath()) : route.body;
            int status = route.status;
            long start = 0;
            long end = body.length - 1L;
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher matcher = range == null || route.file == null ? null : RANGE.matcher(range);
            if (matcher != null && matcher.matches()) {
                start = Long.parseLong(matcher.group(1));
                if (!matcher.group(2).isEmpty()) {
                    end = Math.min(end, Long.parseLong(matcher.group(2)));
                }
                if (start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
            }
            if (route.file != null) {
                exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            }
            exchange.getResponseHeaders().set("Content-Type", route.contentType);
            long length = end - start + 1;
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(status, head ? -1 : (length == 0 ? -1 : length));
            if (!head) {
                out.write(body, (int) start, (int) length);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        in.transferTo(buffer);
        return buffer.toByteArray();
    }

    private static final class Route {
        final String path;
        final String query;
        final int status;
        final String contentType;
        final byte[] body;
        final File file;

        Route(String path, String query, int status, String contentType, byte[] body, File file) {
            this.path = path;
            this.query = query;
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.file = file;
        }
    }

    /** One request as the server received it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(String method, String path, String query, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isEmpty()) {
                    return entry.getValue().get(0);
                }
            }
            return null;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }
}
