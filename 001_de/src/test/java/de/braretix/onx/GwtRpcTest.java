package de.braretix.onx;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.client.RestTemplate;

import com.google.gwt.user.server.rpc.impl.LegacySerializationPolicy;
import com.google.gwt.user.server.rpc.impl.SerializabilityUtil;

/**
 * Calls the GWT-RPC services as the GWT client does (POST text/x-gwt-rpc, protocol 7); the
 * servers the jobs hand their work to are started by WebAppTest: Kafka and the stubs'
 * stand-ins, LDAP and mail servers. ejabberd runs outside (stubs/ejabberd/run.sh).
 */
public abstract class GwtRpcTest extends WebAppTest {

  /**
   * The answer to a call that returns nothing: an empty string table, flags 0 and protocol version
   * 7.
   */
  protected static final String OK = "//OK[[],0,7]";

  /**
   * The answer ("//OK[...]", "//EX[...]") to a call; {@code strings} follow the header's four in
   * the string table, {@code params} are the parameter count, types and values (none if empty).
   */
  protected String call(final MockHttpSession session, final Class<?> service, final String method,
      final String... stringsThenParams) throws Exception {
    // The payload's "|1|2|3|4|" refers to these four entries by their 1-based index, so they must
    // stay first and in this order. The third and fourth are the service interface and the method.
    final List<String> table = new ArrayList<>(List.of("http://localhost/toro/app/", "0123456789ABCDEF",
        service.getName(), method));
    // The last argument is always the parameter part and all before it go into the string table.
    // For example ("a", "b", "1|5|6|") gives strings = 2, a table of six, and "a" and "b" at
    // indexes 5 and 6.
    final int strings = Math.max(0, stringsThenParams.length - 1);
    table.addAll(List.of(stringsThenParams).subList(0, strings));
    // With no arguments the call has no parameters, written as a count of 0.
    final String params = stringsThenParams.length == 0 ? "0|" : stringsThenParams[strings];
    // The service must have a public static field URL. Its value follows "/rpc" in the path.
    return mvc.perform(post("/rpc" + service.getField("URL").get(null)).session(session)
        .contentType("text/x-gwt-rpc; charset=utf-8").header("X-GWT-Permutation", "0123456789ABCDEF")
        .content("7|0|" + table.size() + "|" + String.join("|", table) + "|1|2|3|4|" + params))
        .andReturn().getResponse().getContentAsString();
  }

  /** The type name of an object in a payload: its class and serialization signature. */
  protected static String typeName(final Class<?> type) {
    // The payload names a type as "name/signature". The signature is computed here with the legacy
    // serialization policy.
    return type.getName() + "/" + SerializabilityUtil.getSerializationSignature(type,
        LegacySerializationPolicy.getInstance());
  }

  /** The values of the records on the topic, by key, from the beginning. */
  protected static Map<String, String> records(final String topic) {
    // Keeps the order in which keys first arrive. A later record with the same key replaces the
    // value but keeps its place.
    final Map<String, String> values = new LinkedHashMap<>();
    // A new group each call has no committed offsets, so the test utilities' earliest offset reset
    // reads the topic from its start. Auto-commit is off, so nothing is left behind for the next
    // call.
    try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(KafkaTestUtils.consumerProps(
        "test-" + System.nanoTime(), "false", KAFKA), new StringDeserializer(), new StringDeserializer())) {
      consumer.subscribe(List.of(topic));
      // Waits up to 10 seconds for records.
      KafkaTestUtils.getRecords(consumer, 10_000).forEach(record -> values.put(record.key(), record.value()));
    }
    return values;
  }

  /** What a stand-in's admin API received, as JSON. */
  protected static String jobs(final int port) {
    // The body as it comes. Nothing is parsed.
    return new RestTemplate().getForObject("http://localhost:" + port + "/internal/admin/jobs", String.class);
  }
}
