package de.braretix.onx.admin;

import java.time.Clock;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

import com.ellebex.toro.admin.shared.server.superoperty.Settings;
import com.ellebex.toro.common.shared.model.ServiceException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;

import de.braretix.onx.chat.integration.admin.XmppService;
import de.braretix.onx.common.shared.model.Type;
import de.braretix.onx.searchnew.shared.model.LearnToRankTriggerResult;
import de.braretix.web.design.ThemeCacheInitializer;

/**
 * The jobs of the super admin panel. Each takes what the web app holds (persons, chats, user
 * groups) and hands it to the server that does the rest: Kafka topics that the chat service and
 * the permission service read, ejabberd, or the internal REST API of the drive, people, wiki and
 * search services. The web app keeps no entities, documents or wiki pages of its own: their jobs
 * only trigger the service that holds them.
 */
@Service
@ParametersAreNonnullByDefault
public class SuperAdminService {

  /**
   * These topic names are shared with the services that read them; they must match on both sides.
   */
  static final String PERSONS_TOPIC = "just.persons";
  static final String PERMISSION_ITEMS_TOPIC = "just.permission.items";
  static final String ROLE_ASSIGNMENTS_TOPIC = "just.permission.roleAssignments";
  static final String CHAT_INDEX_TOPIC = "just.chat-service.search.chat.updateIndex";

  private static final Logger LOG = LoggerFactory.getLogger(SuperAdminService.class);
  /**
   * One mapper for all threads; writing with an ObjectMapper whose configuration does not change
   * is thread-safe.
   */
  private static final ObjectMapper JSON = new ObjectMapper();

  private final JdbcTemplate _jdbcTemplate;
  private final Producer<String, String> _kafkaProducer;
  private final RestTemplate _restTemplate;
  private final XmppService _xmppService;
  private final Settings _settings;
  private final ThemeCacheInitializer _themeCacheInitializer;
  private final LessResourceReloadSource _lessResourceReloadSource;
  private final Clock _clock;
  private final String _driveUrl;
  private final String _peopleUrl;
  private final String _wikiUrl;
  private final String _searchUrl;

  @Autowired
  public SuperAdminService(final JdbcTemplate jdbcTemplate,
      @Lazy @Qualifier("adminKafkaProducer") final Producer<String, String> kafkaProducer,
      @Qualifier("adminRestTemplate") final RestTemplate restTemplate, final XmppService xmppService,
      final Settings settings, final ThemeCacheInitializer themeCacheInitializer,
      final LessResourceReloadSource lessResourceReloadSource, final Clock clock,
      @Value("${just.drive.internal.url}") final String driveUrl,
      @Value("${just.people.internal.url}") final String peopleUrl,
      @Value("${just.wiki.internal.url}") final String wikiUrl,
      @Value("${just.search.internal.url}") final String searchUrl) {
    _jdbcTemplate = jdbcTemplate;
    _kafkaProducer = kafkaProducer;
    _restTemplate = restTemplate;
    _xmppService = xmppService;
    _settings = settings;
    _themeCacheInitializer = themeCacheInitializer;
    _lessResourceReloadSource = lessResourceReloadSource;
    _clock = clock;
    _driveUrl = driveUrl;
    _peopleUrl = peopleUrl;
    _wikiUrl = wikiUrl;
    _searchUrl = searchUrl;
  }

  // --- caches and settings

  /** Drops the built styles of the themes, so that they are built anew. */
  public void flushCache() {
    _themeCacheInitializer.initThemeCache();
  }

  /** The override LESS may have changed: the built assets are dropped. */
  public void reloadOverrideLess() {
    _lessResourceReloadSource.fireReloaded();
  }

  /** Reads the settings anew. */
  public void reloadConfigFile() {
    _settings.reload();
  }

  // --- Kafka: persons for the chat service, items and roles for the permission service, the chat index

