package com.renmetro.client;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the patch server: the JDK's HTTP server on 127.0.0.1, on a free port, serving the
 * files of one folder under /patch, with 404 for what is not there, at full speed or slowed to a
 * given number of milliseconds a KiB, each reply then starting four KiB's time late.
 * {@link #root()} is the patch root to put in the "patch_base_url" setting.
 */
public final class PatchServer implements AutoCloseable {
    private final HttpServer server;

    public PatchServer(Path folder) throws IOException {
        this(folder, 0);
    }

    public PatchServer(Path folder, int millisPerKiB) throws IOException {
        Path base = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/patch/", exchange -> {
            Path file = base.resolve(exchange.getRequestURI().getPath().substring("/patch/".length()))
                    .normalize();
            if (!file.startsWith(base) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                pause(4 * millisPerKiB);
                exchange.sendResponseHeaders(200, Files.size(file));
                try (InputStream in = Files.newInputStream(file);
                     OutputStream out = exchange.getResponseBody()) {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                        out.flush();
                        pause(millisPerKiB);
                    }
                }
            }
            exchange.close();
        });
        server.start();
    }

    private static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/patch";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
