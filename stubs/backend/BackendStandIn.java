// Stand-in of the campaign backend (see README): the three /v1/sms-devices/me/ endpoints that
// SmsDeviceApiClient calls, on 127.0.0.1 only, plain JDK.
// Run: java stubs/backend/BackendStandIn.java PORT DEVICE_KEY JOBS_FILE
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class BackendStandIn {
    private static final String PREFIX = "/v1/sms-devices/me/";

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs/backend/BackendStandIn.java PORT DEVICE_KEY JOBS_FILE");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        String key = args[1];
        Path jobsFile = Path.of(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, key, jobsFile);
            }
        });
        server.start();
        System.out.println("backend stand-in on http://127.0.0.1:" + port + " jobs=" + jobsFile);
    }

    private static void handle(HttpExchange exchange, String key, Path jobsFile) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (!key.equals(exchange.getRequestHeaders().getFirst("x-sms-device-key"))) {
            send(exchange, 401, "{\"error\":\"unauthorized\"}");
        } else if (method.equals("GET") && path.equals(PREFIX + "pending-jobs")) {
            // The file is read at each request, so edits show at the next sync.
            send(exchange, 200, Files.readString(jobsFile));
        } else if (method.equals("POST") && (path.equals(PREFIX + "report") || path.equals(PREFIX + "heartbeat"))) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(path.substring(PREFIX.length()) + " " + body);
            send(exchange, 200, "{}");
        } else {
            send(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
