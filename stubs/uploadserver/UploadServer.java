/*
 * Stand-in for the account-opening upload server (not served by any registry): a small HTTP server on
 * localhost that stores each multipart-uploaded file and answers error_no "0" with results[0] holding
 * filepath (where the file was stored) and secret (the SHA-256 hex of the file's content).
 */
package uploadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {

    private final File dir;
    private final AtomicInteger count = new AtomicInteger();
    private HttpServer server;

    /** Files are stored under dir. */
    public UploadServer(File dir) {
        this.dir = dir;
    }

    /** Starts on localhost at port (0: any free port) and returns the upload address. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/upload", this::handle);
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/upload";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            int b = type == null ? -1 : type.indexOf("boundary=");
            String[] name = {null};
            byte[] file = b < 0 ? null : filePart(readAll(exchange.getRequestBody()), type.substring(b + 9), name);
            if (file == null) {
                answer = "{\"error_no\":\"-1\",\"error_info\":\"no file uploaded\",\"results\":[]}";
            } else {
                File stored = new File(dir, count.incrementAndGet() + "_" + new File(name[0]).getName());
                Files.write(stored.toPath(), file);
                answer = "{\"error_no\":\"0\",\"error_info\":\"\",\"results\":[{\"filepath\":\""
                        + stored.getAbsolutePath().replace("\\", "\\\\") + "\",\"secret\":\"" + sha256(file) + "\"}]}";
            }
        } catch (IOException | RuntimeException e) {
            answer = "{\"error_no\":\"-1\",\"error_info\":\"bad upload\",\"results\":[]}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The content of the first part that carries a filename (put into name[0]), or null. */
    private static byte[] filePart(byte[] body, String boundary, String[] name) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start + delimiter.length);
            if (headerEnd < 0 || next < 0) {
                return null;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
            Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (m.find()) {
                name[0] = m.group(1);
                byte[] content = new byte[next - 2 - (headerEnd + 4)];
                System.arraycopy(body, headerEnd + 4, content, 0, content.length);
                return content;
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", x));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** java uploadserver.UploadServer [port [dir]] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dir = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("uploads").toFile();
        dir.mkdirs();
        System.out.println("Upload server at " + new UploadServer(dir).start(port) + ", files in " + dir);
    }
}