  /** Every person, as the people service publishes them, for the chat service's profiles. */
  public void syncPersonData() {
    // All records are sent first and then awaited together, so the sends do not wait on one
    // another.
    final List<Future<RecordMetadata>> sent = new ArrayList<>();
    for (Map<String, Object> person : persons()) {
      sent.add(send(PERSONS_TOPIC, profileId(person), personRecord(person)));
    }
    await(sent, "persons");
  }

  /** The tenants that persons belong to, as permission items. */
  public void republishAllPersonTenants() {
    final List<Future<RecordMetadata>> sent = new ArrayList<>();
    // DISTINCT publishes each tenant once. The key is the item id, so the records of one item go
    // to one partition and keep their order.
    for (UUID tenant : _jdbcTemplate.queryForList("SELECT DISTINCT tenant_id FROM person", UUID.class)) {
      // Tenants have no parent item.
      sent.add(send(PERMISSION_ITEMS_TOPIC, "TENANT," + tenant, permissionItem("TENANT," + tenant, null)));
    }
    await(sent, "tenants");
  }

  /** The web app's own items: each person's profile, below its tenant. */
  public void syncToroPermissions() {
    final List<Future<RecordMetadata>> sent = new ArrayList<>();
    for (Map<String, Object> person : persons()) {
      sent.add(send(PERMISSION_ITEMS_TOPIC, profileId(person), permissionItem(profileId(person), tenantId(person))));
    }
    await(sent, "profile items");
  }

  /**
   * Who holds which roles: a person manages their profile, an administrator also their tenant, and
   * a tenant's persons use it.
   */
  public void syncRoles() {
    final Map<String, Map<String, Set<String>>> roles = new LinkedHashMap<>();
    for (Map<String, Object> person : persons()) {
      // Item ids use a comma and role ids a hash: person 42 is the item "PROFILE,42" and holds the
      // role "PROFILE#42".
      final String role = "PROFILE#" + person.get("id");
      roles.computeIfAbsent(profileId(person), item -> new LinkedHashMap<>())
          .computeIfAbsent("MANAGE", action -> new LinkedHashSet<>()).add(role);
      final Map<String, Set<String>> tenantRoles = roles.computeIfAbsent(tenantId(person), item -> new LinkedHashMap<>());
      tenantRoles.computeIfAbsent("USE", action -> new LinkedHashSet<>()).add("TENANT#" + person.get("tenant_id"));
      // MANAGE is created for every tenant, so a tenant with no administrator is still published
      // with an empty MANAGE set.
      final Set<String> managers = tenantRoles.computeIfAbsent("MANAGE", action -> new LinkedHashSet<>());
      if (Boolean.TRUE.equals(person.get("administrator"))) {
        managers.add(role);
      }
    }
    final List<Future<RecordMetadata>> sent = new ArrayList<>();
    // One record per item (each profile, each tenant), holding all of that item's actions.
    roles.forEach((item, holders) -> sent.add(send(ROLE_ASSIGNMENTS_TOPIC, item, roleAssignments(item, holders))));
    await(sent, "role assignments");
  }

  /** Each chat as an item below its tenant, read and written by its participants and user groups. */
  public void syncChatPermissions() {
    final Map<UUID, Set<String>> holders = new LinkedHashMap<>();
    final Map<UUID, UUID> tenants = new LinkedHashMap<>();
    _jdbcTemplate.query("SELECT id, tenant_id FROM conversation", row -> {
      tenants.put(row.getObject("id", UUID.class), row.getObject("tenant_id", UUID.class));
      // Every chat gets a holder set here. Rows of the next query need their conversation to be in
      // the map, and a chat with no members is published with empty sets.
      holders.put(row.getObject("id", UUID.class), new LinkedHashSet<>());
    });
    // Deleted memberships are left out. UNION ALL can yield a role twice, but the set keeps it
    // once.
    _jdbcTemplate.query("SELECT conversation_id, 'PROFILE#' || participant_id AS role FROM conversation_participant "
        + "WHERE NOT deleted UNION ALL SELECT conversation_id, 'USER_GROUP#' || user_group_id FROM conversation_user_group "
        + "WHERE NOT deleted", row -> {
          holders.get(row.getObject("conversation_id", UUID.class)).add(row.getString("role"));
        });
    final List<Future<RecordMetadata>> sent = new ArrayList<>();
    tenants.forEach((chat, tenant) -> {
      final String item = "CHAT," + chat;
      sent.add(send(PERMISSION_ITEMS_TOPIC, item, permissionItem(item, "TENANT," + tenant)));
      // READ and WRITE hold the same set of roles. The item and its roles use the same key on
      // their two topics.
      sent.add(send(ROLE_ASSIGNMENTS_TOPIC, item, roleAssignments(item,
          Map.of("READ", holders.get(chat), "WRITE", holders.get(chat)))));
    });
    await(sent, "chat permissions");
  }

