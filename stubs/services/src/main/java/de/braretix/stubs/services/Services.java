/*
 * Starts each listed server in order on its fixed localhost port and keeps the JVM alive; the
 * shutdown hook closes whatever has started, newest first, so a failure midway still stops the
 * earlier ones before exit 1.
 */
package de.braretix.stubs.services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Starts every outside server that the programs need, each on the fixed localhost port that their
 * settings name, and stops them all when the JVM ends. Tests start single ones in-process.
 */
@ParametersAreNonnullByDefault
public final class Services {

    public static final int KAFKA_PORT = 9092;
    public static final int ZOOKEEPER_PORT = 2181;
    public static final int SOLR_PORT = 8983;
    public static final int DRIVE_PORT = 8101;
    public static final int PEOPLE_PORT = 8102;
    public static final int NOTIFICATION_PORT = 8103;
    public static final int PERMISSION_PORT = 8104;
    public static final int JUNO_PORT = 8105;
    public static final int SIGN_IN_PORT = 8106;
    public static final int POSTGRES_PORT = 5433;
    public static final int SEARCH_PORT = 8107;
    public static final int WIKI_PORT = 8108;
    public static final int FRONTEND_PORT = 8109;
    public static final int LDAP_PORT = 10389;
    public static final int SMTP_PORT = 3025;

    private Services() {
    }

    public static void main(String[] args) throws Exception {
        final List<AutoCloseable> started = new ArrayList<>();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Collections.reverse(started);
            for (AutoCloseable server : started) {
                try {
                    server.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));
        final String bootstrapServers = "localhost:" + KAFKA_PORT;
        try {
            started.add(KafkaServer.start(KAFKA_PORT));
            started.add(ZooKeeperServer.start(ZOOKEEPER_PORT));
            started.add(SolrServer.start(SOLR_PORT));
            started.add(DriveStandIn.start(DRIVE_PORT));
            started.add(PeopleStandIn.start(PEOPLE_PORT, bootstrapServers));
            started.add(NotificationStandIn.start(NOTIFICATION_PORT, bootstrapServers));
            started.add(PermissionStandIn.start(PERMISSION_PORT, bootstrapServers));
            started.add(JunoStandIn.start(JUNO_PORT));
            started.add(SignInStandIn.start(SIGN_IN_PORT));
            started.add(PostgresServer.start(POSTGRES_PORT));
            started.add(SearchStandIn.start(SEARCH_PORT));
            started.add(WikiStandIn.start(WIKI_PORT));
            started.add(FrontendStandIn.start(FRONTEND_PORT));
            started.add(LdapServer.start(LDAP_PORT));
            started.add(MailServer.start(SMTP_PORT));
        } catch (Exception | LinkageError e) {
            // one that cannot start (a port in use, say) ends the run; the hook stops those started before it
            e.printStackTrace();
            System.exit(1);
        }
        System.out.println("All services started.");
        Thread.currentThread().join();
    }

}
