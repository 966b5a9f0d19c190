/*
 * Sends chat and control messages and PubSub commands to an ejabberd server through its REST API,
 * with a fixed system user as the sender. Direct messages go only to recipients who are currently
 * connected, while PubSub publishes go to a named node and to one node per user group. Every
 * request goes through sendToXmppRestApi, which picks the REST command from the payload type and
 * serialises the body with Jackson. Connection failures are retried by retryEjabberd, and any
 * failed call, non-zero result or non-OK status surfaces as XmppException.
 */
package de.braretix.chat.business

import de.braretix.chat.application.model.ChatMessageDto
import de.braretix.chat.application.model.ControlMessageDto
import de.braretix.chat.business.model.xmpp.CreateNodeStanza
import de.braretix.chat.business.model.xmpp.DeleteNodeStanza
import de.braretix.chat.business.model.xmpp.JabberId
import de.braretix.chat.business.model.xmpp.JabberId.Companion.toJabberId
import de.braretix.chat.business.model.xmpp.PublishItemStanza
import de.braretix.chat.business.model.xmpp.Subscription
import de.braretix.chat.business.model.xmpp.SubscriptionState
import de.braretix.chat.business.model.xmpp.SubscriptionsStanza
import de.braretix.chat.business.model.xmpp.XmppConnectedUsersPayload
import de.braretix.chat.business.model.xmpp.XmppPayload
import de.braretix.chat.business.model.xmpp.XmppSendMessagePayload
import de.braretix.chat.business.model.xmpp.XmppSendStanzaPayload
import de.braretix.chat.business.model.xmpp.XmppStanza
import de.braretix.chat.exception.XmppException
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.util.mapToSet
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.scheduling.annotation.Async
import org.springframework.stereotype.Service
import org.springframework.web.client.ResourceAccessException
import org.springframework.web.client.RestClient
import org.springframework.web.client.RestClientException
import tools.jackson.databind.ObjectMapper

