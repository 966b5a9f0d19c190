package de.braretix.onx;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.client.RestTemplate;

import com.google.gwt.user.server.Base64Utils;
import com.google.gwt.user.server.rpc.impl.LegacySerializationPolicy;
import com.google.gwt.user.server.rpc.impl.SerializabilityUtil;

import de.braretix.stubs.services.DriveStandIn;
import de.braretix.stubs.services.LdapServer;
import de.braretix.stubs.services.MailServer;
import de.braretix.stubs.services.PeopleStandIn;
import de.braretix.stubs.services.SearchStandIn;
import de.braretix.stubs.services.WikiStandIn;

/**
 * Calls the GWT-RPC services as the GWT client does (POST text/x-gwt-rpc to /rpc/&lt;mapping&gt;,
 * payloads of protocol version 7), with the servers the admin and import jobs hand their work to
 * started in-process on free ports: Kafka (spring-kafka-test), the stubs' drive, people, wiki and
 * search stand-ins, LDAP directory and mail server. ejabberd runs outside (stubs/ejabberd/run.sh).
 */
public abstract class GwtRpcTest extends WebAppTest {

  protected static final EmbeddedKafkaBroker KAFKA = new EmbeddedKafkaBroker(1).kafkaPorts(0);
  protected static final RestTemplate REST = new RestTemplate();
  protected static PeopleStandIn people;
  protected static DriveStandIn drive;
  protected static WikiStandIn wiki;
  protected static SearchStandIn search;
  protected static LdapServer ldap;
  protected static MailServer mail;

  @DynamicPropertySource
  static void servers(final DynamicPropertyRegistry registry) throws Exception {
    if (people == null) {
      KAFKA.afterPropertiesSet();
      people = PeopleStandIn.start(0, KAFKA.getBrokersAsString());
      drive = DriveStandIn.start(0);
      wiki = WikiStandIn.start(0);
      search = SearchStandIn.start(0);
      ldap = LdapServer.start(0);
      mail = MailServer.start(0);
    }
    registry.add("spring.kafka.bootstrap-servers", KAFKA::getBrokersAsString);
    registry.add("just.people.internal.url", () -> "http://localhost:" + people.port() + "/internal");
    registry.add("just.drive.internal.url", () -> "http://localhost:" + drive.port() + "/internal");
    registry.add("just.wiki.internal.url", () -> "http://localhost:" + wiki.port() + "/internal");
    registry.add("just.search.internal.url", () -> "http://localhost:" + search.port() + "/internal");
    registry.add("import.ldap.url", () -> "ldap://localhost:" + ldap.port());
    registry.add("import.tenantId", TENANT::toString);
    registry.add("spring.mail.port", () -> mail.port());
  }

  protected MockHttpSession signIn(final long personId) throws Exception {
    final MockHttpSession session = new MockHttpSession();
    mvc.perform(post("/login/authorize").session(session).param("username", email(personId))
        .param("password", PASSWORD));
    return session;
  }

  /** The answer ("//OK[...]" or "//EX[...]") to a call without parameters. */
  protected String call(final MockHttpSession session, final Class<?> service, final String method) throws Exception {
    return call(session, service, method, List.of(), "");
  }

  /**
   * The answer to a call; {@code strings} follow the four of the header in the string table,
   * {@code paramTypesAndValues} are the tokens after the method name and parameter count.
   */
  protected String call(final MockHttpSession session, final Class<?> service, final String method,
      final List<String> strings, final String paramTypesAndValues) throws Exception {
    final List<String> table = new ArrayList<>(List.of("http://localhost/toro/app/", "0123456789ABCDEF",
        service.getName(), method));
    table.addAll(strings);
    final String payload = "7|0|" + table.size() + "|" + String.join("|", table) + "|1|2|3|4|"
        + (paramTypesAndValues.isEmpty() ? "0|" : paramTypesAndValues);
    return mvc.perform(post("/rpc" + service.getField("URL").get(null)).session(session)
        .contentType("text/x-gwt-rpc; charset=utf-8").header("X-GWT-Permutation", "0123456789ABCDEF")
        .header("X-GWT-Module-Base", "http://localhost/toro/app/").content(payload))
        .andReturn().getResponse().getContentAsString();
  }

  /** The type name of an object in a payload: its class and serialization signature. */
  protected static String typeName(final Class<?> type) {
    return type.getName() + "/" + SerializabilityUtil.getSerializationSignature(type,
        LegacySerializationPolicy.getInstance());
  }

  protected static String base64(final long value) {
    return Base64Utils.toBase64(value);
  }

  /** The values of the records on the topics, by key, from the beginning. */
  protected static Map<String, String> records(final String... topics) {
    final Map<String, Object> properties = KafkaTestUtils.consumerProps("test-" + System.nanoTime(), "false", KAFKA);
    final Map<String, String> values = new LinkedHashMap<>();
    try (Consumer<String, String> consumer = new KafkaConsumer<>(properties, new StringDeserializer(),
        new StringDeserializer())) {
      consumer.subscribe(List.of(topics));
      KafkaTestUtils.getRecords(consumer, 10_000).forEach(record -> values.put(record.key(), record.value()));
    }
    return values;
  }

  /** What a stand-in's admin API received, as JSON. */
  protected static String jobs(final int port) {
    return REST.getForObject("http://localhost:" + port + "/internal/admin/jobs", String.class);
  }
}
