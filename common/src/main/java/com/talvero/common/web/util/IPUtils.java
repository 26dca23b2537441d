/*
 * Loads an IPv4 region database from the classpath into memory at bean startup and serves static
 * lookups through a shared volatile reference. Client addresses come straight from the request's
 * remote address. Lookups return null before init, after close, for input containing a colon, or
 * when the search throws.
 */
package com.talvero.common.web.util;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

import org.lionsoul.ip2region.xdb.Searcher;
import org.lionsoul.ip2region.xdb.Version;
import org.springframework.stereotype.Component;

/**
 * IP地址工具类
 * <p>
 * 使用 ip2region 库解析 IP 归属地
 */
@Slf4j
@Component
public class IPUtils {

    /**
     * Static so static methods reach the searcher set by the bean, and volatile so other threads
     * see it set or cleared.
     */
    private static volatile Searcher searcher;

    @PostConstruct
    public void init() throws IOException {
        try (InputStream input = getClass().getResourceAsStream("/ip2region/ip2region.xdb")) {
            if (input == null) {
                throw new IOException("IP database is missing");
            }
            searcher = Searcher.newWithBuffer(Version.IPv4, Searcher.loadContentFromInputStream(input));
        }
    }

    /**
     * 获取客户端 IP 地址
     *
     * @param request HTTP 请求
     * @return 客户端 IP 地址
     */
    public static String getIpAddr(HttpServletRequest request) {
        return request == null ? "" : request.getRemoteAddr();
    }

    /**
     * 根据 IP 获取归属地（仅支持 IPv4）
     *
     * @param ip IP地址
     * @return 归属地信息，解析失败返回 null
     */
    public static String getRegion(String ip) {
        // Read once so a concurrent close cannot null it between check and search.
        Searcher current = searcher;
        if (current == null || ip == null || ip.indexOf(':') >= 0) {
            return null;
        }
        try {
            return current.search(ip);
        } catch (Exception e) {
            log.debug("IP region lookup failed: {}", ip, e);
            return null;
        }
    }

    @PreDestroy
    public void close() throws IOException {
        Searcher current = searcher;
        // Cleared before closing, so new lookups return null instead of reaching a closed
        // searcher.
        searcher = null;
        if (current != null) {
            current.close();
        }
    }
}
