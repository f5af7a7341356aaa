/*
 * Part of the stand-in for the Go library behind socks.Socks: the HTTP client that its natives
 * postReq and getReq hand their work to (stubs/native/gojni.c). Plain HTTP/1.0 over a socket, so the
 * caller's host name goes out as the Host header; the reply body, or "" on any failure.
 */
package go;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public final class Transport {
    private Transport() {
    }

    public static String post(String url, String host, String body) {
        return request("POST", url, host, body);
    }

    public static String get(String url) {
        return request("GET", url, null, null);
    }

    private static String request(String method, String url, String host, String body) {
        try {
            URI uri = URI.create(url);
            String path = uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            if (uri.getRawQuery() != null) {
                path += "?" + uri.getRawQuery();
            }
            byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            String head = method + " " + path + " HTTP/1.0\r\n"
                    + "Host: " + (host == null ? uri.getHost() : host) + "\r\n"
                    + "Content-Type: application/x-www-form-urlencoded\r\n"
                    + "Content-Length: " + data.length + "\r\n\r\n";
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort()), 10000);
                socket.setSoTimeout(15000);
                OutputStream out = socket.getOutputStream();
                out.write(head.getBytes(StandardCharsets.UTF_8));
                out.write(data);
                out.flush();
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                in.transferTo(reply);
                String text = reply.toString(StandardCharsets.UTF_8);
                int end = text.indexOf("\r\n\r\n");
                String[] status = text.substring(0, Math.max(end, 0)).split(" ");
                if (end < 0 || status.length < 2 || !status[1].equals("200")) {
                    return "";
                }
                return text.substring(end + 4);
            }
        } catch (Exception e) {
            return "";
        }
    }
}
