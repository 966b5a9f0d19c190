// Stands in for the people service, for what the chat service needs of it:
//   just.people.api.url = http://localhost:<port>/api
//     GET /search/names?tenantId=TENANT,<uuid>&offset&limit[&query][&type=PROFILE&type=USER_GROUP]
//         -> {"rows": [{"id": "PROFILE,42" | "USER_GROUP,<uuid>", "type": "PROFILE" | "USER_GROUP"}]}
//         (business/PeopleService.kt; the onx app's ApiGatewayServiceImpl reads "type" too)
//   just.people.internal.baseUrl = http://localhost:<port>/internal
//     GET /userGroupMembershipChecksum -> text/plain, MD5 over the memberships exactly as the chat service computes
//         its own (persistence/UserGroupMemberRepository.kt), empty without memberships (business/InternalPeopleService.kt)
//   just.mobile.api.url = http://localhost:<port>/mobile
//     POST /people/{profileId}/image (multipart part "image"), DELETE /people/{profileId}/image
//         -> {"id": "PROFILE,42", "name": full name, "imageUrl": ...} (PeopleProfile); the uploaded image is served at
//         GET /api/people/{profileId}/image
// and the Kafka records the chat service reads from it (kafka/ProfileKafkaConsumer.kt, business/ProfileService.kt,
// kafka/UserGroupKafkaConsumer.kt, kafka/UserGroupMemberKafkaConsumer.kt):
//   just.persons                  key "PROFILE,42", value KafkaProfile JSON; a deleted person is sent with "deleted": true
//                                 (the chat service's consumers take no tombstones on this topic)
//   just.people.userGroup         key "USER_GROUP,<uuid>", value KafkaUserGroup JSON; a tombstone deletes the group
//   just.people.userGroupMembers  key "USER_GROUP,<uuid>@PROFILE,42", value "true" (member) or "false" (not any more)
// People and groups come in through this stand-in's own API (ids canonical or bare):
//   PUT    /internal/people/{id}      {"tenantId", "email", "fullName", "firstName", "lastName", "profileHash",
//                                     "imageUrl", "active", "blocked", "deleted"} (KafkaProfile's fields)
//   GET    /internal/people/{id};  DELETE /internal/people/{id} (marks deleted, ends the person's memberships)
//   PUT    /internal/userGroups/{id}  {"tenantId", "name", "isAllTenantUsersGroup"};  GET, DELETE /internal/userGroups/{id}
//   PUT    /internal/userGroups/{id}/members/{profileId},  DELETE /internal/userGroups/{id}/members/{profileId}
// Each change is published before the call returns; a change that Kafka does not take fails with 503 and is not made.
// The onx web app's admin jobs (syncPermissions, syncPrivacySettings, reindexUserGroups) come in through
// POST /internal/admin/jobs/<job> and are listed at GET /internal/admin/jobs (http/AdminJobs).
package de.braretix.stubs.services;

import de.braretix.stubs.services.http.AdminJobs;
import de.braretix.stubs.services.http.HttpStandIn;
import de.braretix.stubs.services.http.HttpStandIn.Call;
import de.braretix.stubs.services.http.HttpStandIn.Failure;
import de.braretix.stubs.services.http.HttpStandIn.Reply;
import de.braretix.stubs.services.http.Multipart;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

/** The people service's people, user groups and memberships, its name search and the profile images. */
@ParametersAreNonnullByDefault
public final class PeopleStandIn implements AutoCloseable {

    public static final String PERSONS_TOPIC = "just.persons";
    public static final String USER_GROUP_TOPIC = "just.people.userGroup";
    public static final String USER_GROUP_MEMBERS_TOPIC = "just.people.userGroupMembers";
    /** KafkaProfile's default image. */
    public static final String DEFAULT_IMAGE_URL = "/storageserver/images/original/user/default.png?v=10";

    private static final String PROFILE = "PROFILE";
    private static final String USER_GROUP = "USER_GROUP";
    private static final String TENANT = "TENANT";

    private final KafkaProducer<String, String> _producer;
    private final HttpStandIn _http;
    /** Guarded by this: every change and its records happen under the lock, so records keep the order of changes. */
    private final Map<Long, Person> _people = new LinkedHashMap<>();
    private final Map<UUID, Group> _groups = new LinkedHashMap<>();
    private final Map<UUID, Set<Long>> _members = new LinkedHashMap<>();
    private final Map<Long, Image> _images = new LinkedHashMap<>();

