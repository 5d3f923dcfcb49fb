/*
 * Stand-in for the server the app's tracks come from, which can't be had here: a small static
 * file server on loopback. It serves the files of one folder (stubs/sounds: placeholder tones)
 * with a Content-Type from their extension, and 404 for anything else.
 */
package soundserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class SoundServer implements Closeable {
    private final HttpServer server;
    private final Path root;

    /** Serves root on the loopback port; port 0 takes a free one. */
    public SoundServer(final int port, final Path root) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void serve(final HttpExchange exchange) throws IOException {
        final Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        final String name = file.getFileName().toString();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".wav") ? "audio/wav"
                : name.endsWith(".html") ? "text/html" : "application/octet-stream");
        final byte[] body = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** java stubs/soundserver/SoundServer.java [port [folder]]: the bundled playlist uses 8089. */
    public static void main(final String[] args) throws IOException {
        final SoundServer server = new SoundServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                Paths.get(args.length > 1 ? args[1] : "stubs/sounds"));
        System.out.println("serving on http://localhost:" + server.port() + "/");
    }
}
