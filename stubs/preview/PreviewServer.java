// Stand-in for the outside document conversion server, which is not to be had here. It answers the
// two requests that FileStoreServiceImpl.createPreviewFile sends and turns a document into a preview
// archive: a zip whose page 0.htm holds the document's text as HTML.
//   default form:    GET /preview?fid=..&url=..&filetype=..  fetches url, posts the archive back to url
//   doc-server form: GET .../convert?rsync=true&src=..&target=..  reads the disk file src, writes target
// Run: java stubs/preview/PreviewServer.java [port]   (port 8090 by default)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PreviewServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", PreviewServer::convert);
        server.start();
        System.out.println("preview stand-in listening on port " + port);
    }

    private static void convert(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        int status = 200;
        String answer = "converted";
        try {
            if (exchange.getRequestURI().getPath().endsWith("/convert")) {
                Files.write(Paths.get(query.get("target")), archive(Files.readAllBytes(Paths.get(query.get("src")))));
            } else {
                String url = query.get("url");
                upload(url, archive(fetch(url)));
            }
            System.out.println("converted " + query);
        } catch (Exception e) {
            status = 500;
            answer = e.toString();
            System.out.println("failed " + query + ": " + e);
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0)
                map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return map;
    }

    /** A zip holding page 0.htm with the document's text. */
    private static byte[] archive(byte[] document) throws IOException {
        String text = new String(document, StandardCharsets.UTF_8)
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String page = "<html><head><meta charset=\"utf-8\"></head><body><pre>" + text + "</pre></body></html>";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("0.htm"));
            zip.write(page.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** Posts the archive as a multipart upload. */
    private static void upload(String url, byte[] archive) throws IOException {
        String boundary = "----preview" + System.nanoTime();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"preview.zip\"\r\n"
                    + "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(archive);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200)
            throw new IOException("upload to " + url + " answered " + connection.getResponseCode());
    }
}
