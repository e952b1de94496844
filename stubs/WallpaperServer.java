/*
 * Stand-in for the remote wallpaper server that R.string.media_url_zallpaper names, which can't be
 * had here. It serves a folder of image files on localhost:
 *   GET /wallpapers?per_page=N&page=P  a JSON array of that page of the folder's images, newest
 *                                      (highest id) first: {"id", "name", "url_low", "url_high"};
 *                                      an empty array past the last page.
 *   GET /files/<file name>             the image itself.
 * Ids count the images from the oldest (1) by modification time, then name. The folder is listed
 * again on each request. Run: java stubs/WallpaperServer.java <folder> [port]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class WallpaperServer {

    public static void main(String[] args) throws IOException {
        final File folder = new File(args[0]);
        final int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/wallpapers", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            int perPage = Integer.parseInt(query.getOrDefault("per_page", "10"));
            int page = Integer.parseInt(query.getOrDefault("page", "1"));
            File[] images = listImages(folder);
            StringBuilder json = new StringBuilder("[");
            for (int i = images.length - 1 - (page - 1) * perPage, n = 0; i >= 0 && n < perPage; i--, n++) {
                String name = images[i].getName();
                String url = quote("http://localhost:" + port + path("/files/" + name));
                json.append(n > 0 ? "," : "").append("{\"id\":").append(i + 1)
                        .append(",\"name\":").append(quote(name.substring(0, name.lastIndexOf('.'))))
                        .append(",\"url_low\":").append(url).append(",\"url_high\":").append(url).append('}');
            }
            send(exchange, 200, "application/json", json.append(']').toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/files/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/files/".length());
            File image = new File(folder, name);
            if (name.contains("/") || !image.isFile()) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, URLConnection.guessContentTypeFromName(name), Files.readAllBytes(image.toPath()));
            }
        });
        server.start();
        System.out.println("Serving " + folder.getAbsolutePath() + " at http://localhost:" + port + "/wallpapers");
    }

    private static File[] listImages(File folder) {
        File[] images = folder.listFiles(f -> f.isFile() && f.getName().toLowerCase().matches(".*\\.(jpe?g|png|webp|gif)"));
        images = images == null ? new File[0] : images;
        Arrays.sort(images, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        return images;
    }

    private static String path(String path) {
        try {
            return new URI(null, null, path, null).getRawPath();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
