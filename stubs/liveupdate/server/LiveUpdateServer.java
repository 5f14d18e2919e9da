// Stand-in for the live-update server (lu.settings.server_address): serves, on 127.0.0.1, each published
// component's "{id}_{ver}_{lang}_livetri.zip" (a zip holding liveupdt.tri that names the content zip and its
// sequence) and the content zip, both built per request from the files given to publish; other names get 404.
package liveupdate.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class LiveUpdateServer {
    private final HttpServer server;
    private final Map<String, Component> components = new ConcurrentHashMap<String, Component>();

    private static final class Component {
        final long sequence;
        final String contentName;
        final Map<String, byte[]> files;

        Component(long sequence, String contentName, Map<String, byte[]> files) {
            this.sequence = sequence;
            this.contentName = contentName;
            this.files = new LinkedHashMap<String, byte[]>(files);
        }
    }

    public LiveUpdateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Base address to put in lu.settings.server_address. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Publishes (or replaces) a component's content under the given sequence number. */
    public void publish(String productId, String version, String language, long sequence,
                        String contentName, Map<String, byte[]> files) {
        components.put(triName(productId, version, language), new Component(sequence, contentName, files));
    }

    public void stop() {
        server.stop(0);
    }

    /** The name the client asks for: lower case, '_' and ' ' in the id escaped as "$5f" and "$20". */
    private static String triName(String id, String version, String language) {
        String escaped = id.toLowerCase(Locale.US).replace("_", "$5f").replace(" ", "$20");
        return escaped + "_" + version.toLowerCase(Locale.US) + "_" + language.toLowerCase(Locale.US) + "_livetri.zip";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        byte[] body = null;
        if ("GET".equals(exchange.getRequestMethod())) {
            Component tri = components.get(name);
            if (tri != null) {
                String text = "[Item1]\r\nItemSeqName=" + name + "\r\nItemSeqData=" + tri.sequence
                        + "\r\nFileName=" + tri.contentName + "\r\n";
                Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
                entries.put("liveupdt.tri", text.getBytes(StandardCharsets.ISO_8859_1));
                body = zip(entries);
            } else {
                for (Component c : components.values()) {
                    if (c.contentName.equals(name)) {
                        body = zip(c.files);
                    }
                }
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
