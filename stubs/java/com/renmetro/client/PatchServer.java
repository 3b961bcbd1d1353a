package com.renmetro.client;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the patch server: the JDK's HTTP server on 127.0.0.1, on a free port, serving the
 * files of one folder under /patch, with 404 for what is not there. {@link #root()} is the patch
 * root to put in the "patch_base_url" setting.
 */
public final class PatchServer implements AutoCloseable {
    private final HttpServer server;

    public PatchServer(Path folder) throws IOException {
        Path base = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/patch/", exchange -> {
            Path file = base.resolve(exchange.getRequestURI().getPath().substring("/patch/".length()))
                    .normalize();
            if (!file.startsWith(base) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/patch";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
