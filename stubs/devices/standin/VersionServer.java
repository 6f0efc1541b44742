// Stand-in for the app's version server, which these machines lack: a small HTTP server on
// localhost that answers every request with the version reply built from what it was started with.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class VersionServer {
    private final HttpServer server;
    /** How many replies it has sent. */
    public final AtomicInteger served = new AtomicInteger();

    /** Port 0 takes a free one; url() tells where it listens. With no version the reply has no content. */
    public VersionServer(int port, String latestSupportedVersion, String apkUrl) throws IOException {
        Map<String, String> content = new LinkedHashMap<>();
        content.put("latest_supported_version", latestSupportedVersion);
        content.put("apk_url", apkUrl);
        Map<String, String> reply = new LinkedHashMap<>();
        if (latestSupportedVersion != null) {
            reply.put("content", new Gson().toJson(content));
        }
        byte[] body = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            served.incrementAndGet();
        });
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/version";
    }

    public void stop() {
        server.stop(0);
    }
}
