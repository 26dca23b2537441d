// Stand-in for the WeChat mini-program HTTP API (api.weixin.qq.com), an outside service that cannot
// be had here. It answers, in WeChat's JSON form, the three calls WxJava's WxMaServiceImpl makes for
// login and phone login, once wx.miniapp.api-host-url points at it.
package com.talvero.stubs.wechat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talvero.common.auth.wxma.config.WxMaProperties;
import com.talvero.common.security.token.SecureTokenGenerator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

import static org.apache.commons.lang3.StringUtils.isBlank;

/**
 * Serves on 127.0.0.1 at {@code stubs.wechat.port} (default 18081):
 * <ul>
 * <li>GET /sns/jscode2session: one login code is one user; the openid is derived from the code.</li>
 * <li>GET /cgi-bin/token: the access token WxJava fetches before any other call.</li>
 * <li>POST /wxa/business/getuserphonenumber: a phone code has the form {@code phone-<number>},
 * for example {@code phone-13800138000}, and carries the number the user authorised.</li>
 * </ul>
 * The appid and secret are checked against the app's own {@code wx.miniapp.*} settings. Every answer
 * is HTTP 200, as WeChat's are; errors come as {@code {"errcode":..,"errmsg":..}}.
 */
@Slf4j
@Component
public class WeChatApiStub implements SmartLifecycle {

    /** Real login codes are 32 letters and digits; this accepts any 1 to 128 of [A-Za-z0-9_-]. */
    private static final Pattern LOGIN_CODE = Pattern.compile("[A-Za-z0-9_-]{1,128}");
    private static final Pattern PHONE_CODE = Pattern.compile("phone-(1[3-9]\\d{9})");
    private static final long TOKEN_TTL_SECONDS = 7200;

    private final int port;
    private final WxMaProperties app;
    private final JsonMapper json = JsonMapper.builder().build();
    private final SecureRandom random = new SecureRandom();
    /** Issued access tokens and when each expires. */
    private final Map<String, Instant> tokens = new ConcurrentHashMap<>();
    private volatile HttpServer server;

    public WeChatApiStub(@Value("${stubs.wechat.port:18081}") int port, WxMaProperties app) {
        this.port = port;
        this.app = app;
    }

