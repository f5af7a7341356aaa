/*
 * Stand-in for the service's backend (accounts, proxy nodes, usage) and its HTTPDNS resolver, which
 * can't be had here: a small HTTP server on a loopback port. Accounts, nodes and DNS names come from
 * a data file (stubs/backend.txt). It reads the requests as the app's Api sends them (hex of the
 * Aes-encoded "name=value&..." text) and answers Aes-encoded JSON in the shapes the app decodes.
 * Run on its own: java ... com.calvinex.guangzi.stubs.Backend PORT [DATA_FILE]
 */
package com.calvinex.guangzi.stubs;

import com.calvinex.guangzi.common.Aes;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Backend {
    static class Account {
        String id, name, password, expDate;
        int used, total;
    }

    static class Node {
        String id, ip, port, location, token, v6;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<Node> nodes = new ArrayList<>();
    private final Map<String, String> dns = new HashMap<>();
    /** api_token -> the account signed in with it; freed tokens are removed. */
    private final Map<String, Account> sessions = new HashMap<>();
    private int nextNode;
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "stubs/backend.txt"));
        System.out.println("backend on http://127.0.0.1:" + backend.port());
    }

    /**
     * Starts a backend on a free loopback port and points the app's API and HTTPDNS settings at it.
     */
    public static Backend start() throws IOException {
        Backend backend = new Backend(0, Path.of("stubs/backend.txt"));
        System.setProperty("guangzi.api", "http://127.0.0.1:" + backend.port());
        System.setProperty("guangzi.httpdns", "http://127.0.0.1:" + backend.port());
        return backend;
    }

    public Backend(int port, Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("user")) {
                Account a = new Account();
                a.id = f[1];
                a.name = f[2];
                a.password = f[3];
                a.total = Integer.parseInt(f[4]);
                a.expDate = f[5];
                accounts.put(a.name, a);
            } else if (f[0].equals("node")) {
                Node n = new Node();
                n.id = f[1];
                n.ip = f[2];
                n.port = f[3];
                n.location = f[4];
                n.token = f[5];
                n.v6 = f[6];
                nodes.add(n);
            } else if (f[0].equals("dns")) {
                dns.put(f[1], f[2]);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/usr", this::api);
        server.createContext("/d", this::resolve);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void resolve(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String host = query == null ? "" : query.replaceFirst("^host=", "");
        String ip = dns.get(host);
        reply(exchange, ip == null ? 404 : 200, ip == null ? "" : ip);
    }

    private synchronized void api(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] bytes = body.isEmpty() ? null : Aes.hexStr2Bytes(body);
        Map<String, String> p = new HashMap<>();
        if (bytes != null) {
            for (String pair : Aes.xor(new String(bytes, StandardCharsets.UTF_8)).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) p.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String json;
        if (path.equals("/api/v1/usr")) {
            json = login(p);
        } else {
            Account a = sessions.get(p.get("api_token"));
            if (a == null || !a.id.equals(p.get("user_id"))) {
                json = "{\"code\":1000,\"msg\":\"登录已失效\"}";
            } else if (path.equals("/api/v1/usr/node")) {
                json = assign(a, p.get("req_node_id"));
            } else if (path.equals("/api/v1/usr/time")) {
                json = "{\"code\":200,\"msg\":\"ok\",\"data\":" + usage(a) + "}";
            } else if (path.equals("/api/v1/usr/del")) {
                sessions.remove(p.get("api_token"));
                json = "{\"code\":200,\"msg\":\"ok\"}";
            } else {
                reply(exchange, 404, "");
                return;
            }
        }
        reply(exchange, 200, Aes.bytes2HexStr(Aes.xor(json).getBytes(StandardCharsets.UTF_8)));
    }

    private String login(Map<String, String> p) {
        Account a = accounts.get(p.get("user_name"));
        if (a == null || !a.password.equals(p.get("password"))) {
            return "{\"code\":1002,\"msg\":\"账号或密码错误\"}";
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, a);
        return "{\"code\":200,\"msg\":\"ok\",\"data\":{\"user_id\":" + a.id + ",\"user_name\":\"" + a.name
                + "\",\"ip_used\":" + a.used + ",\"ip_total\":" + a.total + ",\"ip_exp_date\":\"" + a.expDate
                + "\",\"api_token\":\"" + token + "\"}}";
    }

    private String assign(Account a, String reqNodeId) {
        Node node = null;
        for (Node n : nodes) {
            if (n.id.equals(reqNodeId)) node = n;
        }
        if (node == null) {
            node = nodes.get(nextNode++ % nodes.size());
        }
        a.used++;
        return "{\"code\":200,\"msg\":\"ok\",\"data\":{\"ip\":\"" + node.ip + "\",\"location\":\"" + node.location
                + "\",\"socks5_port\":" + node.port + ",\"token\":\"" + node.token + "\",\"v6\":" + node.v6
                + ",\"node_id\":" + node.id + "}}";
    }

    private static String usage(Account a) {
        return "{\"ip_used\":" + a.used + ",\"ip_total\":" + a.total + ",\"ip_exp_date\":\"" + a.expDate + "\"}";
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
