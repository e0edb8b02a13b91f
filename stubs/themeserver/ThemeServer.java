/*
 * Stand-in for the app lock's theme server, written for this project (plain Java, runs on the JVM,
 * not part of the app). It serves the themes of a folder (default stubs/themeserver/themes), one
 * sub-folder per theme holding theme.json (the catalogue fields without URLs), config.json and
 * images:
 *   GET /themes.json             {"themes":[...]}, each theme.json plus "url", "previews", "thumb",
 *                                absolute URLs built from the request's Host header
 *   GET /zips/<Name>.zip         a zip of the theme folder's files but theme.json, built on the fly
 *   GET /previews/<Name>/<file>  an image of the theme folder (previews: every image, thumb: the first)
 * Run: java stubs/themeserver/ThemeServer.java <port> [themesDir]
 * Port 0 picks a free port, printed at start (ThemesTest starts it so).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ThemeServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dir = new File(args.length > 1 ? args[1] : "stubs/themeserver/themes");
        HttpServer server = start(port, dir);
        System.out.println("Theme server on port " + server.getAddress().getPort() + " serving " + dir.getAbsolutePath());
    }

    private static HttpServer start(int port, File themesDir) throws IOException {
        if (!themesDir.isDirectory()) {
            throw new IOException("No themes folder: " + themesDir.getAbsolutePath());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, themesDir);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File themesDir) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", new byte[0]);
        } else if (path.equals("/themes.json")) {
            send(exchange, 200, "application/json", catalogue(themesDir, baseUrl(exchange)).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/zips/") && path.endsWith(".zip")) {
            File theme = child(themesDir, path.substring("/zips/".length(), path.length() - ".zip".length()));
            if (theme == null || !theme.isDirectory()) {
                notFound(exchange);
            } else {
                send(exchange, 200, "application/zip", zip(theme));
            }
        } else if (path.startsWith("/previews/")) {
            String[] parts = path.substring("/previews/".length()).split("/");
            File theme = parts.length == 2 ? child(themesDir, parts[0]) : null;
            File image = theme != null ? child(theme, parts[1]) : null;
            if (image == null || !isImage(image) || !image.isFile()) {
                notFound(exchange);
            } else {
                send(exchange, 200, image.getName().endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(image.toPath()));
            }
        } else {
            notFound(exchange);
        }
    }

    /** http://host:port/ from the Host header the client used. */
    private static String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
        }
        return "http://" + host + "/";
    }

    private static String catalogue(File themesDir, String base) throws IOException {
        StringBuilder json = new StringBuilder("{\"themes\":[");
        boolean first = true;
        for (File theme : sorted(themesDir.listFiles())) {
            File meta = new File(theme, "theme.json");
            if (!theme.isDirectory() || !meta.isFile()) {
                continue;
            }
            String fields = new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8).trim();
            if (!fields.startsWith("{") || !fields.endsWith("}")) {
                throw new IOException("Not a JSON object: " + meta);
            }
            String name = encode(theme.getName());
            List<String> previews = new ArrayList<>();
            for (File f : sorted(theme.listFiles())) {
                if (isImage(f)) {
                    previews.add(quote(base + "previews/" + name + "/" + encode(f.getName())));
                }
            }
            json.append(first ? "\n" : ",\n").append(fields.substring(0, fields.length() - 1).stripTrailing())
                    .append(",\n  \"url\": ").append(quote(base + "zips/" + name + ".zip"))
                    .append(",\n  \"previews\": [").append(String.join(", ", previews)).append("]")
                    .append(",\n  \"thumb\": ").append(previews.isEmpty() ? "\"\"" : previews.get(0))
                    .append("\n}");
            first = false;
        }
        return json.append("\n]}\n").toString();
    }

    private static byte[] zip(File theme) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : sorted(theme.listFiles())) {
                if (f.isFile() && !f.getName().equals("theme.json")) {
                    zip.putNextEntry(new ZipEntry(f.getName()));
                    zip.write(Files.readAllBytes(f.toPath()));
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }

    /** A direct child of dir by name, or null for names that would leave it. */
    private static File child(File dir, String name) {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals(".") || name.equals("..")) {
            return null;
        }
        return new File(dir, name);
    }

    private static boolean isImage(File f) {
        String n = f.getName().toLowerCase();
        return f.isFile() && (n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg"));
    }

    private static List<File> sorted(File[] files) {
        List<File> list = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
        list.sort(null);
        return list;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
