/*
 * Stand-in for the permission service, written from its callers: the permission client in
 * stubs/libs (de.braretix.permission.client) that the chat service uses. The chat service
 * (business/PermissionService) publishes its chats as items on "just.permission.items" and who
 * holds which actions on them on "just.permission.roleAssignments", then waits on
 * GET /internal/offsets/<topic>/<partition> until they are consumed; authorization/AuthorizationService
 * asks POST /internal/check whether a profile holds item roles, e.g. USE, CHAT_CREATE_ONE_TO_ONE
 * and CHAT_CREATE_MANY_TO_MANY on the chat app "APP,chat_<tenant uuid>", MANAGE on "TENANT,<uuid>".
 */
package de.braretix.stubs.services;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.StringDeserializer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.braretix.stubs.services.permission.PermissionState;

/**
 * Consumes the permission client's topics, and the people service's "just.persons" (the tenant of
 * each profile) and "just.people.userGroupMembers" (who is in which user group) to resolve tenant
 * and user group holders, all from the beginning on every start (its state lives in memory).
 * The administrator's grants come from the data file
 * {@code permission/administrator-role-assignments.json} beside this class, and from a further
 * file of the same form at the path of the system property {@value #DATA_FILE_PROPERTY}, if set;
 * an administrator can also replace the role assignments on a known item with
 * {@code PUT /internal/roleAssignments/<itemId>} and a body like {@code {"MANAGE": ["PROFILE#42"]}}.
 */
@ParametersAreNonnullByDefault
public final class PermissionStandIn implements AutoCloseable {

    public static final String ITEMS_TOPIC = "just.permission.items";
    public static final String ROLE_ASSIGNMENTS_TOPIC = "just.permission.roleAssignments";
    public static final String PERSONS_TOPIC = "just.persons";
    public static final String USER_GROUP_MEMBERS_TOPIC = "just.people.userGroupMembers";
    public static final String DATA_FILE_PROPERTY = "stubs.permission.data";

    private static final System.Logger LOG = System.getLogger(PermissionStandIn.class.getName());
    private static final ObjectMapper JSON = new ObjectMapper();

    private final PermissionState _state;
    private final Map<TopicPartition, Long> _nextOffsets = new ConcurrentHashMap<>();
    private final Consumer<String, String> _consumer;
    private final Thread _consumerThread;
    private final HttpServer _server;
    private final ExecutorService _executor = Executors.newFixedThreadPool(4);

    private PermissionStandIn(int port, String bootstrapServers) throws IOException {
        _state = new PermissionState(administratorData());
        final Properties properties = new Properties();
        properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        // A fresh random group id with earliest reset and no commits makes every start read each
        // topic from its beginning, rebuilding the in-memory state rather than resuming from
        // stored offsets.
        properties.put(ConsumerConfig.GROUP_ID_CONFIG, "stubs.permission-stand-in." + UUID.randomUUID());
        properties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        properties.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        properties.put(ConsumerConfig.METADATA_MAX_AGE_CONFIG, "1000");
        _consumer = new KafkaConsumer<>(properties, new StringDeserializer(), new StringDeserializer());
        _consumer.subscribe(List.of(ITEMS_TOPIC, ROLE_ASSIGNMENTS_TOPIC, PERSONS_TOPIC, USER_GROUP_MEMBERS_TOPIC));
        _consumerThread = new Thread(this::consume, "permission-stand-in-consumer");
        _server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        _server.createContext("/internal/", this::handle);
        _server.setExecutor(_executor);
    }

    /**
     * @param bootstrapServers the Kafka broker, e.g. "localhost:9092"
     */
    @Nonnull
    public static AutoCloseable start(int port, String bootstrapServers) throws IOException {
        final PermissionStandIn standIn = new PermissionStandIn(port, bootstrapServers);
        standIn._consumerThread.start();
        standIn._server.start();
        return standIn;
    }

