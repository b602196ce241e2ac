package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the two news servers' JSON API, which can't be had here. It serves each server's
 * articles from its data file (newsserver/&lt;server&gt;.json, newest first) on a free loopback
 * port, under /&lt;server&gt;:
 * <ul>
 * <li>GET api/1/article_list/&lt;page&gt;: that page's 10 article summaries, page 0 the newest,
 * an empty array past the last page;</li>
 * <li>GET api/1/article/&lt;nid&gt;: that article, 404 for an unknown nid;</li>
 * <li>GET images/&lt;file&gt;: the pictures that the articles name.</li>
 * </ul>
 * The app reaches it through the system property articlesreader.server_url, set to
 * {@link #serverUrlFormat()}.
 */
public class NewsServer {
    public static final int PAGE_SIZE = 10;

    private final HttpServer http;

    public NewsServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String serverUrlFormat() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/%s";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        byte[] body = null;
        String type = "application/json; charset=utf-8";
        try {
            if (parts.length == 6 && parts[2].equals("api") && parts[3].equals("1")) {
                JSONArray articles = articles(parts[1]);
                if (articles != null && parts[4].equals("article_list")) {
                    body = page(parts[1], articles, Integer.parseInt(parts[5])).toString()
                            .getBytes(StandardCharsets.UTF_8);
                } else if (articles != null && parts[4].equals("article")) {
                    JSONObject article = find(parts[1], articles, Integer.parseInt(parts[5]));
                    body = article == null ? null : article.toString().getBytes(StandardCharsets.UTF_8);
                }
            } else if (parts.length == 4 && parts[2].equals("images")) {
                body = read("images/" + parts[3]);
                type = "image/png";
            }
        } catch (NumberFormatException | JSONException e) {
            body = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private JSONArray articles(String server) throws IOException, JSONException {
        byte[] data = read(server + ".json");
        return data == null ? null : new JSONArray(new String(data, StandardCharsets.UTF_8));
    }

    private String imageUrl(String server, JSONObject article) throws JSONException {
        return String.format(serverUrlFormat(), server) + "/images/" + article.getString("image");
    }

    private JSONArray page(String server, JSONArray articles, int page) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = page * PAGE_SIZE; i >= 0 && i < Math.min(articles.length(), (page + 1) * PAGE_SIZE); i++) {
            JSONObject article = articles.getJSONObject(i);
            JSONObject summary = new JSONObject();
            for (String key : new String[] {"nid", "title", "chaged", "created", "perex"}) {
                summary.put(key, article.get(key));
            }
            summary.put("thumbnailURL", imageUrl(server, article));
            result.put(summary);
        }
        return result;
    }

    private JSONObject find(String server, JSONArray articles, int nid) throws JSONException {
        for (int i = 0; i < articles.length(); i++) {
            JSONObject article = articles.getJSONObject(i);
            if (article.getInt("nid") == nid) {
                JSONObject details = new JSONObject();
                for (String key : new String[] {"title", "author", "articleURL", "content", "created"}) {
                    details.put(key, article.get(key));
                }
                details.put("previewURL", imageUrl(server, article));
                details.putOpt("chapters", article.optJSONArray("chapters"));
                return details;
            }
        }
        return null;
    }

    private static byte[] read(String name) throws IOException {
        try (InputStream in = NewsServer.class.getResourceAsStream("/newsserver/" + name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
