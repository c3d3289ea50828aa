/*
 * A web server on this machine that stands in for the update host and the artwork hosts. Every
 * https URL the app opens is sent to it (path and query kept), so no outside host is called.
 */
package com.melsadex.music;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class TestHosts implements AutoCloseable {
    public final HttpServer server;
    public final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    public final Map<String, String> redirects = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * While set, a body is sent only in part and the response then waits for this latch.
     */
    public volatile CountDownLatch stall;

    public TestHosts() throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            this.requests.add(exchange.getRequestURI().toString());
            byte[] body = this.bodies.get(path);
            if (this.redirects.containsKey(path)) {
                exchange.getResponseHeaders().set("Location", this.redirects.get(path));
                exchange.sendResponseHeaders(302, -1);
            } else if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    CountDownLatch stall = this.stall;
                    out.write(body, 0, stall == null ? body.length : 70000);
                    if (stall != null) {
                        out.flush();
                        stall.await(10, TimeUnit.SECONDS);
                    }
                } catch (IOException | InterruptedException closedByClient) {
                }
            }
            exchange.close();
        });
        this.server.start();
        System.setProperty("test.hosts.port", String.valueOf(port()));
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", "127.0.0.1", Integer.getInteger("test.hosts.port"), url.getFile()).openConnection();
                }
            } : null);
        } catch (Error alreadyRouted) {
            // the factory is set once per JVM and reads the port on every connection
        }
    }

    public int port() {
        return this.server.getAddress().getPort();
    }

    @Override
    public void close() {
        this.server.stop(0);
    }
}
