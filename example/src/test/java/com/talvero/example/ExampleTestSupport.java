/*
 * Base for the example's integration tests: a real server on a random port, a licence bean the
 * tests can switch off, and OIDC and WeChat settings pointed at loopback services. The static
 * fields run when the class loads, so the OIDC provider process is already up and polled ready
 * before Spring reads the dynamic properties. Subclasses log in through the real authentication
 * manager and session service, then call the server over HTTP with the bearer token and read the
 * JSON result code.
 */
package com.talvero.example;

import com.talvero.common.security.model.TokenPair;
import com.talvero.common.security.session.SessionService;
import com.talvero.common.support.license.LicenseService;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The example's own context on a random port, behind the licence: the test's LicenseService
 * answers valid until a test says otherwise. The loopback OIDC provider runs as its own process.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@Import(ExampleTestSupport.TestLicenseConfig.class)
public abstract class ExampleTestSupport {

    static final JsonMapper JSON = JsonMapper.builder().build();
    /**
     * A startup failure here fails class initialisation, so every subclass errors out rather than
     * running against a missing issuer.
     */
    static final String OIDC_ISSUER = startOidcProvider();
    static final int WECHAT_PORT = freePort();

    @LocalServerPort
    protected int port;
    @Autowired
    protected TestLicense license;
    @Autowired
    protected AuthenticationManager authenticationManager;
    @Autowired
    protected SessionService sessionService;

    protected final HttpClient http = HttpClient.newHttpClient();

    @DynamicPropertySource
    static void loopbackServices(DynamicPropertyRegistry registry) {
        registry.add("security.oidc.issuer", () -> OIDC_ISSUER);
        registry.add("stubs.wechat.port", () -> WECHAT_PORT);
        registry.add("wx.miniapp.api-host-url", () -> "http://127.0.0.1:" + WECHAT_PORT);
    }

    @TestConfiguration
    static class TestLicenseConfig {
        @Bean
        @Primary
        TestLicense testLicense() {
            return new TestLicense();
        }
    }

    public static class TestLicense implements LicenseService {
        /**
         * Volatile because the test thread writes it while server threads read it.
         */
        volatile boolean valid = true;

        @Override
        public boolean isValid() {
            return valid;
        }
    }

    /**
     * The host's password login: the authentication manager, then a session.
     */
    protected TokenPair login(String username, String password) {
        // Skips the HTTP login endpoint; authenticate throws on bad credentials or a disabled
        // user, so only a successful login reaches session creation.
        return sessionService.create(authenticationManager.authenticate(
                UsernamePasswordAuthenticationToken.unauthenticated(username, password)));
    }

    protected HttpResponse<String> get(String path, String accessToken) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        // A null token sends the request anonymously.
        if (accessToken != null) {
            request.header("Authorization", "Bearer " + accessToken);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected HttpResponse<String> post(String path, String accessToken) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .POST(HttpRequest.BodyPublishers.noBody());
        if (accessToken != null) {
            request.header("Authorization", "Bearer " + accessToken);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static String code(HttpResponse<String> response) {
        // Reads the result code from the JSON body, e.g. A0240 for a refused captcha.
        return JSON.readTree(response.body()).path("code").asString();
    }

    static JsonNode json(String body) {
        return JSON.readTree(body);
    }

    static int freePort() {
        // Port 0 makes the OS pick a free port; closing the socket releases it for the caller.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the mock OIDC provider (no.nav mock-oauth2-server) once for the test JVM.
     */
    private static String startOidcProvider() {
        try {
            // Resolved against the working directory; the provider module's target/classpath.txt
            // must already exist, or readString throws.
            Path dir = Path.of("../oidc-provider");
            int oidcPort = freePort();
            // Runs the provider's standalone main in its own JVM, with stdout and stderr merged
            // into the log file that the failure message names.
            ProcessBuilder builder = new ProcessBuilder("java", "-cp",
                    Files.readString(dir.resolve("target/classpath.txt")).trim(),
                    "no.nav.security.mock.oauth2.StandaloneMockOAuth2ServerKt")
                    .redirectErrorStream(true)
                    .redirectOutput(Path.of("target/oidc-provider.log").toFile());
            builder.environment().put("SERVER_HOSTNAME", "127.0.0.1");
            builder.environment().put("SERVER_PORT", String.valueOf(oidcPort));
            builder.environment().put("JSON_CONFIG", Files.readString(dir.resolve("mock-oidc.json")));
            Process process = builder.start();
            // Nothing else stops the child process, so it is destroyed when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            String issuer = "http://127.0.0.1:" + oidcPort + "/default";
            HttpClient client = HttpClient.newHttpClient();
            // Polls the discovery document at most 120 times and stops early if the process dies.
            // Each refused connection sleeps 500 ms, so the wait tops out near a minute, while a
            // non-200 reply retries at once.
            for (int i = 0; i < 120 && process.isAlive(); i++) {
                try {
                    HttpResponse<Void> response = client.send(HttpRequest.newBuilder(
                            URI.create(issuer + "/.well-known/openid-configuration")).build(), HttpResponse.BodyHandlers.discarding());
                    if (response.statusCode() == 200) {
                        return issuer;
                    }
                } catch (IOException notYet) {
                    TimeUnit.MILLISECONDS.sleep(500);
                }
            }
            throw new IllegalStateException("OIDC provider did not start, see target/oidc-provider.log");
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