    @Override
    public synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            HttpServer created = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            created.createContext("/", this::handle);
            created.start();
            server = created;
        } catch (IOException e) {
            throw new UncheckedIOException("WeChat API stand-in cannot listen on 127.0.0.1:" + port, e);
        }
        if (isBlank(app.getAppid()) || isBlank(app.getSecret())) {
            log.warn("WeChat API stand-in: wx.miniapp.appid/secret not set, every call will be refused");
        }
        log.info("WeChat API stand-in listening on http://127.0.0.1:{}", port);
    }

    @Override
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            tokens.clear();
        }
    }

    @Override
    public boolean isRunning() {
        return server != null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            int status = 200;
            Map<String, Object> answer;
            try {
                answer = switch (exchange.getRequestURI().getPath()) {
                    case "/sns/jscode2session" -> jsCode2Session(exchange);
                    case "/cgi-bin/token" -> accessToken(exchange);
                    case "/wxa/business/getuserphonenumber" -> phoneNumber(exchange);
                    default -> {
                        status = 404;
                        yield error(40066, "invalid url");
                    }
                };
            } catch (RuntimeException e) {
                log.warn("WeChat API stand-in failed on {}", exchange.getRequestURI().getPath(), e);
                status = 500;
                answer = error(-1, "system error");
            }
            byte[] body = json.writeValueAsBytes(answer);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    private Map<String, Object> jsCode2Session(HttpExchange exchange) {
        if (!"GET".equals(exchange.getRequestMethod())) {
            return error(43001, "require GET method");
        }
        Map<String, String> query = query(exchange);
        Map<String, Object> refused = checkApp(query);
        if (refused != null) {
            return refused;
        }
        if (!"authorization_code".equals(query.get("grant_type"))) {
            return error(40002, "invalid grant_type");
        }
        // WeChat accepts a real login code only once and only for a few minutes, whereas here the
        // same code can be sent again and always gives the same openid.
        String code = query.get("js_code");
        if (code == null || !LOGIN_CODE.matcher(code).matches()) {
            return error(40029, "invalid code");
        }
        // "o" + 27 characters, the length of a real openid; equal codes give equal openids.
        String openid = "o" + SecureTokenGenerator.digest(code).substring(0, 27);
        byte[] sessionKey = new byte[16];
        random.nextBytes(sessionKey);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("openid", openid);
        answer.put("session_key", Base64.getEncoder().encodeToString(sessionKey));
        log.info("WeChat API stand-in: login code {} -> openid {}", code, openid);
        return answer;
    }

    private Map<String, Object> accessToken(HttpExchange exchange) {
        if (!"GET".equals(exchange.getRequestMethod())) {
            return error(43001, "require GET method");
        }
        Map<String, String> query = query(exchange);
        if (!"client_credential".equals(query.get("grant_type"))) {
            return error(40002, "invalid grant_type");
        }
        Map<String, Object> refused = checkApp(query);
        if (refused != null) {
            return refused;
        }
        Instant now = Instant.now();
        // Every call issues a new token and keeps earlier ones valid until their own expiry,
        // whereas WeChat retires the previous token shortly after a new one is fetched.
        tokens.values().removeIf(expiry -> expiry.isBefore(now));
        String token = SecureTokenGenerator.generate();
        tokens.put(token, now.plusSeconds(TOKEN_TTL_SECONDS));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", token);
        answer.put("expires_in", TOKEN_TTL_SECONDS);
        return answer;
    }

    private Map<String, Object> phoneNumber(HttpExchange exchange) {
        if (!"POST".equals(exchange.getRequestMethod())) {
            return error(43002, "require POST method");
        }
        String token = query(exchange).get("access_token");
        if (isBlank(token)) {
            return error(41001, "access_token missing");
        }
        Instant expiry = tokens.get(token);
        if (expiry == null) {
            return error(40001, "invalid credential, access_token is invalid or not latest");
        }
        if (expiry.isBefore(Instant.now())) {
            tokens.remove(token);
            return error(42001, "access_token expired");
        }
        JsonNode request;
        try {
            request = json.readTree(exchange.getRequestBody().readNBytes(64 * 1024));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JacksonException e) {
            request = null;
        }
        if (request == null || !request.isObject()) {
            return error(47001, "data format error");
        }
        JsonNode code = request.path("code");
        Matcher phone = PHONE_CODE.matcher(code.isString() ? code.stringValue() : "");
        if (!phone.matches()) {
            return error(40029, "invalid code");
        }
        Map<String, Object> watermark = new LinkedHashMap<>();
        watermark.put("timestamp", Instant.now().getEpochSecond());
        watermark.put("appid", app.getAppid());
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("phoneNumber", phone.group(1));
        info.put("purePhoneNumber", phone.group(1));
        info.put("countryCode", "86");
        info.put("watermark", watermark);
        Map<String, Object> answer = error(0, "ok");
        answer.put("phone_info", info);
        return answer;
    }

    /** WeChat's order: appid first, then secret. Returns null when both match this app's own. */
    private Map<String, Object> checkApp(Map<String, String> query) {
        String appid = query.get("appid");
        String secret = query.get("secret");
        if (isBlank(appid)) {
            return error(41002, "appid missing");
        }
        if (isBlank(app.getAppid()) || !appid.equals(app.getAppid())) {
            return error(40013, "invalid appid");
        }
        if (isBlank(secret)) {
            return error(41004, "appsecret missing");
        }
        if (isBlank(app.getSecret()) || !MessageDigest.isEqual(
                secret.getBytes(StandardCharsets.UTF_8), app.getSecret().getBytes(StandardCharsets.UTF_8))) {
            return error(40125, "invalid appsecret");
        }
        return null;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.putIfAbsent(decode(name), decode(value));
        }
        return params;
    }

    /** A malformed escape is kept as sent, so it fails the format checks instead of the request. */
    private static String decode(String part) {
        try {
            return URLDecoder.decode(part, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return part;
        }
    }

    private static Map<String, Object> error(int errcode, String errmsg) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("errcode", errcode);
        answer.put("errmsg", errmsg);
        return answer;
    }
}
