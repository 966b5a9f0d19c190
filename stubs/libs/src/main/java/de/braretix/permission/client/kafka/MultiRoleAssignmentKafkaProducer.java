/*
 * Stand-in for the outside client library de.braretix.permission.client (not served by any
 * registry): written from its callers (002_chat config/PermissionConfiguration), on kafka-clients.
 */
package de.braretix.permission.client.kafka;

import java.time.Clock;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.RecordMetadata;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.model.Role;

/**
 * Publishes who holds which actions on an item, on {@link #TOPIC} keyed by item id:
 * {@code {"itemId": "CHAT,<uuid>", "roles": {"READ": ["PROFILE#42", "USER_GROUP#<uuid>"], ...},
 * "timestamp": ...}}. Each record replaces all assignments on the item; an action left out is
 * held by nobody.
 */
@ParametersAreNonnullByDefault
public class MultiRoleAssignmentKafkaProducer extends AbstractPermissionKafkaProducer {

    public static final String TOPIC = "just.permission.roleAssignments";

    public MultiRoleAssignmentKafkaProducer(KafkaCleaningProducer<String, String> kafkaProducer,
                                            PermissionOffsetChecker offsetChecker, Clock clock) {
        super(kafkaProducer, offsetChecker, clock);
    }

    /**
     * @param holdersByAction per action (e.g. "READ"), the roles that hold it: profile, user group
     *                        or tenant roles
     */
    @Nonnull
    public Future<RecordMetadata> publishRoleAssignments(String itemId,
                                                         Map<String, ? extends Collection<Role>> holdersByAction) {
        final ObjectNode record = newRecord().put("itemId", itemId);
        final ObjectNode roles = record.putObject("roles");
        holdersByAction.forEach((action, holders) -> {
            final ArrayNode array = roles.putArray(action);
            holders.forEach(holder -> array.add(holder.toString()));
        });
        return send(TOPIC, itemId, record);
    }

}
