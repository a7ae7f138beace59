// Stand-in for the outside document conversion server: a preview is a zip whose 0.htm holds the text.
//   GET /preview?fid=..&url=..&filetype=..     fetches url and posts the archive back to url
//   GET .../convert?rsync=true&src=..&target=..  reads the disk file src and writes the archive to target
// Run: java stubs/preview/PreviewServer.java [port]   (8090 by default)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PreviewServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(args.length > 0 ? Integer.parseInt(args[0]) : 8090), 0);
        server.createContext("/", PreviewServer::convert);
        server.start();
    }

    private static void convert(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&"))
            query.put(pair.split("=")[0], URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        String answer = "converted";
        try {
            if (exchange.getRequestURI().getPath().endsWith("/convert"))
                Files.write(Paths.get(query.get("target")), archive(Files.readAllBytes(Paths.get(query.get("src")))));
            else
                upload(query.get("url"), archive(new URL(query.get("url")).openStream().readAllBytes()));
        } catch (Exception e) {
            answer = e.toString();
        }
        System.out.println(query + ": " + answer);
        exchange.sendResponseHeaders(answer.equals("converted") ? 200 : 500, answer.length());
        exchange.getResponseBody().write(answer.getBytes());
        exchange.close();
    }

    private static byte[] archive(byte[] document) throws IOException {
        // Every input is decoded as UTF-8 text and escaped into one pre block, so binary formats
        // come out as mangled text rather than being converted as a document conversion server
        // would.
        String text = new String(document, "UTF-8").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("0.htm"));
            zip.write(("<html><meta charset=\"utf-8\"><pre>" + text + "</pre></html>").getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    private static void upload(String url, byte[] archive) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=PREVIEW");
        try (OutputStream out = connection.getOutputStream()) {
            out.write("--PREVIEW\r\nContent-Disposition: form-data; name=\"file\"; filename=\"preview.zip\"\r\n\r\n".getBytes());
            out.write(archive);
            out.write("\r\n--PREVIEW--\r\n".getBytes());
        }
        if (connection.getResponseCode() != 200)
            throw new IOException(url + " answered " + connection.getResponseCode());
    }
}