  /** The chats and their messages, for the chat service to index anew. */
  public void reindexChatMessages() {
    final Map<UUID, List<String>> searchIds = new LinkedHashMap<>();
    _jdbcTemplate.query("SELECT id FROM conversation", row -> {
      final UUID chat = row.getObject("id", UUID.class);
      // A mutable list that starts with the chat itself. Chat c with messages m1 and m2 gives
      // ["CHAT,c", "CHAT_MESSAGE,m1", "CHAT_MESSAGE,m2"].
      searchIds.put(chat, new ArrayList<>(List.of("CHAT," + chat)));
    });
    _jdbcTemplate.query("SELECT id, conversation_id FROM conversation_message", row -> {
      // Each message's conversation must be in the map from the query above.
      searchIds.get(row.getObject("conversation_id", UUID.class)).add("CHAT_MESSAGE," + row.getObject("id", UUID.class));
    });
    final List<Future<RecordMetadata>> sent = new ArrayList<>();
    searchIds.forEach((chat, ids) -> sent.add(send(CHAT_INDEX_TOPIC, "CHAT," + chat, ids)));
    await(sent, "chat index requests");
  }

  /** Every permission the web app's items and the other services' items carry. */
  public void syncAllPermissions() {
    // Each Kafka step waits until Kafka has taken all its records before the next step starts, and
    // the REST jobs follow. The first failure throws and stops the rest.
    syncToroPermissions();
    syncRoles();
    syncChatPermissions();
    syncDrivePermissions();
    syncPeoplePermissions();
    syncWikiPermissions();
  }

  // --- ejabberd

  public void syncAllJabberContacts() {
    _xmppService.syncContacts();
  }

  /** The nodes of the user groups that take part in chats (the chats' own nodes are XmppService's). */
  public void clearAndSyncConversationNodes() {
    _xmppService.clearAndSyncUserGroupNodes();
  }

  // --- people service

  /** Every person, into the people service (which publishes them on Kafka in turn). */
  public void syncJustPeople() {
    for (Map<String, Object> person : persons()) {
      // One PUT per person; {id} is filled from the person's id.
      _restTemplate.put(_peopleUrl + "/people/{id}", peopleProfile(person), person.get("id"));
    }
  }

  public void syncPeoplePermissions() {
    // Each entry looks like {"id": "PROFILE,7", "tenantId": "TENANT,t"}.
    job(_peopleUrl, "syncPermissions", Map.of("people", personIds()));
  }

  public void syncPrivacySettings() {
    job(_peopleUrl, "syncPrivacySettings", Map.of("people", personIds()));
  }

  /** The web app's user groups, for the people service's search. */
  public void reindexPeopleUserGroups() {
    job(_peopleUrl, "reindexUserGroups", Map.of("userGroups", _jdbcTemplate.queryForList(
        "SELECT 'USER_GROUP,' || id AS \"id\", 'TENANT,' || tenant_id AS \"tenantId\", name FROM user_group ORDER BY name")));
  }

  // --- drive service

