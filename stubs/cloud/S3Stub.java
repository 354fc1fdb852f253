// STAND-IN for Amazon S3 (the bucket that AmazonWebServicesUtils uploads tables to), which cannot be
// had here. It keeps objects in memory and answers path-style PUT and GET of /<bucket>/<key> on
// the loopback address, with any credentials; signatures are not checked. aws-chunked bodies are
// decoded, and the ETag is the MD5 of the stored bytes in hex, as the AWS SDK checks it.
// Start: java stubs/cloud/S3Stub.java [port]   (default port 9000)
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class S3Stub {

    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final HttpServer server;

    public S3Stub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath();
        try (exchange) {
            if (exchange.getRequestMethod().equals("PUT")) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                String sha256 = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
                if (sha256 != null && sha256.startsWith("STREAMING-")) {
                    body = decodeChunks(body);
                }
                // Only the body bytes are kept; the Content-Type and x-amz-meta headers of the PUT
                // are dropped and a GET returns none of them, whereas S3 stores and returns them
                // with the object.
                objects.put(key, body);
                exchange.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
                exchange.sendResponseHeaders(200, -1);
            } else if (exchange.getRequestMethod().equals("GET") && objects.containsKey(key)) {
                byte[] body = objects.get(key);
                exchange.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                // Every other request gets this 404 NoSuchKey, even for a stored key: HEAD, DELETE
                // and listing requests, and GETs for a bucket that was never written to. S3
                // answers HEAD and DELETE of a stored object and reports NoSuchBucket for a
                // missing bucket.
                byte[] error = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code>"
                        + "<Message>The specified key does not exist.</Message><Key>" + key + "</Key></Error>")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/xml");
                exchange.sendResponseHeaders(404, error.length);
                exchange.getResponseBody().write(error);
            }
        }
    }

    /** aws-chunked: "<hex size>;chunk-signature=...\r\n<data>\r\n" until a chunk of size 0. */
    private static byte[] decodeChunks(byte[] body) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int position = 0;
        while (position < body.length) {
            int lineEnd = indexOfCrLf(body, position);
            String header = new String(body, position, lineEnd - position, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            data.write(body, lineEnd + 2, size);
            position = lineEnd + 2 + size + 2;
        }
        return data.toByteArray();
    }

    private static int indexOfCrLf(byte[] bytes, int from) {
        for (int i = from; i + 1 < bytes.length; i++) {
            if (bytes[i] == '\r' && bytes[i + 1] == '\n') {
                return i;
            }
        }
        throw new IllegalArgumentException("Malformed aws-chunked body");
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        S3Stub stub = new S3Stub(args.length > 0 ? Integer.parseInt(args[0]) : 9000);
        System.out.println("S3 stand-in listening on http://127.0.0.1:" + stub.getPort());
    }
}
