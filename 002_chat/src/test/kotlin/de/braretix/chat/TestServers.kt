/*
 * Starts the outside servers once, when the object is first used, each on a port that was free
 * when asked for. Kafka starts first because the people, notification and permission servers
 * receive its bootstrap address. The init block then runs the ejabberd script, and only afterwards
 * is properties built, mapping every address onto the Spring settings the chat service reads.
 */
package de.braretix.chat

import de.braretix.stubs.services.DriveStandIn
import de.braretix.stubs.services.JunoStandIn
import de.braretix.stubs.services.KafkaServer
import de.braretix.stubs.services.NotificationStandIn
import de.braretix.stubs.services.PeopleStandIn
import de.braretix.stubs.services.PermissionStandIn
import de.braretix.stubs.services.SignInStandIn
import de.braretix.stubs.services.SolrServer
import de.braretix.stubs.services.ZooKeeperServer
import java.io.File
import java.net.ServerSocket

/**
 * The outside servers of the chat service, started once per test JVM in-process on free ports
 * (ejabberd through stubs/ejabberd/run.sh, on its fixed ports).
 */
object TestServers {

    /**
     * Binds port 0 so the system picks a free port, reads it, and closes the socket so the server
     * can bind that port next.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    val kafka: KafkaServer = KafkaServer.start(freePort())
    val zooKeeper: ZooKeeperServer = ZooKeeperServer.start(freePort())
    /**
     * Kept apart because both search URLs below point at this one Solr server.
     */
    private val solrPort = freePort()
    val solr: SolrServer = SolrServer.start(solrPort)
    val drive: DriveStandIn = DriveStandIn.start(freePort())
    val people: PeopleStandIn = PeopleStandIn.start(freePort(), kafka.bootstrapServers())
    val notification: NotificationStandIn = NotificationStandIn.start(freePort(), kafka.bootstrapServers())
    /**
     * These ports are public so other code can address these servers directly; XmppTest, for
     * example, grants roles on the permission server.
     */
    val permissionPort = freePort()
    private val permission = PermissionStandIn.start(permissionPort, kafka.bootstrapServers())
    val junoPort = freePort()
    private val juno = JunoStandIn.start(junoPort)
    val signInPort = freePort()
    private val signIn = SignInStandIn.start(signInPort)

    init {
        // Walks up from the working directory to the first ancestor holding stubs/ejabberd/run.sh.
        // first() throws if no ancestor has it.
        val runScript = generateSequence(File("").absoluteFile) { it.parentFile }
            .map { File(it, "stubs/ejabberd/run.sh") }.first { it.isFile }
        // Runs the script with bash and "start", sharing the test's output, and fails start-up
        // unless it exits with 0.
        check(ProcessBuilder("bash", runScript.path, "start").inheritIO().start().waitFor() == 0) { "ejabberd did not start" }
    }

    /**
     * Property overrides that point the service at these servers. Search leader and follower share
     * one Solr, and the people server also answers the people API and mobile paths.
     */
    val properties: Map<String, String> = mapOf(
        // the in-process Solr brings a Jetty client that the service itself does not have
        "spring.http.clients.imperative.factory" to "jdk",
        "spring.kafka.bootstrap-servers" to kafka.bootstrapServers(),
        "just.zookeeper.connect-string" to zooKeeper.connectString(),
        "just.search.leader.url" to "http://localhost:$solrPort/solr",
        "just.search.follower.url" to "http://localhost:$solrPort/solr",
        "just.drive.internal" to "http://localhost:${drive.port()}/internal",
        "just.drive.api.url" to "http://localhost:${drive.port()}/api",
        "just.people.api.url" to "http://localhost:${people.port()}/api",
        "just.people.internal.baseUrl" to "http://localhost:${people.port()}/internal",
        "just.mobile.api.url" to "http://localhost:${people.port()}/mobile",
        "just.notification.internal" to "http://localhost:${notification.port()}/internal",
        "just.permission.internal" to "http://localhost:$permissionPort/internal",
        "just.juno.baseurl.apns" to "http://localhost:$junoPort/apns",
        "just.juno.baseurl.fcm" to "http://localhost:$junoPort/fcm",
        // an installation licence, so the push path logs in to Juno; the Juno stand-in refuses every licence
        "just.common.license" to "test-installation-licence",
    )
}