  public void syncJustDrive() {
    job(_driveUrl, "sync", Map.of("people", personIds()));
  }

  public void syncDrivePermissions() {
    job(_driveUrl, "syncPermissions", Map.of("people", personIds()));
  }

  /** The drive documents that chat messages carry. */
  public void syncDocuments() {
    job(_driveUrl, "syncDocuments", Map.of("documents", _jdbcTemplate.queryForList(
        "SELECT DISTINCT document_id FROM conversation_attachment WHERE document_id IS NOT NULL ORDER BY document_id",
        String.class)));
  }

  public void reindexDriveDocuments() {
    job(_driveUrl, "reindex", Map.of());
  }

  public void runDriveHistoryCompactionJob() {
    job(_driveUrl, "historyCompaction", Map.of());
  }

  // --- wiki service

  public void syncWikiPermissions() {
    job(_wikiUrl, "syncPermissions", Map.of("people", personIds()));
  }

  public void reindexWiki() {
    job(_wikiUrl, "reindex", Map.of());
  }

  public void reindexWikiContainers() {
    job(_wikiUrl, "reindexContainers", Map.of());
  }

  public void reindexWikiChapters() {
    job(_wikiUrl, "reindexChapters", Map.of());
  }

  public void reindexWikiArticles() {
    job(_wikiUrl, "reindexArticles", Map.of());
  }

  // --- search service

  /**
   * Has the search index the given types anew (all for null); with the app-specific searches, the
   * chat service's index too.
   */
  public void reindex(@Nullable final ImmutableSet<? extends Type> searchTypes,
      final boolean reindexAppSpecificSearches) {
    // A LinkedHashMap, because Map.of rejects the null that stands for all types.
    final Map<String, Object> body = new LinkedHashMap<>();
    body.put("types", searchTypes == null ? null : searchTypes.stream().map(Type::getName).collect(Collectors.toList()));
    job(_searchUrl, "reindex", body);
    if (reindexAppSpecificSearches) {
      // Runs only after the search job has been handed over.
      reindexChatMessages();
    }
  }

  @Nonnull
  public LearnToRankTriggerResult searchLTRTrain() {
    return learnToRank("train");
  }

  @Nonnull
  public LearnToRankTriggerResult searchLTRReset() {
    return learnToRank("reset");
  }

  @Nonnull
  public LearnToRankTriggerResult searchLTRUpdateUpcomingFeatures() {
    return learnToRank("updateUpcomingFeatures");
  }

  // --- entities: the web app's entity model is not in this repository yet

  public void indexEntityAnchors() {
    LOG.info("Index entity anchors: no entities in this web app, none indexed");
  }

  public void syncEntityItems() {
    LOG.info("Sync entity items: no entities in this web app, none published");
  }

  // ---

  @Nonnull
  private LearnToRankTriggerResult learnToRank(final String trigger) {
    // The job's answer, or an empty map when the answer has no body.
    final Map<?, ?> answer = job(_searchUrl, "learnToRank/" + trigger, Map.of());
    // A missing "success" counts as false. A missing message becomes the text "null".
    return new LearnToRankTriggerResult(Boolean.TRUE.equals(answer.get("success")), String.valueOf(answer.get("message")));
  }

  /** Posts the job to the service's internal admin API; returns its JSON answer. */
  @Nonnull
  private Map<?, ?> job(final String serviceUrl, final String job, final Map<String, ?> body) {
    // RestTemplate throws on an error status. A null answer (an empty body) becomes an empty map,
    // so callers need no null check.
    final Map<?, ?> answer = _restTemplate.postForObject(serviceUrl + "/admin/jobs/" + job, body, Map.class);
    LOG.info("Job {} handed to {}", job, serviceUrl);
    return answer == null ? Map.of() : answer;
  }

  @Nonnull
  private List<Map<String, Object>> persons() {
    // Ordered by id, so every job sends the persons in the same order.
    return _jdbcTemplate.queryForList("SELECT * FROM person ORDER BY id");
  }

