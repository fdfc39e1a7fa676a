package com.talvito.news.us;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * A web server on 127.0.0.1 for the app's feeds, pages, images and source list.
 */
public class TestServer {
    private final HttpServer server;
    /**
     * Keyed by the request path without the query string, so a URL with a query reads the same
     * body.
     */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, String> types = new ConcurrentHashMap<String, String>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
    /**
     * While set, answers wait until it is counted down.
     */
    public volatile CountDownLatch hold;

    public TestServer() throws IOException {
        // Port 0 asks the system for a free port; url reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context at the root receives every path, and handle looks the path up itself.
        server.createContext("/", this::handle);
        // A cached pool gives each request its own thread, so held requests do not block each
        // other.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Serves the body at the path; a type ending in "+gzip" sends it gzip-encoded, one ending in
     * "+identity" names that encoding.
     */
    public String serve(String path, String type, byte[] body) {
        // Serving a path again replaces its body and type for the next request.
        bodies.put(path, body);
        types.put(path, type);
        return url(path);
    }

    public String serve(String path, String type, String body) {
        return serve(path, type, body.getBytes());
    }

    public int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Counting comes before hold and the 404, so hits also counts held requests and requests
        // for paths never served.
        hits.merge(path, 1, Integer::sum);
        try {
            if (hold != null) {
                hold.await();
            }
        } catch (InterruptedException e) {
            // An interrupted wait ends the handler without sending any response.
            return;
        }
        byte[] body = bodies.get(path);
        if (body == null) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String type = types.get(path);
        // The suffix is stripped from the sent type; for example, text/xml+gzip goes out as
        // text/xml, five characters shorter, with the body compressed.
        if (type.endsWith("+gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(zipped);
            gzip.write(body);
            gzip.close();
            body = zipped.toByteArray();
            type = type.substring(0, type.length() - 5);
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
        } else if (type.endsWith("+identity")) {
            // Here nine characters come off, so text/xml+identity goes out as text/xml, with the
            // body unchanged.
            type = type.substring(0, type.length() - 9);
            exchange.getResponseHeaders().add("Content-Encoding", "identity");
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        // The body length is known beforehand, so the response is sent with that fixed length.
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public void stop() {
        server.stop(0);
    }
}
