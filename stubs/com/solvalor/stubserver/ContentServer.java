// Stand-in for the app's content API service (config, stories, sections, Markit tokens), which cannot be had here: serves a folder of content JSON on 127.0.0.1.
package com.solvalor.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public final class ContentServer {
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9_-]+");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final File contentDir;
    private final HttpServer server;
    private final ExecutorService executor;

    private ContentServer(File contentDir, HttpServer server, ExecutorService executor) {
        this.contentDir = contentDir;
        this.server = server;
        this.executor = executor;
    }

    /** Starts serving {@code contentDir} on 127.0.0.1; port 0 picks any free port. */
    public static ContentServer start(File contentDir, int port) throws IOException {
        if (!contentDir.isDirectory()) {
            throw new IOException("Not a content folder: " + contentDir);
        }
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "content-server");
            thread.setDaemon(true);
            return thread;
        });
        ContentServer contentServer = new ContentServer(contentDir, httpServer, executor);
        httpServer.createContext("/", contentServer::handle);
        httpServer.setExecutor(executor);
        httpServer.start();
        return contentServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+");
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.length == 2 && path[0].equals("markit") && path[1].equals("token")) {
                if (!method.equals("POST")) {
                    send(exchange, 405, error("POST only"));
                } else if (bearerToken(exchange).isEmpty()) {
                    send(exchange, 401, error("no signed-in user's access token"));
                } else {
                    send(exchange, 200, MAPPER.createObjectNode().put("token", UUID.randomUUID().toString()).toString());
                }
            } else if (!method.equals("GET")) {
                send(exchange, 405, error("GET only"));
            } else if (path.length == 1 && path[0].equals("config")) {
                sendFile(exchange, new File(contentDir, "config.json"));
            } else if (path.length == 2 && (path[0].equals("stories") || path[0].equals("sections"))) {
                sendFile(exchange, SAFE_NAME.matcher(path[1]).matches()
                        ? new File(new File(contentDir, path[0]), path[1] + ".json") : null);
            } else if (path.length == 1 && path[0].equals("stories") && query.containsKey("url")) {
                sendFile(exchange, findByField("stories", "origin_url", query.get("url")));
            } else if (path.length == 1 && path[0].equals("sections") && query.containsKey("title")) {
                sendFile(exchange, findByField("sections", "title", query.get("title")));
            } else {
                send(exchange, 404, error("no such resource"));
            }
        } catch (RuntimeException | IOException e) {
            if (exchange.getResponseCode() == -1) {
                send(exchange, 500, error(String.valueOf(e)));
            }
        } finally {
            exchange.close();
        }
    }

    /** The first JSON file in {@code folder} whose top-level text field {@code field} equals {@code value}. */
    private File findByField(String folder, String field, String value) throws IOException {
        File[] files = new File(contentDir, folder).listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) {
            return null;
        }
        Arrays.sort(files);
        for (File file : files) {
            JsonNode node = MAPPER.readTree(file);
            if (node.path(field).isTextual() && node.path(field).asText().equals(value)) {
                return file;
            }
        }
        return null;
    }

    private static String bearerToken(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return "";
        }
        return header.substring(7).trim();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return query;
    }

    private static String error(String message) {
        return MAPPER.createObjectNode().put("error", message).toString();
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file == null || !file.isFile()) {
            send(exchange, 404, error("not found"));
        } else {
            send(exchange, 200, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