    private PeopleStandIn(int port, String bootstrapServers) {
        _producer = new KafkaProducer<>(Map.of(
                ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers,
                ProducerConfig.ACKS_CONFIG, "all",
                ProducerConfig.MAX_BLOCK_MS_CONFIG, 30_000,
                ProducerConfig.CLIENT_ID_CONFIG, "people-stand-in"), new StringSerializer(), new StringSerializer());
        _http = AdminJobs.addTo(HttpStandIn.create("people stand-in", port))
                .route("GET", "/api/search/names", this::searchNames)
                .route("GET", "/api/people/([^/]+)/image", this::image)
                .route("GET", "/internal/userGroupMembershipChecksum", call -> Reply.text(200, checksum()))
                .route("POST", "/mobile/people/([^/]+)/image", this::uploadImage)
                .route("DELETE", "/mobile/people/([^/]+)/image", this::deleteImage)
                .route("PUT", "/internal/people/([^/]+)", this::putPerson)
                .route("GET", "/internal/people/([^/]+)", call -> Reply.json(profileJson(person(call.path(1)))))
                .route("DELETE", "/internal/people/([^/]+)", this::deletePerson)
                .route("PUT", "/internal/userGroups/([^/]+)", this::putGroup)
                .route("GET", "/internal/userGroups/([^/]+)", this::getGroup)
                .route("DELETE", "/internal/userGroups/([^/]+)", this::deleteGroup)
                .route("PUT", "/internal/userGroups/([^/]+)/members/([^/]+)", call -> member(call, true))
                .route("DELETE", "/internal/userGroups/([^/]+)/members/([^/]+)", call -> member(call, false))
                .start();
    }

    @Nonnull
    public static PeopleStandIn start(int port, String bootstrapServers) {
        return new PeopleStandIn(port, bootstrapServers);
    }

    public int port() {
        return _http.port();
    }

    @Override
    public void close() {
        _http.close();
        _producer.close();
    }

    // --- the chat service's calls

    private synchronized Reply searchNames(Call call) {
        final String tenantId = canonical(TENANT, call.requiredQuery("tenantId"));
        final int offset = Math.max(0, call.intQuery("offset", 0));
        final int limit = Math.max(0, call.intQuery("limit", 20));
        final List<String> words = call.query("query") == null ? List.of()
                : List.of(call.query("query").toLowerCase(Locale.ROOT).trim().split("\\s+"));
        final List<String> types = call.queries("type").isEmpty() ? List.of(PROFILE, USER_GROUP) : call.queries("type");
        for (String type : types) {
            if (!type.equals(PROFILE) && !type.equals(USER_GROUP)) {
                throw new Failure(400, "Unknown type " + type);
            }
        }
        final List<Hit> hits = new ArrayList<>();
        if (types.contains(PROFILE)) {
            _people.values().stream()
                    .filter(person -> tenantId.equals(person.tenantId()) && person.active() && !person.blocked()
                            && !person.deleted())
                    .filter(person -> matches(words, person.fullName(), person.firstName(), person.lastName(), person.email()))
                    .forEach(person -> hits.add(new Hit(profileCanonicalId(person.id()), PROFILE, person.fullName())));
        }
        if (types.contains(USER_GROUP)) {
            _groups.values().stream()
                    .filter(group -> tenantId.equals(group.tenantId()) && matches(words, group.name()))
                    .forEach(group -> hits.add(new Hit(groupCanonicalId(group.id()), USER_GROUP, group.name())));
        }
        final List<Map<String, String>> rows = hits.stream()
                .sorted(Comparator.comparing((Hit hit) -> hit.name().toLowerCase(Locale.ROOT)).thenComparing(Hit::id))
                .skip(offset).limit(limit)
                .map(hit -> Map.of("id", hit.id(), "type", hit.type()))
                .collect(Collectors.toList());
        return Reply.json(Map.of("rows", rows));
    }

