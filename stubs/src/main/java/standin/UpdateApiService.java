/*
 * Stand-in for the outside web service the plugin's update check asks (api.cfwidget.com): a small
 * HTTP server on this machine that answers GET /<projectId> with {"download": {"name": FILE}}, FILE
 * read from a data file of lines "projectId=file name" (read anew on each request; # comments).
 * An id the file lacks answers 404. Start: java -cp hytale-server.jar standin.UpdateApiService
 * PORT FILE (PORT 0 picks a free one); the plugin is pointed at it with
 * -Dstructurev2.updateApi=http://127.0.0.1:PORT/
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.annotation.Nonnull;

/** The replacement update web service. */
public final class UpdateApiService {

    private UpdateApiService() {
    }

    /** Starts the service on loopback {@code port} (0: any free port), answering from {@code data}. */
    @Nonnull
    public static HttpServer start(int port, @Nonnull Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, data));
        server.start();
        return server;
    }

    private static void answer(@Nonnull HttpExchange exchange, @Nonnull Path data) throws IOException {
        Properties files = new Properties();
        try (Reader in = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
            files.load(in);
        }
        String name = files.getProperty(exchange.getRequestURI().getPath().substring(1));
        byte[] body;
        if (name == null) {
            body = "{\"error\": \"project not found\"}".getBytes(StandardCharsets.UTF_8);
        } else {
            JsonObject download = new JsonObject();
            download.addProperty("name", name.strip());
            JsonObject root = new JsonObject();
            root.add("download", download);
            body = root.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(name == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** {@code UpdateApiService PORT FILE}: serves until the process is stopped. */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: UpdateApiService PORT FILE");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Update service at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
