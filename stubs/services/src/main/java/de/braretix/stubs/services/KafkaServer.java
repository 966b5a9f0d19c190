// Stands in for nothing: this is the real Apache Kafka broker (kafka-server 4.1.2 from Maven Central, KRaft mode,
// one combined broker/controller node) that the chat service (spring.kafka.bootstrap-servers, kafka.bootstrap-servers),
// its notification client and the people, notification and permission stand-ins connect to.
package de.braretix.stubs.services;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.common.utils.Exit;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

/**
 * A single-node Kafka broker in KRaft mode on {@code localhost:port}, its logs in a temp dir that closing removes.
 * Topics are created on first use (by a producer's send or a consumer's subscription), with one partition each.
 */
@ParametersAreNonnullByDefault
public final class KafkaServer implements AutoCloseable {

    private final EmbeddedKafkaKraftBroker _broker;
    private final int _port;
    private final List<Runnable> _deleteDirs;

    private KafkaServer(EmbeddedKafkaKraftBroker broker, int port, List<Runnable> deleteDirs) {
        _broker = broker;
        _port = port;
        _deleteDirs = deleteDirs;
    }

    public static KafkaServer start(int port) {
        // The broker kit binds ports of its own choosing to its listeners EXTERNAL and CONTROLLER (kafkaPorts is not
        // used in KRaft mode), so the clients' listener on the fixed port is a third one.
        final EmbeddedKafkaKraftBroker broker = new EmbeddedKafkaKraftBroker(1, 1);
        broker.brokerProperty("listeners",
                "PLAINTEXT://localhost:" + port + ",EXTERNAL://localhost:0,CONTROLLER://localhost:0");
        broker.brokerProperty("listener.security.protocol.map",
                "PLAINTEXT:PLAINTEXT,EXTERNAL:PLAINTEXT,CONTROLLER:PLAINTEXT");
        broker.brokerProperty("auto.create.topics.enable", "true");
        broker.brokerProperty("num.partitions", "1");
        // The kit deletes its dirs in JVM shutdown hooks, which would run beside the hook that stops the broker and
        // pull the log dirs from under it; they run in close() instead, once the broker is down.
        final List<Runnable> deleteDirs = new ArrayList<>();
        // Exit's hook adder is static and so JVM-wide, which is why it is reset even when startup
        // throws.
        Exit.setShutdownHookAdder((name, runnable) -> deleteDirs.add(runnable));
        try {
            broker.afterPropertiesSet();
        } finally {
            Exit.resetShutdownHookAdder();
        }
        return new KafkaServer(broker, port, deleteDirs);
    }

    /** The broker's address for clients, {@code localhost:port}. */
    public String bootstrapServers() {
        return "localhost:" + _port;
    }

    @Override
    public void close() {
        try {
            _broker.destroy();
        } finally {
            _deleteDirs.forEach(Runnable::run);
        }
    }

}