    /**
     * The chat service's checksum query: {@code MD5(ARRAY_TO_STRING(ARRAY_AGG(group_id || '@' || profile_id), ','))}
     * over the memberships ordered by that string, with canonical ids; null (here: empty) without memberships.
     */
    @Nonnull
    synchronized String checksum() {
        final TreeSet<String> memberships = new TreeSet<>();
        _members.forEach((group, profiles) -> profiles.forEach(profile ->
                memberships.add(groupCanonicalId(group) + "@" + profileCanonicalId(profile))));
        if (memberships.isEmpty()) {
            return "";
        }
        try {
            final byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(String.join(",", memberships).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized Reply uploadImage(Call call) {
        final Person person = livePerson(call.path(1));
        final Multipart.Part part = call.parts().stream().filter(p -> p.name().equals("image")).findFirst()
                .orElseThrow(() -> new Failure(400, "No part named image"));
        if (part.contentType() == null || !part.contentType().startsWith("image/") || part.content().length == 0) {
            throw new Failure(400, "Not an image: " + part.contentType());
        }
        final String imageUrl = "http://localhost:" + port() + "/api/people/" + profileCanonicalId(person.id())
                + "/image?v=" + UUID.nameUUIDFromBytes(part.content()).toString().substring(0, 8);
        final Person saved = save(person.withImageUrl(imageUrl));
        _images.put(person.id(), new Image(part.contentType(), part.content()));
        return Reply.json(peopleProfile(saved));
    }

    private synchronized Reply deleteImage(Call call) {
        final Person person = livePerson(call.path(1));
        final Person saved = save(person.withImageUrl(DEFAULT_IMAGE_URL));
        _images.remove(person.id());
        return Reply.json(peopleProfile(saved));
    }

    private synchronized Reply image(Call call) {
        final Image image = _images.get(profileId(call.path(1)));
        if (image == null) {
            throw new Failure(404, "No image of " + call.path(1));
        }
        return Reply.bytes(image.contentType(), image.content());
    }

    // --- this stand-in's own API

    private synchronized Reply putPerson(Call call) {
        final long id = profileId(call.path(1));
        final JsonNode json = call.json(JsonNode.class);
        final Person old = _people.get(id);
        final String firstName = text(json, "firstName", "");
        final String lastName = text(json, "lastName", "");
        final String fullName = text(json, "fullName", (firstName + " " + lastName).trim());
        if (fullName.isBlank()) {
            throw new Failure(400, "A person needs a fullName or firstName/lastName");
        }
        final String tenantId = text(json, "tenantId", null);
        final Person person = new Person(id, tenantId == null ? null : canonical(TENANT, tenantId),
                text(json, "email", null), fullName, firstName, lastName, text(json, "profileHash", null),
                text(json, "imageUrl", old == null ? DEFAULT_IMAGE_URL : old.imageUrl()),
                json.path("active").asBoolean(true), json.path("blocked").asBoolean(false),
                json.path("deleted").asBoolean(false));
        save(person);
        if (person.deleted()) {
            endMemberships(id);
        }
        return Reply.json(profileJson(person));
    }

    private synchronized Reply deletePerson(Call call) {
        final Person person = person(call.path(1));
        final Person deleted = new Person(person.id(), person.tenantId(), person.email(), person.fullName(),
                person.firstName(), person.lastName(), person.profileHash(), person.imageUrl(), person.active(),
                person.blocked(), true);
        save(deleted);
        endMemberships(person.id());
        return Reply.json(profileJson(deleted));
    }

    private synchronized Reply putGroup(Call call) {
        final UUID id = groupId(call.path(1));
        final JsonNode json = call.json(JsonNode.class);
        final String tenantId = text(json, "tenantId", null);
        final String name = text(json, "name", null);
        if (tenantId == null || name == null || name.isBlank()) {
            throw new Failure(400, "A user group needs tenantId and name");
        }
        final Group group = new Group(id, canonical(TENANT, tenantId), name,
                json.path("isAllTenantUsersGroup").asBoolean(false));
        publish(USER_GROUP_TOPIC, groupCanonicalId(id), groupJson(group));
        _groups.put(id, group);
        _members.putIfAbsent(id, new TreeSet<>());
        return Reply.json(groupJson(group));
    }

    private synchronized Reply getGroup(Call call) {
        final Group group = group(call.path(1));
        final Map<String, Object> json = new LinkedHashMap<>(groupJson(group));
        json.put("members", _members.get(group.id()).stream().map(PeopleStandIn::profileCanonicalId).toList());
        return Reply.json(json);
    }

    private synchronized Reply deleteGroup(Call call) {
        final Group group = group(call.path(1));
        publish(USER_GROUP_TOPIC, groupCanonicalId(group.id()), null);
        _groups.remove(group.id());
        final Set<Long> members = _members.remove(group.id());
        for (Long profile : members) {
            publish(USER_GROUP_MEMBERS_TOPIC, membershipKey(group.id(), profile), "false");
        }
        return Reply.noContent();
    }

    private synchronized Reply member(Call call, boolean add) {
        final Group group = group(call.path(1));
        final long profile = add ? livePerson(call.path(2)).id() : profileId(call.path(2));
        final Set<Long> members = _members.get(group.id());
        if (!add && !members.contains(profile)) {
            throw new Failure(404, profileCanonicalId(profile) + " is no member of " + groupCanonicalId(group.id()));
        }
        publish(USER_GROUP_MEMBERS_TOPIC, membershipKey(group.id(), profile), String.valueOf(add));
        if (add) {
            members.add(profile);
        } else {
            members.remove(profile);
        }
        return Reply.noContent();
    }

    // --- state and records

    /** Each change is published first and made only when Kafka has taken it. */
    private Person save(Person person) {
        publish(PERSONS_TOPIC, profileCanonicalId(person.id()), profileJson(person));
        _people.put(person.id(), person);
        return person;
    }

    private void endMemberships(long profile) {
        _members.forEach((group, profiles) -> {
            if (profiles.contains(profile)) {
                publish(USER_GROUP_MEMBERS_TOPIC, membershipKey(group, profile), "false");
                profiles.remove(profile);
            }
        });
    }

    private void publish(String topic, String key, @Nullable Object value) {
        try {
            final String text = value == null ? null
                    : value instanceof String ? (String) value : HttpStandIn.JSON.writeValueAsString(value);
            _producer.send(new ProducerRecord<>(topic, key, text)).get(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new Failure(503, "Interrupted while publishing to " + topic);
        } catch (ExecutionException | TimeoutException | IOException e) {
            throw new Failure(503, "Cannot publish to " + topic + ": " + e);
        }
    }

    @Nonnull
    private Person person(String id) {
        final Person person = _people.get(profileId(id));
        if (person == null) {
            throw new Failure(404, "No person " + id);
        }
        return person;
    }

    @Nonnull
    private Person livePerson(String id) {
        final Person person = person(id);
        if (person.deleted()) {
            throw new Failure(404, "Person " + id + " is deleted");
        }
        return person;
    }

    @Nonnull
    private Group group(String id) {
        final Group group = _groups.get(groupId(id));
        if (group == null) {
            throw new Failure(404, "No user group " + id);
        }
        return group;
    }

    /** KafkaProfile as the chat service reads it: the profile id as its number in a string. */
    private static Map<String, Object> profileJson(Person person) {
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", String.valueOf(person.id()));
        json.put("tenantId", person.tenantId());
        json.put("email", person.email());
        json.put("fullName", person.fullName());
        json.put("firstName", person.firstName());
        json.put("lastName", person.lastName());
        json.put("profileHash", person.profileHash());
        json.put("imageUrl", person.imageUrl());
        json.put("active", person.active());
        json.put("blocked", person.blocked());
        json.put("deleted", person.deleted());
        return json;
    }

    /** KafkaUserGroup. */
    private static Map<String, Object> groupJson(Group group) {
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", groupCanonicalId(group.id()));
        json.put("tenantId", group.tenantId());
        json.put("name", group.name());
        json.put("isAllTenantUsersGroup", group.isAllTenantUsersGroup());
        return json;
    }

    /** PeopleProfile of the mobile API. */
    private static Map<String, Object> peopleProfile(Person person) {
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", profileCanonicalId(person.id()));
        json.put("name", person.fullName());
        json.put("imageUrl", person.imageUrl());
        return json;
    }

    private static boolean matches(List<String> words, @Nullable String... fields) {
        final String text = Arrays.stream(fields).filter(field -> field != null)
                .map(field -> field.toLowerCase(Locale.ROOT)).collect(Collectors.joining(" "));
        return words.stream().allMatch(text::contains);
    }

    @Nullable
    private static String text(JsonNode json, String field, @Nullable String defaultValue) {
        final JsonNode node = json.get(field);
        return node == null || node.isNull() ? defaultValue : node.asText();
    }

    private static String membershipKey(UUID group, long profile) {
        return groupCanonicalId(group) + "@" + profileCanonicalId(profile);
    }

    private static String profileCanonicalId(long id) {
        return PROFILE + "," + id;
    }

    private static String groupCanonicalId(UUID id) {
        return USER_GROUP + "," + id;
    }

    private static long profileId(String id) {
        try {
            return Long.parseLong(stripType(PROFILE, id));
        } catch (NumberFormatException e) {
            throw new Failure(400, "Not a profile id: " + id);
        }
    }

    private static UUID groupId(String id) {
        return uuid(stripType(USER_GROUP, id));
    }

    /** "TYPE,<uuid>" with the UUID in lower case, from either that or the bare UUID. */
    private static String canonical(String type, String id) {
        return type + "," + uuid(stripType(type, id));
    }

    private static String stripType(String type, String id) {
        final String trimmed = id.trim();
        return trimmed.startsWith(type + ",") ? trimmed.substring(type.length() + 1) : trimmed;
    }

    private static UUID uuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            throw new Failure(400, "Not a UUID: " + value);
        }
    }

    private record Person(long id, @Nullable String tenantId, @Nullable String email, String fullName, String firstName,
                          String lastName, @Nullable String profileHash, String imageUrl, boolean active,
                          boolean blocked, boolean deleted) {

        Person withImageUrl(String url) {
            return new Person(id, tenantId, email, fullName, firstName, lastName, profileHash, url, active, blocked,
                    deleted);
        }
    }

    private record Group(UUID id, String tenantId, String name, boolean isAllTenantUsersGroup) {
    }

    private record Image(String contentType, byte[] content) {
    }

    private record Hit(String id, String type, String name) {
    }

}
