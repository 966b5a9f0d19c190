/*
 * Stand-in for the sign-in service, written from the callers of its tokens: the chat service takes
 * a user token as "Authorization: Bearer <token>" (config/security/WebSecurityConfiguration with
 * the jwtfilter library's JwtAuthenticationProcessingFilter), a JWT encrypted with the public key
 * of the setting just.common.jwt.publicKey (config/security/JwtConfiguration). Its subject is the
 * canonical profile id ("PROFILE,42", read by config/AuthorizationContextResolver with
 * ProfileId.fromCanonicalId), its claim "tenantId" the tenant (read with TenantId.fromCanonicalId,
 * so "TENANT,<uuid>").
 */
package de.braretix.stubs.services;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.yaml.snakeyaml.Yaml;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.braretix.jwtfilter.generator.JwtClaimsBuilder;
import de.braretix.jwtfilter.generator.JwtGenerator;
import de.braretix.jwtfilter.generator.JwtGenerators;
import de.braretix.jwtfilter.keys.PublicKeyCache;

/**
 * {@code POST /token?profileId=PROFILE,42&tenantId=<uuid>} answers a user token (text/plain) for
 * the profile in the tenant, valid for 120 minutes. The public key is the system property
 * {@value #PUBLIC_KEY_PROPERTY} if set, else that setting in the chat service's application.yml,
 * found in the first folder upwards from the working directory that holds {@value #CHAT_SETTINGS}.
 */
@ParametersAreNonnullByDefault
public final class SignInStandIn implements AutoCloseable {

    public static final String PUBLIC_KEY_PROPERTY = "just.common.jwt.publicKey";
    public static final String CHAT_SETTINGS = "002_chat/src/main/resources/application.yml";

    private static final Pattern PROFILE_ID = Pattern.compile("PROFILE,\\d+");
    private static final String TENANT_ID_PREFIX = "TENANT,";

    private final JwtGenerator _jwtGenerator;
    private final HttpServer _server;
    private final ExecutorService _executor = Executors.newFixedThreadPool(2);

    private SignInStandIn(int port, byte[] publicKey) throws IOException {
        _jwtGenerator = JwtGenerators.createEncryptedJwtGenerator(
                new PublicKeyCache(Optional::empty, () -> Optional.of(publicKey)));
        _server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        _server.createContext("/token", this::handle);
        _server.setExecutor(_executor);
    }

    @Nonnull
    public static AutoCloseable start(int port) throws IOException {
        final SignInStandIn standIn = new SignInStandIn(port, Base64.getDecoder().decode(publicKey()));
        standIn._server.start();
        return standIn;
    }

    @Override
    public void close() {
        _server.stop(0);
        _executor.shutdownNow();
    }

    private static String publicKey() throws IOException {
        final String property = System.getProperty(PUBLIC_KEY_PROPERTY);
        if (property != null && !property.isBlank()) {
            return property.trim();
        }
        // Walks from the working directory up to the filesystem root and uses the first
        // application.yml found; if that file lacks the nested keys just, common, jwt, publicKey,
        // it throws instead of searching further up.
        for (Path folder = Path.of("").toAbsolutePath(); folder != null; folder = folder.getParent()) {
            final Path settings = folder.resolve(CHAT_SETTINGS);
            if (Files.isRegularFile(settings)) {
                try (InputStream in = Files.newInputStream(settings)) {
                    Object value = new Yaml().load(in);
                    for (String key : PUBLIC_KEY_PROPERTY.split("\\.")) {
                        value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
                    }
                    if (value == null) {
                        throw new IllegalStateException("No " + PUBLIC_KEY_PROPERTY + " in " + settings);
                    }
                    return value.toString().trim();
                }
            }
        }
        throw new IllegalStateException("Neither the system property " + PUBLIC_KEY_PROPERTY + " is set nor "
                + CHAT_SETTINGS + " found upwards from " + Path.of("").toAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            // The body is read and ignored; only the query string carries input.
            exchange.getRequestBody().readAllBytes();
            final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            final String profileId = query.getOrDefault("profileId", "");
            final String tenantId = query.getOrDefault("tenantId", "");
            if (!exchange.getRequestURI().getPath().equals("/token") || !exchange.getRequestMethod().equals("POST")) {
                send(exchange, 404, "No such endpoint: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            } else if (!PROFILE_ID.matcher(profileId).matches()) {
                send(exchange, 400, "profileId must be a canonical profile id like PROFILE,42: '" + profileId + "'");
            } else {
                final UUID tenant;
                try {
                    // The tenant is accepted with or without the "TENANT," prefix and the claim
                    // always gets the prefix back, so "TENANT,<uuid>" and "<uuid>" give the same
                    // claim.
                    tenant = UUID.fromString(tenantId.startsWith(TENANT_ID_PREFIX)
                            ? tenantId.substring(TENANT_ID_PREFIX.length()) : tenantId);
                } catch (IllegalArgumentException e) {
                    send(exchange, 400, "tenantId must be a uuid: '" + tenantId + "'");
                    return;
                }
                send(exchange, 200, _jwtGenerator.generateJWT(new JwtClaimsBuilder()
                        .withSubject(profileId)
                        .withCustomClaim("tenantId", TENANT_ID_PREFIX + tenant)));
            }
        }
    }

    /**
     * A repeated parameter keeps its last value, and a name without "=" maps to "".
     */
    private static Map<String, String> query(@Nullable String rawQuery) {
        final Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String parameter : rawQuery.split("&")) {
                final String[] nameAndValue = parameter.split("=", 2);
                query.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                        nameAndValue.length < 2 ? "" : URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

}