    @Override
    public void close() {
        _server.stop(0);
        _executor.shutdownNow();
        _consumer.wakeup();
        try {
            _consumerThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static List<JsonNode> administratorData() throws IOException {
        final List<JsonNode> data = new ArrayList<>();
        try (InputStream in = PermissionStandIn.class.getResourceAsStream("permission/administrator-role-assignments.json")) {
            data.add(JSON.readTree(in));
        }
        final String file = System.getProperty(DATA_FILE_PROPERTY);
        if (file != null && !file.isBlank()) {
            data.add(JSON.readTree(Files.readString(Path.of(file))));
        }
        return data;
    }

    private void consume() {
        try (_consumer) {
            while (true) {
                for (ConsumerRecord<String, String> record : _consumer.poll(Duration.ofMillis(500))) {
                    try {
                        apply(record);
                    } catch (RuntimeException | IOException e) {
                        LOG.log(System.Logger.Level.WARNING, "Skipped record " + record.topic() + "@" + record.offset()
                                + " '" + record.key() + "' -> '" + record.value() + "'", e);
                    }
                    // The offset advances even when apply threw and the record was skipped, so a
                    // caller waiting on the offsets endpoint is released after a bad record too.
                    _nextOffsets.merge(new TopicPartition(record.topic(), record.partition()), record.offset() + 1, Math::max);
                }
            }
        } catch (WakeupException e) {
            // closed
        }
    }

    private void apply(ConsumerRecord<String, String> record) throws IOException {
        final JsonNode value = record.value() == null ? null : JSON.readTree(record.value());
        switch (record.topic()) {
            case ITEMS_TOPIC:
                if (value == null) {
                    _state.removeItem(record.key());
                } else {
                    _state.putItem(value.path("itemId").asText(record.key()), textOrNull(value.get("parentItemId")));
                }
                break;
            case ROLE_ASSIGNMENTS_TOPIC:
                if (value == null) {
                    _state.removeRoleAssignments(record.key());
                } else {
                    _state.putRoleAssignments(value.path("itemId").asText(record.key()), value.path("roles"));
                }
                break;
            case PERSONS_TOPIC:
                if (value == null) {
                    _state.putProfile(profileId(record.key()), null);
                } else {
                    final String tenantId = textOrNull(value.get("tenantId"));
                    _state.putProfile(profileId(value.path("id").asText()), (value.path("deleted").asBoolean()
                            || tenantId == null) ? null : tenantId.substring(tenantId.indexOf(',') + 1));
                }
                break;
            case USER_GROUP_MEMBERS_TOPIC:
                // The key is "<group>@<profile>", and the text up to the first comma of each part
                // is dropped, e.g. "GROUP,7@PROFILE,42" gives group "7" and profile 42; a key
                // without "@" throws and the record is skipped, and any value but "true" (ignoring
                // case), null included, counts as false.
                final String[] groupAndProfile = record.key().split("@", 2);
                _state.putUserGroupMember(groupAndProfile[0].substring(groupAndProfile[0].indexOf(',') + 1),
                        profileId(groupAndProfile[1]), Boolean.parseBoolean(record.value()));
                break;
            default:
                break;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            final String[] path = exchange.getRequestURI().getRawPath().substring("/internal/".length()).split("/", -1);
            final String method = exchange.getRequestMethod();
            if (path.length == 3 && path[0].equals("offsets") && method.equals("GET")) {
                final TopicPartition partition = new TopicPartition(decode(path[1]), Integer.parseInt(path[2]));
                // A partition from which no record has been read yet answers 0 rather than an
                // error.
                send(exchange, 200, "text/plain", Long.toString(_nextOffsets.getOrDefault(partition, 0L)));
            } else if (path.length == 1 && path[0].equals("check") && method.equals("POST")) {
                final JsonNode request = JSON.readTree(exchange.getRequestBody());
                final List<String> roles = new ArrayList<>();
                request.path("roles").forEach(role -> roles.add(role.asText()));
                send(exchange, 200, "application/json",
                        JSON.writeValueAsString(_state.check(profileId(request.path("profileId").asText()), roles)));
            } else if (path.length == 2 && path[0].equals("roleAssignments") && method.equals("PUT")) {
                final String itemId = decode(path[1]);
                final JsonNode holdersByAction = JSON.readTree(exchange.getRequestBody());
                if (!holdersByAction.isObject()) {
                    send(exchange, 400, "text/plain", "The body must map actions to holders");
                } else if (!_state.hasItem(itemId)) {
                    send(exchange, 404, "text/plain", "Unknown item " + itemId);
                } else {
                    // The replacement lives only in this process's memory and is not published to
                    // the role assignments topic; a later record there for the same item goes
                    // through the same putRoleAssignments.
                    _state.putRoleAssignments(itemId, holdersByAction);
                    exchange.sendResponseHeaders(204, -1);
                }
            } else {
                send(exchange, 404, "text/plain", "No such endpoint: " + method + " " + exchange.getRequestURI());
            }
        } catch (IOException | RuntimeException e) {
            // getResponseCode stays -1 until headers are sent, so the 400 is written only when no
            // response has started.
            if (exchange.getResponseCode() < 0) {
                send(exchange, 400, "text/plain", "Bad request: " + e);
            }
        } finally {
            exchange.close();
        }
    }

    private static long profileId(String profileId) {
        return Long.parseLong(profileId.substring(profileId.indexOf(',') + 1).trim());
    }

    @Nullable
    private static String textOrNull(@Nullable JsonNode node) {
        return node == null || node.isNull() ? null : node.asText();
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

}
