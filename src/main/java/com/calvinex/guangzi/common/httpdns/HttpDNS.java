package com.calvinex.guangzi.common.httpdns;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import socks.Socks;

/**
 * HTTPDNS 客户端：向 HTTPDNS 服务器查询域名的 IP，并缓存得到的结果。
 * The resolver is asked over HTTP, GET {server}/d?host=NAME, and answers the address as text. Its
 * address is the system property "guangzi.httpdns", by default the local server that
 * socks.Socks.postReq2 also defaults to.
 */
public class HttpDNS {
    private static final HttpDNS INSTANCE = new HttpDNS();

    private final Map<String, String> cache = new ConcurrentHashMap<>();

    public static HttpDNS getInstance() {
        return INSTANCE;
    }

    /**
     * The host's IP, or null when the resolver gives none.
     */
    public String getIpByHost(String host) {
        String ip = cache.get(host);
        if (ip != null) {
            return ip;
        }
        String server = System.getProperty("guangzi.httpdns", "http://192.168.1.6:9999");
        String reply = Socks.getReq(server + "/d?host=" + host);
        if (reply == null || reply.trim().isEmpty()) {
            return null;
        }
        ip = reply.trim();
        cache.put(host, ip);
        return ip;
    }
}
