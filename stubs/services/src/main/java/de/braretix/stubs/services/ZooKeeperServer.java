// Stands in for nothing: this is the real Apache ZooKeeper server (3.9.4 from Maven Central, standalone) that the
// chat service's ConfigService reads through Curator (just.zookeeper.connect-string, nodes under /just/chat,
// /just/config and /just/license).
package de.braretix.stubs.services;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.zookeeper.server.ServerCnxnFactory;

/**
 * A standalone ZooKeeper on {@code localhost:port}, its snapshots and transaction log in a temp dir that closing
 * removes. It starts empty: no znode exists before a client creates it.
 */
@ParametersAreNonnullByDefault
public final class ZooKeeperServer implements AutoCloseable {

    private static final int TICK_TIME_MS = 2000;
    private static final int MAX_CLIENT_CONNECTIONS = 100;

    private final ServerCnxnFactory _connections;
    private final org.apache.zookeeper.server.ZooKeeperServer _server;
    private final Path _dataDir;

    private ZooKeeperServer(ServerCnxnFactory connections, org.apache.zookeeper.server.ZooKeeperServer server,
            Path dataDir) {
        _connections = connections;
        _server = server;
        _dataDir = dataDir;
    }

    public static ZooKeeperServer start(int port) throws IOException, InterruptedException {
        final Path dataDir = Files.createTempDirectory("zookeeper-");
        try {
            final File dir = dataDir.toFile();
            final org.apache.zookeeper.server.ZooKeeperServer server =
                    new org.apache.zookeeper.server.ZooKeeperServer(dir, dir, TICK_TIME_MS);
            final ServerCnxnFactory connections = ServerCnxnFactory.createFactory(
                    new InetSocketAddress("localhost", port), MAX_CLIENT_CONNECTIONS);
            connections.startup(server);
            return new ZooKeeperServer(connections, server, dataDir);
        } catch (IOException | InterruptedException | RuntimeException e) {
            delete(dataDir);
            throw e;
        }
    }

    /** The connect string for clients, {@code localhost:port}. */
    public String connectString() {
        return "localhost:" + _connections.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        _connections.shutdown();
        _server.shutdown();
        delete(_dataDir);
    }

    private static void delete(Path dir) throws IOException {
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

}
