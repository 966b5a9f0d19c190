// Shared plumbing of the drive, people and notification stand-ins: a router on the JDK's HTTP server with
// JSON (Jackson 2) replies. It stands in for nothing by itself.
package de.braretix.stubs.services.http;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An HTTP server on {@code localhost:port} that hands each request to the first route whose method and path
 * pattern match. A handler throws {@link Failure} for an error status; anything else thrown becomes 500.
 */
@ParametersAreNonnullByDefault
public final class HttpStandIn implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(HttpStandIn.class);

    /** Jackson 2 with ISO dates; unknown properties are ignored on reading. */
    public static final ObjectMapper JSON = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final String _name;
    private final HttpServer _server;
    private final ExecutorService _executor;
    private final List<Route> _routes = new ArrayList<>();

    private HttpStandIn(String name, HttpServer server, ExecutorService executor) {
        _name = name;
        _server = server;
        _executor = executor;
    }

    /** Binds the port; routes are added with {@link #route} before {@link #start()}. */
    @Nonnull
    public static HttpStandIn create(String name, int port) {
        try {
            final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
                final Thread thread = new Thread(runnable, name + "-http");
                thread.setDaemon(true);
                return thread;
            });
            server.setExecutor(executor);
            final HttpStandIn standIn = new HttpStandIn(name, server, executor);
            server.createContext("/", standIn::dispatch);
            return standIn;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot bind " + name + " to localhost:" + port, e);
        }
    }

    /** Adds a route; {@code pathRegex} must match the whole raw path, its groups are handed over decoded. */
    @Nonnull
    public HttpStandIn route(String method, String pathRegex, Handler handler) {
        _routes.add(new Route(method, Pattern.compile(pathRegex), handler));
        return this;
    }

    @Nonnull
    public HttpStandIn start() {
        _server.start();
        LOG.info("{} listens on http://localhost:{}", _name, port());
        return this;
    }

    public int port() {
        return _server.getAddress().getPort();
    }

    @Override
    public void close() {
        _server.stop(0);
        _executor.shutdownNow();
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            Reply reply;
            try {
                reply = handle(exchange);
            } catch (Failure e) {
                reply = Reply.text(e.status(), e.getMessage());
            } catch (Exception e) {
                LOG.error("{}: {} {} failed", _name, exchange.getRequestMethod(), exchange.getRequestURI(), e);
                reply = Reply.text(500, String.valueOf(e));
            }
            send(exchange, reply);
        } finally {
            exchange.close();
        }
    }

    @Nonnull
    private Reply handle(HttpExchange exchange) throws Exception {
        final String path = exchange.getRequestURI().getRawPath();
        boolean pathKnown = false;
        for (Route route : _routes) {
            final Matcher matcher = route.path().matcher(path);
            if (matcher.matches()) {
                pathKnown = true;
                // Methods are compared ignoring case, so a request sent as "get" reaches a route
                // added for "GET", whereas HTTP treats method names as case-sensitive.
                if (route.method().equalsIgnoreCase(exchange.getRequestMethod())) {
                    final byte[] body;
                    try (InputStream in = exchange.getRequestBody()) {
                        body = in.readAllBytes();
                    }
                    final Reply reply = route.handler().handle(new Call(exchange, matcher, body));
                    LOG.debug("{}: {} {} -> {}", _name, exchange.getRequestMethod(), path, reply.status());
                    return reply;
                }
            }
        }
        // When the path matches only routes of other methods the answer is 405, and unlike the
        // HTTP rules for 405, no Allow header names the methods those routes take.
        return pathKnown ? Reply.text(405, "Method not allowed") : Reply.text(404, "No such endpoint: " + path);
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        final Headers headers = exchange.getResponseHeaders();
        reply.headers().forEach(headers::set);
        if (reply.contentType() != null) {
            headers.set("Content-Type", reply.contentType());
        }
        // A HEAD request reaches only a route added for "HEAD", with no fallback to a GET route.
        // It then gets that route's status and headers with the body left out.
        final boolean noBody = reply.body().length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status(), noBody ? -1 : reply.body().length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body());
            }
        }
    }

    private static String decode(String value, boolean plusIsSpace) {
        // In path groups a '+' is first rewritten to %2B so that it stays a plus, as in URI paths,
        // while query names and values get form decoding, where '+' is a space. URLDecoder alone
        // would turn every '+' into a space, so "a+b" in a path would come out as "a b".
        return URLDecoder.decode(plusIsSpace ? value : value.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    @FunctionalInterface
    public interface Handler {
        @Nonnull
        Reply handle(Call call) throws Exception;
    }

    private record Route(String method, Pattern path, Handler handler) {
    }

    /** One request: the path pattern's groups, query parameters, headers and the whole body. */
    public static final class Call {
        private final HttpExchange _exchange;
        private final Matcher _path;
        private final byte[] _body;
        private final Map<String, List<String>> _query = new LinkedHashMap<>();

        private Call(HttpExchange exchange, Matcher path, byte[] body) {
            _exchange = exchange;
            _path = path;
            _body = body;
            final String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    if (!pair.isEmpty()) {
                        final int equals = pair.indexOf('=');
                        final String name = decode(equals < 0 ? pair : pair.substring(0, equals), true);
                        final String value = equals < 0 ? "" : decode(pair.substring(equals + 1), true);
                        _query.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
                    }
                }
            }
        }

        /** The decoded path group. */
        @Nonnull
        public String path(int group) {
            return decode(_path.group(group), false);
        }

        @CheckForNull
        public String query(String name) {
            final List<String> values = _query.get(name);
            return values == null ? null : values.get(0);
        }

        @Nonnull
        public String requiredQuery(String name) {
            final String value = query(name);
            if (value == null || value.isBlank()) {
                throw new Failure(400, "Missing query parameter " + name);
            }
            return value;
        }

        public int intQuery(String name, int defaultValue) {
            final String value = query(name);
            try {
                return value == null || value.isBlank() ? defaultValue : Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                throw new Failure(400, "Not a number: " + name + "=" + value);
            }
        }

        /** All values of a repeated parameter, also comma-separated ones; empty when absent. */
        @Nonnull
        public List<String> queries(String name) {
            // Each value is also split at commas, so ?id=a,b&id=c gives [a, b, c]. A value that
            // itself holds a comma cannot be passed whole through this method.
            final List<String> values = new ArrayList<>();
            for (String value : _query.getOrDefault(name, List.of())) {
                for (String part : value.split(",")) {
                    if (!part.isBlank()) {
                        values.add(part.trim());
                    }
                }
            }
            return values;
        }

        @CheckForNull
        public String header(String name) {
            return _exchange.getRequestHeaders().getFirst(name);
        }

        @Nonnull
        public byte[] body() {
            return _body;
        }

        @Nonnull
        public <T> T json(TypeReference<T> type) {
            try {
                final T value = JSON.readValue(_body, type);
                if (value == null) {
                    throw new Failure(400, "Empty body");
                }
                return value;
            } catch (IOException e) {
                throw new Failure(400, "Unreadable JSON body: " + e.getMessage());
            }
        }

        @Nonnull
        public <T> T json(Class<T> type) {
            return json(new TypeReference<T>() {
                @Override
                public java.lang.reflect.Type getType() {
                    return type;
                }
            });
        }

        /** The parts of a multipart/form-data body. */
        @Nonnull
        public List<Multipart.Part> parts() {
            return Multipart.parse(header("Content-Type"), _body);
        }
    }

    /** An answer: status, content type (none for an empty body), body and extra headers. */
    public record Reply(int status, @Nullable String contentType, byte[] body, Map<String, String> headers) {

        @Nonnull
        public static Reply json(Object value) {
            return json(200, value);
        }

        @Nonnull
        public static Reply json(int status, Object value) {
            try {
                return new Reply(status, "application/json", JSON.writeValueAsBytes(value), Map.of());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Nonnull
        public static Reply text(int status, @Nullable String text) {
            return new Reply(status, "text/plain;charset=UTF-8",
                    text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8), Map.of());
        }

        @Nonnull
        public static Reply bytes(String contentType, byte[] body) {
            return new Reply(200, contentType, body, Map.of());
        }

        @Nonnull
        public static Reply noContent() {
            return new Reply(204, null, new byte[0], Map.of());
        }

        @Nonnull
        public Reply withHeader(String name, String value) {
            final Map<String, String> more = new LinkedHashMap<>(headers);
            more.put(name, value);
            return new Reply(status, contentType, body, more);
        }
    }

    /** Ends the request with the given status and message. */
    public static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final int _status;

        public Failure(int status, String message) {
            super(message);
            _status = status;
        }

        public int status() {
            return _status;
        }
    }

}
