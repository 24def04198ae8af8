/*
 * Stand-in for the maker's config server, which serves the cloud control layout to
 * piece/server/ServerEngine (okhttp over HTTPS):
 *   GET /config/<name>.json  the JSON descriptor of data/<name>.xml: md5 (of the XML bytes served,
 *                            computed here on each request), version (the request version, the
 *                            last "_" part of the name), update_time (the file's modification time,
 *                            ms) and uri (where the XML is);
 *   GET /config/layout/<name>.xml  that XML (layout and resource blocks, as piece/parse/* read them);
 *   GET /config/res/<file>   the images the resource block names.
 * XmlRequest.url() names https://config.vendor.example/config/handinhand_<helper>_<controlled>_0.json,
 * so the server listens on port 443 of the loopback address (binding 443 needs root) and the app
 * reaches it through the JVM hosts file stubs/hosts and the trust store config-trust.p12 (the CA
 * that signed config-server.p12). Start: java stubs/configserver/ConfigServer.java [port] [dataDir]
 */
package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ConfigServer {
    public static final int PORT = 443;
    public static final String DATA_DIR = "stubs/configserver/data";
    private static final String KEY_STORE = "stubs/configserver/config-server.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static final Pattern DESCRIPTOR = Pattern.compile("/config/([A-Za-z0-9_-]+_(\\d+))\\.json");
    private static final Pattern LAYOUT = Pattern.compile("/config/layout/([A-Za-z0-9_-]+\\.xml)");
    private static final Pattern RES = Pattern.compile("/config/res/([A-Za-z0-9_-]+\\.png)");

    private final HttpsServer mServer;
    private final Path mData;
    private final AtomicInteger mDescriptorFetches = new AtomicInteger();
    private final AtomicInteger mXmlFetches = new AtomicInteger();

    private ConfigServer(int port, Path data) throws Exception {
        mData = data;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD);
        }
        // The JVM's first TLS provider: the JDK's in a plain JVM, Conscrypt in a Robolectric one.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/config/", this::handle);
        mServer.start();
    }

    /** Starts serving the files of data on port (443 for the app's URL) of the loopback address. */
    public static ConfigServer start(int port, Path data) throws Exception {
        return new ConfigServer(port, data);
    }

    public void stop() {
        mServer.stop(0);
        ((java.util.concurrent.ExecutorService) mServer.getExecutor()).shutdownNow();
    }

    public int descriptorFetches() {
        return mDescriptorFetches.get();
    }

    public int xmlFetches() {
        return mXmlFetches.get();
    }

    /** md5 of the bytes served for a layout file, as the descriptor reports it. */
    public static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher m;
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", new byte[0]);
            } else if ((m = DESCRIPTOR.matcher(path)).matches()) {
                Path xml = mData.resolve(m.group(1) + ".xml");
                if (!Files.isRegularFile(xml)) {
                    send(exchange, 404, "text/plain", new byte[0]);
                    return;
                }
                mDescriptorFetches.incrementAndGet();
                String host = exchange.getRequestHeaders().getFirst("Host");
                String json = "{\"md5\":\"" + md5(Files.readAllBytes(xml)) + "\""
                        + ",\"version\":\"" + m.group(2) + "\""
                        + ",\"update_time\":\"" + Files.getLastModifiedTime(xml).toMillis() + "\""
                        + ",\"uri\":\"https://" + host + "/config/layout/" + m.group(1) + ".xml\"}";
                send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            } else if ((m = LAYOUT.matcher(path)).matches() && Files.isRegularFile(mData.resolve(m.group(1)))) {
                mXmlFetches.incrementAndGet();
                send(exchange, 200, "text/xml; charset=utf-8", Files.readAllBytes(mData.resolve(m.group(1))));
            } else if ((m = RES.matcher(path)).matches() && Files.isRegularFile(mData.resolve("res").resolve(m.group(1)))) {
                send(exchange, 200, "image/png", Files.readAllBytes(mData.resolve("res").resolve(m.group(1))));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", new byte[0]);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        Path data = Paths.get(args.length > 1 ? args[1] : DATA_DIR);
        start(port, data);
        System.out.println("config server stand-in on https://127.0.0.1:" + port + "/config/ serving " + data.toAbsolutePath());
    }
}
