/*
 * Stand-in for the licence server, which can't be had here: an HTTP server on port 8082 that
 * reads the activation form LicenceActivationForm posts and always refuses it. It issues no key,
 * ever.
 */
package app.chat2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class LicenceServer {
    public static final int PORT = 8082;

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream form = new ByteArrayOutputStream();
            try (InputStream body = exchange.getRequestBody()) {
                for (int b; (b = body.read()) != -1;)
                    form.write(b);
            }
            System.out.println("licence stand-in: refused " + form);
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