  @Nonnull
  private List<Map<String, Object>> personIds() {
    // Map.of rejects nulls, but both values are concatenated strings and never null.
    return persons().stream().map(person -> Map.<String, Object>of("id", profileId(person), "tenantId", tenantId(person)))
        .collect(Collectors.toList());
  }

  @Nonnull
  private static String profileId(final Map<String, Object> person) {
    return "PROFILE," + person.get("id");
  }

  @Nonnull
  private static String tenantId(final Map<String, Object> person) {
    return "TENANT," + person.get("tenant_id");
  }

  /** The fields of KafkaProfile, as the people service's API takes them. */
  @Nonnull
  private static Map<String, Object> peopleProfile(final Map<String, Object> person) {
    final Map<String, Object> profile = new LinkedHashMap<>();
    profile.put("tenantId", tenantId(person));
    profile.put("email", person.get("email"));
    // trim drops the space left by an empty name part: "Ann" and "" give "Ann". A null part is
    // written as "null".
    profile.put("fullName", (person.get("first_name") + " " + person.get("last_name")).trim());
    profile.put("firstName", person.get("first_name"));
    profile.put("lastName", person.get("last_name"));
    // Each flag is true for exactly one status value, so at most one of the three is true.
    profile.put("active", "ACTIVE".equals(person.get("status")));
    profile.put("blocked", "BLOCKED".equals(person.get("status")));
    profile.put("deleted", "DELETED".equals(person.get("status")));
    return profile;
  }

  @Nonnull
  private static Map<String, Object> personRecord(final Map<String, Object> person) {
    final Map<String, Object> record = new LinkedHashMap<>();
    // String.valueOf makes the id a JSON string whatever the column's type.
    record.put("id", String.valueOf(person.get("id")));
    // Insertion order is the order of the JSON fields: the id first, then the profile.
    record.putAll(peopleProfile(person));
    record.put("profileHash", null);
    return record;
  }

  @Nonnull
  private Map<String, Object> permissionItem(final String itemId, @CheckForNull final String parentItemId) {
    final Map<String, Object> record = new LinkedHashMap<>();
    record.put("itemId", itemId);
    record.put("parentItemId", parentItemId);
    // ISO-8601 text in UTC, taken from the injected clock.
    record.put("timestamp", _clock.instant().toString());
    return record;
  }

  @Nonnull
  private Map<String, Object> roleAssignments(final String itemId, final Map<String, ? extends Set<String>> holders) {
    // Map.of rejects null values, so holders must not be null.
    return Map.of("itemId", itemId, "roles", holders, "timestamp", _clock.instant().toString());
  }

  @Nonnull
  private Future<RecordMetadata> send(final String topic, final String key, final Object value) {
    try {
      // The send does not wait for Kafka; a failure to write the record shows up only through the
      // future.
      return _kafkaProducer.send(new ProducerRecord<>(topic, key, JSON.writeValueAsString(value)));
    } catch (JsonProcessingException e) {
      // A value that cannot be written as JSON stops the whole job.
      throw new IllegalStateException("Cannot write the record of " + key, e);
    }
  }

  /** Waits until Kafka has taken every record. */
  private void await(final List<Future<RecordMetadata>> sent, final String what) {
    try {
      for (Future<RecordMetadata> future : sent) {
        // The 30 s limit applies to each record; records Kafka has already taken return at once.
        future.get(30, TimeUnit.SECONDS);
      }
    } catch (ExecutionException | TimeoutException e) {
      // The first failure ends the wait; records still under way may still be sent.
      throw new ServiceException("Kafka did not take the " + what + ": " + e);
    } catch (InterruptedException e) {
      // Restores the interrupt flag that get cleared.
      Thread.currentThread().interrupt();
      throw new ServiceException("Interrupted while publishing the " + what);
    }
    LOG.info("{} {} published", sent.size(), what);
  }
}
