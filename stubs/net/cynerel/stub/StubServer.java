/*
 * Stand-in for the app's outside servers, which can't be had here: the app's own server (site list,
 * feeds, settings, ad-block list, article search), a plain stand-in for the ad server, and the
 * bug-report server of MyUncaughtExceptionHandler. One HTTP server on 127.0.0.1; the JVM reaches it
 * as its HTTP proxy (http.proxyHost/http.proxyPort), so every URL of the app stays as it is.
 * Its data lies beside it in stubs/data.
 */
package net.cynerel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StubServer {
    /** Articles the search answers with at most at once. */
    static final int SEARCH_PAGE = 5;

    public final HttpServer server;
    /** The query strings that the bug-report server received, newest last. */
    public final List<String> reports = new CopyOnWriteArrayList<>();
    private final Path data;

    public StubServer(Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    /** Starts the stub on a free port and makes it this JVM's HTTP proxy. */
    public static StubServer startAsProxy() throws IOException {
        StubServer stub = new StubServer(Paths.get("stubs", "data"));
        stub.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.server.getAddress().getPort()));
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/android/search.php")) {
                send(exchange, 200, search(query).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/android/debug/")) {
                // The bug-report server: records and prints what it receives.
                String report = path + "?" + exchange.getRequestURI().getRawQuery();
                reports.add(report);
                System.out.println("bug-report server received: " + URLDecoder.decode(report, "UTF-8"));
                send(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
            } else {
                // The ad server's list (POST) and every other file are served from stubs/data.
                Path file = data.resolve(path.substring(1)).normalize();
                if (file.startsWith(data) && Files.isRegularFile(file)) {
                    send(exchange, 200, Files.readAllBytes(file));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0]);
        }
    }

    /**
     * The article search over search.tsv (date in Unix seconds, title, link, site name): every word
     * of q (read-more sends the site title) found in the title or the site name, older than date
     * when given, newest first, as the JSON array the app reads.
     */
    private String search(Map<String, String> query) throws IOException {
        String q = query.getOrDefault("q", "").trim();
        long before = Long.parseLong(query.getOrDefault("date", "0"));
        List<String[]> found = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve("android/search.tsv"), StandardCharsets.UTF_8)) {
            String[] article = line.split("\t");
            if (article.length < 4) {
                continue;
            }
            boolean match = true;
            for (String word : q.split("\\s+")) {
                match &= (article[1] + " " + article[3]).contains(word);
            }
            if (match && (before <= 0 || Long.parseLong(article[0]) < before)) {
                found.add(article);
            }
        }
        found.sort((a, b) -> Long.compare(Long.parseLong(b[0]), Long.parseLong(a[0])));
        StringBuilder json = new StringBuilder("[");
        for (String[] article : found.subList(0, Math.min(SEARCH_PAGE, found.size()))) {
            json.append(json.length() > 1 ? "," : "")
                .append("{\"date\":\"").append(article[0])
                .append("\",\"title\":\"").append(escape(article[1]))
                .append("\",\"link\":\"").append(escape(article[2]))
                .append("\",\"blogTitle\":\"").append(escape(article[3])).append("\"}");
        }
        return json.append("]").toString();
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