@Service
class XmppRestApiService(
    @param:Value("\${just.chat.domain}") private val domain: String,
    @Value("\${server.xmpp.host}") xmppHost: String,
    @Value("\${server.xmpp.rest-api-port}") xmppPort: String,
    private val objectMapper: ObjectMapper,
    @param:Qualifier("ejabberdRestClient") private val restClient: RestClient,
) {
    /**
     * Only used to build the error message when ejabberd cannot be reached; the requests
     * themselves use relative command URIs on restClient.
     */
    private val xmppRestApiUrl: String = "https://$xmppHost:$xmppPort/api/"
    private val pubSubRecipient = "pubsub.${domain}"
    /**
     * Sender of every message and stanza, so all traffic appears to come from this one account on
     * the configured domain.
     */
    private val systemUserId = JabberId("xmpp-system-user", domain).toString()

    // have some retry times sending to ejabberd
    companion object {
        private val LOG = LoggerFactory.getLogger(XmppRestApiService::class.java)
        private const val MAX_RETRIES = 3
    }

    /**
     * As a Spring async void method, it runs on an executor and its exceptions never reach the
     * caller.
     */
    @Async
    fun sendControlMessage(recipients: Set<ProfileId>, controlMessageDto: ControlMessageDto) {
        val json = objectMapper.writeValueAsString(controlMessageDto)
        sendMessage(recipients, "Notification", json)
    }

    @Async
    fun sendChatMessage(recipients: Set<ProfileId>, chatMessageDto: ChatMessageDto) {
        val json = objectMapper.writeValueAsString(chatMessageDto)
        sendMessage(recipients, "Message", json)
    }

    /**
     * The node is created before subscribing so that the subscription stanza has an existing node
     * to refer to; if creation fails, the XmppException stops the subscribe from being sent.
     */
    fun sendSubscribeStanza(nodeName: String, subscribers: List<ProfileId>) {
        LOG.info("PubSub send request thread={} node={} action=CREATE_BEFORE_SUBSCRIBE subscribers={}", Thread.currentThread().name, nodeName, subscribers.size)
        sendStanza(CreateNodeStanza(nodeName))
        LOG.info("PubSub send request thread={} node={} action=SUBSCRIBE subscribers={}", Thread.currentThread().name, nodeName, subscribers.size)
        // Every subscriber goes into one SubscriptionsStanza, so a single REST call covers the
        // whole list.
        val subscriptions = subscribers.map { Subscription(it.toJabberId(domain), nodeName, SubscriptionState.SUBSCRIBE) }
        sendStanza(SubscriptionsStanza(nodeName, subscriptions))
    }

    fun sendUnsubscribeStanza(nodeName: String, subscribers: List<ProfileId>) {
        LOG.info("PubSub send request thread={} node={} action=UNSUBSCRIBE subscribers={}", Thread.currentThread().name, nodeName, subscribers.size)
        val subscriptions = subscribers.map { Subscription(it.toJabberId(domain), nodeName, SubscriptionState.UNSUBSCRIBE) }
        sendStanza(SubscriptionsStanza(nodeName, subscriptions))
    }

    fun createNode(nodeName: String) {
        LOG.info("PubSub send request thread={} node={} action=CREATE_NODE", Thread.currentThread().name, nodeName)
        sendStanza(CreateNodeStanza(nodeName))
    }

    fun deleteNode(nodeName: String) {
        LOG.info("PubSub send request thread={} node={} action=DELETE_NODE", Thread.currentThread().name, nodeName)
        sendStanza(DeleteNodeStanza(nodeName))
    }

    fun publishChatMessage(nodeName: String, chatMessageDto: ChatMessageDto, userGroupIds: Set<UserGroupId>) {
        val payload = objectMapper.writeValueAsString(chatMessageDto)
        sendPublishStanza(payload, nodeName, userGroupIds)
    }

    /**
     * Delegates to the synchronous variant so callers who need to wait or handle errors can call
     * publishControlMessageSync directly.
     */
    @Async
    fun publishControlMessage(nodeName: String, controlMessageDto: ControlMessageDto, userGroupIds: Set<UserGroupId>) {
        publishControlMessageSync(nodeName, controlMessageDto, userGroupIds)
    }

    fun publishControlMessageSync(nodeName: String, controlMessageDto: ControlMessageDto, userGroupIds: Set<UserGroupId>) {
        val payload = objectMapper.writeValueAsString(controlMessageDto)
        sendPublishStanza(payload, nodeName, userGroupIds)
    }

    private fun sendStanza(stanza: XmppStanza) {
        val payload = XmppSendStanzaPayload(
            systemUserId,
            pubSubRecipient,
            stanza.toXMLString()
        )
        val response = sendToXmppRestApi<Int>(payload)
        // ejabberd reports success with result 0, and any other integer is treated as a failure.
        if (response != 0) {
            throw XmppException("Sending stanza payload $payload resulted in error ($response)")
        }
    }

    private fun sendMessage(recipients: Set<ProfileId>, subject: String, body: String) {
        // Returning early skips the connected_users request when there is nobody to notify.
        if (recipients.isEmpty()) {
            return
        }
        // Recipients who are not connected at this moment are dropped silently, and no message is
        // queued for them.
        val connectedUsers = getConnectedUsers()
        val recipientJids = recipients
            .intersect(connectedUsers)
            .mapToSet { it.toJabberId(domain) }
        for (recipientJabberId in recipientJids) {
            val payload = XmppSendMessagePayload(
                systemUserId,
                recipientJabberId.toString(),
                subject,
                body
            )
            val response = sendToXmppRestApi<Int>(payload)
            // Throwing here stops the loop, so recipients after the failing one get nothing and
            // recipients before it have already received the message.
            if (response != 0) {
                throw XmppException("Sending message payload $payload resulted in error ($response)")
            }
        }
    }

    /**
     * The same item is published to the main node and then to one node per group, named by its
     * canonical id. Three groups mean four send_stanza calls, and a failure partway leaves the
     * earlier publishes in place.
     */
    private fun sendPublishStanza(payload: String, nodeName: String, userGroupIds: Set<UserGroupId>) {
        sendStanza(PublishItemStanza(nodeName, payload))
        for (userGroupId in userGroupIds) {
            sendStanza(PublishItemStanza(userGroupId.toCanonicalId(), payload))
        }
    }

    /**
     * Turns the server's JID strings into profile ids. A JID on this domain whose node is 42
     * becomes ProfileId(42). JIDs from other domains, and those like the system user whose node is
     * not numeric, are skipped.
     */
    private fun getConnectedUsers(): Set<ProfileId> {
        val connectedUsers = sendToXmppRestApi<List<String>>(
            XmppConnectedUsersPayload
        )
        return connectedUsers.asSequence()
            .map(JabberId::parse)
            .filter { it.domain == domain }
            .mapNotNull { it.node.toLongOrNull() }
            .map(::ProfileId)
            .toSet()
    }

    private inline fun <reified T : Any> sendToXmppRestApi(payload: XmppPayload): T {
        // The when is exhaustive over the payload types, so adding a new XmppPayload subtype
        // requires a branch here.
        val (command: String, httpMethod: HttpMethod) = when (payload) {
            is XmppSendMessagePayload -> "send_message" to HttpMethod.POST
            is XmppSendStanzaPayload -> "send_stanza" to HttpMethod.POST
            is XmppConnectedUsersPayload -> "connected_users" to HttpMethod.GET
        }
        return try {
            val body = objectMapper.writeValueAsBytes(payload)
            // Only the HTTP call is retried. Spring's retrieve() throws on 4xx and 5xx responses,
            // and those errors are not ResourceAccessException, so they are not retried and go to
            // the catch below.
            val responseEntity = retryEjabberd {
                restClient.method(httpMethod).uri(command)
                    .body(body).contentLength(body.size.toLong())
                    .contentType(MediaType.APPLICATION_JSON)
                    .retrieve()
                    .toEntity(T::class.java)
            }
            // Any status other than 200, such as 204, is rejected even though it would count as
            // success over HTTP.
            if (responseEntity.statusCode !== HttpStatus.OK) {
                throw XmppException("Sending command $command failed with http status: ${responseEntity.statusCode.value()}")
            }

            responseEntity.body
                ?: throw XmppException("ejabberd returned nothing for command $command")
        } catch (e: RestClientException) {
            throw XmppException("Could not access ejabberd at: $xmppRestApiUrl${command}", e)
        }
    }

    /**
     * With MAX_RETRIES of 3, attempts 1 to 3 log a warning and retry after 200 ms, and a failure
     * on attempt 4 is rethrown. That makes at most four calls and about 600 ms of sleeping, which
     * blocks the calling thread.
     */
    private fun <T> retryEjabberd(attemptNumber: Int = 1, call: () -> T): T = try {
        call()
    } catch (resourceAccessException: ResourceAccessException) {
        if (attemptNumber > MAX_RETRIES) {
            LOG.error("Error sending to ejabberd: \"$resourceAccessException\" ... attempt $attemptNumber/$MAX_RETRIES")
            throw resourceAccessException
        } else {
            LOG.warn("Error sending to ejabberd: \"$resourceAccessException\" ... attempt $attemptNumber/$MAX_RETRIES")
        }
        Thread.sleep(200)
        retryEjabberd(attemptNumber + 1, call)
    }
}
