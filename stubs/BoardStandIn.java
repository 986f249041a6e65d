// A plain stand-in for the board's HTTP bridge, as MainActivity calls it; the board itself is a device and is not
// rebuilt here. GET /arduino/custom/<key>/<value> keeps the value under the key, and every request is answered with
// all kept values as {key=value,...}, the form that MainActivity parses. Start: java stubs/BoardStandIn.java <port>
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BoardStandIn {
    private static final String CONTEXT = "/arduino/custom/";

    public final Map<String, String> values = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public BoardStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(CONTEXT, exchange -> {
            // A request through a proxy names the whole URL; its path is the same as a direct request's.
            String path = exchange.getRequestURI().getPath();
            String[] keyValue = path.substring(CONTEXT.length()).split("/");
            if (keyValue.length == 2) values.put(keyValue[0], keyValue[1]);
            requests.add(path);
            byte[] body = answer().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private String answer() {
        StringBuilder sb = new StringBuilder("{");
        synchronized (values) {
            for (Map.Entry<String, String> e : values.entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return sb.append('}').toString();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        new BoardStandIn(port);
        System.out.println("Board stand-in on 127.0.0.1:" + port);
    }
}
