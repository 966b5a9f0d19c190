// Stands in for the notification service, for what the chat service needs of it:
//   it consumes the Kafka topic just.notification.dispatch, where the chat service's notification client
//   (004_notificationclient NotificationKafkaProducer, called by business/NotificationService.kt and MailService.kt)
//   puts each Notification as JSON keyed "NOTIFICATION,<uuid>", and reads it with that library's NotificationDeserializer;
//   just.notification.internal = http://localhost:<port>/internal
//     POST /notification/open  ["PROFILE,42", ...] -> {"PROFILE,42": 3, ...}: per profile the notifications received
//         for it (mobile/service/InternalNotificationService.kt; there it adds to the iOS badge). On arrival a
//         notification is given to the profiles that its receivers name directly or through a user group, less those
//         its excluded receivers name so. Group memberships come from the people service's topic
//         just.people.userGroupMembers (key "USER_GROUP,<uuid>@PROFILE,42", value "true" or other).
//     GET  /notifications[?type=CONVERSATION_DELETED][&receiver=PROFILE,42] -> the notifications received, oldest first,
//         as the notification client writes them (for runs and tests; not called by the chat service).
// Both topics are read from their beginning at each start, so the state is rebuilt from Kafka. Nothing here marks a
// notification as read: the open count is what arrived.
package de.braretix.stubs.services;

import de.braretix.notificationclient.NotificationDeserializer;
import de.braretix.notificationclient.NotificationKafkaProducer;
import de.braretix.notificationclient.model.Notification;
import de.braretix.stubs.services.http.HttpStandIn;
import de.braretix.stubs.services.http.HttpStandIn.Call;
import de.braretix.stubs.services.http.HttpStandIn.Reply;

import com.fasterxml.jackson.core.type.TypeReference;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The notification service's store of dispatched notifications and its open-notification counts. */
@ParametersAreNonnullByDefault
public final class NotificationStandIn implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(NotificationStandIn.class);
    private static final String MEMBERS_TOPIC = PeopleStandIn.USER_GROUP_MEMBERS_TOPIC;
    private static final String USER_GROUP_PREFIX = "USER_GROUP,";

    private final KafkaConsumer<String, byte[]> _consumer;
    private final Thread _poller;
    private final NotificationDeserializer _deserializer = new NotificationDeserializer();
    private final HttpStandIn _http;
    /** Guarded by this: the notifications by id, in the order they arrived, and the members of each user group. */
    private final Map<UUID, Received> _notifications = new LinkedHashMap<>();
    private final Map<String, Set<String>> _groupMembers = new LinkedHashMap<>();
    private volatile boolean _running = true;

    private NotificationStandIn(int port, String bootstrapServers) {
        _consumer = new KafkaConsumer<>(Map.of(
                ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers,
                ConsumerConfig.GROUP_ID_CONFIG, "notification-stand-in-" + UUID.randomUUID(),
                ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest",
                ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false), new StringDeserializer(), new ByteArrayDeserializer());
        _consumer.subscribe(List.of(NotificationKafkaProducer.TOPIC, MEMBERS_TOPIC));
        _poller = new Thread(this::poll, "notification-stand-in-consumer");
        _poller.setDaemon(true);
        _poller.start();
        _http = HttpStandIn.create("notification stand-in", port)
                .route("POST", "/internal/notification/open", this::open)
                .route("GET", "/internal/notifications", this::list)
                .start();
    }

    @Nonnull
    public static NotificationStandIn start(int port, String bootstrapServers) {
        return new NotificationStandIn(port, bootstrapServers);
    }

    public int port() {
        return _http.port();
    }

    @Override
    public void close() {
        _http.close();
        _running = false;
        _consumer.wakeup();
        try {
            _poller.join(10_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void poll() {
        try {
            while (_running) {
                for (ConsumerRecord<String, byte[]> record : _consumer.poll(Duration.ofMillis(500))) {
                    try {
                        receive(record);
                    } catch (RuntimeException e) {
                        LOG.error("Skipping unreadable record {} on {}", record.key(), record.topic(), e);
                    }
                }
            }
        } catch (WakeupException e) {
            // closing
        } catch (RuntimeException e) {
            LOG.error("The notification stand-in stopped consuming", e);
        } finally {
            _consumer.close();
        }
    }

    private synchronized void receive(ConsumerRecord<String, byte[]> record) {
        if (record.topic().equals(MEMBERS_TOPIC)) {
            final int at = record.key() == null ? -1 : record.key().indexOf('@');
            if (at > 0) {
                final Set<String> members = _groupMembers.computeIfAbsent(record.key().substring(0, at), key -> new HashSet<>());
                final String profile = record.key().substring(at + 1);
                // Any value other than "true" (in any case), or a tombstone, removes the profile
                // from the group.
                if (record.value() != null && Boolean.parseBoolean(new String(record.value(), StandardCharsets.UTF_8))) {
                    members.add(profile);
                } else {
                    members.remove(profile);
                }
            }
        } else if (record.value() != null) { // a tombstone only cleans the topic
            final Notification notification = _deserializer.deserialize(record.topic(), record.value());
            // Group members are resolved once, on arrival. A later change to a group does not
            // change which profiles an earlier notification counts for.
            final Set<String> profiles = profiles(notification.getReceivers());
            profiles.removeAll(profiles(notification.getExcludedReceivers()));
            _notifications.put(notification.getId(), new Received(notification, profiles));
            LOG.info("Received {} notification {} for {}", notification.getType(), notification.getId(),
                    notification.getReceivers());
        }
    }

    private Reply open(Call call) {
        final Set<String> profileIds = call.json(new TypeReference<Set<String>>() { });
        final Map<String, Integer> counts = new LinkedHashMap<>();
        synchronized (this) {
            for (String profileId : profileIds) {
                counts.put(profileId, (int) _notifications.values().stream()
                        .filter(received -> received.profiles().contains(profileId)).count());
            }
        }
        return Reply.json(counts);
    }

    private Reply list(Call call) {
        final String type = call.query("type");
        final String receiver = call.query("receiver");
        final List<Notification> notifications = new ArrayList<>();
        synchronized (this) {
            for (Received received : _notifications.values()) {
                if ((type == null || received.notification().getType().name().equals(type))
                        && (receiver == null || received.profiles().contains(receiver))) {
                    notifications.add(received.notification());
                }
            }
        }
        return Reply.json(notifications);
    }

    /** The profiles that the participants name: themselves, or the present members of a user group. */
    private Set<String> profiles(Set<String> participants) {
        final Set<String> profiles = new HashSet<>();
        for (String participant : participants) {
            if (participant.startsWith(USER_GROUP_PREFIX)) {
                profiles.addAll(_groupMembers.getOrDefault(participant, Set.of()));
            } else {
                profiles.add(participant);
            }
        }
        return profiles;
    }

    private record Received(Notification notification, Set<String> profiles) {
    }

}
