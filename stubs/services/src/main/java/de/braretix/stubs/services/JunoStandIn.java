/*
 * Stand-in for "Juno", the push gateway to APNs and FCM, written from its caller: the chat
 * service's mobile/service/JunoRestClientService (one instance per gateway, base URLs
 * just.juno.baseurl.apns/fcm + "/v1"). Juno is a licence server: the client logs in with the
 * licence string (POST <base>/v1/login, answer an OAuth2 access token, or 401 with
 * {"code": "LICENSE_INVALID" | "LICENSE_EXPIRED" | "INTERNAL"}, the ErrorResponse of
 * de.braretix.pushnotification.client), then sends push notifications with that token
 * (POST <base>/v1/notification, 401 for a token that is not valid).
 */
package de.braretix.stubs.services;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * No licence passes: every login is refused with 401 LICENSE_INVALID, so no access token is ever
 * issued and every notification is refused with 401 as well. The refused logins are counted per
 * gateway, {@code GET /apns/v1/loginAttempts} (or /fcm/...) answers the count as a plain number.
 */
@ParametersAreNonnullByDefault
public final class JunoStandIn implements AutoCloseable {

    private static final String LICENSE_INVALID = "{\"code\":\"LICENSE_INVALID\"}";

    private final Map<String, AtomicLong> _refusedLogins = Map.of("apns", new AtomicLong(), "fcm", new AtomicLong());
    private final HttpServer _server;
    private final ExecutorService _executor = Executors.newFixedThreadPool(2);

    private JunoStandIn(int port) throws IOException {
        _server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        _refusedLogins.keySet().forEach(gateway -> _server.createContext("/" + gateway + "/v1/",
                exchange -> handle(exchange, gateway)));
        _server.setExecutor(_executor);
    }

    @Nonnull
    public static AutoCloseable start(int port) throws IOException {
        final JunoStandIn standIn = new JunoStandIn(port);
        standIn._server.start();
        return standIn;
    }

    @Override
    public void close() {
        _server.stop(0);
        _executor.shutdownNow();
    }

    private void handle(HttpExchange exchange, String gateway) throws IOException {
        try (exchange) {
            // The body is read and dropped, so no licence is checked and every login is refused.
            exchange.getRequestBody().readAllBytes();
            final String endpoint = exchange.getRequestURI().getPath().substring(("/" + gateway + "/v1/").length());
            final String method = exchange.getRequestMethod();
            if (endpoint.equals("login") && method.equals("POST")) {
                _refusedLogins.get(gateway).incrementAndGet();
                send(exchange, 401, "application/json", LICENSE_INVALID);
            } else if (endpoint.equals("notification") && method.equals("POST")) {
                // No Authorization header is read: every notification gets 401 with no body,
                // whatever token it carries.
                exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
                exchange.sendResponseHeaders(401, -1);
            } else if (endpoint.equals("loginAttempts") && method.equals("GET")) {
                send(exchange, 200, "text/plain", Long.toString(_refusedLogins.get(gateway).get()));
            } else {
                send(exchange, 404, "text/plain", "No such endpoint: " + method + " " + exchange.getRequestURI());
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

}
