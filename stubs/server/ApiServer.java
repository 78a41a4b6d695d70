// Stand-in for the API server that the app reports to: a small HTTP server on the port it is given
// (0 for a free one) that keeps each POSTed report, its path and body, as a file in the folder it
// is given and answers 200. Run alone: java server.ApiServer PORT FOLDER
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class ApiServer {
    private final HttpServer server;
    private final AtomicInteger count = new AtomicInteger();

    public ApiServer(int port, File folder) throws IOException {
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                try (InputStream body = exchange.getRequestBody()) {
                    String report = exchange.getRequestURI().getPath() + "\n"
                            + new String(body.readAllBytes(), StandardCharsets.UTF_8);
                    Files.writeString(new File(folder, "report-" + count.incrementAndGet() + ".txt").toPath(), report);
                }
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ApiServer apiServer = new ApiServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("API server on 127.0.0.1:" + apiServer.getPort());
    }
}
